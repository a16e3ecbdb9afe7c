/*
 * Downloads a zipped sprite sheet and unpacks it into the local directory as a .png and .bin pair
 * named after cacheKey. The outer task only wraps a FileDownloadTask, whose client is the inner
 * DownloadClientTask. The client reports already-extracted files through checkFilesExist and
 * unzips the result in onDownloadTaskFinish. On success, unzipFiles deletes the zip, purges stale
 * versions and calls done(). Every failure path goes through failWithError, which removes partial
 * output and ends the task with an RsError.
 */
package app.sprite

import locale.Localizer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URISyntaxException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import files.FileUtil
import core.Log
import n5.DebugLog
import rs.lib.file.FileDownloadClient
import rs.lib.file.FileDownloadTask
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask

class SpriteTreeDownloadTask(
    private val fileName: String,
    private val version: Int,
    url: String,
    localDir: File,
) : CompositeTask() {

    /**
     * Returns the query string of the URL, null if no query exists
     */
    val query by lazy(UrlQueryProvider(url))

    /**
     * The factory lambda gives the download task a fresh inner client, which can read fileName,
     * cacheKey and query from this outer instance.
     */
    val downloader = FileDownloadTask(url, localDir) {
        DownloadClientTask()
    }

    /**
     * For example, fileName "trees", version 3 and url "x?v=2" give "trees_3_v=2", and without a
     * query the key is "trees_3".
     */
    val cacheKey by lazy {
        (fileName + "_" + version).let {
            if (query != null) {
                it + "_" + query
            } else {
                it
            }
        }
    }

    init {
        downloader.name = "SpriteTreeFileDownloadClientTask()"
        // The download runs as a child of this composite, so this task finishes only through it.
        add(downloader)
    }

    private inner class DownloadClientTask : FileDownloadClient() {

        /**
         * Set by failWithError and cleared in onDownloadComplete before finishDownload.
         */
        private var unzipping = false

        /**
         * Detect old versioned files of the form "[fileName]_[version]" and delete them
         */
        private fun purgeOldFiles() {
            // An unreadable or missing directory makes listFiles return null, so nothing is
            // purged.
            val files = dir.listFiles() ?: return

            for (file in files) {
                val fn = file.name
                Log.debug("file: " + file.name)
                if (fn.startsWith(fileName)) {
                    // The extension is dropped before comparing, so "trees_3.png" and
                    // "trees_3.bin" match key "trees_3" and stay, while "trees_2.bin" is deleted;
                    // any name starting with fileName is checked.
                    val version = FileUtil.getNameWithoutExtension(fn)
                    if (cacheKey != version) {
                        DebugLog.info("old version file detected, name=$fn, purging...")
                        file.delete()
                    }
                }
            }
        }

        private fun failWithError(errorMessage: String, errorMessageLog: String) {
            DebugLog.error("SpriteTreeServerLoadTask.unzipFiles(), " + errorMessage, "zipUrl=" + this.resultFile + ", " + errorMessageLog)
            unzipping = true
            try {
                // Removes the downloaded zip and then any .bin or .png already written, so a later
                // check does not find a half-extracted pair.
                checkNotNull(this.resultFile).delete()
                var f = File(dir, cacheKey + ".bin")
                if (f.exists()) {
                    f.delete()
                }
                f = File(dir, cacheKey + ".png")
                if (f.exists()) {
                    f.delete()
                }
            } catch (e: URISyntaxException) {
                errorFinish(RsError("error", Localizer.translate("Landscape load error") + " 2"))
                e.printStackTrace()
            }

            errorFinish(RsError("error", Localizer.translate("Landscape load error")))
        }

        private fun finishTask() {
            done()
        }

        private fun cleanupAndFinish() {
            purgeOldFiles()
            finishTask()
        }

        /**
         * Accepts at most two entries, at most one with extension png and one with bin, and writes
         * each entry to cacheKey plus its extension.
         */
        private fun unzipFiles(zipFile: File?) {
            var fis: FileInputStream? = null
            checkNotNull(zipFile)

            var png = false
            var bin = false
            val buffer = ByteArray(8192)
            var countFiles = 0
            try {
                fis = FileInputStream(zipFile)
                val zis = ZipInputStream(BufferedInputStream(fis))
                try {
                    var ze: ZipEntry? = null
                    while (true) {
                        ze = zis.nextEntry
                        if (ze == null) {
                            break
                        }

                        val inFileName = ze!!.name
                        // The extension starts after the first dot, so "sheet.atlas.bin" yields
                        // "atlas.bin" and is written as "trees_3.atlas.bin".
                        var i = inFileName.indexOf(".", 0)
                        if (i == -1) {
                            failWithError("File extension not found", "inFileName=" + inFileName)
                            return
                        }

                        val ext = inFileName.substring(i + 1)
                        if ("png" == ext) {
                            if (png) {
                                failWithError("png already seen", "")
                                return
                            }

                            png = true
                        }
                        if ("bin" == ext) {
                            if (bin) {
                                failWithError("bin already seen", "")
                                return
                            }

                            bin = true
                        }
                        val outFileName = cacheKey + "." + ext
                        val outFile = File(dir, outFileName)
                        // The canonical output path must sit inside dir; otherwise the entry is
                        // rejected before anything is written.
                        if (!outFile.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                            failWithError("invalid entry name", "inFileName=" + inFileName)
                            return
                        }
                        // An existing target means a second entry mapped to the same name or an
                        // earlier extraction was left behind; either aborts the unzip.
                        if (outFile.exists()) {
                            failWithError("file already exists", "outFileName=" + outFileName)
                            return
                        }


                        DebugLog.info("inFileName=$inFileName, outFileName=$outFileName")

                        val fos = FileOutputStream(outFile)
                        try {
                            // The count is raised after the output file is opened, so a third
                            // entry fails only after its empty file exists; failWithError then
                            // removes the .bin and .png outputs.
                            countFiles++
                            if (countFiles > 2) {
                                failWithError("too many files", "outFileName=" + outFileName)
                                return
                            }

                            // Copies the current entry in 8192-byte chunks until the entry's end,
                            // where read returns -1.
                            while (zis.read(buffer).also { i = it } != -1) {
                                fos.write(buffer, 0, i)
                            }
                        } finally {
                            fos.close()
                        }
                    }
                } catch (e: FileNotFoundException) {
                    failWithError("FileNotFoundException2", "zipFile=" + zipFile)
                    return
                } catch (e: IOException) {
                    failWithError("ioException", """
     e...
     ${Log.getStackTrace(e)}
     """.trimIndent())
                    return
                } finally {
                    try {
                        // Closing also closes the wrapped buffered and file streams.
                        zis.close()
                    } catch (e: IOException) {
                        failWithError("zis.close()", """
     e...
     ${Log.getStackTrace(e)}
     """.trimIndent())
                    }

                }
            } catch (e: FileNotFoundException) {
                failWithError("FileNotFoundException", "zipFile=" + zipFile)
                return
            }

            // An empty archive fails here, since the loop never opened an entry.
            if (countFiles == 0) {
                failWithError("No files found", "")
                return
            }

            // With one or two accepted entries, either file can still be missing, for example a
            // zip holding only a png, and that case throws instead of calling failWithError.
            val binFile = File(dir, cacheKey + ".bin")
            if (!binFile.exists()) {
                val msg = "onFilesReady(), binFile missing, file=" + binFile
                throw IllegalStateException(msg)
            }

            val pngFile = File(dir, cacheKey + ".png")
            if (!pngFile.exists()) {
                val msg = "onFilesReady(), pngFile missing, file=" + pngFile
                throw IllegalStateException(msg)
            }

            // delete the zip file
            zipFile.delete()
            // Purging runs only after both new files exist, so the current pair is never the one
            // removed.
            cleanupAndFinish()
        }

        /**
         * Checks if zipped up files have already been extracted
         */
        override fun checkFilesExist(): Boolean {

            val binPath = cacheKey + ".bin"
            val pngPath = cacheKey + ".png"

            var binFile = File(dir, binPath)
            var pngFile = File(dir, pngPath)

            /* files already extracted into dir */
            if (binFile.exists() && pngFile.exists()) {
                return true
            }

            /* maybe the binary data is present in a data directory? */
            if (findDataDir() != null) {
                // The data directory is checked for the same cacheKey names as dir.
                binFile = findDataDir()?.let { File(it, binPath) }!!
                pngFile = findDataDir()!!.let { File(it, pngPath) }
                if (binFile.exists() && pngFile.exists()) {
                    return true
                }
            }
            return false
        }

        override fun onDownloadTaskFinish() {
            DebugLog.info("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: " + this.resultFile)
            // resultFile is the downloaded zip; unzipFiles ends the task itself, either through
            // done() or errorFinish.
            this.unzipFiles(this.resultFile)
        }

        override fun onDownloadComplete(hasError: Boolean) {
            // Clears the flag left by failWithError before the download result is passed on.
            if (this.unzipping) {
                this.unzipping = false
            }
            finishDownload(hasError)
        }
    }
}

/*
 * Tests SpriteTreeDownloadTask with a zip archive reached through a file URI. The archive is
 * unzipped into the cache directory under names built from the base name, the version and the URL
 * query, and files from older versions are purged. An archive without a png fails with an
 * exception. zip() builds archives in a TemporaryFolder, and run() drives the task by idling the
 * main looper.
 */
package app.sprite

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SpriteTreeDownloadTaskTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each entry's content is its own name, so the test can tell which entry ended up in which
     * file.
     */
    private fun zip(vararg names: String): String {
        val file = folder.newFile("trees.zip")
        ZipOutputStream(file.outputStream()).use { out ->
            for (name in names) {
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
            }
        }
        // The "?v=2" query ends up in the cache names as "_v=2".
        return file.toURI().toString() + "?v=2"
    }

    /**
     * Returns quietly on a 10 s timeout and leaves the outcome to the caller. An exception raised
     * in posted work propagates out of run, which archiveWithOneFileThrows relies on.
     */
    private fun run(task: Task) {
        task.start()
        val until = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun downloadsUnzipsUnderTheCacheKeyAndPurgesOldVersions() {
        val dir = folder.newFolder("cache")
        // A file from version 2 of the same name must be deleted when version 3 is stored.
        File(dir, "trees_2.bin").writeText("old")
        val task = SpriteTreeDownloadTask("trees", 3, zip("a.bin", "a.png"), dir)
        run(task)
        assertTrue(task.isSuccess)
        assertEquals("a.bin", File(dir, "trees_3_v=2.bin").readText())
        // Only the two version-3 files remain, so the version-2 file was purged.
        assertEquals(setOf("trees_3_v=2.bin", "trees_3_v=2.png"), dir.list()!!.toSet())
    }

    @Test
    fun archiveWithOneFileThrows() {
        val dir = folder.newFolder("cache")
        val task = SpriteTreeDownloadTask("trees", 3, zip("a.bin"), dir)
        val e = assertThrows(IllegalStateException::class.java) { run(task) }
        // With no png entry the task throws IllegalStateException, and its message names pngFile
        // as missing.
        assertTrue(e.message!!.startsWith("onFilesReady(), pngFile missing"))
    }
}

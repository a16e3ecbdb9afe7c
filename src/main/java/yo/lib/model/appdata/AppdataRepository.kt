/*
 * Tracks files downloaded into the app-data folder, each with a last-use time and an allowed idle
 * age, through the database's file entity store. markFileUsage records or refreshes an entry, and
 * purgeExpired later walks every entry, deleting the file or folder and its row once it has gone
 * unused too long.
 */
package yo.lib.model.appdata

import android.content.Context
import app.AppModel
import app.time.DateFormatter
import storage.FileEntity
import yo.lib.model.server.AppdataServer
import java.io.File

/**
 * The files downloaded from the app-data server, each with the time it was last used and how long
 * it may go unused before it is deleted, kept in the app database's file_entity table.
 */
class AppdataRepository(context: Context) {
    @JvmField
    val dir = File(context.filesDir, AppdataServer.LOCAL_DIR_NAME)
    private val store
        get() = AppModel.get().database.fileEntityDao

    fun fileFor(serverPath: String): File = File(dir, serverPath)

    fun markFileUsage(serverPath: String, expirationAgeMs: Long) {
        store.insert(FileEntity(serverPath, DateFormatter.now(), expirationAgeMs))
    }

    /**
     * Deletes the files unused for longer than their expiration age.
     */
    fun purgeExpired() {
        val now = DateFormatter.now()
        for (entity in store.getAll()) {
            // The age must be strictly exceeded: with 30 days allowed, a file last used exactly 30
            // days ago is kept.
            if (now - entity.usedAt > entity.expirationAgeMs) {
                fileFor(entity.path).deleteRecursively()
                store.delete(entity.path)
            }
        }
    }

    companion object {
        /**
         * 30 days in milliseconds, 2,592,000,000; the L on the last factor makes the product a
         * Long, since the value is beyond Int range.
         */
        const val LANDSCAPE_EXPIRATION_AGE_MS = 30 * 24 * 3600 * 1000L
        const val TEXTURE_EXPIRATION_AGE_MS = 30 * 24 * 3600 * 1000L
    }
}

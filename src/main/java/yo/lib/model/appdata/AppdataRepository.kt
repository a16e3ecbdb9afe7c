package yo.lib.model.appdata

import android.content.Context
import app.time.DateFormatter
import yo.lib.model.server.AppdataServer
import java.io.File

/**
 * The files downloaded from the app-data server, each with the time it was last used and how long
 * it may go unused before it is deleted.
 */
class AppdataRepository(context: Context) {
    @JvmField
    val dir = File(context.filesDir, AppdataServer.LOCAL_DIR_NAME)
    private val store = context.getSharedPreferences("appdata_files", Context.MODE_PRIVATE)

    fun fileFor(serverPath: String): File = File(dir, serverPath)

    fun markFileUsage(serverPath: String, expirationAgeMs: Long) {
        store.edit().putString(serverPath, "${DateFormatter.now()},$expirationAgeMs").apply()
    }

    /**
     * Deletes the files unused for longer than their expiration age.
     */
    fun purgeExpired() {
        val now = DateFormatter.now()
        for ((path, value) in store.all) {
            val (usedAt, age) = (value as String).split(",").map { it.toLong() }
            if (now - usedAt > age) {
                fileFor(path).deleteRecursively()
                store.edit().remove(path).apply()
            }
        }
    }

    companion object {
        const val LANDSCAPE_EXPIRATION_AGE_MS = 30 * 24 * 3600 * 1000L
        const val TEXTURE_EXPIRATION_AGE_MS = 30 * 24 * 3600 * 1000L
    }
}

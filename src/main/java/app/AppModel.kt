/*
 * Holds one model for the current application context and replaces it when that context changes.
 */
package app

import android.content.Context
import app.platform.AppContext
import rf.AppDatabase

/**
 * The app's data: its database, opened for the running application (a new one in each test).
 */
class AppModel private constructor(private val context: Context) {
    val database = AppDatabase(context)

    companion object {
        private var instance: AppModel? = null

        @Synchronized
        fun get(): AppModel {
            val context = AppContext.getContext()
            // Contexts are compared by identity. On a new context, the old database is closed
            // before its replacement opens, so this class keeps at most one open.
            instance?.let { if (it.context === context) return it else it.database.close() }
            return AppModel(context).also { instance = it }
        }
    }
}

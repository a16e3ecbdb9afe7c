/*
 * Sets up AppContext as the process starts and passes configuration changes on to it; it also
 * serves WorkManager its configuration.
 */
package yo.host

import android.app.Application
import androidx.work.Configuration
import k9.AppContext

/**
 * The app's process: it makes the app's host, and WorkManager is made from it when first asked
 * for.
 */
class HostApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        AppContext.init(this)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        AppContext.getInstance().onConfigurationChanged(newConfig)
    }

    /**
     * A default Configuration, so WorkManager's own factory makes workers such as
     * FileDownloadWorker by reflection from their Context and WorkerParameters constructor.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}

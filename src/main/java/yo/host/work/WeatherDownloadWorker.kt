/*
 * Refreshes weather for one location and request id as periodic WorkManager work. enqueue()
 * validates the id and schedules a unique periodic request. On each run, startWork() stores the
 * completer, and once the app context is ready, fetchWeather() checks whether a final result
 * already exists. If not, runDownload() either succeeds at once on fresh data or starts a
 * WeatherDownloadTask. WeatherFinishListener and WeatherFinishedAction then settle the completer.
 */
package yo.host.work

import platform.NetworkUtils
import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import k9.AppContext
import core.Clock
import location.LocationIds
import location.LocationLookup
import rs.lib.mp.task.Task
import t7.StringUtil
import td.WeatherDownloadTask
import td.WeatherUpdater
import java.util.concurrent.TimeUnit

class WeatherDownloadWorker
/**
 * @param appContext The application [Context]
 * @param params Parameters to setup the internal state of this worker
 */(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {

    var downloadTask: Task? = null
    // Assigned in startWork(); fetchWeather(), runDownload() and WeatherFinishedAction all settle
    // the run through it.
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    // The run's result is reported only after the app context's runWhenFinished callback fires.
    internal fun waitForFinish(task: Task) {
        val controller = AppContext.getInstance()
        controller.runWhenFinished(WeatherFinishedAction(task, this))
    }

    /**
     * Actually download
     */
     private fun runDownload(locationId: String, requestId: String, clientItemId: String) {
        val settings = AppContext.getInstance().locationManager
        val request = settings.getRequest(locationId, requestId)
        // Fresh data sends no request, and the run counts as a success.
        if (WeatherUpdater.isFresh(locationId, requestId, request.providerId)) {
            completer.set(Result.success())
        } else {
            request.language = AppContext.getInstance().localizer.getLanguage()
            request.clientItemId = clientItemId + "_w"
            val result = WeatherUpdater.getInstance().update(request, false)
            // If the request names no provider, the update result's provider is used, so the delay
            // check can still apply.
            var providerId = request.providerId
            if (providerId == null && result != null) {
                providerId = result.providerId
            }
            val preferences = AppContext.getInstance().preferences
            // A delay is set only when all three hold: the provider should be delayed, background
            // work is limited, and no network connection is reported. Its length comes from a
            // stored preference.
            if (preferences.shouldDelay(providerId) && AppContext.getInstance().isBackgroundLimited && !NetworkUtils.isNetworkConnected(applicationContext)) {
                val delayMs = preferences.getLong("limit_background_weather_delay_ms")
                request.delayMs = delayMs
                AppContext.getInstance().delaySignal.dispatch(null)
            }
            val task = WeatherDownloadTask(request)
            downloadTask = task
            task.name = task.name + ", from WeatherJobService"
            task.onFinishSignal.add(WeatherFinishListener(task, this))
            task.start()
        }
    }

     override fun onStopped() {
        Clock.getThreadController().post {
            downloadTask?.let {
                if (it.isRunning) {
                    it.cancel()
                }
                downloadTask = null
            }
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            this.completer = completer
            val controller = AppContext.getInstance()
            controller.runWhenReady { fetchWeather() }
        }
    }

    fun fetchWeather() {
        val data = params.inputData
        // These casts throw if a key is missing; enqueue() always puts all three.
        val locationId = data.getString("locationId") as String
        val entry = LocationLookup.find(locationId)
        // An id that no longer resolves cancels this run rather than failing it.
        if (entry == null) {
            completer.setCancelled()
            return
        }
        val requestId = data.getString("requestId") as String
        val clientItemId = data.getString("clientItem") as String
        val settings = AppContext.getInstance().locationManager
        val request = settings.getRequest(locationId, requestId)
        // In both branches, a final result ends the run as a success, and anything else falls
        // through to runDownload().
        if ("#home" == locationId && settings.isHomeLocationEnabled) {
            settings.requestWeather(true, requestId) { result ->
                if (result != null && result.isFinal) {
                    completer.set(Result.success())
                    return@requestWeather
                }
                runDownload(locationId, requestId, clientItemId)
            }
        }
        else {
            val result = WeatherUpdater.getInstance().update(request, false)
            if ((result != null) && result.isFinal) {
                completer.set(Result.success())
            } else {
                runDownload(locationId, requestId, clientItemId)
            }
        }
    }



    companion object {
        fun buildUniqueWorkName(resolvedId: String, requestId: String): String {
            return "weather_download:$resolvedId/$requestId"
        }

        fun enqueue(resolvedId: String, requestId: String, clientItem: String) {
            // An id that normalizes to an empty string, or one containing "#", throws
            // IllegalArgumentException.
            require(!StringUtil.equals(LocationIds.normalize(resolvedId), "")) { "locationId is an empty string" }
            require(resolvedId.contains("#") != true)
            val workManager = WorkManager.getInstance(AppContext.getInstance().context)
            val inputData = Data.Builder()
                .putString("locationId", resolvedId)
                .putString("requestId", requestId)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // The preference is in minutes; for example, 30 gives 30 × 60 × 1000 = 1,800,000 ms.
            // WorkManager raises periods below its 15-minute minimum.
            val intervalMs = AppContext.getInstance().preferences.getLong("job_controller_update_interval_minutes") * 60 * 1000
            // For example, "abc" and "current" give "weather_download:abc/current", which is also
            // added as a tag.
            val workName = buildUniqueWorkName(resolvedId, requestId)
            val request = PeriodicWorkRequest.Builder(
                WeatherDownloadWorker::class.java,
                intervalMs,
                TimeUnit.MILLISECONDS
            )
                .setInputData(inputData)
                .addTag("weather_download")
                .addTag(workName)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an existing schedule of that name in place, so repeated calls do not
            // reset the period.
            workManager.enqueueUniquePeriodicWork(
                workName,
                ExistingPeriodicWorkPolicy.KEEP,  // don't duplicate the work
                request
            )
        }
    }
}

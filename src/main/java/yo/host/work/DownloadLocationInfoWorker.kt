/*
 * Runs a one-time background download of location info for a resolved id under WorkManager.
 * download() enqueues a unique request keyed by that id. startWork() stores the future's completer
 * and waits for the app context to be ready, then onHostReady() builds and starts a DownloadTask.
 * On finish, DownloadFinishListener calls waitForHost(), and DownloadWorkFinishedAction later
 * settles the completer with cancelled, failure, retry or success.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import k9.AppContext
import core.Clock
import n5.DebugLog
import nd.DownloadTask
import nd.TaskRequest
import rs.lib.mp.task.Task
import java.util.concurrent.TimeUnit

/**
 * Downloads location info for a resolved location id.
 */
class DownloadLocationInfoWorker(appContext: Context, private val params: WorkerParameters) :
    ListenableWorker(appContext, params) {
    /**
     * Kept so onStopped() can cancel the task; it is null before onHostReady() and after a stop.
     */
    var downloadTask: Task? = null
    /**
     * Assigned in startWork() before the ready callback is queued; the finish action settles the
     * run through it.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            DebugLog.log("DownloadGeoLocationInfoWorker.startWork()")
            this.completer = completer
            val controller = AppContext.getInstance()
            controller.runWhenReady { onHostReady() }
        }
    }

    fun onHostReady() {
        val data = params.inputData
        // Both input keys are required: a missing resolved id or client item throws
        // IllegalStateException inside the ready callback.
        val resolvedId = checkNotNull(data.getString(RESOLVED_ID_KEY))
        val clientItemId = data.getString(CLIENT_ITEM_KEY) ?: throw IllegalStateException("clientItem missing")
        val request = TaskRequest(resolvedId)
        request.language = AppContext.getInstance().localizer.getLanguage()
        // For example, a client item "main" is sent as "main_w".
        request.clientItemId = clientItemId + "_w"
        val task = DownloadTask(request)
        downloadTask = task
        task.name = task.name + ", from DownloadLocationInfoWorker"
        // Added before start(), so a task that finishes at once still reports back.
        task.onFinishSignal.add(DownloadFinishListener(task, this))
        DebugLog.log("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=" + task.describe())
        task.start()
    }

    /**
     * task finished, wait for the host to finish work before finishing the work
     */
    internal fun waitForHost(task: Task) {
        DebugLog.log("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        val controller = AppContext.getInstance()
        controller.runWhenFinished(DownloadWorkFinishedAction(task, this))
    }

    override fun onStopped() {
        DebugLog.log("DownloadLocationInfoWorker.onStopped()")
        // Cancellation is posted to the clock's thread controller; the field is cleared even when
        // the task had already finished.
        Clock.getThreadController().post {
            downloadTask?.let {
                if (it.isRunning) {
                    it.cancel()
                }
                downloadTask = null
            }
        }
    }

    companion object {
        private val RESOLVED_ID_KEY = "resolvedId"
        private val CLIENT_ITEM_KEY = "clientItem"

        @JvmStatic
        fun download(resolvedId: String, clientItem: String) {
            DebugLog.log("download(), resolvedId=$resolvedId")
            val workManager: WorkManager = WorkManager.getInstance(AppContext.getInstance().context)
            val inputData: Data = Data.Builder()
                .putString(RESOLVED_ID_KEY, resolvedId)
                .putString(CLIENT_ITEM_KEY, clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            // Named by the resolved id with KEEP, so a call for an id whose work is still pending
            // or running is ignored; retries back off exponentially from 5000 ms.
            workManager.enqueueUniqueWork(
                resolvedId,
                ExistingWorkPolicy.KEEP,  // don't duplicate the work
                request
            )
        }
    }
}

/*
 * Runs a FileDownloadTask as WorkManager work. startWork reads the url and folder from the input
 * data, starts the task, and completes the future from the task's finish callback. onStopped
 * cancels a task still running. createRequest builds the matching input data and a network
 * constraint.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import rs.lib.file.FileDownloadTask
import java.io.File

/**
 * Downloads one file into a folder; a failed download is retried.
 */
class FileDownloadWorker(context: Context, private val params: WorkerParameters) : ListenableWorker(context, params) {
    /**
     * Kept so onStopped can reach the running task.
     */
    private var task: FileDownloadTask? = null

    override fun startWork(): ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
        val url = checkNotNull(params.inputData.getString(URL_KEY))
        val task = FileDownloadTask(url, File(checkNotNull(params.inputData.getString(DIR_KEY))))
        this.task = task
        // A cancelled task cancels the future and a successful one succeeds. Any other end asks
        // WorkManager to retry under its backoff.
        task.onFinishCallbackFun = {
            when {
                task.isCancelled -> completer.setCancelled()
                task.isSuccess -> completer.set(Result.success())
                else -> completer.set(Result.retry())
            }
        }
        // The string returned after start is only the future's debug label.
        task.start()
        "FileDownloadWorker, url=$url"
    }

    override fun onStopped() {
        // The cancel is posted to the main looper and skipped if the task has ended by the time it
        // runs.
        task?.let { t -> android.os.Handler(android.os.Looper.getMainLooper()).post { if (t.isRunning) t.cancel() } }
    }

    companion object {
        private const val URL_KEY = "url"
        private const val DIR_KEY = "dir"

        fun createRequest(url: String, targetDir: File): OneTimeWorkRequest.Builder {
            val data = Data.Builder().putString(URL_KEY, url).putString(DIR_KEY, targetDir.path).build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // Returns the builder so callers can add more before build; the work waits for a
            // connected network.
            return OneTimeWorkRequest.Builder(FileDownloadWorker::class.java).setInputData(data).setConstraints(constraints)
        }
    }
}

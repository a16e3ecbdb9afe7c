package yo.host.work

import androidx.work.ListenableWorker
import n5.DebugLog
import rs.lib.mp.task.Task

/**
 * Runs once the host has finished its work and turns the task outcome into the worker result.
 */
internal class DownloadWorkFinishedAction internal constructor(val task: Task, val worker: DownloadLocationInfoWorker) : () -> Unit {
    override fun invoke() {
        DebugLog.log("DownloadLocationInfoWorker, Host.onWorkFinished()")
        // Cancellation is checked before error, so a cancelled task that also has an error is
        // reported as cancelled.
        if (task.isCancelled) {
            worker.completer.setCancelled()
            return
        }
        val error = task.error
        if (error != null) {
            // A server's refusal (a 4xx code) fails; any other error, such as a lost connection,
            // is retried under the backoff criteria.
            val code = error.code
            worker.completer.set(if (code != null && code in 400..499) ListenableWorker.Result.failure() else ListenableWorker.Result.retry())
            return
        }
        DebugLog.log("DownloadLocationInfoWorker, finish, success")
        worker.completer.set(ListenableWorker.Result.success())
    }
}

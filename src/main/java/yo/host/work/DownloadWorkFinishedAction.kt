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
        if (task.error != null) {
            // This returns failure, not retry, so the backoff criteria are not used.
            worker.completer.set(ListenableWorker.Result.failure())
            return
        }
        DebugLog.log("DownloadLocationInfoWorker, finish, success")
        worker.completer.set(ListenableWorker.Result.success())
    }
}

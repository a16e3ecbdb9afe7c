package yo.host.work

import androidx.work.ListenableWorker
import rs.lib.mp.task.Task

internal class WeatherFinishedAction internal constructor(val task: Task, val worker: WeatherDownloadWorker) : () -> Unit {
    override fun invoke() {
        // Cancellation is checked before error, so a cancelled task with an error is reported as
        // cancelled.
        if (task.isCancelled) {
            worker.completer.setCancelled()
            return
        }
        if (task.error != null) {
            worker.completer.set(ListenableWorker.Result.failure())
            return
        }
        worker.completer.set(ListenableWorker.Result.success())
    }
}

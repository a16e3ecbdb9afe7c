/*
 * Settles a weather run after the app finishes: cancelled if the task was, failure without retry
 * on any error, otherwise the weather signal is dispatched and success is reported.
 */
package yo.host.work

import androidx.work.ListenableWorker
import k9.AppContext
import rs.lib.mp.task.Task

internal class WeatherFinishedAction internal constructor(val task: Task, val worker: WeatherDownloadWorker) : () -> Unit {
    override fun invoke() {
        if (task.isCancelled) {
            worker.completer.setCancelled()
            return
        }
        if (task.error != null) {
            worker.completer.set(ListenableWorker.Result.failure())
            return
        }
        // The widgets refresh when a location's weather has been updated in the background.
        AppContext.getInstance().weatherSignal.dispatch(null)
        worker.completer.set(ListenableWorker.Result.success())
    }
}

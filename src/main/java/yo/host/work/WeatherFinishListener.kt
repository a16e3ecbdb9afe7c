/*
 * On a WeatherDownloadTask's finish, it detaches itself and, unless the task was cancelled, has
 * the worker wait for the app before reporting.
 */
package yo.host.work

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import td.WeatherDownloadTask

class WeatherFinishListener internal constructor(val task: WeatherDownloadTask, val worker: WeatherDownloadWorker) : EventListener<Event> {
    override fun onEvent(e: Event) {
        task.onFinishSignal.remove(this)
        if (task.isCancelled) {
            return
        }
        worker.waitForFinish(task)
    }
}

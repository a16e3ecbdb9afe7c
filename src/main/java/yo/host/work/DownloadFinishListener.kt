/*
 * Listens for a DownloadTask to finish, logs the request and any error and, unless the task was
 * cancelled, passes it to the worker to wait for the host.
 */
package yo.host.work

import n5.DebugLog
import nd.DownloadTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class DownloadFinishListener internal constructor(val task: DownloadTask, val worker: DownloadLocationInfoWorker) : EventListener<Event> {
    override fun onEvent(e: Event) {
        DebugLog.log("DownloadLocationInfoWorker.onFinish(), request=" + task.describe())
        if (task.error != null) {
            DebugLog.log("error=" + task.error)
        }
        // Detached before the cancel check, so later dispatches never reach it.
        task.onFinishSignal.remove(this)
        if (task.isCancelled) {
            return
        }
        worker.waitForHost(task)
    }
}

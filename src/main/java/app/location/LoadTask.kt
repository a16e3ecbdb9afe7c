/*
 * Fails at once when there is no last known position, or, when requireFresh is set, when the
 * position is older than 10 minutes. Otherwise it adds a download child task for the position's
 * coordinates, whose finish stores the found location. With a positive timeoutMs it also posts a
 * check that fails the task if it is still running by then.
 */
package app.location

import core.Clock
import location.LocationInfo
import nd.DownloadTask
import nd.GeoLocator
import nd.TaskRequest
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * Finds the location at the device's position: the server names the location nearest to it.
 */
class LoadTask(private val locator: GeoLocator) : Task() {
    var requireFresh = false
    var timeoutMs = 0L
    var location: LocationInfo? = null
        private set

    override fun doStart() {
        val position = locator.lastPosition()
        if (position == null || requireFresh && Clock.now() - position.time > FRESH_MS) {
            errorFinish(RsError("noPosition", "device position unknown"))
            return
        }
        val request = TaskRequest(null)
        request.latitude = position.latitude
        request.longitude = position.longitude
        val task = DownloadTask(request)
        task.onFinishCallback = OnFinishCallback { e: TaskEvent ->
            location = (e.task as DownloadTask).location
        }
        add(task)
        if (timeoutMs > 0) {
            Clock.getThreadController().postDelayed({
                if (!isFinished) errorFinish(RsError("timeout", "no location in $timeoutMs ms"))
            }, timeoutMs)
        }
        // The base start runs only after the child task and the timeout are set up.
        super.doStart()
    }

    companion object {
        private const val FRESH_MS = 10 * 60 * 1000L
    }
}

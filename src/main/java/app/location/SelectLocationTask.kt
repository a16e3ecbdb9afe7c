/*
 * Switches the app to a location as a cancellable composite task. A thread task resolves the id
 * and uses local location info or downloads it first; once known, a weather download is added, the
 * landscape id is chosen and the location selected. The moment model is then restarted and a new
 * landscape loaded only if its id differs.
 */
package app.location

import k9.AppContext
import core.Callback
import core.Clock
import nd.DownloadTask
import location.LocationLookup
import nd.TaskRequest
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask
import td.WeatherDownloadTask
import yo.lib.gl.stage.LandscapeHost
import yo.lib.gl.stage.landscape.LandscapeLoadTask
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory

class SelectLocationTask(
    private val host: LandscapeHost,
    val locationId: String,
) : CompositeTask() {
    /**
     * A non-null value overrides the landscape stored for the location when the id is resolved.
     */
    var requestedLandscapeId: String? = null
    /**
     * Assigned in onLocationInfoKnown, which every path runs before loadFinishCallback reads it.
     */
    private lateinit var resolvedLandscapeId: String
    private var landscapeLoadTask: LandscapeLoadTask? = null
    /**
     * Non-null only while the location info download is pending.
     */
    private var downloadTask: DownloadTask? = null
    private val finishListener = FinishListener()

    init {
        this.userCanCancel = true
        this.name = "SelectLocationTask, locationId=$locationId"
    }

    // Restarts the moment model and loads a new landscape when the resolved one differs from the current one
    private val loadFinishCallback = object : Task.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            // A failed lookup leaves the current landscape and moment model untouched; while the
            // location info downloads, this step waits for it.
            if (!e.task.isSuccess || downloadTask != null) return
            landscapeLoadTask = null
            val oldLandscapeId = host.landscape.requireInfo().id
            // A different landscape is coming, so the current one is closed before the model
            // restarts.
            if (resolvedLandscapeId != oldLandscapeId) {
                host.closeLandscape()
            }
            val momentModel = host.context.momentModel
            momentModel.location.dispose()
            momentModel.start()
            if (resolvedLandscapeId == oldLandscapeId) {
                return
            }
            val landscapeLoadTask = LandscapeLoadTaskFactory.build(
                host.context,
                resolvedLandscapeId
            )
            // As a child it keeps the composite running until the landscape loads, and doFinish
            // then installs it.
            add(landscapeLoadTask, true)
            this@SelectLocationTask.landscapeLoadTask = landscapeLoadTask
        }
    }

    private fun onLocationInfoKnown() {
        // Must run on the host's thread, whether reached from the lookup or from the
        // download finish.
        host.threadController.assertThread()
        val model = AppContext.getInstance().model
        val request = model.locationManager.getRequest(locationId, "current")
        request.tag = "selectLocationTask"
        val loadTask = WeatherDownloadTask(request)
        loadTask.name += " from onLocationInfoKnown.SelectLocationTask"
        loadTask.setTimeout(2000L)
        loadTask.userCanRetryAfterError = false
        add(loadTask, true)

        val landscapeRepository = AppContext.getInstance().landscapeRepository
        // Example: requestedLandscapeId null gives the repository's landscape for locationId; any
        // non-null value is used as is.
        this.resolvedLandscapeId = requestedLandscapeId ?: landscapeRepository.getLandscapeIdForLocation(locationId)

        host.context.getLocation().select(this.locationId)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled) {
            if (downloadTask != null) {
                Clock.getThreadController().post {
                    // Read again on the posted thread, since the finish listener may have cleared
                    // it by then.
                    val downloadTask = downloadTask
                    if (downloadTask == null || !downloadTask.isRunning) {
                        return@post
                    }
                    downloadTask.cancel()
                }
            }
            return
        }
        // Undoes the hiding in doStart on success and on error, but not on cancel.
        host.visible = true
        if (error != null) {
            return
        }
        // Stays null unless a different landscape was loaded, leaving the host's landscape as it
        // is.
        landscapeLoadTask?.let { host.landscape = it.landscape }
    }

    override fun doInit() {
        super.doInit()
        // Uses the known location info right away, otherwise downloads it first
        val task = ThreadTask(host.threadController, core.Callback {
            // A missing location id throws here and fails the task.
            val resolvedLocationId = AppContext.getInstance().model
                .locationManager
                .resolveLocationId(locationId)
                ?: error("Required value was null.")
            val locationInfo = LocationLookup.find(resolvedLocationId)
            if (locationInfo != null) {
                onLocationInfoKnown()
                return@Callback
            }

            val request = TaskRequest(resolvedLocationId)
            request.tag = "SelectLocationTask"
            val downloadTask = DownloadTask(request)
            downloadTask.name = "LocationInfoDownloadTask from SelectLocationTask"
            // The listener continues the selection after the download, as loadFinishCallback
            // returns early while downloadTask is set.
            downloadTask.onFinishSignal.add(finishListener)
            add(downloadTask, true)
            this.downloadTask = downloadTask
        })
        task.onFinishCallback = loadFinishCallback
        add(task)
    }

    override fun doStart() {
        host.visible = false
        super.doStart()
    }

    private inner class FinishListener : EventListener<Event> {
        override fun onEvent(event: Event) {
            val task = (event as TaskEvent).task
            // Detaches so it runs once; clearing downloadTask lets loadFinishCallback get past its
            // guard.
            task.onFinishSignal.remove(this)
            downloadTask = null
            if (!task.isSuccess) {
                return
            }
            onLocationInfoKnown()
            // Passes the download's successful event, so the callback's success check holds.
            loadFinishCallback.onFinish(event)
        }
    }
}

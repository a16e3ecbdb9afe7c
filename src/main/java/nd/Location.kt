/*
 * select resolves the id through LocationManager, finds its info in LocationLookup or has it
 * downloaded, and collects every change in one StateEvent delta. apply sends that delta on
 * onChange and then runs the pending select callback. Info that arrives later, and new weather
 * records, come back on the location's own thread and end in apply as well.
 */
package nd

import core.Callback
import core.ThreadManager
import geo.StateEvent
import k9.AppContext
import rd.LocationSettings
import location.LocationInfo
import location.LocationLookup
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController
import yo.host.work.DownloadLocationInfoWorker

/**
 * One place the app shows: its id (maybe "#home"), the info of the location it resolves to, and
 * its weather. Changes are told through onChange as a DeltaEvent with a StateEvent, on apply().
 */
class Location(@JvmField val manager: LocationManager, @JvmField val name: String) {
    /**
     * The thread that created the location, or else the main thread; select and apply assert that
     * they run on it.
     */
    @JvmField
    val threadController: ThreadController = ThreadController.current() ?: ThreadManager.instance.mainThreadController
    @JvmField
    val onChange = EventDispatcher<Event>()
    @JvmField
    val weather = LocationWeather(this)
    @JvmField
    val locationSettings = LocationSettings(weather)
    var id: String? = null
        private set
    var resolvedId: String? = null
        private set
    var info: LocationInfo? = null
        private set
    private var delta: StateEvent? = null
    private var selectCallback: Callback? = null

    /**
     * LocationLookup tells on the thread that put the info; the location takes it on its own.
     */
    private val lookupListener = EventListener<LocationInfo> { info ->
        threadController.post {
            // Info downloaded for an id that the location has since left is ignored.
            if (info.id == resolvedId) {
                setInfo(info)
                apply()
            }
        }
    }

    fun getInfoId(): String? = resolvedId

    fun isGeoLocation(): Boolean = id == LocationManager.HOME

    fun settings(): LocationManager = manager

    /**
     * Selects the location; a location whose info is unknown is downloaded by
     * DownloadLocationInfoWorker. The callback runs once the info is known.
     */
    @JvmOverloads
    fun select(id: String?, callback: Callback? = null) {
        threadController.assertThread()
        this.id = id
        val resolvedId = manager.resolveLocationId(id)
        // Selecting the same resolved id again keeps the info and records no change; only the
        // callback is replaced.
        if (resolvedId != this.resolvedId) {
            this.resolvedId = resolvedId
            obtainDelta().idChanged = true
            setInfo(resolvedId?.let { LocationLookup.find(it) })
        }
        selectCallback = callback
        if (info == null && resolvedId != null) {
            // Added only once, however often select runs before the info arrives, while the
            // download is enqueued on each such call.
            if (!LocationLookup.onChange.has(lookupListener)) LocationLookup.onChange.add(lookupListener)
            DownloadLocationInfoWorker.download(resolvedId, name)
        }
        apply()
    }

    /**
     * Keeps the landscape the user chose for this location.
     */
    fun setLandscapeId(landscapeId: String) {
        // Nothing is kept while no id is selected.
        val id = id ?: return
        AppContext.getInstance().landscapeRepository.setLandscapeIdForLocation(id, landscapeId)
    }

    /**
     * Downloads the location's weather again, as the user asks.
     */
    fun reloadWeather(id: String?) = weather.reload(true)

    /**
     * Null info counts as a change too, with ready false; known info stops the listening and
     * starts the weather.
     */
    private fun setInfo(info: LocationInfo?) {
        this.info = info
        obtainDelta().infoChanged = true
        obtainDelta().ready = info != null
        if (info != null) {
            LocationLookup.onChange.remove(lookupListener)
            weather.start()
        }
    }

    /**
     * Made on demand, so all changes made before apply go out as one event; LocationWeather adds
     * to it as well.
     */
    fun obtainDelta(): StateEvent = delta ?: StateEvent().also { delta = it }

    fun apply() {
        threadController.assertThread()
        // Does nothing, callback included, while no change is pending. The delta is cleared before
        // the dispatch, so a listener that changes the location starts a new delta.
        val delta = delta ?: return
        this.delta = null
        onChange.dispatch(DeltaEvent(Event.change(), delta))
        if (info != null) {
            val callback = selectCallback ?: return
            // Cleared before it runs, so it runs only once even if it selects again.
            selectCallback = null
            callback.run()
        }
    }

    /**
     * Stops listening and downloading; a later select starts again.
     */
    fun dispose() {
        LocationLookup.onChange.remove(lookupListener)
        weather.dispose()
    }

    override fun toString(): String = "Location(name=$name, id=$id, resolvedId=$resolvedId)"
}

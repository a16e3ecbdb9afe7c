/*
 * Keeps the selected location id in the "location_manager" preferences and resolves the special id
 * HOME to the home id kept through setHomeId(). select() changes the selection only in memory.
 * apply() writes both ids and signals onChange, while reset() and save() only signal. The weather
 * calls resolve the id first, then go to WeatherUpdater or to a WeatherDownloadTask.
 */
package location

import android.content.Context
import host.LandscapeRepository
import k9.AppContext
import app.state.GeoPosition
import nd.GeoLocator
import nd.LocationManager.Companion.HOME
import rs.lib.mp.event.Signal
import settings.GeneralSettingsController
import rs.lib.mp.task.Task
import td.WeatherDownloadTask
import td.WeatherRecord
import td.WeatherRequest
import td.WeatherUpdater

/**
 * The location the user has selected, and the home location ("#home") that the device's position
 * gives. Selection changes are kept by apply().
 */
open class AppSettings(context: Context) : GeneralSettingsController() {
    private val store = context.getSharedPreferences("location_manager", Context.MODE_PRIVATE)

    /**
     * Starts from the selection kept by the last apply(), or HOME when none was kept.
     */
    var selectedId: String? = store.getString("selected_id", HOME)
        private set
    private var permissionGranted = false

    @JvmField
    val onChange = Signal<Any>()
    @JvmField
    val geoLocator = GeoLocator(context)
    var ipLocationInfo: LocationInfo? = null
    var ipLocationTask: Task? = null
    val weatherController: WeatherUpdater
        get() = WeatherUpdater.getInstance()

    init {
        // Restores the home id of the last run; null leaves home unknown until
        // updateHomeLocation().
        setHomeId(store.getString("home_id", null))
    }

    val isHomeLocationEnabled: Boolean
        get() = homeId != null

    /**
     * The selection kept by the last apply(), the one a run starts with.
     */
    fun getStoredLocationId(): String = store.getString("selected_id", HOME) ?: HOME

    fun setStoredLocationId(id: String) {
        // Choosing HOME stores the special id rather than the current home id, so the selection
        // follows home when home moves.
        select(id, id == HOME)
        apply()
    }

    fun select(id: String?, isHome: Boolean) {
        // With isHome true the id is ignored; any other id is trimmed, so " 12 " is selected as
        // "12".
        selectedId = if (isHome) HOME else LocationIds.normalize(id)
    }

    /**
     * Keeps the selection and tells the listeners.
     */
    fun apply() {
        // The write is asynchronous, but listeners read the new selectedId at once because it is
        // already set in memory.
        store.edit().putString("selected_id", selectedId).putString("home_id", homeId).apply()
        onChange.dispatch(null)
    }

    /**
     * Tells the listeners of the selection without keeping it.
     */
    fun reset() = onChange.dispatch(null)

    /**
     * The selection is kept only once the app has switched to it (apply()); the home location is
     * kept as soon as it is known.
     */
    fun save() = reset()

    /**
     * Changes only the selection in memory, as select() does, with no signal.
     */
    fun setCurrentLocation(id: String, byUser: Boolean) = select(id, id == HOME)

    /**
     * Falls back to HOME while nothing is selected.
     */
    fun getCurrentLocationId(): String = selectedId ?: HOME

    fun getLocationId(): String? = selectedId

    /**
     * The selection and the home location, for reports.
     */
    fun dump(): String = "selectedId=$selectedId, homeId=$homeId\n"

    fun getResolvedLocationId(): String? = resolveLocationId(selectedId)

    /**
     * Where the home location is, null while it is not known.
     */
    fun getLocation(): GeoPosition? = homeId?.let { LocationLookup.find(it) }?.let { GeoPosition(it.latitude, it.longitude) }

    /**
     * The provider the location's "current" weather or "forecast" came from, null before it came.
     */
    fun getProvider(id: String, requestId: String): String? =
        resolveLocationId(id)?.let { WeatherUpdater.getInstance().get(it, requestId)?.providerId }

    /**
     * The id of a location, with "#home" resolved to the home location; null while home is not
     * known.
     */
    fun resolveLocationId(id: String?): String? = if (id == HOME) homeId else LocationIds.normalize(id)

    /**
     * The city of a geo location: the one its info names, else the location itself.
     */
    fun cityIdForGeo(geoId: String): String? = LocationLookup.find(geoId)?.geoRef()?.cityId() ?: geoId

    /**
     * The selected location, whose landscape the organizer opens with.
     */
    val defaultLandscapeId: String?
        get() = selectedId

    /**
     * Where the landscape of locations that show the global one is kept.
     */
    fun trialPrefs(): LandscapeRepository = AppContext.geti().landscapeRepository

    /**
     * Writes the location infos changed in place at once.
     */
    fun flush() = LocationLookup.flush()

    fun isLocationKnown(): Boolean = homeId != null

    fun clearLocation() = setHomeId(null)

    fun updateHomeLocation(info: LocationInfo?) {
        if (info == null) return
        // LocationLookup.put() stores and signals the info before home points at it. Only home_id
        // is written here, and the selection is left as it is.
        LocationLookup.put(info)
        setHomeId(info.id)
        store.edit().putString("home_id", homeId).apply()
    }

    fun setLocationPermissionGranted(granted: Boolean) {
        permissionGranted = granted
    }

    /**
     * Throws IllegalStateException when the id does not resolve, such as HOME while home is
     * unknown.
     */
    fun getRequest(locationId: String, requestId: String): WeatherRequest =
        WeatherRequest(checkNotNull(resolveLocationId(locationId)), requestId)

    /**
     * Downloads the location's current weather or forecast; nothing while its id does not resolve.
     */
    fun loadWeather(locationId: String, requestId: String) {
        val id = resolveLocationId(locationId) ?: return
        WeatherDownloadTask(WeatherRequest(id, requestId)).start()
    }

    /**
     * The cached weather of the home location, null while home or its weather is not known.
     */
    fun requestWeather(force: Boolean, requestId: String, callback: (WeatherRecord?) -> Unit) {
        // With home unknown, the callback gets null at once and no update is asked for.
        val id = homeId ?: return callback(null)
        callback(WeatherUpdater.getInstance().update(WeatherRequest(id, requestId), force))
    }
}

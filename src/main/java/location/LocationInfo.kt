/*
 * Wraps a location's server JSON. Most fields are read once in the constructor. toJson() copies
 * the document back with the current landscapeId and station written over it, and LocationLookup
 * stores that copy. So only what goes into the JSON survives a restart. timeZone turns a +5:30
 * zone's 19800000 ms into 5.5, and an unknown zone id counts as GMT.
 */
package location

import app.state.GeoPosition
import app.moment.AstroModel
import app.time.DateFormatter
import json.JsonUtils
import k9.AppContext
import kotlinx.serialization.json.JsonObject
import provider.WeatherProvider
import java.util.TimeZone

/**
 * What the server tells of a location, kept as its JSON document.
 */
class LocationInfo(@JvmField val json: JsonObject) {
    /**
     * A document without "id" throws IllegalStateException, so every kept info has an id.
     */
    val id: String = checkNotNull(JsonUtils.getString(json, "id")) { "location id missing" }
    val name: String? = JsonUtils.getString(json, "name")
    /**
     * Coordinates come as strings. A missing one is NaN, and text that is not a number throws
     * NumberFormatException.
     */
    val latitude: Double = JsonUtils.getString(json, "latitude")?.toDouble() ?: Double.NaN
    val longitude: Double = JsonUtils.getString(json, "longitude")?.toDouble() ?: Double.NaN
    val timeZoneId: String? = JsonUtils.getString(json, "timeZoneId")
    val station: Station? = JsonUtils.getObject(json, "station")?.let { Station(it) }
    var landscapeId: String? = JsonUtils.getString(json, "landscapeId")

    /**
     * Where the location is, as "latitude,longitude".
     */
    val location: String
        get() = "$latitude,$longitude"

    /**
     * Marks a change made in place, such as the station's id, for LocationLookup.flush().
     */
    @JvmField
    val persistence = Persistence()

    /**
     * The weather provider the server names for the location, if any.
     */
    val provider: WeatherProvider? = JsonUtils.getObject(json, "provider")?.let {
        // The id and name may each be null when the provider object lacks them.
        WeatherProvider(JsonUtils.getString(it, "id"), JsonUtils.getString(it, "name"))
    }

    /**
     * The zone's offset from UTC now, in hours.
     */
    val timeZone: Float
        get() = TimeZone.getTimeZone(timeZoneId ?: "UTC").getOffset(System.currentTimeMillis()) / 3600000f

    /**
     * Not part of the JSON, so an info read back by LocationLookup.load() starts with
     * rewardedTrial false.
     */
    private val trialState = TrialState()

    /**
     * Whether the location was moved off a landscape when its trial ended.
     */
    fun trialState() = trialState

    fun getString(key: String): String? = JsonUtils.getString(json, key)

    /**
     * Whether this is the home location, the one the device's position gives.
     */
    fun isAutoLocation(): Boolean = id == AppContext.getInstance().model.locationManager.homeId

    fun getPosition(): GeoPosition = GeoPosition(latitude, longitude)

    /**
     * The city the location lies in, as its info names it ("cityId"), for a place that is not a
     * city itself.
     */
    fun geoRef(): GeoRef = GeoRef(JsonUtils.getString(json, "cityId"))

    class GeoRef(private val cityId: String?) {
        fun cityId(): String? = cityId
    }

    /**
     * The name, or the id of a location without one.
     */
    fun name(): String = name ?: id

    /**
     * Whether the sun is at least minElevation degrees up at a local time of the location.
     */
    fun isDaylight(localTime: Long, minElevation: Int): Boolean =
        AstroModel.sunPosition(DateFormatter.fromZone(localTime, timeZone), latitude, longitude)[0] >= minElevation

    /**
     * Whether the sun is more than 6 degrees below the horizon at a time.
     */
    fun isNight(time: Long): Boolean = AstroModel.sunPosition(time, latitude, longitude)[0] < -6

    /**
     * Keeps this info, with its landscape id, in LocationLookup.
     */
    fun apply() = LocationLookup.put(this)

    fun toJson(): JsonObject {
        // Works on a copy, so json itself keeps the values read at construction.
        val map = json.toMutableMap()
        JsonUtils.putString(map, "landscapeId", landscapeId)
        // The station is written back whole, with the id it has now.
        station?.let { map["station"] = it.toJson() }
        return JsonObject(map)
    }

    class TrialState(var rewardedTrial: Boolean = false)

    class Persistence {
        /**
         * Set by whoever changes an info in place, and cleared by LocationLookup.flush() after the
         * info is written.
         */
        var isDirty = false
    }

    override fun toString(): String = "LocationInfo(id=$id, name=$name)"

    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject): LocationInfo = LocationInfo(json)
    }
}

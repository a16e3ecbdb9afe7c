/*
 * Copies the location's weather records into the MomentWeather tied to the moment. While enabled,
 * moment changes and location changes that touch all, info or weather flag the weather delta.
 * validate then clears the target and refills it through read.
 */
package app.moment

import app.time.DateFormatter
import geo.StateEvent
import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import td.WeatherRecord
import weather.MomentWeather
import weatherdata.ProviderLink

/**
 * Fills the moment's weather from the location's weather: the current weather while the moment is
 * live and the current weather has not expired, else the forecast interval holding the moment.
 */
class WeatherController(private val model: MomentModel, private val weather: MomentWeather) {
    private var enabled = false

    init {
        weather.moment = model.moment
    }

    /**
     * The location's onChange must deliver DeltaEvents whose delta is a StateEvent, or these casts
     * throw ClassCastException.
     */
    private val locationListener = EventListener<Event> { e ->
        val delta = (e as DeltaEvent).delta as StateEvent
        if (delta.all || delta.infoChanged || delta.weather) model.obtainDelta().weather = true
    }

    private val momentListener = EventListener<Event> {
        model.obtainDelta().weather = true
    }

    fun setEnabled(b: Boolean) {
        if (enabled == b) return
        enabled = b
        if (b) {
            model.location.onChange.add(locationListener)
            model.moment.onChange.add(momentListener)
        } else {
            model.location.onChange.remove(locationListener)
            model.moment.onChange.remove(momentListener)
        }
    }

    /**
     * The weather read carries the error of its last download.
     */
    fun validate() {
        weather.clear()
        read()
        weather.error = model.location.weather.current.error
        weather.forecast.error = model.location.weather.forecast.error
    }

    private fun read() {
        val moment = model.moment
        val forecast = model.location.weather.forecast.record
        // Later clouds are read first, whenever a forecast exists, before any current or forecast
        // record is chosen.
        if (forecast != null) readLaterClouds(forecast, moment.getTime())
        val current = model.location.weather.current.record
        // Because of &&, readCurrent runs only for a live moment, and expiry is checked after it
        // has set expireTime. If it read data that has expired, the forecast may overwrite it
        // next.
        if (current != null && moment.isLive() && readCurrent(current) && !weather.isExpired()) return
        if (forecast != null && readForecast(forecast, moment.getTime())) return
        // Last resort: current data even when the moment is not live or the data has expired.
        if (current != null) readCurrent(current)
    }

    private fun readProvider(record: WeatherRecord) {
        weather.providerId = record.providerId
        weather.providerLink = record.providerUrl?.let { ProviderLink(it) }
    }

    private fun readCurrent(record: WeatherRecord): Boolean {
        val json = record.json
        // The elvis return happens before any write, so a record without a weather object leaves
        // the target untouched.
        weather.readJson(JsonUtils.getObject(json, "weather") ?: return false)
        weather.type = MomentWeather.CURRENT
        readProvider(record)
        weather.time = timeOf(json, "observationTime")
        weather.updateTime = timeOf(json, "updateTime")
        weather.expireTime = timeOf(json, "expireTime")
        weather.observation.type = MomentWeather.CURRENT
        weather.observation.time = weather.time
        weather.observation.isExpired = weather.isExpired()
        return true
    }

    private fun readForecast(record: WeatherRecord, time: Long): Boolean {
        val intervals = JsonUtils.getArray(JsonUtils.getObject(record.json, "intervals"), "interval") ?: return false
        for (element in intervals) {
            val interval = element as JsonObject
            val start = DateFormatter.parse(JsonUtils.getString(interval, "start"))
            val finish = DateFormatter.parse(JsonUtils.getString(interval, "finish"))
            // Intervals are half-open: with 12:00-15:00 and 15:00-18:00, a time of 15:00 falls in
            // the second. Only the first match is used.
            if (time < start || time >= finish) continue
            // A matching interval without weather ends the search with false instead of trying
            // later intervals.
            weather.readJson(JsonUtils.getObject(interval, "weather") ?: return false)
            weather.type = MomentWeather.FORECAST
            readProvider(record)
            weather.time = start
            weather.updateTime = timeOf(record.json, "updateTime")
            // The expiry is the interval's finish, not a time read from the record.
            weather.expireTime = finish
            weather.forecast.type = MomentWeather.FORECAST
            weather.forecast.time = start
            weather.forecast.isExpired = weather.isExpired()
            return true
        }
        return false
    }

    /**
     * The clouds of the first forecast interval that starts after the time.
     */
    private fun readLaterClouds(record: WeatherRecord, time: Long) {
        val intervals = JsonUtils.getArray(JsonUtils.getObject(record.json, "intervals"), "interval") ?: return
        // Strictly after, so an interval starting exactly at the time is skipped; the first such
        // interval in array order wins.
        val later = intervals.firstOrNull { DateFormatter.parse(JsonUtils.getString(it as JsonObject, "start")) > time } ?: return
        val sky = JsonUtils.getObject(JsonUtils.getObject(later as JsonObject, "weather"), "sky")
        weather.sky.laterClouds.read(JsonUtils.getObject(sky, "clouds"))
    }

    /**
     * Reads json[key].value as a string and parses it into a time.
     */
    private fun timeOf(json: JsonObject, key: String): Long =
        DateFormatter.parse(JsonUtils.getString(JsonUtils.getObject(json, key), "value"))

    fun dispose() {
        setEnabled(false)
    }
}

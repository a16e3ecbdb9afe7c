/*
 * Debug helpers that move the timestamps of weather JSON so stored data looks as if it were
 * fetched at another moment. Both functions copy the immutable kotlinx JsonObject tree level by
 * level into mutable maps, rewrite the time strings through DateFormatter parse and format, and
 * return new objects. The current-weather function shifts by the gap between the observation time
 * and a given moment, while the forecast function shifts every interval and update field by one
 * step built from day starts. A missing required object ends in an IllegalStateException.
 */
package yo.lib.debug

import json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import app.time.DateFormatter

object DebugWeatherUtil {
    @JvmStatic
    fun adjustCurrentDomStartTime(dom: JsonObject, utc: Long): JsonObject {
        val out = dom.toMutableMap()
        val updateMoment = DateFormatter.parse(JsonUtils.getString(JsonUtils.getObject(dom, "observationTime"), "value"))
        // Example: an observation at 10:00 and utc at 12:30 give a delta of 2.5 h, so a
        // downloadTime of 09:55 becomes 12:25; observationTime itself is copied unchanged.
        val delta = utc - updateMoment
        run {
            val t = DateFormatter.parse(JsonUtils.getString(dom, "downloadTime"))
            JsonUtils.putString(out, "downloadTime", DateFormatter.format(t + delta))
        }
        run {
            val t = DateFormatter.parse(JsonUtils.getString(JsonUtils.getObject(dom, "updateTime"), "value"))
            // updateTime must exist; without it this throws IllegalStateException with this
            // message.
            val updateObj = JsonUtils.getObject(dom, "updateTime") ?: error("Required value was null.")
            val updateDom = updateObj.toMutableMap()
            JsonUtils.putString(updateDom, "value", DateFormatter.format(t + delta))
            out["updateTime"] = JsonObject(updateDom)
        }
        return JsonObject(out)
    }

    @JvmStatic
    fun adjustForecastDomStartTime(dom: JsonObject?, startTime: Float): JsonObject? {
        if (dom == null) return null
        val out = dom.toMutableMap()
        val intervalsDom = JsonUtils.getObject(dom, "intervals") ?: error("Required value was null.")
        val intervalsMut = intervalsDom.toMutableMap()
        // The wrappers are made here before intervalsMut and intervals are filled; the later
        // writes still appear in the result because kotlinx JsonObject and JsonArray keep the
        // collections they are given.
        out["intervals"] = JsonObject(intervalsMut)
        val intervalDomOrig = JsonUtils.getArray(intervalsDom, "interval") ?: error("Required value was null.")
        val intervals = intervalDomOrig.toMutableList()
        // Emptied so the loop below refills it with shifted copies in the original order.
        intervals.clear()
        JsonUtils.putArray(intervalsMut, "interval", JsonArray(intervals))
        // An empty interval array throws IndexOutOfBoundsException here.
        val domIntervalFirst = intervalDomOrig[0] as JsonObject
        val timeOffsetHours = startTime
        // startTime is in hours, so 2 becomes 7,200,000 ms.
        val timeOffset = (timeOffsetHours * 3600000L).toLong()
        val timeStart = DateFormatter.offsetToMillis(timeOffsetHours)
        val todayStart = DateFormatter.floorToDay(timeStart)
        val dataStart = DateFormatter.parse(JsonUtils.getString(domIntervalFirst, "start"))
        // Example: if todayStart is one day after dataStartDay and startTime is 2, step is
        // 86,400,000 − 7,200,000 = 79,200,000 ms, moving each time 22 hours later.
        val dataStartDay = DateFormatter.floorToDay(dataStart)
        // every time in the forecast is shifted by the same step
        val step = todayStart - dataStartDay - timeOffset
        for (i in 0 until intervalDomOrig.size) {
            val domInterval = intervalDomOrig[i] as JsonObject
            val utc = DateFormatter.parse(JsonUtils.getString(domInterval, "start"))
            val intervalMut = domInterval.toMutableMap()
            JsonUtils.putString(intervalMut, "start", DateFormatter.format(utc + step))
            // Added before finish is written; the finish still shows because the new JsonObject
            // wraps intervalMut itself.
            intervals.add(JsonObject(intervalMut))
            run {
                val str =  JsonUtils.getString(domInterval, "finish")
                // Intervals with no finish string stay without one.
                if (str != null) {
                    val finishUtc = DateFormatter.parse(str)
                    JsonUtils.putString(intervalMut, "finish", DateFormatter.format(finishUtc + step))
                }
            }
        }
        run {
            val str = JsonUtils.getString(dom, "downloadTime")
            val utc = DateFormatter.parse(str)
            JsonUtils.putString(out, "downloadTime", DateFormatter.format(utc + step))
        }
        run {
            // The finish of the whole intervals block moves by the same step as each interval.
            val str = JsonUtils.getString(intervalsDom, "finish")
            val utc = DateFormatter.parse(str)
            JsonUtils.putString(intervalsMut, "finish", DateFormatter.format(utc + step))
        }
        run {
            val str = JsonUtils.getString(JsonUtils.getObject(dom, "updateTime"), "value")
            val utc = DateFormatter.parse(str)
            val updateObj = JsonUtils.getObject(dom, "updateTime") ?: error("Required value was null.")
            val updateDom = updateObj.toMutableMap()
            JsonUtils.putString(updateDom, "value", DateFormatter.format(utc + step))
            out["updateTime"] = JsonObject(updateDom)
        }
        run {
            val str = JsonUtils.getString(JsonUtils.getObject(dom, "lastUpdateTime"), "value")
            val utc = DateFormatter.parse(str)
            // Like updateTime and nextUpdateTime, this object is required and throws when absent.
            val lastDom = JsonUtils.getObject(dom, "lastUpdateTime") ?: error("Required value was null.")
            val lastMut = lastDom.toMutableMap()
            JsonUtils.putString(lastMut, "value", DateFormatter.format(utc + step))
            out["lastUpdateTime"] = JsonObject(lastMut)
        }
        run {
            val str = JsonUtils.getString(JsonUtils.getObject(dom, "nextUpdateTime"), "value")
            val utc = DateFormatter.parse(str)
            val nextDom = JsonUtils.getObject(dom, "nextUpdateTime") ?: error("Required value was null.")
            val nextMut = nextDom.toMutableMap()
            JsonUtils.putString(nextMut, "value", DateFormatter.format(utc + step))
            out["nextUpdateTime"] = JsonObject(nextMut)
        }
        return JsonObject(out)
    }

}

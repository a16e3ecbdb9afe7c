/*
 * Wraps one weather JSON document and reads its fields once, when constructed. location and
 * request are required, and Kotlin's checkNotNull throws IllegalStateException when either is
 * missing. The provider fields may be null. isFinal compares the parsed nextUpdateTime with the
 * current time on every read, so the same record stops being final as time passes.
 */
package td

import app.time.DateFormatter
import json.JsonUtils
import kotlinx.serialization.json.JsonObject

/**
 * A weather document as the server sent it: the current weather or the forecast of a location.
 */
class WeatherRecord(@JvmField val json: JsonObject) {
    val locationId: String = checkNotNull(JsonUtils.getString(json, "location"))
    val requestId: String = checkNotNull(JsonUtils.getString(json, "request"))
    val providerId: String? = JsonUtils.getString(json, "providerId")
    val providerName: String? = JsonUtils.getString(json, "providerName")
    val providerUrl: String? = JsonUtils.getString(json, "providerUrl")
    val downloadTime: Long = DateFormatter.parse(JsonUtils.getString(json, "downloadTime"))
    /**
     * Read from the "value" field of the nested "nextUpdateTime" object, not from a plain string
     * field as downloadTime is.
     */
    private val nextUpdateTime = DateFormatter.parse(JsonUtils.getString(JsonUtils.getObject(json, "nextUpdateTime"), "value"))

    /**
     * The server has said it has nothing newer before nextUpdateTime.
     */
    val isFinal: Boolean
        get() = DateFormatter.now() < nextUpdateTime

    override fun toString(): String = "WeatherRecord($locationId/$requestId, downloadTime=${DateFormatter.format(downloadTime)})"
}

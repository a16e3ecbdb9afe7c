/*
 * Holds a date-time as a parsed Long plus the raw string it came from. putInto writes the raw
 * string back, so the output keeps the exact text that was read. A missing value gives 0, and
 * toString formats the number even then.
 */
package app.weather.data

import json.JsonUtils
import app.time.DateFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class LongEntity : ErrorableEntity() {
    @JvmField
    var value: Long = 0
    private var rawValue: String? = null

    override fun reset() {
        super.reset()
        value = 0
        rawValue = null
    }

    override fun putInto(storage: MutableMap<String, JsonElement>) {
        super.putInto(storage)
        JsonUtils.putString(storage, "value", rawValue)
    }

    override fun read(json: JsonObject?) {
        super.read(json)
        rawValue = JsonUtils.getString(json, "value")
        value = if (rawValue != null) DateFormatter.parse(rawValue!!) else 0
    }

    fun copyLongFrom(other: LongEntity) {
        value = other.value
        rawValue = other.rawValue
        error = other.error
        source = other.source
    }

    override fun toString(): String {
        return DateFormatter.format(value) + ""
    }
}

/*
 * Holds an integer parsed from a string field, with 0 for missing or unparsable text. Whether it
 * is provided is judged by the inherited error check, not by the value.
 */
package app.weather.data

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class IntEntity : ErrorableEntity() {
    @JvmField
    var value = 0

    override fun reset() {
        // The value is zeroed before super.reset marks the entity notProvided.
        value = 0
        super.reset()
    }

    override fun putInto(storage: MutableMap<String, JsonElement>) {
        super.putInto(storage)
        if (isProvided()) {
            JsonUtils.putInt(storage, "value", value)
        }
    }

    override fun read(json: JsonObject?) {
        super.read(json)
        if (json == null) {
            value = 0
        } else {
            val rawValue = JsonUtils.getString(json, "value")
            // A missing value keeps whatever error was read from the JSON.
            if (rawValue == null) {
                value = 0
                return
            }
            try {
                value = rawValue.toInt()
            } catch (e: NumberFormatException) {
                value = 0
            }
        }
    }

    fun getValue(): Int {
        return value
    }

    fun copyIntFrom(other: IntEntity) {
        value = other.getValue()
        error = other.error
        source = other.source
    }

    override fun toString(): String {
        return if (error == null) {
            // Prints as a float when the error is null, so 5 shows as 5.0.
            getValue().toFloat().toString()
        } else {
            "" + getValue() + ", error  " + error
        }
    }
}

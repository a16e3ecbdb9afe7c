/*
 * Holds a nullable string where null means no value, and isProvided checks only that. reset clears
 * the value first because setValue clears the error; the base then marks the entity notProvided.
 * toString prints null for a missing value.
 */
package app.weather.data

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

open class StringEntity : ErrorableEntity() {
    private var value: String? = null

    override fun reset() {
        setValue(null)
        super.reset()
    }

    override fun putInto(storage: MutableMap<String, JsonElement>) {
        super.putInto(storage)
        JsonUtils.putString(storage, "value", value)
    }

    override fun isProvided(): Boolean {
        return value != null
    }

    override fun read(json: JsonObject?) {
        super.read(json)
        setValue(if (json != null) JsonUtils.getString(json, "value") else null)
    }

    fun getValue(): String? {
        return value
    }

    fun copyStringFrom(other: StringEntity) {
        setValue(other.value)
        error = other.error
        source = other.source
    }

    fun setValue(newValue: String?) {
        value = newValue
        error = null
    }

    override fun toString(): String {
        return if (value == null) "null" else value!!
    }
}

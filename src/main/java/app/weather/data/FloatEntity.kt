/*
 * Holds a float where NaN means no value; isProvided checks the value, not the error code.
 */
package app.weather.data

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

open class FloatEntity : ErrorableEntity() {
    private var value: Float = Float.NaN

    override fun reset() {
        // setValue clears the error, so it must run before super.reset for notProvided to stick.
        setValue(Float.NaN)
        super.reset()
    }

    override fun putInto(storage: MutableMap<String, JsonElement>) {
        super.putInto(storage)
        JsonUtils.putFloat(storage, "value", value)
    }

    override fun isProvided(): Boolean {
        return !java.lang.Float.isNaN(value)
    }

    override fun read(json: JsonObject?) {
        super.read(json)
        // Null JSON or a missing value leaves NaN marked notProvided, while an unparsable string
        // leaves NaN with a null error.
        if (json == null) {
            setValue(Float.NaN)
            error = "notProvided"
            return
        }
        val value = JsonUtils.getString(json, "value")
        if (value == null) {
            setValue(Float.NaN)
            error = "notProvided"
            return
        }
        try {
            setValue(value.toFloat())
        } catch (e: NumberFormatException) {
            setValue(Float.NaN)
        }
    }

    fun getValue(): Float {
        return value
    }

    /**
     * This is a linear blend with no clamp: 10 toward 20 gives 12.5 at fraction 0.25 and 25 at
     * 1.5. Nothing changes if either side is NaN.
     */
    fun interpolateFrom(other: FloatEntity, fraction: Float) {
        val v1 = this.value
        val v2 = other.value
        if (java.lang.Float.isNaN(v1) || java.lang.Float.isNaN(v2)) return
        setValue(v1 + fraction * (v2 - v1))
        error = null
    }

    fun isUnset(): Boolean {
        return java.lang.Float.isNaN(value)
    }

    fun copyFloatFrom(other: FloatEntity) {
        setValue(other.value)
        error = other.error
        source = other.source
    }

    fun setValue(newValue: Float) {
        value = newValue
        error = null
    }

    override fun toString(): String {
        return if (error == null) {
            value.toString()
        } else "" + value + ", error  " + error
    }
}

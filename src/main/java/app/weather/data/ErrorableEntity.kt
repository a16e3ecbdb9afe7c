/*
 * Base for weather data fields that carry an error code and a source string, where notProvided
 * marks a field with no data. reset and a null read set that mark. Subclasses extend reset, read
 * and putInto and call the base versions.
 */
package app.weather.data

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

open class ErrorableEntity {
    @JvmField
    var error: String? = null

    @JvmField
    var source: String? = null

    open fun reset() {
        error = "notProvided"
        source = null
    }

    open fun putInto(storage: MutableMap<String, JsonElement>) {
        val error = error
        // Not-provided entities write nothing, so toJson returns null for them.
        if (error == "notProvided") return
        JsonUtils.putString(storage, "error", this.error)
        JsonUtils.putString(storage, "source", this.source)
    }

    open fun isProvided(): Boolean {
        return error != "notProvided"
    }

    open fun read(json: JsonObject?) {
        if (json == null) {
            error = "notProvided"
            source = null
            return
        }
        error = JsonUtils.getString(json, "error")
        source = JsonUtils.getString(json, "source")
    }

    /**
     * Copies only error and source; the subclasses' copy methods also carry the value.
     */
    fun copyFrom(other: ErrorableEntity) {
        error = other.error
        source = other.source
    }

    fun toJson(): JsonObject? {
        val map = LinkedHashMap<String, JsonElement>()
        putInto(map)
        if (map.isEmpty()) return null
        return JsonObject(map)
    }

    override fun toString(): String {
        return "YoDataEntity"
    }
}

package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object JsonUtils {
    fun getString(json: JsonObject?, key: String): String? {
        val value = json?.get(key) ?: return null
        if (value is JsonNull) return null
        return (value as? JsonPrimitive)?.contentOrNull
    }

    fun putString(storage: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null) {
            storage.remove(key)
            return
        }
        storage[key] = JsonPrimitive(value)
    }

    fun putInt(storage: MutableMap<String, JsonElement>, key: String, value: Int) {
        storage[key] = JsonPrimitive(value)
    }

    fun putFloat(storage: MutableMap<String, JsonElement>, key: String, value: Float) {
        if (value.isNaN()) {
            storage.remove(key)
            return
        }
        storage[key] = JsonPrimitive(value)
    }
}

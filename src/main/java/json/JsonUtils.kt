/*
 * Reads and writes values in kotlinx JSON objects. The getters return null for an absent or
 * mistyped key instead of throwing. The put methods change a mutable map of elements, and they
 * remove the key for a null string or a NaN float.
 */
package json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object JsonUtils {
    fun getString(json: JsonObject?, key: String): String? {
        val value = json?.get(key) ?: return null
        // A JSON null gives null, not the text "null".
        if (value is JsonNull) return null
        // An object or array under the key also gives null.
        return (value as? JsonPrimitive)?.contentOrNull
    }

    fun getObject(json: JsonObject?, key: String): JsonObject? = json?.get(key) as? JsonObject

    fun getArray(json: JsonObject?, key: String): JsonArray? = json?.get(key) as? JsonArray

    /**
     * Throws IllegalArgumentException when the element is not an object.
     */
    fun asObject(element: JsonElement): JsonObject =
        element as? JsonObject ?: throw IllegalArgumentException("not a JSON object: $element")

    fun putString(storage: MutableMap<String, JsonElement>, key: String, value: String?) {
        // A null value removes the key instead of storing a JSON null.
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
        // NaN is dropped because JSON numbers cannot hold it.
        if (value.isNaN()) {
            storage.remove(key)
            return
        }
        storage[key] = JsonPrimitive(value)
    }

    fun putArray(storage: MutableMap<String, JsonElement>, key: String, value: JsonArray) {
        storage[key] = value
    }
}

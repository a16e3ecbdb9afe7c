/*
 * Writes its string under a key chosen by the caller rather than value, and skips the write when
 * the string is null; there is no read override.
 */
package app.weather.data

import json.JsonUtils
import kotlinx.serialization.json.JsonElement

class KeyedStringEntity(private var value: String?, private val keyName: String) : ErrorableEntity() {
    override fun putInto(storage: MutableMap<String, JsonElement>) {
        super.putInto(storage)
        val v = value
        if (v != null) {
            if (v == null) {
                throw IllegalArgumentException("NOT implemented: $value")
            }
            JsonUtils.putString(storage, keyName, v)
        }
    }
}

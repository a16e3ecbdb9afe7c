package app.weather.data

import app.json.JsonUtil
import kotlinx.serialization.json.JsonElement

/**
 * Writes its value under keyName instead of "value". A null value writes no key.
 */
class KeyedStringEntity(private var value: String?, private val keyName: String) : ErrorableEntity() {
    override fun putInto(storage: MutableMap<String, JsonElement>) {
        super.putInto(storage)
        val v = value
        if (v != null) {
            if (v == null) {
                throw IllegalArgumentException("NOT implemented: $value")
            }
            JsonUtil.putString(storage, keyName, v)
        }
    }
}

/*
 * Reads a station from its JSON once. Only id can change, and toJson() writes it back over a copy.
 */
package location

import json.JsonUtils
import kotlinx.serialization.json.JsonObject

/**
 * The weather station that observes a location's current weather.
 */
class Station(private val json: JsonObject) {
    var id: String? = JsonUtils.getString(json, "id")
    val name: String? = JsonUtils.getString(json, "name")
    private val title: String? = JsonUtils.getString(json, "title")
    /**
     * Only the exact string "true" marks a personal station.
     */
    private val pws = JsonUtils.getString(json, "pws") == "true"

    fun getTitle(): String? = title

    /**
     * Whether it is a personal weather station.
     */
    fun isPws(): Boolean = pws

    fun toJson(): JsonObject = JsonObject(json.toMutableMap().also { JsonUtils.putString(it, "id", id) })
}

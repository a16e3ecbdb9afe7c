/*
 * Thin helpers over kotlinx.serialization's JSON tree: text to elements and back, and maps wrapped
 * as JSON objects.
 */
package codec

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object JsonCodec {
    fun encode(element: JsonElement): String = element.toString()

    /**
     * Throws SerializationException for text that is not JSON.
     */
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    /**
     * Text that parses but is not an object, such as an array, makes jsonObject throw.
     */
    fun parseMap(text: String): Map<String, JsonElement> = parse(text).jsonObject

    fun putMap(map: MutableMap<String, JsonElement>, key: String, value: Map<String, JsonElement>) {
        map[key] = JsonObject(value)
    }
}

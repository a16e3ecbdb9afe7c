// Part of the stand-in for the app's servers (see LocalServer): builds the JSON documents it answers with.
package localserver;

import java.util.LinkedHashMap;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

class JsonBuilder {
    /**
     * An object of keys and values; a value that is not a JsonElement is written as a string,
     * null values are left out.
     */
    static JsonObject obj(Object... keysAndValues) {
        LinkedHashMap<String, JsonElement> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v != null) {
                map.put((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : JsonElementKt.JsonPrimitive(v.toString()));
            }
        }
        return new JsonObject(map);
    }

    /**
     * {"value": v}, the form the app's weather entities read.
     */
    static JsonObject value(Object v) {
        return obj("value", v);
    }

    static JsonArray array(List<? extends JsonElement> items) {
        return new JsonArray(items);
    }
}

/*
 * Reads, creates and removes values in nested org.json objects by slash path. Each method splits
 * off the last segment as the key and walks the rest with parentOf. A null root or a missing step
 * gives null (0 for getInt), and remove then does nothing.
 */
package rs.lib.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * org.json helpers. A path names nested objects with "/", such as "alarmClock/alarms".
 */
object JsonUtils {
    private fun parentOf(json: JSONObject?, path: String, create: Boolean): JSONObject? {
        var parent = json
        // For "a/b/c" this walks a and then b; with create set, missing objects along the way are
        // added.
        for (name in path.split('/').dropLast(1)) parent = getObject(parent, name, create)
        return parent
    }

    @JvmStatic
    @JvmOverloads
    fun getObject(json: JSONObject?, path: String, create: Boolean = false): JSONObject? {
        val parent = parentOf(json, path, create) ?: return null
        val name = path.substringAfterLast('/')
        parent.optJSONObject(name)?.let { return it }
        if (!create) return null
        // A non-object value already under this name is replaced by the new empty object.
        return JSONObject().also { parent.put(name, it) }
    }

    @JvmStatic
    fun findObject(json: JSONObject?, path: String): JSONObject? = getObject(json, path)

    @JvmStatic
    fun getArray(json: JSONObject?, path: String): JSONArray? =
        parentOf(json, path, false)?.optJSONArray(path.substringAfterLast('/'))

    @JvmStatic
    fun getString(json: JSONObject?, path: String): String? {
        val parent = parentOf(json, path, false) ?: return null
        val name = path.substringAfterLast('/')
        // A missing key and an explicit JSON null both give null; numbers and booleans come back
        // as their text.
        return if (parent.isNull(name)) null else parent.optString(name)
    }

    @JvmStatic
    fun getInt(json: JSONObject?, path: String): Int = parentOf(json, path, false)?.optInt(path.substringAfterLast('/')) ?: 0

    @JvmStatic
    fun getItem(array: JSONArray, index: Int): Any? = array.opt(index)

    @JvmStatic
    fun remove(json: JSONObject?, path: String) {
        parentOf(json, path, false)?.remove(path.substringAfterLast('/'))
    }

    @JvmStatic
    fun toText(json: JSONObject?): String = json?.toString() ?: "null"
}

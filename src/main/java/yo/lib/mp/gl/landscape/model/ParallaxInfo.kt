/*
 * Parses a view's parallax settings from JSON. Values arrive as text, and a non-numeric one throws
 * NumberFormatException.
 */
package yo.lib.mp.gl.landscape.model

import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.pixi.Point

/**
 * How a photo landscape sways: the depth in focus, how far it moves along x and y, and how fast.
 */
class ParallaxInfo(json: JsonObject) {
    val focus: Float = JsonUtils.getString(json, "focus")?.toFloat() ?: 0f
    /**
     * Null when the object is absent; a missing x or y inside it becomes 0.
     */
    val radiusFactor: Point? = JsonUtils.getObject(json, "radiusFactor")?.let {
        Point(JsonUtils.getString(it, "x")?.toFloat() ?: 0f, JsonUtils.getString(it, "y")?.toFloat() ?: 0f)
    }
    /**
     * The default of 0.05 revolutions per second is one revolution every 20 seconds.
     */
    val speedRps: Float = JsonUtils.getString(json, "speedRps")?.toFloat() ?: SPEED_RPS

    companion object {
        /**
         * Revolutions per second.
         */
        const val SPEED_RPS = 0.05f
    }
}

/*
 * Container holding one sprite body, exposed through getBody for sizing.
 */
package app.lightening

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite

class LighteningItem(private val body: Sprite) : DisplayObjectContainer() {
    init {
        addChild(body)
    }

    fun getBody() = body
}

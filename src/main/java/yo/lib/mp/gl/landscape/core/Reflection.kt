/*
 * Collects mirror items in the order they are added, without removing duplicates. SpriteReflection
 * pairs a sprite with a pivot line that starts at 0, and subclasses may override its accessors to
 * supply the pivot another way.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import store.LandscapeStore

/**
 * What water mirrors: the items added to it, under the landscape's light.
 */
class Reflection(val context: LandscapeStore) : DisplayObjectContainer() {
    val items = ArrayList<Item>()

    fun addItem(item: Item) {
        items.add(item)
    }

    interface Item

    /**
     * A sprite mirrored about its pivot line.
     */
    open class SpriteReflection(val sprite: DisplayObject) : Item {
        private var pivotY = 0f

        open fun getPivotY(): Float = pivotY

        open fun setPivotY(pivotY: Float) {
            this.pivotY = pivotY
        }
    }
}

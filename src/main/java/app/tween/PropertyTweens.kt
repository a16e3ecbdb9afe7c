/*
 * Builds tweens that animate a DisplayObject's alpha, x or y. Each pairs the object with a
 * PropertyAccessor that reads and writes the named property. Alpha yields a ValueTween, while x
 * and y yield a FloatTween. Every call creates a new accessor and tween.
 */
package app.tween

import app.animation.FloatTween
import app.animation.PropertyAccessor
import app.animation.ValueTween
import rs.lib.mp.pixi.DisplayObject

object PropertyTweens {
    @JvmStatic
    fun alphaTween(dob: DisplayObject): ValueTween {
        // The accessor's name and its get and set bodies all refer to alpha and must be kept in
        // step.
        return ValueTween.of(dob, object : PropertyAccessor<DisplayObject, Float>("alpha") {
            override operator fun get(ob: DisplayObject): Float {
                return ob.alpha
            }

            override operator fun set(ob: DisplayObject, value: Float) {
                ob.alpha = value
            }
        })
    }

    /**
     * JvmStatic lets Java callers use these as static methods rather than going through the object
     * instance.
     */
    @JvmStatic
    fun xTween(dob: DisplayObject): FloatTween {
        return FloatTween.of(dob, object : PropertyAccessor<DisplayObject, Float>("x") {
            override operator fun get(ob: DisplayObject): Float {
                return ob.x
            }

            override operator fun set(ob: DisplayObject, value: Float) {
                ob.x = value
            }
        })
    }

    /**
     * Creates a Y property tween for the given object.
     */
    @JvmStatic
    fun yTween(dob: DisplayObject): FloatTween {
        return FloatTween.of(dob, object : PropertyAccessor<DisplayObject, Float>("y") {
            override operator fun get(ob: DisplayObject): Float {
                return ob.y
            }

            override operator fun set(ob: DisplayObject, value: Float) {
                ob.y = value
            }
        })
    }
}

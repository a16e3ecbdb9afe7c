/*
 * Stateless helpers over the display tree for measuring, describing, finding children and adding
 * or removing them. measureBounds takes the largest width and height found in the visible subtree.
 * describe prints one line per node, indented by depth. findChild walks a slash-separated name
 * path one container per segment. The size helpers act only on SizedObject and ignore other
 * objects. nestChildAt adds or removes a child only when its attachment state differs from the one
 * requested.
 */
package rs.lib.mp.pixi

import core.Log
import kotlin.math.PI
import rs.lib.mp.gl.display.GlSizedObject

object UiUtil {
    // Grows outPoint to the largest width and height found among dob and its visible descendants
    private fun accumulateBounds(dob: DisplayObject, outPoint: Point) {
        // Takes the maximum, not a sum, and ignores positions. Example: a 100x50 parent with an
        // 80x120 visible child yields (100, 120).
        outPoint.x = outPoint.x.coerceAtLeast(getWidthOf(dob))
        outPoint.y = outPoint.y.coerceAtLeast(getHeightOf(dob))
        val dobc = dob as? DisplayObjectContainer ?: return
        val n = dobc.children.size
        for (i in 0 until n) {
            val child = dobc.children[i]
            // An invisible child and its whole subtree are skipped, though the root passed in is
            // always measured.
            if (!child.isVisible) continue
            accumulateBounds(child, outPoint)
        }
    }

    /**
     * Each node adds one line, or two when its scale is not 1. Children are indented two more
     * spaces per level.
     */
    private fun describeRecursive(dob: DisplayObject, indent: String, depth: Float): String {
        var s = indent
        if (!dob.isVisible) s += "[INVISIBLE]"
        var name: String? = dob.name
        val isMovieClip: Boolean = dob is AnimatedSubTexture
        if (isMovieClip) {
            s += "[MovieClip] "
        }
        if (name == null) {
            name = dob::class.simpleName
        }
        try {
            // If building this part throws a RuntimeException, the exception is logged and the
            // line goes on without the name and position.
            s += name + ", x=" + dob.x + ", y=" + dob.y
        } catch (e: RuntimeException) {
            Log.i(e.toString() + " o.x=" + dob.x + ", o.y=" + dob.y + ", name=" + name)
        }
        if (dob is Sprite) {
            s += ", width=" + dob.width + ", height=" + dob.height
        }
       if (!(dob.pivotX == 0f && dob.pivotY == 0f)) {
            s += ", pivotX=" + dob.pivotX + ", pivotY=" + dob.pivotY
       }

        if (!dob.rotation.isNaN() && dob.rotation != 0f) {
            // Rotation is converted from radians to degrees, so PI/2 prints as 90.0.
            s += ", angle=" + dob.rotation * 180 / PI
        }
        if (!dob.pseudoZ.isNaN()) {
            s += ", pseudoZ=" + dob.pseudoZ
        }
        if (dob is GlSizedObject) {
            s += ", size: " + dob.width + ", " + dob.height
        }
        if (isMovieClip) {
            s += ", currentFrame=" + (dob as AnimatedSubTexture).getFrameIndex() + ", numFrames=" + dob.getFrameCount()
        }
        if (dob.alpha != 1f) {
            s += ", alpha=" + dob.alpha
        }
        val scaleX = dob.scaleX
        val scaleY = dob.scaleY
        if (!(scaleX == 1f && scaleY == 1f)) {
            s += "\n" + indent + "scaleX=" + scaleX + ", scaleY=" + scaleY
        }
        s += "\n"
        val dobc = dob as? DisplayObjectContainer ?: return s
        for (child in dobc.children) {
            s += describeRecursive(child, "$indent  ", depth + 1)
        }
        return s
    }

    @JvmStatic
    fun measureBounds (dob: DisplayObject, outPoint: Point) {
        // The point is zeroed first because accumulateBounds only ever raises the values.
        outPoint.x = 0f
        outPoint.y = 0f
        accumulateBounds(dob, outPoint)
    }

    fun findChild(dob: DisplayObject?, path: String): DisplayObject? {
        val container = dob as? DisplayObjectContainer ?: return null
        // Splits at the first slash only. For "a/b/c", name is "a" and tail is "b/c", which is
        // resolved from child a. A missing segment yields null at the next level through the
        // container cast.
        var i = path.indexOf("/")
        var name = path
        var tail: String? = null
        if (i != -1) {
            name = path.substring(0, i)
            i++
            tail = path.substring(i)
        }

        val child = container.getChildByNameOrNull(name)
        // A non-null tail is resolved from the child found, even when that child is null, which
        // then returns null.
        if (tail is String) return findChild(child, tail)
        return child
    }

    fun findBitmap(parent: DisplayObject, path: String): Sprite? {
        return findChild(parent, path) as? Sprite
    }

    fun describe(o: DisplayObject): String {
        return describeRecursive(o, "", 1f)
    }

    /**
     * Objects that are not SizedObject report 0, so they never raise measured bounds.
     */
    fun getHeightOf(dob: DisplayObject): Float {
        if (dob is SizedObject) {
            return dob.height
        } else {
            return 0f;
        }
    }

    fun getWidthOf(dob: DisplayObject): Float {
        if (dob is SizedObject) {
            return dob.width
        } else {
            return 0f;
        }
    }

    fun setHeightOf(dob: DisplayObject, height: Float) {
        if (dob !is SizedObject) return
        dob.height = height
    }

    fun setPositionAndSize(dob: DisplayObject, x: Int, y: Int, width: Int, height: Int) {
        dob.x = x.toFloat()
        dob.y = y.toFloat()
        setSizeOf(dob, width.toFloat(), height.toFloat())
    }

    fun setSizeOf(dob: DisplayObject?, width: Float, height: Float) {
        if (dob == null) {
            return
        }
        if (dob is SizedObject) {
            dob.setSize(width, height)
        }
    }


    fun setWidthOf(dob: DisplayObject, width: Float) {
        if (dob !is SizedObject) return
        dob.width = width
    }

    @JvmStatic
    fun nestChildAt(parent: DisplayObjectContainer?, child: DisplayObject?, add: Boolean, index: Int = -1) {
        if (child == null) return
        if (parent == null) {
            Log.i("UiUtil.nest(), parent is null")
            return
        }
        // Checks only whether the child has any parent, not this parent. Adding a child already
        // attached elsewhere does nothing, and removing calls parent.removeChild even if the child
        // belongs to another container.
        if (add == (child.parent != null)) return
        if (add) {
            if (index == -1) {
                parent.addChild(child)
            } else {
                parent.addChildAt(child, index)
            }
        } else {
            parent.removeChild(child)
        }
    }

    @JvmStatic
    fun nestChild(parent: DisplayObjectContainer?, child: DisplayObject?, add: Boolean) {
        nestChildAt(parent, child, add)
    }

    @JvmStatic
    fun addOrRemoveChild(parent: DisplayObjectContainer?, child: DisplayObject?, add: Boolean) = nestChild(parent, child, add)
}

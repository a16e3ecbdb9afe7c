/*
 * Runs its layout over its children on each layout pass and, with auto size, takes the returned
 * width and height as its own size. invalidateAll walks nested containers so that a whole tree
 * lays out again.
 */
package rs.lib.gl.ui

import layout.Layout
import rs.lib.mp.gl.display.GlSizedObject

/**
 * Lays its children out with its layout; with auto size it takes the size they need.
 */
open class Container(private val layout: Layout?) : GlSizedObject() {
    private var autoSize = false

    fun getLayout(): Layout? = layout

    fun setAutoSize(value: Boolean) {
        autoSize = value
        invalidate()
    }

    /**
     * Invalidates this container and every container inside it.
     */
    fun invalidateAll() {
        invalidate()
        for (child in children) {
            // Nested containers recurse; other sized children are only invalidated; plain display
            // objects are skipped.
            if (child is Container) child.invalidateAll() else if (child is GlSizedObject) child.invalidate()
        }
    }

    override fun doLayout() {
        // With no layout the pass does nothing; otherwise the layout places the children and
        // returns [width, height].
        val size = layout?.apply(children) ?: return
        if (autoSize) setSize(size[0], size[1])
    }
}

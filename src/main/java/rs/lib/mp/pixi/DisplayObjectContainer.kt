/*
 * Keeps an ordered list of child display objects and pushes parent-level state down to them.
 * Adding a child detaches it from any previous parent, links it, marks its world alpha, clip rect,
 * transform and visibility stale and hands it the stage; removing unlinks it and clears its stage
 * root. Invalidation recurses through children but stops at a node already marked, except for
 * forced transform invalidation. Color transforms are composed top-down: each container combines
 * its own transform with its parent's composite and caches the result in lastColorTransform, which
 * children read through getCompositeColorTransform.
 */
package rs.lib.mp.pixi

import core.Log
import rs.lib.mp.color.ColorUtils

open class DisplayObjectContainer : DisplayObject() {
    /**
     * Order matters: InteractionManager hit-tests from the last child to the first, so later
     * entries win over earlier ones at the same point.
     */
    var children = ArrayList<DisplayObject>()

    private var isReported: Boolean = false

    /**
     * Cached composite returned by getCompositeColorTransform; depending on which inputs are null
     * it is this object's own transform, the parent's composite array itself, or the product
     * buffer.
     */
    private var lastColorTransform: FloatArray? = null


    /**
     * Set in init, so every subclass starts non-renderable unless it changes the flag itself.
     */
    init {
        isRenderable = false
    }

    /**
     * Re-adding a child that is already here removes it and appends it at the end, because
     * removeChild runs on the current parent. Unlike addChildAt, this skips checkThread, calls
     * updateColorTransform on the child and passes getStage() rather than getStageRoot().
     */
    open fun addChild(child: DisplayObject) {
        if (!isReported) {
            isReported = true
        }
        // Detaching first keeps a child in at most one children list; the old parent's removeChild
        // clears the stage root and calls afterRemoved before the new links are set.
        val parent = child.parent
        if (parent != null) {
            parent.removeChild(child)
        }
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        // Forced, so the child's whole subtree is marked even if some of it is already invalid.
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateColorTransform()
        child.setStageRoot(this.getStage())
        children.add(child)
        child.afterAdded()
    }

    /**
     * index ranges from -1 to children.size inclusive, and -1 or size appends; with 3 children,
     * index 3 appends and index 4 throws.
     */
    open fun addChildAt(child: DisplayObject, index: Int) {
        this.getThreadController().checkThread()
        if (index < -1 || index > children.size) {
            throw IndexOutOfBoundsException()
        }
        val existingParent = child.parent
        val sameParent = existingParent === this
        // A move within the same parent only reorders, with no invalidation or afterAdded. The
        // index applies to the list after removal: with 3 children, moving index 0 to index 3
        // leaves size 2, so 3 >= 2 appends.
        if (sameParent) {
            children.remove(child)
            if (index == -1 || index >= children.size) {
                children.add(child)
            } else {
                children.add(index, child)
            }
            return
        }
        if (existingParent != null) {
            existingParent.removeChild(child)
        }
        // Removing from another parent leaves this list untouched, so here index == size means
        // append.
        if (index == -1 || index == children.size) {
            children.add(child)
        } else {
            children.add(index, child)
        }
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.setStageRoot(this.getStageRoot())
        child.afterAdded()
    }

    override fun dispose() {
        if (isDisposed()) {
            Log.i("DisplayObjectContainer() Attempt to dispose for the second time, name=" + name)
            return
        }
        doBeforeChildrenDispose()
        // Each pass reads index 0 and the count is fixed beforehand, so the loop moves on to the
        // next child only if a child's dispose removes it from this list.
        var i = 0
        val n = children.size
        while (i < n) {
            val child = children.get(0)
            child.dispose()
            i++
        }
        super.dispose()
    }

    /**
     * Call before disposing children
     */
    protected open fun doBeforeChildrenDispose() {
    }

    /**
     * Children are notified before the container's own dragged runs.
     */
    override fun dragged() {
        var i: Int = 0
        val n: Int = children.size
        while (i < n) {
            children.get(i).dragged()
            i++
        }
        super.dragged()
    }

    fun getChildAt(index: Int): DisplayObject {
        return children.get(index)
    }

    fun getChildByNameOrNull(name: String): DisplayObject? {
        // Returns the first match in list order, so with duplicate names later children are never
        // returned.
        val i: Int = getChildIndexByName(name)
        var child: DisplayObject? = null
        if (i != -1) {
            child = children.get(i)
        }
        return child
    }

    /**
     * Same as `getChildByNameOrNull` but validates against null.
     * @param name
     * @return
     */
    fun getChildByName(name: String): DisplayObject {
        // checkNotNull throws IllegalStateException when no child has this name.
        val child: DisplayObject? = this.getChildByNameOrNull(name)
        return checkNotNull(child)
    }

    fun getChildIndexByName(name: String): Int {
        var i: Int = 0
        val n: Int = children.size
        while (i < n) {
            val child: DisplayObject = children.get(i)
            if (child.name == name) return i
            i++
        }
        return -1
    }

    override fun getCompositeColorTransform(): FloatArray? {
        // Lazy: the cache is rebuilt only while isColorTransformInvalid is set.
        if (isColorTransformInvalid) {
            updateColorTransform()
        }
        return lastColorTransform
    }

    override fun getStageRoot(): Stage? {
        return super.getStageRoot()
    }

    /**
     * Unlike the other invalidate methods, there is no early return, so every descendant is marked
     * on every call, children before this container.
     */
    override fun invalidateColorTransform() {
        var i: Int = 0
        val n: Int = children.size
        while (i < n) {
            children.get(i).invalidateColorTransform()
            i++
        }
        isColorTransformInvalid = true
    }

    override fun invalidateWorldAlpha() {
        // An already-marked node returns at once, so its descendants are not reached again by this
        // walk.
        if (isWorldAlphaInvalid) return
        super.invalidateWorldAlpha()
        var i: Int = 0
        val n: Int = children.size
        while (i < n) {
            children.get(i).invalidateWorldAlpha()
            i++
        }
    }

    override fun invalidateWorldClipRect() {
        if (isWorldClipRectInvalid) return
        super.invalidateWorldClipRect()
        var i: Int = 0
        val n: Int = children.size
        while (i < n) {
            children.get(i).invalidateWorldClipRect()
            i++
        }
    }

    override fun invalidateWorldTransform(forced: Boolean) {
        // forced=true bypasses the early exit and is passed down, so the whole subtree is walked.
        if (!forced && isWorldTransformInvalid) return
        super.invalidateWorldTransform(forced)
        var i: Int = 0
        val n: Int = children.size
        while (i < n) {
            children.get(i).invalidateWorldTransform(forced)
            i++
        }
    }

    override fun invalidateWorldVisible() {
        if (isWorldVisibleInvalid) return
        super.invalidateWorldVisible()
        var i: Int = 0
        val n: Int = children.size
        while (i < n) {
            children.get(i).invalidateWorldVisible()
            i++
        }
    }

    open fun removeChild(child: DisplayObject) {
        // Throws when the child is not in this list. The stage root is cleared before the list
        // removal, and afterRemoved runs last.
        this.getThreadController().checkThread()
        val childIndex = children.indexOf(child)
        if (childIndex == -1) {
            throw RuntimeException("child not found, child=" + child + ", this=" + this)
        } else {
            child.parent = null
            if (child.getStageRoot() != null) {
                child.setStageRoot(null)
            }
            children.removeAt(childIndex)
            child.afterRemoved()
        }
    }

    fun removeChildren() {
        this.getThreadController().checkThread()
        // Always removes index 0, length times, since each removeChild shrinks the list; length is
        // read once before the loop.
        val length = children.size
        if (length > 0) {
            var i = 0
            do {
                this.removeChild(children.get(0))
                ++i
            } while (i < length)
        }
    }

    override protected fun setCompositeColorTransform(compositeColorTransform: FloatArray?) {
        super.setCompositeColorTransform(compositeColorTransform)
        // Keeps the cache in step with the stored composite, so getCompositeColorTransform returns
        // it.
        lastColorTransform = compositeColorTransform
    }


    override fun setStageRoot(stage: Stage?) {
        super.setStageRoot(stage)
        var i: Int = 0
        var child: DisplayObject? = null
        var n: Int = children.size
        // If a child is disposed during its setStageRoot call, i and n both drop so the same index
        // is read again: with n=3 and child 1 disposed, i stays 1 and n becomes 2.
        while (i < n) {
            child = children.get(i)
            child!!.setStageRoot(stage)
            if (child.isDisposed()) {
                i--
                n--
            }
            i++
        }
        // Runs only when attaching to a stage, after the whole subtree has received it.
        if (stage != null) {
            this.doAfterChildrenAdded()
        }
    }

    /**
     * Call after children added
     */
    protected open fun doAfterChildrenAdded() {
    }

    override fun updateColorTransform() {
        val parent: DisplayObjectContainer? = this.parent
        val parentCT: FloatArray? = parent?.getCompositeColorTransform()
        // Three cases: no parent composite uses this object's own transform (possibly null); no
        // own transform shares the parent's array as is; both present writes own × parent into
        // this object's composite buffer.
        if (parentCT == null) {
            lastColorTransform = getColorTransform()
        } else if (getColorTransform() == null) {
            lastColorTransform = parentCT
        } else {
            // The product buffer is allocated on first need and reused afterwards.
            if (super.getCompositeColorTransform() == null) {
                setCompositeColorTransform(ColorUtils.newColorTransform())
            }
            ColorUtils.multiplyColorTransforms(
                getColorTransform(),
                parentCT,
                super.getCompositeColorTransform()
            )
            lastColorTransform = super.getCompositeColorTransform()
        }
        // Cleared before the child loop, so a getCompositeColorTransform call made during it
        // returns the cache instead of recomputing.
        isColorTransformInvalid = false
        var i: Int = 0
        val n: Int = children.size
        while (i < n) {
            children.get(i).applyColorTransform()
            i++
        }
    }

    override fun updateTransform() {
        // Pre-order: this container's transform is updated before any child's.
        super.updateTransform()
        var i: Int = 0
        val n: Int = children.size
        while (i < n) {
            children.get(i).updateTransform()
            i++
        }
    }
}

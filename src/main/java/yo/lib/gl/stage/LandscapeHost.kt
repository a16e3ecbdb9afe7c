/*
 * Container that shows one landscape at a time, starting with a lazily made empty landscape bound
 * to the store. Replacing the landscape runs in a fixed order: the old one is detached and
 * disposed, the viewport is sized, the new one is attached, played and laid out, a zoom-in plays,
 * and listeners get a change event. Layout and being added to the stage also attach the landscape,
 * because attaching needs both a stage and a known width. Play, visibility and disposal are passed
 * on to the store and the current landscape.
 */
package yo.lib.gl.stage

import landscapes.EmptyLandscape
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.Rectangle
import store.LandscapeStore
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.model.LandscapeTransform

/**
 * This is the container to hold and show landscape.
 */
class LandscapeHost(val context: LandscapeStore) : GlSizedObject() {
    @JvmField
    var onLandscapeSwitch = Signal<Event>()
    val emptyLandscape: EmptyLandscape by lazy {
        EmptyLandscape().apply {
            setContext(this@LandscapeHost.context)
        }
    }
    var landscape: Landscape = emptyLandscape
        set(value) {
            // Assigning the current landscape again does nothing, so it is not disposed or
            // reattached.
            if (value == field) return
            val old = field
            if (old.isAttached) {
                old.detach()
                removeChild(old)
            }

            // The shared empty landscape is kept for reuse and is only disposed in doDispose.
            if (old != emptyLandscape) {
                old.dispose()
            }

            // Width and height stay NaN until a size is known, so the viewport is set later in
            // doLayout.
            if (!width.isNaN() && !height.isNaN()) {
                value.setViewport(width.toInt(), height.toInt())
            }

            val ev = LandscapeChangeEvent()
            ev.oldLandscape = old
            ev.newLandscape = value

            field = value
            addChild(value)
            // When there is no stage or width yet, doStageAdded or doLayout attaches the landscape
            // later.
            if (stage != null && !width.isNaN()) {
                // attach is done twice, here and in layout.
                value.attach(value.info)
            }
            value.setPlay(isContentPlay())
            if (isContentVisible()) {
                invalidate()
                apply()
            }

            // Intro zoom: the view starts 5% larger than its current camera transform and animates
            // back, so scale 1.0 starts at 1.05.
            val view = value.view
            if (!this.context.options.isAnimationDisabled() && view.isReadyToTransform() && view.defaultTransform != null) {
                val currentTransform = view.getTransform()
                checkNotNull(currentTransform) { "Required value was null." }
                val cameraTransform = LandscapeTransform(currentTransform)
                val defaultTransform = LandscapeTransform(cameraTransform)
                defaultTransform.scale = defaultTransform.scale * 1.05f
                view.assignTransform(defaultTransform)
                view.animateTransform(cameraTransform, 0.000625f)
            }

            // The landscape is told it was opened only after it is attached and its viewport is
            // set, and listeners are told only after that.
            value.opened()

            onLandscapeSwitch.dispatch(ev)
        }

    /**
     * Any non-empty current landscape is disposed through the setter.
     */
    fun closeLandscape() {
        landscape = emptyLandscape
    }

    /**
     * The store timer is stopped before the landscape is detached.
     */
    override fun doBeforeChildrenDispose() {
        context.timer.setEnabled(false)
        landscape.detach()
        super.doBeforeChildrenDispose()
    }

    override fun doContentPlay(value: Boolean) {
        context.setPlay(value)
        landscape.setPlay(value)
    }

    override fun doContentVisible(value: Boolean) {
        context.setVisible(value)
        if (value) {
            invalidate()
        }
    }

    override fun doDispose() {
        context.dispose()
        emptyLandscape.dispose()
        super.doDispose()
    }

    override fun doLayout() {
        // A hidden host skips layout; doContentVisible invalidates it when it is shown again.
        if (!isContentVisible()) return

        if (!width.isNaN() && !height.isNaN()) {
            landscape.setViewport(width.toInt(), height.toInt())
        }

        if (!landscape.isAttached && !width.isNaN()) {
            landscape.attach(landscape.info)
        }

        // Drawing is clipped to the host's own bounds.
        clipRect = Rectangle(0f, 0f, width, height)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        addChild(landscape)

        if (!landscape.isAttached && !width.isNaN()) {
            landscape.attach(landscape.info)
        }
    }

    override fun doStageRemoved() {
        // Only an attached landscape is detached and removed; doStageAdded adds it back.
        if (landscape.isAttached) {
            landscape.detach()
            removeChild(landscape)
        }
    }
}

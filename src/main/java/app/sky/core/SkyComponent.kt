/*
 * Subclasses override the hooks: onSkyEvent for sky model events, onEvent for landscape context
 * changes and doValidate for the layout pass. invalidate also marks the ThreadJob, which calls
 * validate when it runs.
 */
package app.sky.core

import cd.SkyContext
import core.Callback
import gd.SkyModel
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.thread.ThreadJob
import sky.Sky
import store.LandscapeStore

/**
 * A layer of the sky. While on stage it hears the sky model and the landscape context, and
 * validates once after it was invalidated.
 */
abstract class SkyComponent(val sky: Sky) : GlSizedObject() {
    /**
     * The SkyContext must really be a Sky, or the cast throws ClassCastException.
     */
    constructor(sky: SkyContext) : this(sky as Sky)

    private val validator = ThreadJob(Callback { validate() }, "SkyComponent")
    private val skyListener = EventListener<DataEvent> { onSkyEvent(it) }
    private val contextListener = EventListener<DeltaEvent> { onEvent(it) }

    val skyModel: SkyModel
        get() = sky.skyModel

    val landscapeContext: LandscapeStore
        get() = sky.landscapeContext

    override fun invalidate() {
        super.invalidate()
        validator.invalidate()
    }

    override fun doLayout() {
        doValidate()
    }

    protected open fun doValidate() {
    }

    open fun onSkyEvent(e: DataEvent) {
    }

    open fun onEvent(e: Event) {
    }

    override fun doStageAdded() {
        skyModel.events.add(skyListener)
        landscapeContext.onChange.add(contextListener)
        // Listeners are attached before the job starts, and super runs last, after content
        // visibility is reported.
        validator.start()
        if (isContentVisible) doContentVisible(true)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        // Mirrors doStageAdded: both listeners come off, and visible content is reported as
        // hidden.
        skyModel.events.remove(skyListener)
        landscapeContext.onChange.remove(contextListener)
        if (isContentVisible) doContentVisible(false)
    }

    override fun doDispose() {
        // The job is disposed before the base class tears the object down.
        validator.dispose()
        super.doDispose()
    }
}

/*
 * A button whose text is the current location's name, plus a shared listener that lays out any
 * sized object again. The button subscribes only while it is on stage. Each relevant change runs
 * doLayout, which sets the name before the base layout.
 */
package app.landscape

import app.core.AppController
import app.text.TextField
import locationdata.LocationDelta
import rs.lib.gl.ui.Button
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * The HUD button with the shown location's name, renamed when the location changes; a tap leads to
 * the location search.
 */
class LocationButton(private val app: AppController) : Button() {
    var top = 0f
        private set

    init {
        name = "locationButton"
    }

    private val locationListener = relayoutOnLocationChange(this)

    fun getTxt(): TextField = requireTextField()

    fun updateTop(y: Float) {
        top = y
    }

    override fun doStageAdded() {
        super.doStageAdded()
        app.model.location.onChange.add(locationListener)
    }

    override fun doStageRemoved() {
        app.model.location.onChange.remove(locationListener)
        super.doStageRemoved()
    }

    override fun doLayout() {
        // The text is set before the base layout runs, so the layout sizes the button to the new
        // name.
        requireTextField().setText(app.model.location.info?.name ?: "")
        super.doLayout()
    }
}

/**
 * Lays the object out again when the shown location changes or gets its info, so that it shows the
 * location's name.
 */
internal fun relayoutOnLocationChange(target: GlSizedObject) = EventListener<Event> { e ->
    val delta = (e as DeltaEvent).delta as LocationDelta
    // Only a full, id or info change counts; invalidate followed by validate lays the target out
    // at once.
    if (delta.all || delta.idChanged || delta.infoChanged) {
        target.invalidate()
        target.validate()
    }
}

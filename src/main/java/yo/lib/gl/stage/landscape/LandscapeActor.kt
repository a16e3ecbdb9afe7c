/*
 * Ties a GlActor's play state and ticker to the landscape view's context while the actor is on
 * stage. Adding to the stage works out the play state, subscribes to the context's play-change
 * event and takes the context ticker. Removal stops play, unsubscribes and clears the ticker, all
 * before the base removal runs. Play is on only when the context plays and play simulation is off,
 * and setPlaySimulation works out the state again.
 */
package yo.lib.gl.stage.landscape

import rs.lib.gl.actor.GlActor
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import weather.MomentWeather
import store.LandscapeStore
import yo.lib.mp.gl.landscape.core.LandscapeView

open class LandscapeActor(var landscapeView: LandscapeView, displayObject: DisplayObject) : GlActor(displayObject) {
    private var isInsideStageAdded = false

    init {
        setProjector(if (landscapeView.hasProjector) landscapeView.projector else null)
    }

    private val onStagePlayChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // A play-change event that arrives after disposal is ignored, so a disposed actor
            // never changes its play state.
            if (isDisposed) {
                return
            }
            handleStagePlayChange()
        }
    }

    private fun handleStagePlayChange() {
        updatePlayState()
    }

    private fun updatePlayState() {
        // Example: if the context is playing but simulation is on, this gives false and the actor
        // stays paused.
        val play = landscapeView.context.isPlay && !isPlaySimulation()
        setPlay(play)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updatePlayState()
        val context = landscapeView.context
        context.onPlayChange.add(onStagePlayChange)
        setTicker(context.ticker)
    }

    override fun doStageRemoved() {
        setPlay(false)
        val context = landscapeView.context
        context.onPlayChange.remove(onStagePlayChange)
        setTicker(null)
        super.doStageRemoved()
    }

    override fun isPlaySimulation(): Boolean {
        return super.isPlaySimulation()
    }

    override fun setPlaySimulation(value: Boolean) {
        super.setPlaySimulation(value)
        updatePlayState()
    }

    val context: LandscapeStore
        get() = landscapeView.context

    val landscapeVectorScale: Float
        get() = landscapeView.vectorScale

    open val weather: MomentWeather
        get() = landscapeView.context.weather
}

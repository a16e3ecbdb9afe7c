/*
 * Owns a location's moment, weather, astronomy and day models and tells listeners when any of them
 * changes. The first setEnabled call creates the sub-models; later changes are merged into one
 * pending MomentDelta through obtainDelta, which also marks validateJob invalid. When the job
 * runs, it validates the sub-models in order, derives the night flag, and sends the pending delta
 * on deltaSignal. Location changes reach the model through deltaListener, which refreshes the time
 * zone. The job only runs after start() has been called.
 */
package app.moment

import core.Callback
import core.Log
import core.Clock.currentThreadController
import nd.Location
import geo.StateEvent
import landscapemodel.LandscapeModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadJob
import rs.lib.mp.time.Moment
import weather.MomentWeather

class MomentModel(@JvmField var location: Location, private val name: String) {

    /**
     * Taken from the companion counter, so the first model gets 1 and each new one gets the next
     * value. It is used only in log text.
     */
    private var uniqueId: Long
    private var enabled = false
    lateinit var moment: Moment
    lateinit var momentController: MomentController
    lateinit var weatherController: WeatherController
    lateinit var weather: MomentWeather
    lateinit var astro: AstroModel
    lateinit var day: DayModel
    /**
     * The landscape's own time (live or set by the user) and the display mode, for the app's screen.
     */
    val landscapeModel = LandscapeModel(this)
    val displayController = DisplayController()
    private var delta: MomentDelta? = null
    @JvmField
    var deltaSignal = EventDispatcher<DeltaEvent>()
    private var validateJob: ThreadJob

    private var deltaEvent: DeltaEvent? = null
    private val mainThread = currentThreadController()

    private val validateRunnable = object: Callback {
        override fun run() {
            // A thread mismatch is only logged, and validation still goes ahead.
            if (mainThread != currentThreadController()) Log.i("Thread mismatch")
            weatherController.validate()
            astro.validate()
            day.validate()
            // Night is true only when the astro model is ready and the sun is below the horizon.
            weather.weather.night = astro.isReady() && astro.sun.elevation < 0
            val result = delta
            // The job can run with nothing pending. In that case nothing is dispatched.
            if (result == null) {
                Log.i("MomentModel.validate(), delta is null, uin=" + uniqueId)
                return
            }
            deltaEvent = DeltaEvent(Event.change(), result)
            // The delta is cleared before dispatch, so a listener that calls obtainDelta starts a
            // fresh delta and schedules another validation.
            delta = null
            deltaSignal.dispatch(deltaEvent)
        }
    }

    fun start() {
        validateJob.start()
    }

    fun dispose() {
        // Listeners are removed first, so nothing is notified while the model shuts down.
        deltaSignal.removeAll()

        setEnabled(false)
        validateJob.cancel()
        validateJob.dispose()
        // The sub-models are disposed only if setEnabled has created them.
        if (this::moment.isInitialized) {
            momentController.dispose()
            weatherController.dispose()
            weather.dispose()
            astro.dispose()
            day.dispose()
        }
    }

    fun isAstroReady(): Boolean {
        return astro.isReady()
    }

    fun invalidate() {
        obtainDelta().all = true
    }

    fun obtainDelta(): MomentDelta {
        // Must be called on the location's thread. Repeated calls before validation return the
        // same delta, so their flags merge into a single event.
        location.threadController.assertThread()
        var result = delta
        if (result == null) {
            result = MomentDelta()
            delta = result
        }
        validateJob.invalidate()
        return result
    }

    /**
     * Subscribes to location changes and requests model validation when enabled,
     * unsubscribes when disabled.
     */
    fun setEnabled(b: Boolean) {
        // Repeated calls with the same value are ignored. The first call from init passes because
        // enabled starts as false.
        if (enabled == b) return
        enabled = b
        if (!this::moment.isInitialized) {
            moment = Moment()
            momentController = MomentController(moment)
            weather = MomentWeather()
            weatherController = WeatherController(this, weather)
            astro = AstroModel(this)
            day = DayModel(this)
        }
        if (enabled) {
            val info = location.info
            // The time zone is applied only when the location already has info. Otherwise it is
            // picked up later through deltaListener.
            if (info != null) {
                val tz = info.timeZone
                moment.setTimeZone(tz)
                moment.update()
            }
        }
        weatherController.setEnabled(enabled)
        astro.setEnabled(enabled)
        day.setEnabled(enabled)
        if (!b) {
            location.onChange.remove(deltaListener)
            return
        }
        location.onChange.add(deltaListener)
        // Enabling asks for a full revalidation.
        obtainDelta().all = true
    }

    private val deltaListener = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            // The casts assume the location's onChange always sends a DeltaEvent that carries a
            // StateEvent; anything else throws ClassCastException.
            val deltaWeather = (event as DeltaEvent).delta as StateEvent

            if (deltaWeather.all || deltaWeather.infoChanged) {
                // With no location info this returns early, which also skips the icons check
                // below.
                val info = location.info ?: return
                moment.setTimeZone(info.timeZone)
                moment.update()
                obtainDelta().weatherState = deltaWeather
            }
            // Any icons change triggers a full revalidation.
            if (deltaWeather.icons !=  null) {
                obtainDelta().all = true
            }
        }
    }

    /**
     * This block follows the declarations of validateRunnable and deltaListener. Both are
     * initialized by the time setEnabled(true) uses them through validateJob and
     * location.onChange.
     */
    init {
        idCounter++
        uniqueId = idCounter
        validateJob = ThreadJob(validateRunnable, "MomentModel.validate(),"
                + " name=" + name + ", uin=" + uniqueId)
        setEnabled(true)
    }

    companion object {
        private var idCounter: Long = 0
    }

    /**
     * The display mode of the moment's weather, from the app's display settings.
     */
    inner class DisplayController {
        var mode = 0
            private set

        fun setDisplayMode(value: Int) {
            // Setting the current mode again does nothing. A new mode marks the whole model
            // changed.
            if (mode == value) return
            mode = value
            invalidate()
        }
    }

    /**
     * Reads moment and weather, so it needs the sub-models to exist.
     */
    override fun toString(): String {
        var s = "Moment..."

        s += "\n${moment.toString()}\n"


        s += "MomentWeather..."
        s +="\n${weather.toString()}\n"

        return s
    }
}

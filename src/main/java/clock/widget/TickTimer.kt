package clock.widget

import app.time.DelayTimer
import app.time.TimeFormats
import core.ThreadManager
import events.EventSignal
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class TickTimer {
    private var timer: DelayTimer? = null
    private var interval: Long = 1000
    @JvmField
    var tickEvent = EventSignal<Event>()
    // A change of the time formats is passed on as a tick
    private val changeListener = EventListener<Any?> { tickEvent.fire() }
    /**
     * The timer is stopped before firing and re-armed afterwards, unless a handler cancelled it,
     * so an interval set by a handler during fire applies to the next run.
     */
    private val tickListener = EventListener { event: Event? ->
        val t = timer ?: return@EventListener
        t.stop()
        tickEvent.fire()
        if (timer !== t) return@EventListener
        t.setInterval(interval)
        t.start()
    }

    init {
        ThreadManager.instance.context
    }

    fun cancel() {
        val t = timer ?: return
        t.tickEvent.remove(tickListener)
        TimeFormats.changeSignal.remove(changeListener)
        t.stop()
        timer = null
    }

    fun setInterval(interval: Long) {
        // Before start(), the interval is only stored.
        this.interval = interval
        timer?.setInterval(interval)
    }

    fun start() {
        // While the timer is running, start() does nothing.
        if (timer != null) return
        val t = DelayTimer(interval)
        t.tickEvent.add(tickListener)
        TimeFormats.changeSignal.add(changeListener)
        t.start()
        timer = t
    }
}

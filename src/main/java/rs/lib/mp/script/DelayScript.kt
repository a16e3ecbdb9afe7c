/*
 * Counts tick deltas from zero on each start, so a delay of 500 with 200 ms ticks finishes on the
 * third tick.
 */
package rs.lib.mp.script

/**
 * Finishes once delay milliseconds of ticks have passed.
 */
class DelayScript(var delay: Long) : Script() {
    private var elapsed = 0L

    override fun doStart() {
        elapsed = 0L
    }

    override fun doTick(delta: Long) {
        elapsed += delta
        if (elapsed >= delay) finish()
    }
}

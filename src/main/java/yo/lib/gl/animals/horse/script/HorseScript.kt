/*
 * Base of the horse behaviours. Ticks are passed on to the one running sub-script, and cancelling
 * the behaviour cancels that sub-script too.
 */
package yo.lib.gl.animals.horse.script

import rs.lib.mp.script.Script
import yo.lib.gl.animals.horse.Horse

/**
 * A behaviour of a horse, which may hand the horse to one sub-script at a time.
 */
abstract class HorseScript(val horse: Horse) : Script() {
    private var subScript: Script? = null

    fun runSubScript(script: Script, listener: Listener) {
        subScript?.cancel()
        subScript = script
        script.onFinishCallback = Listener {
            // A replaced sub-script that finishes late must not clear the one that replaced it.
            // The caller hears only of finishes that were not cancelled and that come while this
            // script still runs.
            if (subScript === it) subScript = null
            if (!it.isCancelled && isRunning) listener.onFinish(it)
        }
        script.start()
    }

    override fun doTick(delta: Long) {
        subScript?.tick(delta)
    }

    override fun doCancel() {
        subScript?.cancel()
    }
}

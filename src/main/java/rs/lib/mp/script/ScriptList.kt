/*
 * Drives Script objects in order; tick and cancel reach only the script at index, and each
 * script's finish callback starts the next one.
 */
package rs.lib.mp.script

/**
 * Runs its scripts one after another and finishes after the last.
 */
class ScriptList : Script() {
    private val scripts = ArrayList<Script>()
    private var index = -1

    fun add(script: Script) {
        scripts.add(script)
    }

    private fun runNext() {
        index++
        if (index >= scripts.size) {
            finish()
            return
        }
        val script = scripts[index]
        // The next script starts only when this one was not cancelled and the list is still
        // running.
        script.onFinishCallback = Listener { if (!it.isCancelled && isRunning) runNext() }
        script.start()
    }

    override fun doStart() {
        index = -1
        runNext()
    }

    override fun doTick(delta: Long) {
        scripts.getOrNull(index)?.tick(delta)
    }

    override fun doCancel() {
        scripts.getOrNull(index)?.cancel()
    }
}

/*
 * Base for wait screen pages: attach and detach flip isAttached before calling the hooks
 * subclasses override, and setComplete signals only on a real change of the complete flag.
 */
package yo.lib.gl.ui.screen.wait

import events.EventSignal
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.task.Task

/**
 * A page of the wait screen, attached while the screen shows it. The screen waits for the page to
 * be complete as well as for its task.
 */
open class WaitScreenPage : GlSizedObject() {
    var isAttached = false
        private set
    private val onCompleteChange = EventSignal<Any?>()
    /**
     * Starts true, so a page counts as complete until it sets otherwise.
     */
    private var complete = true

    fun getOnCompleteChange(): EventSignal<Any?> = onCompleteChange

    fun isComplete(): Boolean = complete

    protected fun setComplete(value: Boolean) {
        if (complete == value) return
        complete = value
        onCompleteChange.dispatch(null)
    }

    fun attach() {
        // The flag is set before the hook runs, so doAttach already sees the page attached.
        isAttached = true
        doAttach()
    }

    fun detach() {
        isAttached = false
        doDetach()
    }

    protected open fun doAttach() {
    }

    protected open fun doDetach() {
    }

    open fun onTaskChange(task: Task, oldTask: Task?) {
    }
}

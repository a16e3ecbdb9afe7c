/*
 * Gives a thread a controller that other code posts work through. Subclasses supply post,
 * postDelayed and isCurrentThread, and the rest is built on them: the lambda overloads, the queue
 * and the thread checks. Construction adds the controller to a shared list and dispose() takes it
 * out, which is how current() finds one.
 */
package rs.lib.mp.thread

import core.Callback

/**
 * Runs what is posted to it on its own thread. Each controller is known to core.Clock, which
 * finds the controller of the calling thread.
 */
abstract class ThreadController {
    private var disposed = false
    /**
     * Set by stop(true) to the calling thread, which checkThread then accepts as well.
     */
    private var successor: Thread? = null

    /**
     * Actions given to queue(), run in order on this thread at the next flush(), which queue()
     * posts and tick() does.
     */
    inner class Queue {
        private val actions = ArrayList<() -> Unit>()

        internal fun add(action: () -> Unit) {
            // Only the add that makes the list non-empty posts a flush: queuing a and then b
            // before a flush posts once, and that flush runs a, then b.
            val first = synchronized(actions) {
                actions.add(action)
                actions.size == 1
            }
            if (first) post { flush() }
        }

        fun flush() {
            while (true) {
                // Each action is taken under the lock but run outside it, so other threads can
                // queue meanwhile and actions queued by an action run in this same flush.
                val action = synchronized(actions) { if (actions.isEmpty()) null else actions.removeAt(0) } ?: return
                action()
            }
        }
    }

    val queue = Queue()

    /**
     * Asks for a frame to be drawn on this thread; only a thread that draws one has it drawn.
     */
    inner class FrameRequester {
        fun request() = requestFrame()
    }

    val frameRequester = FrameRequester()

    protected open fun requestFrame() {
    }

    init {
        synchronized(controllers) { controllers.add(this) }
    }

    abstract fun post(callback: Callback)

    abstract fun postDelayed(callback: Callback, delayMs: Long)

    abstract fun isCurrentThread(): Boolean

    fun post(action: () -> Unit) = post(Callback(action))

    fun postDelayed(action: () -> Unit, delayMs: Long) = postDelayed(Callback(action), delayMs)

    fun queue(action: () -> Unit) = queue.add(action)

    /**
     * apply and both run overloads are only other names for post.
     */
    fun apply(callback: Callback) = post(callback)

    fun run(action: () -> Unit) = post(action)

    fun run(callback: Callback) = post(callback)

    /** True once the controller was disposed. */
    val isCancelled: Boolean
        get() = isDisposed()

    fun checkThread() {
        // Throws IllegalStateException on any other thread.
        check(isCurrentThread() || Thread.currentThread() === successor) { "Wrong thread, " + Thread.currentThread().name }
    }

    fun assertThread() = checkThread()

    /**
     * Called once a frame by a controller's owner.
     */
    open fun tick() = queue.flush()

    /**
     * Every controller returns the same main controller from ThreadManager.
     */
    val mainThread: ThreadController
        get() = core.ThreadManager.instance.mainThreadController

    /** Runs the actions queued on this controller so far. */
    fun start() = tick()

    fun isDisposed(): Boolean = disposed

    /**
     * Stops the thread's work for good. With handOver the calling thread takes the controller's
     * place, so it may release what the thread made.
     */
    fun stop(handOver: Boolean) {
        if (handOver) successor = Thread.currentThread()
        dispose()
    }

    open fun dispose() {
        disposed = true
        synchronized(controllers) { controllers.remove(this) }
    }

    companion object {
        private val controllers = ArrayList<ThreadController>()

        /**
         * The controller made last for the calling thread, or null when the thread has none.
         */
        @JvmStatic
        fun current(): ThreadController? = synchronized(controllers) {
            // Searches under the same lock used for registration, so it sees the list in a
            // consistent state.
            controllers.lastOrNull { it.isCurrentThread() }
        }
    }
}

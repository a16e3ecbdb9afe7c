/*
 * Shows a full-stage overlay with a background quad and one swappable page, fades its alpha
 * between 0 and 1, and reports when its work is complete. fadeIn and fadeOut store the caller's
 * callback, choose an internal finish handler and start a timer-driven interpolation; when that
 * ends or is cancelled, the handler runs once and then passes the result on to the caller.
 * Becoming visible or hidden attaches or detaches the page and starts or stops following stage
 * resizes. Completeness is true only when the current task has finished and the page, if any, is
 * complete, so setTask must be called before any page completion change arrives.
 */
package yo.lib.gl.ui.screen.wait

import events.EventSignal
import font.FontStyle
import app.time.DelayTimer
import core.Clock
import location.AppSettings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.QuadSprite
import rs.lib.mp.task.Task

class WaitScreen : GlSizedObject() {
    interface FinishCallback {
        fun onFinish(success: Boolean)
    }

    lateinit var locationManager: AppSettings
    lateinit var smallFontStyle: FontStyle
    lateinit var mediumFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle
    var fadeIntervalSec = 0.4f
    var onCompleteChange = EventSignal<Any?>()
    @JvmField
    var onVisibleChange = EventSignal<Any?>()
    @JvmField
    var onTransparentChange = EventSignal<Any?>()
    private val background = QuadSprite()
    /**
     * The tick listener is added only while a fade is running and is removed when the fade
     * completes or is cancelled.
     */
    private var timer = DelayTimer(1L)
    private var task: Task? = null
    /**
     * startMs, startAlpha and finishAlpha are captured by fadeTo and read on every tick.
     */
    private var startMs = 0L
    private var finishAlpha = 0f
    private var startAlpha = 0f
    private var isFadePending = false

    /**
     * True when the alpha differs from 1. Updated implicitly by [setAlpha].
     */
    var isTransparent = false
        private set
    /**
     * Holds the caller's callback, which is passed on only after the internal handler in
     * fadeFinishHandler has run.
     */
    private var fadeFinishCallback: FinishCallback? = null
    /**
     * A one-shot slot that onFadeFinish clears before it calls the handler.
     */
    private var fadeFinishHandler: FinishCallback? = null
    private var isComplete = false
    private var page: WaitScreenPage? = null
    private var progressPage: ProgressWaitPage? = null


    init {
        name = "WaitScreen"
        background.color = BACKGROUND
        background.name = "background"
        addChild(background)
        page = null
    }

    /**
     * Advances the fade animation on every timer tick.
     */
    private val tick = EventListener<Event> {
        val now = Clock.currentTimeMs()
        // If the clock reads earlier than the start, the start is moved to now, so this tick gets
        // k = 0 rather than a negative value.
        if (now < startMs) {
            startMs = now
        }
        // Example: with 0.4 s the span is 400 ms; after 200 ms k = 0.5, so a fade from 0 to 1
        // gives alpha 0.5.
        var k = (now - startMs) / (fadeIntervalSec * 1000).toFloat()
        var complete = false
        // k is clamped so the last tick lands exactly on finishAlpha and the fade completes on
        // that tick.
        if (k > 1.0f) {
            complete = true
            k = 1.0f
        }
        alpha = startAlpha + (finishAlpha - startAlpha) * k
        if (complete) {
            completeFade()
        }
    }

    private val onStageResize = EventListener<Any?> {
        // Resizes are skipped while hidden; doContentVisible takes the stage size again when the
        // screen is shown.
        if (!isVisible) return@EventListener
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        setSize(stage.width.toFloat(), stage.height.toFloat())
        this.apply()
    }
    private val onPageCompleteChange = EventListener<Any?> {
        validateComplete()
    }

    /**
     * Called when the screen fades in.
     */
    private val onFadeIn = object : FinishCallback {
        override fun onFinish(success: Boolean) {
            // The callback is cleared before it is invoked, so the caller may start a new fade
            // from inside it.
            val handler = fadeFinishCallback
            fadeFinishCallback = null
            if (handler != null) {
                handler.onFinish(success)
            }
        }
    }

    /**
     * Called when the screen fades out.
     */
    private val onFadeOut = object : FinishCallback {
        override fun onFinish(success: Boolean) {
            val callback = fadeFinishCallback
            fadeFinishCallback = null
            // The screen is hidden before the caller is told, so a fade-in started from the
            // callback stays shown.
            isVisible = false
            callback?.onFinish(success)
        }
    }

    private val onTaskFinish = EventListener<Event> {
        validateComplete()
    }

    private fun cancelFade() {
        // Reports false only if a fade is actually running. A cancelled fadeOut still hides the
        // screen, because the onFadeOut handler runs.
        if (isFadePending) {
            timer.stop()
            timer.onTick.remove(tick)
            onFadeFinish(false)
        }
        isFadePending = false
    }

    private fun completeFade() {
        isFadePending = false
        timer.stop()
        timer.onTick.remove(tick)
        onFadeFinish(true)
    }

    private fun fadeTo(finishAlpha: Float) {
        if (isFadePending) {
            cancelFade()
        }
        // When alpha is already at the target, no timer runs and the handler receives true at
        // once.
        if (alpha == finishAlpha) {
            onFadeFinish(true)
            return
        }
        startMs = System.currentTimeMillis()
        startAlpha = alpha
        this.finishAlpha = finishAlpha
        isFadePending = true
        timer.onTick.add(tick)
        timer.reset()
        timer.start()
    }

    private fun onFadeFinish(success: Boolean) {
        val handler = fadeFinishHandler
        fadeFinishHandler = null
        if (handler != null) handler.onFinish(success)
    }

    /**
     * Attaches the page to the screen or detaches it, depending on the wait
     * screen visibility.
     */
    private fun updatePageAttach() {
        if (isDisposed) return
        // The page stays attached only while the screen is visible and has a parent.
        val addPage = isVisible && parent != null
        val page = this.page ?: return
        if (page.isAttached == addPage) {
            return
        }
        if (!addPage) {
            page.detach()
            removeChild(page)
            return
        }
        addChild(page)
        // A newly attached page gets the current size first, and invalidate schedules a fresh
        // layout.
        page.setSize(width, height)
        page.attach()
        invalidate()
    }

    /**
     * Updates current completeness state and dispatches out [onCompleteChange] signal.
     */
    private fun validateComplete() {
        // Throws if no task has been set yet.
        var task = task ?: throw IllegalStateException("Required value was null.")
        var isComplete = task.isFinished
        val screenPage = this.page
        if (screenPage != null) {
            isComplete = isComplete && screenPage.isComplete()
        }
        // onCompleteChange fires only when the combined state actually changes.
        if (this.isComplete == isComplete) return
        this.isComplete = isComplete
        onCompleteChange.dispatch(null)
    }

    override fun doContentVisible(value: Boolean) {
        val stage = stage
        if (stage != null) {
            if (value) {
                // The screen follows stage resizes only while it is visible, and the listener is
                // removed again when it is hidden.
                stage.onResize.add(onStageResize)
                setSize(stage.width.toFloat(), stage.height.toFloat())
                invalidate()
                this.apply()
            } else {
                stage.onResize.remove(onStageResize)
            }
        }
        updatePageAttach()
        onVisibleChange.dispatch(null)
    }

    override fun doDispose() {
        val page = page
        // The page is disposed here only when it has no parent. In every case the progress page
        // reference is dropped and the timer is stopped.
        if (page != null && page.parent == null) {
            if (!page.isDisposed) {
                page.dispose()
            }
            this.page = null
        }
        progressPage = null
        timer.stop()
        super.doDispose()
    }

    override fun doLayout() {
        page?.setSize(width, height)
        background.setSize(width, height)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (isContentVisible) {
            val stage = stage ?: throw IllegalStateException("Required value was null.")
            setSize(stage.width.toFloat(), stage.height.toFloat())
        }
    }

    /**
     * Fades in alpha animating with [timer].
     */
    fun fadeIn(fadeFinishCallback: FinishCallback?) {
        if (isFadePending) {
            cancelFade()
        }
        this.fadeFinishCallback = fadeFinishCallback
        fadeFinishHandler = onFadeIn
        // The screen is made visible before the fade starts, so the page is attached while alpha
        // rises.
        isVisible = true
        fadeTo(1f)
    }

    /**
     * Fades out alpha animating with [timer].
     */
    fun fadeOut(fadeFinishCallback: FinishCallback?) {
        if (isFadePending) {
            cancelFade()
        }
        this.fadeFinishCallback = fadeFinishCallback
        fadeFinishHandler = onFadeOut
        // A stage is required. When animation is disabled, alpha jumps to 0 and the fade-out
        // handler runs at once, which hides the screen and calls the caller back with true.
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        if (stage.renderer.isAnimationDisabled()) {
            alpha = 0f
            onFadeFinish(true)
            return
        }
        fadeTo(0f)
    }

    override fun getAlpha(): Float {
        return super.getAlpha()
    }

    fun getPage(): WaitScreenPage? {
        return page
    }

    fun getProgressPage(): ProgressWaitPage? {
        return progressPage
    }

    /**
     * Immediately fades in screen.
     */
    fun instantFadeIn() {
        // This changes visibility and alpha directly and does not touch a running fade or any
        // stored callback.
        isVisible = true
        alpha = 1f
    }

    /**
     * Immediately fades out screen.
     */
    fun instantFadeOut() {
        isVisible = false
        alpha = 0f
    }

    /**
     * Returns the progress page, creating it if needed.
     */
    fun requestProgressPage(): ProgressWaitPage {
        // Created on first request, reused afterwards, and released on dispose.
        var page = progressPage
        if (page == null) {
            page = ProgressWaitPage(this, locationManager)
            progressPage = page
        }
        return page
    }

    /**
     * Sets alpha implicitly setting [isTransparent] flag
     */
    override fun setAlpha(alpha: Float) {
        var alpha = alpha
        // With the debug flag on, a requested 1f becomes 0.8f, so the screen always reports itself
        // as transparent.
        if (DEBUG_TRANSPARENT) {
            alpha *= 0.8f
        }
        // Any value other than exactly 1f counts as transparent, for example 0.999f.
        val transparent = alpha != 1f
        if (isTransparent != transparent) {
            isTransparent = transparent
            onTransparentChange.dispatch(null)
        }
        super.setAlpha(alpha)
    }

    /**
     * Replaces the current page and attaches the new one according to the wait screen visibility.
     */
    fun setPage(newPage: WaitScreenPage) {
        val page = page
        // Setting the same instance again does nothing.
        if (page === newPage) return
        if (page != null) {
            // The old page is unsubscribed from completion changes and is detached only if it was
            // attached.
            page.getOnCompleteChange().remove(onPageCompleteChange)
            if (page.isAttached) {
                page.detach()
                removeChild(page)
            }
        }
        newPage.getOnCompleteChange().add(onPageCompleteChange)
        this.page = newPage
        updatePageAttach()
    }

    fun getTask(): Task? {
        return task
    }

    fun setTask(task: Task?) {
        val current = this.task
        if (current === task) return
        // Null is rejected unless no task is set yet, in which case the identity check above has
        // already returned.
        if (task == null) throw IllegalStateException("Required value was null.")
        if (current != null) current.onFinishSignal?.remove(onTaskFinish)
        // The previous task is passed to the page together with the new one.
        val originalTask = this.task
        this.task = task
        val page = page
        page?.onTaskChange(task, originalTask)
        task.onFinishSignal.add(onTaskFinish)
        // Completeness is recomputed at once, because the new task may already be finished.
        validateComplete()
    }

    companion object {
        var DEBUG_TRANSPARENT = false
        private const val BACKGROUND = 0x142637
    }
}

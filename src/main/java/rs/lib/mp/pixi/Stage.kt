/*
 * Root container of the display tree, registered under its creating thread's id so Stage.instance
 * finds it, and unregistered in doDispose. It turns backgroundColor into normalized RGB floats,
 * tracks size and orientation, runs a 12-hour timer behind onHalfDayTick, and builds its
 * interaction, box, font and UI managers lazily through overridable factory methods. Touch events
 * are handed to the interaction manager, and children added here get this stage as their stage
 * root.
 */
package rs.lib.mp.pixi

import core.Clock
import app.text.FontManager
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.BoxManager
import app.time.DelayTimer
import ui.UiManager

open class Stage(renderer: StageRenderer) : DisplayObjectContainer() {


    interface StageFactory {
        fun create(renderer: StageRenderer): Stage
    }

    var renderer: StageRenderer = renderer

    val threadId = Clock.getCurrentThreadId()

    /**
     * Initializers run in declaration order, so the entry exists before the properties below are
     * set. A later stage built on the same thread replaces it.
     */
    init {
        ourThreadToInstance.put(threadId, this)
        this.setStage(this)
    }

    /**
     * Background color
     */
    var backgroundColor = 0
        set(value) {
            field = value
            // Splits 0xRRGGBB into channels in 0..1, ignoring bits above 24: 0xFF8000 gives 1.0,
            // about 0.502 and 0.0.
            backgroundColorArray[0] = (value shr 16 and 0xff).toFloat() / 255
            backgroundColorArray[1] = (value shr 8 and 0xff).toFloat() / 255
            backgroundColorArray[2] = (value and 0xff).toFloat() / 255
        }

    /**
     * Stage height
     */
    var height = 0
        private set

    var isPortraitOrientation = false

    /**
     * Stage width
     */
    var width = 0
        private set

    val orientation: Int
        get() = if (isPortraitOrientation) 1 else 2

    private val tickHalfDay = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            onHalfDayTick.dispatchEvent(null)
        }
    }

    var tmpColorTransform = ColorUtils.newColorTransform()

    var tmpColorTransform1 = ColorUtils.newColorTransform()

    var tmpColorTransform2 = ColorUtils.newColorTransform()

    val tintA = ColorUtils.newColorTransform()

    /**
     * Dispatched on dimensions change
     */
    @JvmField
    var onResize = EventDispatcher<Any>()
    var onKey = EventDispatcher<Any>()
    var onHalfDayTick = EventDispatcher<Any>()

    val backgroundColorArray = floatArrayOf(0f, 0f, 0f)

    /**
     * Built on first access through its do-create method, which subclasses may override.
     */
    val interactionManager: InteractionManager by lazy { doCreateInteractionManager() }

    val boxManager: BoxManager by lazy { doCreateRsBoxManager() }

    /**
     * Font manager
     */
    val fontManager: FontManager by lazy { doCreateFontManager() }

    /**
     * UI manager
     */
    val uiManager: UiManager by lazy { doCreateUiManager() }

    /**
     * Twelve hours in milliseconds.
     */
    private var halfDayTimer = DelayTimer(1000L * 60 * 60 * 12)

    init {
        halfDayTimer.event.addEventListener(tickHalfDay)
        halfDayTimer.start()
        // Lets the stage act as the last interactive ancestor in dispatchMotion's bubbling.
        setInteractive(true)
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        // Sets the child's stage root to this stage after the base add.
        child.setStageRoot(this)
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        child.setStageRoot(this)
    }

    /**
     * creates font manager
     */
    open fun doCreateFontManager(): FontManager {
        return FontManager()
    }

    open fun doCreateInteractionManager(): InteractionManager {
        return InteractionManager(this)
    }

    open fun doCreateRsBoxManager(): BoxManager {
        return BoxManager(this)
    }

    open fun doCreateUiManager(): UiManager {
        return UiManager(this)
    }

    override fun doDispose() {
        ourThreadToInstance.remove(threadId)
        // Reading a lazy manager here builds any that were never used, only to dispose it.
        fontManager.dispose()
        uiManager.dispose()
        boxManager.dispose()
        halfDayTimer.event.removeEventListener(tickHalfDay)
        halfDayTimer.stop()
    }

    fun handleTouchEvent(rsEvent: PixiEvent, screenElapsed: Long) {
        interactionManager.handleEvent(rsEvent, screenElapsed)
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        // The base removeChild clears the root only when it is non-null; this clears it
        // unconditionally.
        child.setStageRoot(null)
    }

    fun setSize(width: Int, height: Int) {
        // Only a real change updates orientation and fires onResize; equal width and height counts
        // as portrait.
        if (this.width != width || this.height != height) {
            this.width = width
            this.height = height
            isPortraitOrientation = width <= height
            onResize.dispatchEvent(null)
        }
    }

    /**
     * Does not call super, so only children are updated here, each in list order.
     */
    override fun updateTransform() {
        var i: Int
        var n: Int
        i = 0
        n = children.size
        while (i < n) {
            children.get(i).updateTransform()
            i++
        }
    }

    companion object {
        private val ourThreadToInstance = HashMap<Long, Stage>()

        /**
         * Returns the stage of the current thread.
         */

        val instance: Stage
            get() {
                // checkNotNull throws IllegalStateException when this thread has no stage;
                // hasInstance tests that first.
                val stage = ourThreadToInstance.get(Clock.getCurrentThreadId())
                return checkNotNull(stage)
            }

        fun getThreadStage(): Stage = instance

        fun getThreadInstance(): Stage = instance

        /**
         * Checks for existence of a stage on this thread.
         */
        fun hasInstance(): Boolean {
            return ourThreadToInstance.get(Clock.getCurrentThreadId()) != null
        }
    }


}

/*
 * Shows a "Restore view" button that slides between two x positions while the landscape is being
 * transformed by touch and for a while afterwards. updateVisibility is the single place that
 * decides whether the button is visible, and locale, transform, landscape-switch, timer, state and
 * HUD-level events all funnel into it. When the decision flips, moveTo slides the button with one
 * reused x tween. Pressing the button animates the landscape back to its default transform and
 * clears the stored transform for the current orientation. dispose removes every listener this
 * class added.
 */
package app.landscape

import locale.Localizer
import app.time.DelayTimer
import app.tween.PropertyTweens
import core.Callback
import core.Clock
import n5.DebugLog
import animation.Animation
import animation.Tween
import rs.lib.gl.ui.Button
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.core.CoreGlStage

class RestoreViewButton(private val host: LandscapeScreen) {
    private val button: Button

    /** True when the button should be shown (drives the animation target and the landscape switch listener). */
    private var visible: Boolean = false

    /**
     * Only moves the button if it is currently shown. An unchanged value returns early, so the
     * tween is not restarted.
     */
    var shownPosition: Int = 0
        set(value) {
            if (field == value) return
            field = value
            if (visible) moveTo(value.toFloat())
        }

    /**
     * Mirrors shownPosition: it only moves the button while it is hidden.
     */
    var hiddenPosition: Int = 0
        set(value) {
            if (field == value) return
            field = value
            if (!visible) moveTo(value.toFloat())
        }

    private var moveTween: Tween? = null

    /** Keeps the button shown for a while after the landscape transform has ended. */
    private var hideTimer: DelayTimer? = null

    /** When true, updateVisibility applies the change synchronously (no animation) once. */
    private var pendingImmediate: Boolean = false

    /**
     * Starts as NaN, which equals no float, so the first moveTo never takes its early return.
     */
    private var currentX: Float = Float.NaN

    /**
     * On start the button is made visible so a slide-out can be seen. On end it takes the visible
     * flag, so it disappears only after reaching the hidden position.
     */
    private val tweenListener: Animation.Listener = object : Animation.Listener {
        override fun onAnimationStart(animation: Animation) {
            button.setVisible(true)
        }

        override fun onAnimationEnd(animation: Animation) {
            button.setVisible(visible)
        }

        override fun onAnimationCancel(animation: Animation) {}
        override fun onAnimationRepeat(animation: Animation) {}
    }

    private val timerListener: EventListener<Event> = EventListener {
        updateVisibility()
    }

    init {
        // Fails with IllegalStateException if the host has no stage yet, so the host must already
        // be staged when this is built.
        val stage = host.stage ?: error("Required value was null.")
        val uiManager = stage.uiManager
        Localizer.onLocaleChange.add(::onLocaleChange)
        host.touchController.onLandscapeTransformingChange.add(::onLandscapeTransformingChange)
        button = Button().apply {
            enabled = true
            init()
            textField.setStyle((uiManager.fontStyles ?: error("Required value was null.")).smallFontStyle)
            setHudReadConflict(host.hudReadConflict)
            val sprite = CoreGlStage.getThreadInstance().uiAtlas.get("undo")
            setType(Button.TYPE_UNDO)
            setIcon(sprite)
            onAction.add(::resetTransform)
            onState.add(::onStateChange)
        }
        button.textField.setText(Localizer.translate("Restore view"))
        // visible starts false, so if nothing asks for the button here, updateVisibility returns
        // early and the button is not moved.
        updateVisibility()
    }

    /**
     * Returns without doing anything if the view has no default transform. Otherwise it animates
     * toward that transform and posts the clearing of the saved orientation transform to the
     * clock's thread controller, so that clearing runs later rather than inside this handler.
     */
    private fun resetTransform(e: Event) {
        DebugLog.log("action")

        val landscape = host.landscape
        val landscapeView = landscape.view
        val defaultTransform = landscapeView.defaultTransform ?: return
        landscapeView.animateTransform(defaultTransform, 1e-3f)

        val stage = landscape.stage ?: error("Required value was null.")
        val orientation = stage.orientation
        val landscapeInfo = landscape.info ?: error("Required value was null.")
        val worldInfo = landscapeInfo.mainInfo
        Clock.getThreadController().post {
            val orientationInfo = worldInfo.getOrientationInfo(orientation)
            orientationInfo.transform = null
            worldInfo.invalidateAll()
            worldInfo.apply()
        }

        // Stopping the timer removes the linger reason, so the button stays only while
        // transforming continues or it is still pressed.
        hideTimer?.stop()
        updateVisibility()
    }

    /**
     * This listener is attached only while the button is shown, so a landscape switch ends the
     * linger early.
     */
    private fun onLandscapeChange(e: Event) {
        hideTimer?.stop()
        updateVisibility()
    }

    private fun onLandscapeTransformingChange(e: Any?) {
        val landscapeTransforming = host.touchController.isLandscapeTransforming
        // The timer is created lazily once. Each time a transform ends while the button is shown,
        // it is reset and restarted. For example, ends at 0 s and 4 s mean the timer finishes at
        // 14 s.
        if (!landscapeTransforming && visible) {
            var t = hideTimer
            if (t == null) {
                t = DelayTimer(10000L, 1)
                t.onFinished.add(timerListener)
                hideTimer = t
            }
            t.reset()
            t.start()
        }
        DebugLog.log("onLandscapeTransformingChange, b=$landscapeTransforming")
        updateVisibility()
    }

    /**
     * The label change is posted to the host's thread controller rather than applied inside the
     * locale event.
     */
    private fun onLocaleChange(e: Event) {
        host.threadController.post(object : Callback {
            override fun run() {
                updateLabel()
            }
        })
    }

    private fun onStateChange(e: Event) {
        // Only a return to the ready state re-evaluates, because then the pressed condition no
        // longer holds.
        if (button.state == Button.STATE_READY) {
            updateVisibility()
        }
    }

    /**
     * The first call only creates a 500 ms tween and places the button at once. Later calls
     * retarget the tween, finish it if it is running, then play it.
     */
    private fun moveTo(targetX: Float) {
        if (currentX == targetX) return
        currentX = targetX
        val existing = moveTween
        if (existing == null) {
            val tween = PropertyTweens.xTween(button)
            tween.setDuration(500)
            moveTween = tween
            button.setX(targetX)
            tween.addListener(tweenListener)
            return
        }
        existing.setTarget(targetX)
        if (existing.isRunning) {
            existing.finish()
        }
        existing.play()
    }

    private fun updateVisibility() {
        val landscapeTransforming = host.touchController.isLandscapeTransforming
        // A nonzero hudLevel hides the button whatever the other conditions are.
        val newVisible =
            (landscapeTransforming || hideTimer?.isRunning == true || button.state == Button.STATE_PRESSED) && host.hudLevel == 0
        // With no change, pendingImmediate stays set until a later call actually flips visibility.
        if (visible == newVisible) return
        visible = newVisible
        host.invalidate()
        val landscapeHost = host.landscapeHost
        if (newVisible) {
            landscapeHost.onLandscapeSwitch.add(::onLandscapeChange)
        } else {
            landscapeHost.onLandscapeSwitch.remove(::onLandscapeChange)
        }
        if (pendingImmediate) {
            pendingImmediate = false
            // Placed at once where the change leads, without the slide.
            moveTween?.stop()
            currentX = (if (newVisible) shownPosition else hiddenPosition).toFloat()
            button.setX(currentX)
            button.setVisible(newVisible)
            return
        }
        if (newVisible) {
            // Without a parent the button is not moved, and currentX keeps its old value.
            if (button.parent != null) {
                moveTo(shownPosition.toFloat())
            }
        } else {
            moveTo(hiddenPosition.toFloat())
        }
    }

    private fun updateLabel() {
        // Throws if the button has no label.
        val label = button.label ?: error("Required value was null.")
        label.setText(Localizer.translate("Restore view"))
        button.invalidate()
    }

    fun dispose() {
        button.onAction.remove(::resetTransform)
        button.onState.remove(::onStateChange)
        Localizer.onLocaleChange.remove(::onLocaleChange)
        host.touchController.onLandscapeTransformingChange.remove(::onLandscapeTransformingChange)
        val landscapeHost = host.landscapeHost
        // The listener is registered while the button is shown.
        if (landscapeHost.onLandscapeSwitch.has(::onLandscapeChange)) {
            landscapeHost.onLandscapeSwitch.remove(::onLandscapeChange)
        }
        val timer = hideTimer
        if (timer != null) {
            timer.onFinished.remove(timerListener)
            if (timer.isRunning) timer.stop()
            hideTimer = null
        }
        moveTween?.stop()
    }

    fun getButton(): Button = button

    fun isVisible(): Boolean = visible

    fun getView(): Button = button

    /**
     * Returns the same visible flag as isVisible.
     */
    fun isEnabled(): Boolean = visible

    fun setShownX(value: Int) {
        shownPosition = value
    }

    fun setHiddenX(value: Int) {
        hiddenPosition = value
    }

    fun onHudLevelChange() = updateVisibility()

    /**
     * Makes the next visibility flip jump straight to its position instead of sliding.
     */
    fun forceUpdate() {
        pendingImmediate = true
        updateVisibility()
    }

    companion object
}

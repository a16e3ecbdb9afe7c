/*
 * Drives UI controls on the GL thread of a GlTestHost, plus one tween on the main looper. A themed
 * Button gets sizing and a skin from initializers keyed by class and by style name, and its press
 * state and action are driven by synthetic touches. A Tooltip records why it closed. A property
 * tween is advanced with Robolectric's virtual clock and then cancelled partway.
 */
package rs.lib.gl.ui

import android.os.Looper
import app.text.TextField
import app.tween.PropertyTweens
import font.FontStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.EngineJobsTest.TestTouch
import rs.lib.mp.pixi.GlTestHost
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.QuadSprite
import rs.lib.mp.pixi.Stage
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    /**
     * Sends a press and then a release at the same y. A releaseX away from x lets a test end the
     * gesture outside the control.
     */
    private fun Stage.tap(x: Float, y: Float, releaseX: Float = x) {
        handleTouchEvent(TestTouch(PixiEvent.ACTION_TOUCH_PRESS, x, y), 0L)
        handleTouchEvent(TestTouch(PixiEvent.ACTION_TOUCH_RELEASE, releaseX, y), 0L)
    }

    @Test
    fun themedButtonSizesToContentTapsAndPressesItsSkin() {
        val host = GlTestHost()
        val icon = host.loadAtlas("ui/ui").requireRegion("undo")
        val order = ArrayList<String>()
        host.onGl {
            val stage = host.renderer.stage
            // The theme registers two initializers: one for every Button, and one for Buttons
            // whose name is "big".
            stage.uiManager.setSkin(object : Theme() {
                init {
                    addInitializer(object : Initializer() {
                        override fun init(control: Control) {
                            order.add("class")
                            val button = control as Button
                            button.setHorizontalPadding(10f)
                            button.setGap(4f)
                            button.setMinHeight(50f)
                            val skin = Skin(QuadSprite())
                            skin.setColorKey("backgroundColor")
                            skin.setPressedColorKey("darkBackgroundColor")
                            button.setDefaultSkin(skin)
                        }
                    }, Button::class.java)
                    addInitializer(object : Initializer() {
                        override fun init(control: Control) {
                            order.add("style")
                        }
                    }, Button::class.java, "big")
                }
            })
            // The name "big" is what selects the style initializer registered above.
            val button = Button().apply { name = "big"; setIcon(icon); setLabel(TextField(FontStyle("sans-serif", 20)).also { it.setText("Undo") }) }
            var actions = 0
            button.onAction.add { actions++ }
            stage.addChild(button)
            button.validate()
            // The class-wide initializer runs before the style-specific one.
            assertEquals(listOf("class", "style"), order)
            // Width is padding + icon + gap + label + padding. For an icon of width w and a label
            // of width L, that is 24 + w + L.
            assertEquals(10f + icon.width + 4f + button.label!!.width + 10f, button.width, 0.01f)
            // The content is shorter than the minimum height, so the height comes out at exactly
            // 50.
            assertEquals(50f, button.height, 0f)
            // The button sits at the stage origin and is 50 high, so (5, 25) lies inside it.
            stage.handleTouchEvent(TestTouch(PixiEvent.ACTION_TOUCH_PRESS, 5f, 25f), 0L)
            val skin = (button.defaultSkin as Skin).content
            assertEquals(Button.STATE_PRESSED, button.state)
            // While pressed, the skin shows the pressed colour key, and index 4 of its colour
            // transform reads 0.
            assertEquals(0f, skin.colorTransform[4], 0f)
            stage.handleTouchEvent(TestTouch(PixiEvent.ACTION_TOUCH_RELEASE, 5f, 25f), 0L)
            // The release lands at x = 500, outside the button, so this tap adds no action. The
            // count stays at 1, from the first release.
            stage.tap(5f, 25f, releaseX = 500f)
            assertEquals(1, actions)
            assertEquals(Button.STATE_READY, button.state)
            // Back in the ready state, the skin returns to its normal colour key, so the value at
            // index 4 differs from the pressed one.
            assertEquals(0x22 / 255f, skin.colorTransform[4], 0.001f)
        }
    }

    @Test
    fun tooltipTellsWhyItClosed() {
        val host = GlTestHost()
        host.onGl {
            val tooltip = Tooltip()
            val reasons = ArrayList<Int>()
            // The reason is read inside the listener, so each entry records the cause of that
            // particular close.
            tooltip.onClose.add { reasons.add(tooltip.closeReason) }
            tooltip.setText("Hint")
            host.renderer.stage.addChild(tooltip)
            tooltip.setTargetBounds(rs.lib.mp.pixi.Frame(100f, 10f, 40f, 40f))
            tooltip.show()
            tooltip.validate()
            // The target spans y 10 to 50 (10 + 40), so the tooltip is placed at or below the
            // target's bottom edge.
            assertTrue(tooltip.y >= 50f)
            // Tapping inside the tooltip closes it with the accept reason.
            host.renderer.stage.tap(tooltip.x + 2f, tooltip.y + 2f)
            tooltip.show()
            tooltip.hide()
            // The second hide finds the tooltip already closed and adds no reason, so exactly two
            // reasons are recorded.
            tooltip.hide()
            assertEquals(listOf(Tooltip.REASON_ACCEPT, Tooltip.REASON_DISMISS), reasons)
            assertFalse(tooltip.isVisible)
        }
    }

    @Test
    fun tweenMovesThePropertyOverItsDurationAndStopsWhereCancelled() {
        val dob = DisplayObject()
        val tween = PropertyTweens.xTween(dob)
        tween.setDuration(200)
        tween.setTargetValue(100f)
        tween.start()
        // 100 ms is half of the 200 ms duration, so x should be near 50. The 10-unit tolerance
        // allows for easing and frame timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(50f, dob.x, 10f)
        // The total of 250 ms runs past the duration, so the tween ends exactly on its target and
        // stops running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertEquals(100f, dob.x, 0f)
        assertFalse(tween.isRunning)
        tween.setTargetValue(0f)
        tween.play()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Cancelling partway freezes x wherever the reverse run had reached. The further 200 ms
        // then leave it unchanged, strictly between 0 and 100.
        tween.cancel()
        val stopped = dob.x
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(stopped, dob.x, 0f)
        assertTrue(stopped > 0f && stopped < 100f)
    }
}

/*
 * Renders real frames through a GlTestHost. It checks world transforms, batch size and draw calls
 * for a small button tree, loads an atlas and a sprite tree from assets, and routes a touch that
 * bubbles to an interactive parent. It also reloads textures after the GL context is lost and
 * keeps a wait screen shown after a fade in its fade-out callback. TestTouch is the single-pointer
 * touch event that other tests reuse.
 */
package rs.lib.mp.pixi

import android.provider.Settings
import app.sprite.NineSlice
import app.text.TextField
import font.FontStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sprite.NineSliceSprite
import yo.lib.gl.ui.screen.wait.WaitScreen

@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
    @Test
    fun stageWithSpritesTextAndNineSliceButtonRendersFrames() {
        val host = GlTestHost()
        val atlas = host.loadAtlas("ui/ui")
        // The block returns the icon, so the later block can read its world transform after frames
        // have run.
        val icon = host.onGl {
            val stage = host.renderer.stage
            val button = DisplayObjectContainer()
            button.setInteractive(true)
            button.x = 20f
            button.addChild(NineSliceSprite(NineSlice(atlas.lookupRegion("round-rect")!!, Frame(12f, 12f, 4f, 5f))).also { it.setSize(160f, 60f) })
            val icon = atlas.requireRegion("undo")
            icon.x = 10f
            button.addChild(icon)
            button.addChild(TextField(FontStyle("sans-serif", 20)).also { it.setText("Undo") })
            stage.addChild(button)
            icon
        }
        // Two frames are rendered before render statistics are read.
        host.frame()
        host.frame()
        host.onGl {
            // Index 2 of the world transform is read here: the button's x of 20 plus the icon's x
            // of 10 gives 30.
            assertEquals(30f, icon.worldTransform[2], 0f)
            // At least one quad for the icon, nine for the nine-slice sprite and four glyphs for
            // "Undo".
            assertTrue(host.renderer.renderBatchSize >= 1 + 9 + 4)
            assertTrue(host.renderer.drawCallsCount >= 2)
            // The stage takes the host's default view width of 400.
            assertEquals(400, host.renderer.stage.width)
        }
    }

    @Test
    fun atlasAndSpriteTreeLoadFromAssets() {
        val host = GlTestHost()
        val atlas = host.loadAtlas("ui/ui")
        assertEquals(96f, atlas.lookupRegion("round-rect")!!.frame.width, 0f)
        assertEquals("cursor-dot", atlas.findRegion("cursor-dot")!!.name)
        // The loader starts on the GL thread. settle lets its posted steps finish before
        // spriteTree is read.
        val task = host.onGl { SpriteTreeDiskLoadTask(host.renderer, "landscape/share/landscape_share", 4).also { it.start() } }
        host.settle()
        val tree = checkNotNull(task.spriteTree)
        host.onGl {
            assertTrue(tree.buildTreeByKey("PumpkinDay") is Sprite)
            val night = tree.buildTreeByKey("PumpkinNight") as DisplayObjectContainer
            assertNotNull(night.getChildByNameOrNull("light"))
            assertEquals(3, tree.getTexturesForKey("Puff2").size)
        }
    }

    @Test
    fun tapReachesObjectUnderItAndBubblesToInteractiveParent() {
        val host = GlTestHost()
        val heard = ArrayList<String>()
        host.onGl {
            val outer = DisplayObjectContainer().apply { name = "outer"; setInteractive(true) }
            val inner = DisplayObjectContainer().apply { name = "inner"; setInteractive(true); x = 100f; y = 50f }
            val quad = QuadSprite().apply { setSize(40f, 40f) }
            inner.addChild(quad)
            outer.addChild(inner)
            host.renderer.stage.addChild(outer)
            // Setting bubbles passes the event on, so outer hears it after inner.
            inner.onMotion.add(rs.lib.mp.event.EventListener<PixiEvent> { e -> heard.add("inner"); e.bubbles = true })
            outer.onMotion.add(rs.lib.mp.event.EventListener<PixiEvent> { heard.add("outer") })
            host.renderer.stage.handleTouchEvent(TestTouch(PixiEvent.ACTION_TOUCH_PRESS, 120f, 70f), 0L)
            // The inner container sits at (100, 50), so (120, 70) is (20, 20) inside the 40 by 40
            // quad. At x = 90 the point is left of inner, so nothing is hit.
            assertSame(quad, host.renderer.stage.interactionManager.pickAt(120f, 70f))
            assertEquals(null, host.renderer.stage.interactionManager.pickAt(90f, 70f))
        }
        // This is read outside onGl. The latch in onGl orders the list writes on the GL thread
        // before this read.
        assertEquals(listOf("inner", "outer"), heard)
    }

    @Test
    fun texturesReloadAfterContextLoss() {
        val host = GlTestHost()
        val atlas = host.loadAtlas("ui/ui")
        val oldId = atlas.texture.id
        host.view.onPause()
        // Pausing and resuming the view loses the GL context. settle lets the texture reload,
        // which must produce a new texture id.
        host.view.onResume()
        host.settle()
        assertTrue(atlas.texture.isLoaded)
        assertNotEquals(oldId, atlas.texture.id)
    }

    @Test
    fun waitScreenFadedInFromItsFadeOutCallbackStaysShown() {
        val host = GlTestHost()
        // An animator duration scale of 0 means the fades need no virtual time to pass in this
        // test.
        Settings.Global.putFloat(host.activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        host.onGl {
            val screen = WaitScreen()
            host.renderer.stage.addChild(screen)
            screen.instantFadeIn()
            screen.fadeOut(object : WaitScreen.FinishCallback {
                override fun onFinish(success: Boolean) = screen.fadeIn(null)
            })
            // The fade-in requested from the fade-out callback must leave the screen shown.
            assertTrue(screen.isVisible)
        }
    }

    /**
     * A single-pointer touch with pointer id 0 at the given point. Every index reports the same
     * coordinates and an int value of 1.
     */
    class TestTouch(type: Int, x: Float, y: Float) : PixiEvent(type, x, y, 0L) {
        override val pointerCount = 1
        override val actionIndex = 0
        override fun getPointerId(index: Int) = 0
        override fun getPointerX(index: Int) = x
        override fun getPointerY(index: Int) = y
        override fun getIntValue(index: Int) = 1
    }
}

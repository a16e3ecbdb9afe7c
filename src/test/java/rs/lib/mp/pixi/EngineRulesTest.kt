package rs.lib.mp.pixi

import app.text.TextField
import font.FontStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    private fun quad(x: Float, size: Float) = QuadSprite().apply { this.x = x; setSize(size, size) }

    @Test
    fun childOrderSetsHitPriorityAndTransformsPropagate() {
        val host = GlTestHost()
        host.onGl {
            val parent = DisplayObjectContainer().apply { x = 10f; scaleX = 2f; scaleY = 2f; setInteractive(true) }
            val a = quad(5f, 20f)
            val b = quad(5f, 20f)
            parent.addChild(a)
            parent.addChild(b)
            host.renderer.stage.addChild(parent)
            assertEquals(20f, a.worldTransform[2], 0f)
            assertSame(b, host.renderer.stage.interactionManager.pickAt(30f, 10f))
            parent.addChildAt(b, 0)
            assertSame(a, host.renderer.stage.interactionManager.pickAt(30f, 10f))
            parent.x = 100f
            assertEquals(110f, a.worldTransform[2], 0f)
            assertEquals(40f, a.localToGlobal(Point(0f, 20f)).y, 0f)
        }
    }

    @Test
    fun masksLimitHitTesting() {
        val host = GlTestHost()
        host.onGl {
            val outer = DisplayObjectContainer().apply { setInteractive(true) }
            val target = quad(0f, 100f)
            outer.addChild(target)
            outer.addChild(quad(0f, 50f).also { outer.mask = it; it.isVisible = false })
            host.renderer.stage.addChild(outer)
            assertSame(target, host.renderer.stage.interactionManager.pickAt(25f, 25f))
            assertNull(host.renderer.stage.interactionManager.pickAt(75f, 75f))
        }
    }

    @Test
    fun batchFlushesWhenTheTextureChanges() {
        val host = GlTestHost()
        val ui = host.loadAtlas("ui/ui")
        val tutorial = host.loadAtlas("tutorial")
        fun drawCalls(vararg atlases: TextureAtlas): Int {
            host.onGl {
                host.renderer.stage.removeChildren()
                for (atlas in atlases) host.renderer.stage.addChild(Sprite(atlas.collectRegions()[0]))
            }
            host.frame()
            host.frame()
            return host.onGl { host.renderer.drawCallsCount }
        }
        assertEquals(3, drawCalls(ui, tutorial, ui))
        assertEquals(2, drawCalls(ui, ui, tutorial))
    }

    @Test
    fun textWrapsAtSpacesWithinMaxWidthAndAligns() {
        val host = GlTestHost()
        host.onGl {
            val text = TextField(FontStyle("sans-serif", 20))
            text.setText("Wide words")
            val firstLine = text.width
            text.setText("Wide words wrap")
            val oneLine = text.height
            text.setMaxWidth(firstLine + 1)
            assertEquals(2 * oneLine, text.height, 0.01f)
            assertEquals(firstLine, text.width, 0.01f)
            val lineStart = { text.getGlyphSprites()[text.getLineBreaks()[1]].x }
            val left = lineStart()
            text.alignment = 1
            text.setText("Wide words wrap!")
            text.setText("Wide words wrap")
            text.height
            assertEquals(left + (text.getLineWidths()[0] - text.getLineWidths()[1]) / 2, lineStart(), 0.5f)
        }
    }
}

/*
 * Checks rules of the pixi display tree on the GL thread. Transforms propagate from parent to
 * child, later children win hit tests, an index past the end moves a child to the end, and a mask
 * limits hit testing. Batching flushes on a change of texture or clip. Text wraps at spaces within
 * a maximum width, aligns by line width, applies colour and letter spacing, and drops trailing
 * line ends, also when a text layout engine handles a complex-script word.
 */
package rs.lib.mp.pixi

import app.text.TextField
import font.FontStyle
import locale.Localizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    /**
     * Builds a square quad of the given size at the given x, with y left at 0.
     */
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
            // World x is the parent's 10 plus scale 2 times the quad's 5, which gives 20.
            assertEquals(20f, a.worldTransform[2], 0f)
            // The point (30, 10) maps to parent-local (10, 5), inside both a and b. b was added
            // later, so it is picked.
            assertSame(b, host.renderer.stage.interactionManager.pickAt(30f, 10f))
            // Moving b to index 0 puts a on top, so the same point now picks a.
            parent.addChildAt(b, 0)
            assertSame(a, host.renderer.stage.interactionManager.pickAt(30f, 10f))
            parent.x = 100f
            // The new world x is 100 + 2 × 5 = 110.
            assertEquals(110f, a.worldTransform[2], 0f)
            // Local y 20 scaled by the parent's 2 gives a global y of 40.
            assertEquals(40f, a.localToGlobal(Point(0f, 20f)).y, 0f)
        }
    }

    @Test
    fun childMovesToTheEndAndNestedColorTransformsCompose() {
        val host = GlTestHost()
        host.onGl {
            val parent = DisplayObjectContainer().apply { requestColorTransform() }
            val a = DisplayObjectContainer()
            val b = DisplayObjectContainer().apply { requestColorTransform() }
            parent.addChild(a)
            parent.addChild(b)
            // b asked for a colour transform under a parent that has one, and it ends up with a
            // composite of both.
            assertNotNull(b.compositeColorTransform)
            // Index 2 is past the last slot of two children, so a moves to the end and b comes
            // first.
            parent.addChildAt(a, 2)
            assertEquals(listOf(b, a), parent.children)
        }
    }

    @Test
    fun masksLimitHitTesting() {
        val host = GlTestHost()
        host.onGl {
            val outer = DisplayObjectContainer().apply { setInteractive(true) }
            val target = quad(0f, 100f)
            outer.addChild(target)
            // The mask is a 50 by 50 quad, hidden so that it does not draw. Only the part of
            // target under it can be hit.
            outer.addChild(quad(0f, 50f).also { outer.mask = it; it.isVisible = false })
            host.renderer.stage.addChild(outer)
            assertSame(target, host.renderer.stage.interactionManager.pickAt(25f, 25f))
            // (75, 75) is inside the 100 by 100 target but outside the mask, so nothing is picked.
            assertNull(host.renderer.stage.interactionManager.pickAt(75f, 75f))
        }
    }

    @Test
    fun batchFlushesWhenTheTextureChanges() {
        val host = GlTestHost()
        val ui = host.loadAtlas("ui/ui")
        val tutorial = host.loadAtlas("tutorial")
        // Replaces the stage contents with one sprite per atlas, renders two frames, and returns
        // the draw calls of the last frame.
        fun drawCalls(vararg atlases: TextureAtlas): Int {
            host.onGl {
                host.renderer.stage.removeChildren()
                for (atlas in atlases) host.renderer.stage.addChild(Sprite(atlas.collectRegions()[0]))
            }
            host.frame()
            host.frame()
            return host.onGl { host.renderer.drawCallsCount }
        }
        // ui, tutorial, ui switches texture twice, giving three draw calls. Grouping both ui
        // sprites first leaves one switch and two calls.
        assertEquals(3, drawCalls(ui, tutorial, ui))
        assertEquals(2, drawCalls(ui, ui, tutorial))
    }

    @Test
    fun batchFlushesWhenTheClipChanges() {
        val host = GlTestHost()
        val ui = host.loadAtlas("ui/ui")
        // Same idea as the texture helper, but each child gets the clip rectangle given for it.
        fun drawCalls(vararg clips: Rectangle, make: () -> DisplayObject): Int {
            host.onGl {
                host.renderer.stage.removeChildren()
                for (clip in clips) host.renderer.stage.addChild(make().also { it.clipRect = clip })
            }
            host.frame()
            host.frame()
            return host.onGl { host.renderer.drawCallsCount }
        }
        val a = Rectangle(0f, 0f, 100f, 100f)
        val b = Rectangle(50f, 50f, 100f, 100f)
        val sprite = { Sprite(ui.collectRegions()[0]) }
        val shape = { quad(0f, 200f) }
        // Each case is compared with a same-clip baseline, so other draws cancel out. Changing the
        // clip must add exactly one draw call, for sprites and untextured quads alike.
        assertEquals(drawCalls(a, a, make = sprite) + 1, drawCalls(a, b, make = sprite))
        assertEquals(drawCalls(a, a, make = shape) + 1, drawCalls(a, b, make = shape))
    }

    @Test
    fun textWrapsAtSpacesWithinMaxWidthAndAligns() {
        val host = GlTestHost()
        host.onGl {
            val text = TextField(FontStyle("sans-serif", 20))
            text.setText("Wide words")
            // The width of "Wide words" becomes the wrap limit below.
            val firstLine = text.width
            text.setText("Wide words wrap")
            val oneLine = text.height
            // The limit is one unit wider than "Wide words", so "wrap" moves to a second line.
            // Height doubles and width stays at the first line.
            text.setMaxWidth(firstLine + 1)
            assertEquals(2 * oneLine, text.height, 0.01f)
            assertEquals(firstLine, text.width, 0.01f)
            val lineStart = { text.getGlyphSprites()[text.getLineBreaks()[1]].x }
            val left = lineStart()
            text.alignment = 1
            // The text is changed and set back before reading, so the layout checked below is one
            // made after the alignment changed.
            text.setText("Wide words wrap!")
            text.setText("Wide words wrap")
            text.height
            // With alignment 1, the second line shifts by half the difference between the two line
            // widths, relative to its left-aligned start.
            assertEquals(left + (text.getLineWidths()[0] - text.getLineWidths()[1]) / 2, lineStart(), 0.5f)
        }
    }

    @Test
    fun textTakesItsNewColourAndWrapsWithLetterSpacing() {
        val host = GlTestHost()
        host.onGl {
            val text = TextField(FontStyle("sans-serif", 20))
            text.setText("Wide words")
            val oneLine = text.height
            val plain = text.width
            text.setColor(0x336699)
            assertEquals(0x336699, text.color)
            // 0x33 / 255 is 0.2, which is the value index 4 of the first glyph's colour transform
            // holds after the colour is set.
            assertEquals(0.2f, text.getGlyphSprites()[0].colorTransform[4], 0.01f)
            text.setLetterSpacing(1f)
            // Letter spacing makes "Wide words" wider than its plain width. With the limit at
            // plain + 1, the text wraps to two lines and stays within the limit.
            text.setMaxWidth(plain + 1)
            assertTrue(text.width <= plain + 1)
            assertEquals(2 * oneLine, text.height, 0.01f)
            // The trailing line ends add no lines, so the height stays at two lines.
            text.setText("Wide words\n\n")
            assertEquals(2 * oneLine, text.height, 0.01f)
        }
    }

    @Test
    fun textLayoutDropsTrailingLineEndsAndWrapsAComplexScriptWord() {
        val host = GlTestHost()
        val useTextLayout = Localizer.useTextLayout
        // The flag is global, so its old value is restored in finally even when an assertion
        // fails.
        Localizer.useTextLayout = true
        try {
            host.onGl {
                val text = TextField(FontStyle("sans-serif", 20))
                text.setText("ab")
                val ab = text.width
                val oneLine = text.height
                text.setText("ab\n\n")
                assertEquals(oneLine, text.height, 0.01f)
                text.setText("ab \u0639\u0631\u0628\u064a")
                // The limit is just over the width of "ab", so the complex-script word after the
                // space wraps onto a second line.
                text.setMaxWidth(ab + 1)
                assertEquals(2 * oneLine, text.height, 0.01f)
            }
        } finally {
            Localizer.useTextLayout = useTextLayout
        }
    }
}

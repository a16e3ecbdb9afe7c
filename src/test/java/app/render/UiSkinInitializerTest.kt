/*
 * Checks that UiSkinInitializer, installed as the skin of a CoreGlStage's ui manager, styles a
 * Button and the TimeBar cursor from the "ui/ui" atlas. GlTestHost creates the stage through the
 * given factory and loads the atlas. All assertions run inside onGl, where the stage for that
 * thread can be fetched.
 */
package app.render

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.gl.ui.Button
import rs.lib.gl.ui.Skin
import rs.lib.mp.pixi.GlTestHost
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.StageRenderer
import sprite.NineSliceSprite
import yo.lib.gl.ui.timeBar.TimeBar
import yo.lib.mp.gl.core.CoreGlStage

@RunWith(RobolectricTestRunner::class)
class UiSkinInitializerTest {
    @Test
    fun themeStylesButtonsAndTheTimeBarFromTheUiAtlas() {
        val host = GlTestHost(factory = object : Stage.StageFactory {
            override fun create(renderer: StageRenderer): Stage = CoreGlStage(renderer)
        })
        val atlas = host.loadAtlas("ui/ui")
        host.onGl {
            // The stage is fetched per thread, so it is only reachable inside the onGl block.
            val stage = CoreGlStage.getThreadInstance()
            stage.uiAtlas = atlas
            stage.uiManager.setSkin(UiSkinInitializer(stage.uiManager))
            val density = stage.uiManager.density
            val button = Button()
            stage.addChild(button)
            // validate() lays out the button so its height is computed: 33 scaled by density, for
            // example 66 at density 2.
            button.validate()
            assertTrue((button.defaultSkin as Skin).content is NineSliceSprite)
            assertEquals(33 * density, button.height, 0.01f)
            val timeBar = TimeBar()
            stage.addChild(timeBar)
            // The cursor's fourth child is the dot sprite, and its texture frame must start where
            // the atlas region "cursor-dot" starts.
            val dot = (timeBar.cursor.children[3] as Sprite).subTexture!!.frame
            assertEquals(atlas.lookupRegion("cursor-dot")!!.frame.x, dot.x, 0f)
        }
    }
}

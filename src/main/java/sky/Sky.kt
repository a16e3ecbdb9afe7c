/*
 * Builds the sky's display tree and keeps it sized, coloured and playing. The init block adds a
 * background quad first and then the moon, sun, clouds, overcast and lightning boxes, so later
 * children draw over earlier ones. On layout, the background and every component are resized to
 * the sky, and the background is recoloured from the view's sky model and the landscape store's
 * atmosphere. setPlay forwards the play state to all components at once.
 */
package sky

import app.lightening.LighteningBox
import app.scene.MoonBox
import app.scene.SunBox
import app.sky.OvercastLayer
import app.sky.SkyCloudContainer
import app.sky.core.SkyComponent
import cd.SkyContext
import gd.SkyModel
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.QuadSprite
import rs.lib.mp.pixi.TextureAtlas
import store.LandscapeStore
import yo.lib.mp.gl.core.CoreGlStage
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.Reflection

/**
 * The sky of a landscape view, from the top of the view down to its horizon: the sky colour, the
 * moon, the sun, the clouds, the overcast and the lightning, back to front.
 */
class Sky(val view: LandscapeView) : GlSizedObject(), SkyContext {
    /**
     * Must stay declared before clouds, because property initialisers run in order and the cloud
     * container takes this atlas.
     */
    override val atlas: TextureAtlas = stage().coreTexturesRepo.skyAtlasTask.atlas
    private val background = QuadSprite()
    val moonBox = MoonBox(this)
    val sunBox = SunBox(this)
    val clouds = SkyCloudContainer(this, atlas)
    val overcast = OvercastLayer(this, stage().coreTexturesRepo.overcastTextureTask.texture)
    val lightening = LighteningBox(this)
    private val components = listOf(moonBox, sunBox, clouds, overcast, lightening)

    init {
        name = "sky"
        addChild(background)
        components.forEach { addChild(it) }
    }

    /**
     * Returns the stage bound to the current thread, so a Sky must be constructed on a thread that
     * has a CoreGlStage instance.
     */
    private fun stage() = CoreGlStage.getThreadInstance()

    val skyModel: SkyModel
        get() = view.skyModel

    val landscapeContext: LandscapeStore
        get() = view.context

    /**
     * Recolours on every layout, so a change in sun elevation or atmosphere shows here only once a
     * layout or an explicit updateColor() runs.
     */
    override fun doLayout() {
        background.setSize(width, height)
        updateColor()
        components.forEach { it.setSize(width, height) }
    }

    /**
     * Vertices 0 and 1 get the sky model's colour for the current sun elevation, and vertices 2
     * and 3 get the atmosphere colour, so the quad blends between the two.
     */
    fun updateColor() {
        val top = skyModel.getSkyColor(landscapeContext.environment.sunElevation)
        val horizon = landscapeContext.atmosphere.color
        background.setVertexColor24(0, top)
        background.setVertexColor24(1, top)
        background.setVertexColor24(2, horizon)
        background.setVertexColor24(3, horizon)
    }

    fun setPlay(play: Boolean) {
        components.forEach { it.setContentPlay(play) }
    }

    /**
     * The sky mirrored in water.
     */
    class SkyReflection(val sky: Sky) : Reflection.Item
}

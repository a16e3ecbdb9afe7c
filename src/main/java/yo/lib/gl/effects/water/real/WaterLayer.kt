/*
 * Holds what drawing the photo water needs: the photo and water mask textures, the reflection, a
 * horizon level and a reflection shift, and the names of the effects switched on.
 */
package yo.lib.gl.effects.water.real

import rs.lib.android.pixi.AndroidTexture
import rs.lib.mp.gl.display.GlSizedObject
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.mp.gl.landscape.core.Reflection

/**
 * The water of a photo landscape, where its water mask shows: the photo and what the reflection
 * holds mirrored at the horizon, with the effects switched on.
 */
class WaterLayer(val view: PhotoLandscapeView) : GlSizedObject() {
    val config = Config()
    var photoTexture: AndroidTexture? = null
        private set
    var waterMaskTexture: AndroidTexture? = null
        private set
    var reflection: Reflection? = null
        private set
    /**
     * Effect names are added by the setShow methods. Being a set, switching an effect on twice
     * keeps one entry, and switching off an absent one changes nothing.
     */
    val effects = HashSet<String>()

    /**
     * WaterLayerLoadTask fills horizonLevel from the view's sky horizon. Both values start at 0.
     */
    class Config {
        var horizonLevel = 0f
        var reflectionShift = 0f
    }

    fun setPhotoTexture(value: AndroidTexture?) {
        photoTexture = value
    }

    fun setWaterMaskTexture(value: AndroidTexture) {
        waterMaskTexture = value
    }

    fun setReflection(value: Reflection) {
        reflection = value
    }

    private fun show(effect: String, value: Boolean) {
        if (value) effects.add(effect) else effects.remove(effect)
    }

    fun setShowSSS(value: Boolean) = show("sss", value)

    fun setShowBeach(value: Boolean) = show("beach", value)

    fun setShowDeepWater(value: Boolean) = show("deepWater", value)

    fun setShowLocalFoam(value: Boolean) = show("localFoam", value)

    fun setShowGlobalFoam(value: Boolean) = show("globalFoam", value)

    fun setShowFoamShadow(value: Boolean) = show("foamShadow", value)

    fun setShowInteractiveWater(value: Boolean) = show("interactiveWater", value)

    fun setShowSnow(value: Boolean) = show("snow", value)
}

/*
 * Shows or hides a tree built from the parent's art under the given key, or NewyearTree when no
 * key is given. It follows the environment and content permission, and keeps the tree tinted for
 * its distance, with its lights child following the lamps.
 */
package yo.lib.gl.effects.newyearTree

import landscape.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A decorated fir at (vectorX, vectorY) over the New Year fortnight, its lights on while the
 * lamps are.
 */
class NewyearTreePart(distance: Float, name: String, key: String?) : LandscapePart(name) {
    var vectorX = 0f
    var vectorY = 0f
    var scale = 1f
    private val symbol = key ?: SYMBOL
    private var tree: DisplayObject? = null

    init {
        this.distance = distance
    }

    private fun update() {
        val want = context.environment.isPartActive(2) && context.isContentAllowed()
        // A failed add leaves tree null, so the next matching context change tries again.
        if (want != (tree != null)) {
            if (want) add() else remove()
        }
        // Only a container is tinted, and only a container's child named lights is switched on and
        // off.
        val t = tree as? DisplayObjectContainer ?: return
        setDistanceColorTransform(t, distance)
        val lights = t.getChildByNameOrNull("lights") ?: return
        lights.isVisible = context.light.isLightOn()
        setDistanceColorTransform(lights, distance, "light")
    }

    private fun add() {
        if ((parent as? SpriteTreeSeasonBook)?.isSeasonAttached == false) return
        val dob = parent.buildDobForKey(symbol) ?: return
        // Vector units are scaled to the view: vectorX 100 at vectorScale 2 places the tree at x
        // 200.
        dob.x = vectorX * vectorScale
        dob.y = vectorY * vectorScale
        dob.scale = scale
        container.addChild(dob)
        tree = dob
    }

    private fun remove() {
        tree?.dispose()
        tree = null
    }

    override fun doAttach() = update()

    override fun doDetach() = remove()

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light || delta.environment || delta.dayPart) update()
    }

    companion object {
        const val SYMBOL = "NewyearTree"
    }
}

/*
 * Adds a snowman built from the parent's art when the season becomes winter, and disposes of it
 * otherwise. It checks again on attach and on season changes.
 */
package yo.lib.gl.stage.landscape.parts

import landscape.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A snowman, standing at (vectorX, vectorY) in winter.
 */
class SnowmanPart(name: String) : LandscapePart(name) {
    var vectorX = 0f
    var vectorY = 0f
    private var snowman: DisplayObject? = null

    init {
        // The fixed distance feeds the snow tint applied when the snowman is built.
        distance = 500f
    }

    private fun update() {
        val want = context.info.season == "winter"
        // Nothing changes when what is shown already matches the season.
        if (want == (snowman != null)) return
        if (!want) {
            snowman?.dispose()
            snowman = null
            return
        }
        // While the book changes its season it has no tree to build from; it attaches again after.
        if ((parent as? SpriteTreeSeasonBook)?.isSeasonAttached == false) return
        // If the art lacks the symbol, nothing is shown, and the next attach or season change
        // tries again.
        val dob = parent.buildDobForKey(SYMBOL) ?: return
        dob.x = vectorX * vectorScale
        dob.y = vectorY * vectorScale
        setDistanceColorTransform(dob, distance, "snow")
        container.addChild(dob)
        snowman = dob
    }

    override fun doAttach() = update()

    override fun doDetach() {
        snowman?.dispose()
        snowman = null
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.seasonChanged) update()
    }

    companion object {
        const val SYMBOL = "Snowman"
    }
}

/*
 * Builds the animation clips for one animal from a texture atlas and counts how many callers hold
 * a clip set. requestMcSet gathers each track's regions by the track's name prefix and drops
 * tracks with no frames. It raises the count only when at least one clip was found. releaseMcSet
 * lowers the count and dispose resets it to zero.
 */
package h6

import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion

/**
 * The animations of one kind of animal (role 0 horse, 1 cow), cut from its atlas: one clip per
 * track, each the atlas regions named "<track>_00", "<track>_01" and so on.
 */
class HorseSource(val role: Int, private val atlas: TextureAtlas) {
    fun interface Callback {
        fun onReady(source: HorseSource?)
    }

    class Mc(val name: String, val frames: Array<TextureRegion>)

    private var usage = 0

    /**
     * The clips for one animal, null when the atlas holds none.
     */
    fun requestMcSet(): Array<Mc>? {
        val set = TRACKS.mapNotNull { name ->
            val frames = atlas.collectRegions(name + "_")
            // A track with no frames is skipped, so the set may hold fewer clips than TRACKS.
            if (frames.isEmpty()) null else Mc(name, frames)
        }
        // A null result takes no count, so it should not be paired with releaseMcSet.
        if (set.isEmpty()) return null
        usage++
        return set.toTypedArray()
    }

    fun releaseMcSet() {
        usage--
    }

    fun dispose() {
        usage = 0
    }

    companion object {
        val TRACKS = arrayOf("graze_left", "walk_left", "start_walk_left", "start_walk_head_down_left", "turn_left", "head_up_left", "head_down_left")
    }
}

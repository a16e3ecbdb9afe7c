/*
 * Plays frame animations by elapsed time and lets one animal show one of them at a time. The stack
 * swaps the shown clip in the horse's container, and each track reports when its clip wraps.
 */
package yo.lib.gl.animals.horse

import h6.HorseSource
import rs.lib.mp.pixi.AnimatedSubTexture

/**
 * One animation of an animal, played a frame every FRAME_MS.
 */
class HorseTrack(val name: String, mc: HorseSource.Mc) {
    val clip = AnimatedSubTexture(mc.frames)
    private var elapsed = 0L

    /**
     * Shows the last frame.
     */
    fun gotoEnd() {
        // Leaves elapsed as it is, so the next tick shows again whatever frame the elapsed time
        // points to.
        clip.gotoFrame(clip.getFrameCount() - 1)
    }

    fun rewind() {
        elapsed = 0
        clip.gotoFrame(0)
    }

    /**
     * Plays on by t milliseconds; true when the clip came to its end and started again.
     */
    fun tick(t: Long): Boolean {
        elapsed += t
        val frame = (elapsed / FRAME_MS).toInt()
        val count = clip.getFrameCount()
        clip.gotoFrame(frame % count)
        if (frame < count) return false
        // Keeps only the part of a loop already run. With 10 frames a loop lasts 800 ms, so
        // elapsed 820 shows frame 0 and drops to 20.
        elapsed %= FRAME_MS * count
        return true
    }

    companion object {
        const val FRAME_MS = 80L
    }
}

/**
 * The tracks of an animal, one shown at a time.
 */
class HorseTrackStack(private val horse: Horse, mcSet: Array<HorseSource.Mc>) {
    private val tracks = mcSet.map { HorseTrack(it.name, it) }
    var current: HorseTrack? = null
        private set

    /**
     * An unknown name returns null and leaves the current track shown. Reselecting the current
     * track only rewinds it.
     */
    fun selectTrackByName(name: String): HorseTrack? {
        val track = tracks.firstOrNull { it.name == name } ?: return null
        if (track !== current) {
            current?.let { horse.container.removeChild(it.clip) }
            horse.container.addChild(track.clip)
            current = track
        }
        track.rewind()
        return track
    }
}

/*
 * Steps an AnimatedSubTexture through frames on a DelayTimer tick. Each tick reads the clip's
 * current index, moves one frame forward when playing or one back otherwise, and applies the
 * result with gotoFrame. Frames here are 1-based and run from startFrame to endFrame, while the
 * clip is 0-based. Boundaries either wrap (loop), or reset the timer and optionally rewind. The
 * listener is told of each boundary. Setters can change the range, direction, loop mode and rate
 * between ticks.
 */
package rs.lib.mp.pixi

import core.Log
import rs.lib.mp.event.Event
import app.time.DelayTimer

class MovieClipPlayer(val clip: AnimatedSubTexture) {

    private var endFrame: Int
    var listener: MovieClipListener? = null
    private var loop: Boolean
    private var name: String? = null
    private var playing: Boolean
    private var rewindAtEnd: Boolean
    /**
     * The -1 written first is overwritten at once, so the range starts as 1..frame count.
     */
    private var startFrame: Int
    private val ticker: DelayTimer

    init {
        loop = false
        rewindAtEnd = false
        playing = true
        startFrame = -1
        endFrame = -1
        startFrame = 1
        endFrame = clip.getFrameCount()
        // Stops the clip's own stepping, so only this player's ticks move it.
        clip.stop()
        // The delay is in the unit setFps produces, 1000/fps, so 33 matches about 30 fps.
        ticker = DelayTimer(33)
        ticker.tickEvent.add(this::tick)
    }

    interface MovieClipListener {
        fun onEvent(player: MovieClipPlayer)
    }

    private fun fireEvent() {
        listener?.onEvent(this)
    }

    /**
     * When playing, the clip steps forward; otherwise it steps backward. atBoundary marks reaching
     * the boundary, which fires the listener.
     */
    private fun tick(event: Event) {
        if (clip.parent == null) {
            Log.w("MovieClipPlayer.tick(), mc is not added to parent, name=${clip.name}, uin=${ticker.getId()}")
        }
        // Converts the clip's 0-based index to this player's 1-based frame.
        var frame = clip.getFrameIndex() + 1
        // Both are used as 0/1 flags, and a nonzero atBoundary fires the listener. Example with
        // start 1, end 4 and playing: index 2 gives frame 3, then 4, which fires. On the next
        // tick, frame 4 equals end and fires again, moving to 2 if looping.
        var atBoundary = 0
        var stepReachesBoundary = 0
        if (playing) {
            // At the end frame, looping restarts at startFrame + 1. Otherwise the timer is reset,
            // and rewindAtEnd rewinds to startFrame.
            if (frame == endFrame) {
                atBoundary = 1
            }
            if (atBoundary != 0) {
                if (loop) {
                    frame = startFrame + 1
                }
                else {
                    ticker.reset()
                    if (rewindAtEnd) {
                        frame = startFrame
                    }
                }
            }
            else {
                frame++
                if (frame == endFrame) {
                    stepReachesBoundary = 1
                }
                atBoundary = stepReachesBoundary
            }
        }
        else {
            if (frame == startFrame) {
                atBoundary = 1
            }
            if (atBoundary != 0) {
                if (loop) {
                    frame = endFrame - 1
                }
                else {
                    ticker.reset()
                    if (rewindAtEnd) {
                        frame = endFrame
                    }
                }
            }
            else {
                frame--
                if (frame == startFrame) {
                    stepReachesBoundary = 1
                }
                atBoundary = stepReachesBoundary
            }
        }
        // Only the upper bound is clamped. A frame below startFrame passes through to gotoFrame.
        if (frame > endFrame) {
            Log.w("frame > myEndFrame, fixed")
            frame = endFrame
        }
        // Goes back to a 0-based index. gotoFrame also keeps the clip's own playback off.
        clip.gotoFrame(frame - 1)
        if ((atBoundary != 0)) {
            fireEvent()
        }
    }

    fun dispose() {
        ticker.tickEvent.remove(this::tick)
        ticker.reset()
        if (!clip.isDisposed) {
            clip.dispose()
        }
    }

    fun getName(): String {
        return name ?: clip.name
    }

    /**
     * Jumps without firing the listener or changing direction.
     */
    fun gotoEnd() {
        clip.gotoFrame(endFrame - 1)
    }

    fun gotoStart() {
        clip.gotoFrame(startFrame - 1)
    }

    fun isPlaying(): Boolean {
        return playing
    }

    fun setEndFrame(value: Int) {
        // -1 selects the clip's full frame count, for example 12 regions give endFrame 12.
        endFrame = if ((value == -1)) clip.getFrameCount() else value
    }

    fun setPlaying(value: Boolean) {
        playing = value
    }

    fun setFps(value: Int) {
        // 30 fps gives 1000/30 = 33.3, truncated to 33.
        ticker.setDelay((1000.0f / value.toFloat()).toLong())
    }

    fun setLoop(value: Boolean) {
        loop = value
    }

    fun setUpdatesEnabled(value: Boolean) {
        ticker.setEnabled(value)
    }

    fun setStartFrame(frame: Int) {
        // -1 means the first frame. The clip also jumps there immediately.
        val f = if ((frame == -1)) 1 else frame
        startFrame = f
        clip.gotoFrame(f - 1)
    }
}

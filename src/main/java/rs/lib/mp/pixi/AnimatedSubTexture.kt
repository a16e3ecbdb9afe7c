/*
 * Shows one region of an array of texture regions at a time, starting with the first. Playback is
 * never switched on, so doUpdateTransform returns at once, and the shown region changes only
 * through gotoFrame.
 */
package rs.lib.mp.pixi

class AnimatedSubTexture(val subTextures: Array<TextureRegion>) : Sprite(subTextures[0]) {
    private var frame = 0
    private val frameStep: Int
    private val loop: Boolean
    private var playing: Boolean

    init {
        isUpdateEnabled = true
        frame = 0
        frameStep = 1
        loop = true
        playing = false
    }

    override fun doUpdateTransform() {
        if (!playing) {
            return
        }
        val nextFrame = (frame + frameStep).also { frame = it }
        if (!loop) {
            if (nextFrame >= subTextures.size) {
                if (nextFrame > subTextures.size - 1) {
                    gotoFrame(subTextures.size - 1)
                }
                return
            }
        }
        setSubTexture(subTextures[nextFrame % subTextures.size])
    }

    fun gotoFrame(frame: Int) {
        playing = false
        this.frame = frame
        // The index wraps by modulo. For example, frame 5 with 3 regions shows region 2, while
        // frame keeps the unwrapped 5.
        setSubTexture(subTextures[frame % subTextures.size])
    }

    fun getFrameIndex(): Int {
        return frame
    }

    fun getFrameCount(): Int {
        return subTextures.size
    }

    fun stop() {
        playing = false
    }
}

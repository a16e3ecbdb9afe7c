/*
 * Stacks the moon from three layers: a back sprite, a body sprite, and a shadow that animates
 * through 16 phase frames from the atlas. updatePhase turns a phase value into a shadow frame or
 * hides the shadow. setColor tints the back and shadow layers but not the body. When
 * RuntimeFlags.enabled is set, the view is interactive, and while it is added a tick handler
 * advances the phase by 0.05 on each tick.
 */
package app.scene

import l7.Digits
import m6.RuntimeFlags
import rs.lib.mp.gl.display.EventRegistry
import rs.lib.mp.pixi.AnimatedSubTexture
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion

class MoonView(atlas: TextureAtlas) : DisplayObjectContainer() {
    private var shadowSprite: AnimatedSubTexture
    val bodySprite: Sprite
    private var phase = 0f
    private val ticker = EventRegistry()
    private val backSprite: Sprite
    private val tickListener: EventRegistry.Handler

    init {
        this.name = "Moon"
        if (RuntimeFlags.enabled) {
            this.setInteractive(true)
        }

        val shadowRegions = ArrayList<TextureRegion>()
        var i = 0
        // Loads regions named moon_phase_ plus the formatted index, starting at 0. It stops at the
        // first missing region or after 16 regions.
        while (true) {
            val image = atlas.lookupRegion("moon_phase_" + Digits.format(i)) ?: break
            shadowRegions.add(image)
            i++
            if (i == 16) {
                break
            }
        }
        // Construction throws unless all 16 phase frames exist.
        if (shadowRegions.size < 16) throw IllegalStateException("Required value was null.")

        backSprite = Sprite(atlas.lookupRegion("moon_back"))
        backSprite.name = "back"
        backSprite.pivotX = backSprite.width / 2
        backSprite.pivotY = backSprite.height / 2
        this.addChild(backSprite)

        // The body shows the last phase frame, the one updatePhase picks for phase 0.
        bodySprite = Sprite(shadowRegions[15])
        bodySprite.name = "body"
        bodySprite.pivotX = bodySprite.width / 2
        bodySprite.pivotY = bodySprite.height / 2
        bodySprite.blendMode = 1
        this.addChild(bodySprite)

        shadowSprite = AnimatedSubTexture(shadowRegions.toTypedArray())
        shadowSprite.name = "shadow"
        shadowSprite.pivotX = shadowSprite.width / 2
        shadowSprite.pivotY = shadowSprite.height / 2
        shadowSprite.color = 0xffffff
        // The shadow is drawn 10% larger than its frame.
        shadowSprite.scaleX = 1.1f
        shadowSprite.scaleY = 1.1f
        this.addChild(shadowSprite)

        tickListener = object : EventRegistry.Handler {
            override fun handle(e: PixiEvent) {
                // Counting up from 0 in steps of 0.05, the phase first exceeds 1.02 on about the
                // 21st tick (1.05) and wraps back to 0.
                phase += 0.05f
                if (phase > 1.02) {
                    phase = 0f
                }
                updatePhase(phase)
            }
        }
    }

    override fun doAdded() {
        super.doAdded()
        if (RuntimeFlags.enabled) {
            ticker.add(this, tickListener)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (RuntimeFlags.enabled) {
            ticker.remove()
        }
    }

    override fun setColor(color: Int) {
        backSprite.color = color
        shadowSprite.color = color
    }

    fun updatePhase(f: Float) {
        // Maps a phase to a frame index: f = 0.5 gives (8.5).toInt() - 1 = 7, and f = 0 gives 16,
        // which the next line clamps to frame 15.
        var index = ((1 - f) * 17).toInt() - 1
        if (index == 16) index--
        var visible: Boolean
        // The index is negative once (1 - f) * 17 < 1, that is, when f is above about 0.941. Up to
        // 0.95 the shadow shows frame 0, and above 0.95 it is hidden.
        if (index < 0) {
            visible = !(f > 0.95)
            index = 0
        } else {
            visible = true
        }
        shadowSprite.visible = visible
        if (visible) {
            shadowSprite.gotoFrame(index)
        }
    }

    fun setShadowRotation(f: Float) {
        shadowSprite.rotation = f
    }
}

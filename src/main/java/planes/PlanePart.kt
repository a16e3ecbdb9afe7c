/*
 * Drives one plane inside a PlanesPart. doAttachDob builds the plane symbol from the parent's
 * sprite tree, wraps it in a GlActor added to the planes container, and caches its named children.
 * doAttach subscribes to the ticker, so each frame advances the actor, any running Script and the
 * blinking top light. updateLight tints body, top, label and skin by distance and shows the lights
 * only while the landscape light is on; flips and light changes rerun it. If the symbol cannot be
 * built, the actor stays uninitialized and doAttach, updateLight and doDetachDob do nothing.
 */
package planes

import core.Log
import m6.RuntimeFlags
import n5.DebugLog
import graphics.ColorTint
import landscape.LandscapeContextDelta
import rs.lib.gl.actor.GlActor
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Stage
import rs.lib.mp.script.Script
import util.ObjectUtils
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A single plane of [PlanesPart].
 */
class PlanePart(private val symbolId: String) : LandscapePart() {
    private lateinit var actor: GlActor
    private var script: Script? = null
    private lateinit var body: Sprite
    private var top: DisplayObject? = null
    private var label: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var cabinLight: Sprite? = null
    private lateinit var closeWingLight: Sprite
    /**
     * Flipping changes the close wing light colour and so needs a full relight.
     */
    private val flipListener: EventListener<Event> =
        object : EventListener<Event> {
            override fun onEvent(event: Event) {
                updateLight()
            }
        }
    private val tickListener: EventListener<Event> =
        object : EventListener<Event> {
            override fun onEvent(event: Event) {
                // The same frame delta feeds both the actor and the script, so they advance
                // together.
                val t: Long = context.ticker.deltaMs
                // Under the test flag the blink is skipped and the top light keeps the visibility
                // updateLight gave it.
                if (!RuntimeFlags.isTest) {
                    val c = actor.content as DisplayObjectContainer
                    val topLight = c.getChildByNameOrNull("topLight_mc") ?: error("Required value was null.")
                    // The top light blinks: visible while (millis / timeScale) mod 1000 is below
                    // 50, e.g. at timeScale 1 it shows for 50 ms of every second.
                    topLight.setVisible(System.currentTimeMillis().toDouble() / DebugLog.timeScale % 1000 < 50.0)
                }
                actor.tick(t)
                script?.tick(t)
            }
        }

    /**
     * Walks the whole subtree: each child named label gets scaleX 1 when the actor is flipped and
     * -1 otherwise. For a tailLabel, its inner label child is scaled if present, otherwise the
     * tailLabel itself, so a tailLabel must be a container.
     */
    private fun updateLabelsFlip(d: DisplayObjectContainer) {
        for (k in d.children) {
            if (k.name == "label") {
                k.scaleX = if (actor.isFlipX) 1.0f else -1.0f
            }
            if (k.name == "tailLabel") {
                var tailLabel: DisplayObject = k
                val c = k as DisplayObjectContainer
                val label = c.getChildByNameOrNull("label")
                if (label != null) tailLabel = label
                tailLabel.scaleX = if (actor.isFlipX) 1.0f else -1.0f
            }
            // Recursion also enters containers just handled, so nested labels are reached too.
            if (k is DisplayObjectContainer) {
                updateLabelsFlip(k)
            }
        }
    }

    /**
     * Only the skin child is walked; nothing happens if it is missing or not a container.
     */
    fun updateSkinLabels() {
        val c = actor.content as DisplayObjectContainer
        val skin = c.getChildByNameOrNull("skin")
        if (skin is DisplayObjectContainer) {
            updateLabelsFlip(skin)
        }
    }

    fun getActor(): GlActor = actor

    override fun doAttach() {
        // Without an actor, when the symbol could not be built, the part does not tick.
        if (::actor.isInitialized) context.ticker.onTick.add(tickListener)
    }

    /**
     * Throws unless the grandparent is a PlanesPart with its sprite tree loaded; a symbol that
     * cannot be created is only logged.
     */
    override fun doAttachDob() {
        val parent = parent ?: error("Required value was null.")
        val planesPart = parent.parent as PlanesPart
        val spriteTree = planesPart.getSpriteTree() ?: throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet")
        val dob: DisplayObject? = spriteTree.createNamed(symbolId)
        if (dob == null) {
            Log.i("PlanePart.doAttachDob() failed to create dob, symbolId=$symbolId")
            return
        }
        actor = GlActor(dob)
        actor.data = this
        val c = dob as DisplayObjectContainer
        // body_mc and closeWingLight_mc must exist as Sprites; cabinLight_mc may be absent.
        body = spriteTree.addTreeChild(c, "body_mc") as Sprite
        top = spriteTree.addTreeChild(c, "top")
        topLight = spriteTree.addTreeChild(c, "topLight_mc")
        tailSpot = spriteTree.addTreeChild(c, "tailSpot_mc")
        cabinLight = spriteTree.addTreeChild(c, "cabinLight_mc") as Sprite?
        closeWingLight = spriteTree.addTreeChild(c, "closeWingLight_mc") as Sprite
        val topLight = this.topLight ?: error("Required value was null.")
        // Inverts the current visibility; updateLight at the end then sets it from the light state
        // anyway.
        topLight.setVisible(!topLight.isVisible())
        actor.width = body.width
        planesPart.getContainer().addChild(actor)
        closeWingLight.setVisible(false)
        cabinLight?.setVisible(false)
        // Registered before the first updateLight so every later flip relights the plane.
        actor.onFlipX.add(flipListener)
        updateLight()
    }

    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
        // Dropping the script makes doPlay and tick skip it until playScript sets a new one.
        script?.cancel()
        script = null
    }

    override fun doDetachDob() {
        // Nothing was added to the container when the symbol failed to build.
        if (!::actor.isInitialized) return
        val dob: DisplayObject = actor
        val parent = dob.parent ?: error("Required value was null.")
        parent.removeChild(dob)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.light || delta.manualLightChange) updateLight()
    }

    override fun doPlay(play: Boolean) {
        script?.setPlay(play)
    }

    fun getPlanesPart(): PlanesPart {
        val parent = parent ?: error("Required value was null.")
        return parent.parent as PlanesPart
    }

    fun isBoing1(): Boolean {
        return ObjectUtils.equal(symbolId, "Boing1")
    }

    /**
     * The old script is cancelled first, and the new one takes the part's current play state
     * before it starts.
     */
    fun playScript(script: Script) {
        this.script?.cancel()
        this.script = script
        script.setPlay(isPlay())
        script.start()
    }

    /**
     * The stored label is only tinted on the next updateLight.
     */
    fun setLabel(value: DisplayObject?) {
        label = value
    }

    fun updateLight() {
        // Before attach, or without a built symbol, the actor and context are not ready to read.
        if (!isAttached || !::actor.isInitialized) return
        val landscape = actor.content as DisplayObjectContainer
        val lightOn = context.light.isLightOn()
        setDistanceColorTransform(body, 200f)
        if (top != null) setDistanceColorTransform(top!!, 200f)
        val label = label
        if (label != null) setDistanceColorTransform(label, 200f)
        val skin = landscape.getChildByNameOrNull("skin")
        if (skin != null) setDistanceColorTransform(skin, 200f)
        // Computed once with "light" and reused for the top light and the close wing light.
        val tint = Stage.instance.tmpColorTransform2
        context.computeDistanceColorTransform(tint, 200f, "light")
        topLight?.let {
            it.setVisible(lightOn)
            if (lightOn) ColorTint.applyTransform(it, tint)
        }
        tailSpot?.let {
            it.setVisible(lightOn)
            // tailSpot must be a container holding light_mc and mask_mc, or this throws; its own
            // visibility follows the light state.
            val c = it as DisplayObjectContainer
            val light = c.getChildByNameOrNull("light_mc") ?: error("Required value was null.")
            val mask = c.getChildByNameOrNull("mask_mc") ?: error("Required value was null.")
            // tail light stays off
            light.setVisible(false)
            mask.setVisible(false)
        }
        cabinLight?.let {
            it.setVisible(lightOn)
            if (lightOn) {
                setDistanceColorTransform(it, 200f, "light")
            }
        }
        closeWingLight.setVisible(lightOn)
        // Gives 0xFF0000 when flipped and 0x00FF00 otherwise, so the wing light colour depends on
        // direction.
        val c = if (actor.isFlipX) 255 shl 16 else 255 shl 8
        // A separate shared scratch transform from the tint, so concatenating the tint into it
        // leaves the tint unchanged.
        val t = Stage.instance.tmpColorTransform1
        ColorTransforms.setColor(t, c)
        ColorTransforms.concat(t, tint)
        ColorTint.applyTransform(closeWingLight, t)
    }
}

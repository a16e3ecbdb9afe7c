/*
 * Base class for the wallpaper's landscape screen. Once attach receives a LandscapeController, it
 * builds a display tree: the landscape host sits inside a root container, and a UI layer holds a
 * LandscapeHostPanel. Subclasses then add their own content through buildContent. Panel visibility
 * and resize events, plus active and dimmed changes, all end in invalidate, while context-change
 * events refresh the dark glass alpha. Listeners registered in attach are removed in
 * doBeforeChildrenDispose, and the screen must already be on a stage when attach runs.
 */
package app.wallpaper.landscape

import animation.Tween
import astro.SunsetCalculator
import k9.AppContext
import controller.ContextController
import landscape.LandscapePanel
import layout.HostLayout
import math.MathUtil
import app.render.TopCoverRenderable
import rs.lib.gl.ui.UiLayer
import rs.lib.mp.event.ContextEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.QuadSprite
import rs.lib.mp.pixi.UiUtil
import store.LandscapeStore
import app.tween.PropertyTweens
import ui.UiSchemeController
import core.Clock
import yo.lib.gl.stage.LandscapeHost
import yo.lib.mp.gl.landscape.core.Landscape
import yo.wallpaper.Wallpaper

abstract class BaseLandscapeScreen(
    @JvmField var engine: Wallpaper.Engine
) : GlSizedObject() {
    /**
     * Set by attach. It stops doBeforeChildrenDispose from touching lateinit fields and listeners
     * that exist only after attach.
     */
    private var initialised = false
    lateinit var landscapeController: LandscapeController

    private var topCover: TopCoverRenderable? = null

    @JvmField
    protected var darkGlass: QuadSprite? = null
    /**
     * Reads through landscapeController, so it throws until attach has set that lateinit property.
     */
    private val landscapeHost: LandscapeHost
        get() = landscapeController.landscapeHost
    @JvmField
    protected var root = DisplayObjectContainer()
    @JvmField
    protected var contextController: ContextController? = null

    @JvmField
    protected var sizeTier = 0

    /**
     * Last requested vertical offset of root; setOffsetY compares against it to skip repeated
     * values.
     */
    private var offsetY = 0f
    private var yTween: Tween? = null
    @JvmField
    protected var sunsetHour = 0

    protected lateinit var hud: UiLayer

    protected lateinit var landscapePanel: LandscapePanel

    @JvmField
    protected var hostLayout: HostLayout? = null
    @JvmField
    protected var hudListener: HudLayoutListener? = null
    private val bottomCover = QuadSprite().apply {
        name = "bottom_cover"
        setVertexColor24(0, 0x0)
        setVertexColor24(1, 0x0)
        setVertexColor24(2, -0x1000000)
        setVertexColor24(3, -0x1000000)
    }
    @JvmField
    protected var active = false
    /**
     * Only a real change triggers invalidate, and setDimmedState writes through this setter.
     */
    private var dimmed = false
        set(value) {
            if (field == value) return
            field = value

            invalidate()
        }

    private val visibleChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            invalidate()
        }
    }

    private val resizeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            invalidate()
        }
    }

    private lateinit var uiSchemeController: UiSchemeController

    /**
     * Without the initialised check, a screen disposed before attach would throw on the
     * uninitialised panel, context controller and scheme controller.
     */
    override fun doBeforeChildrenDispose() {
        if (!initialised) {
            return
        }
        landscapePanel.onVisibleChange.remove(visibleChangeListener)
        landscapePanel.onResize.remove(resizeListener)
        landscapeContext.onContextChange.removeListener(
            contextListener
        )
        uiSchemeController.dispose()
    }

    protected abstract fun buildContent()

    fun attach(landscapeController: LandscapeController) {
        this.landscapeController = landscapeController
        initialised = true

        addChild(root)

        val context = landscapeContext
        this.contextController = ContextController(context)

        val clock = Clock.getThreadController()
        clock.post { this.isDisposed }
        sunsetHour = SunsetCalculator.computeHour(AppContext.getInstance().locationManager)

        // The host goes under root, so moving root with setOffsetY moves the landscape with it.
        val host = landscapeHost
        root.addChild(host)

        hud = UiLayer()
        addChild(hud)
        hudListener = HudLayoutListener(this)
        UiUtil.nestChildAt(hud, hudListener, true)

        val hostLayout = HostLayout()
        hostLayout.setHost(host)
        this.hostLayout = hostLayout

        landscapePanel = LandscapeHostPanel(host)
        hud.addChild(landscapePanel)
        landscapePanel.onVisibleChange.addListener(visibleChangeListener)
        landscapePanel.onResize.addListener(resizeListener)

        landscapeContext.onContextChange.addListener(contextListener)
        // buildContent runs after hud, hostLayout and landscapePanel exist, so subclass code can
        // use them.
        buildContent()

        // checkNotNull throws IllegalStateException if the screen has not been added to a stage
        // yet.
        val uiSchemeController = UiSchemeController(checkNotNull(stage).uiManager, host)
        uiSchemeController.start()
        this.uiSchemeController = uiSchemeController

        threadController.mainThread.start()
    }

    fun getLandscape(): Landscape {
        return landscapeHost.landscape
    }

    val landscapeContext: LandscapeStore
        get() = landscapeController.landscapeContext

    // Created on first use
    protected fun requireDarkGlass(): QuadSprite {
        // Later calls return the same sprite, so its colours are set only once. contextListener
        // updates its alpha only after this has created it.
        var glass = darkGlass
        if (glass == null) {
            glass = QuadSprite()
            darkGlass = glass
            glass.name = "darkGlass"
            glass.setVertexColor24(0, 0x60000000)
            glass.setVertexColor24(1, 0x60000000)
            glass.setVertexColor24(2, 0x60000000)
            glass.setVertexColor24(3, 0x60000000)
        }
        return glass
    }

    // Created on first use
    protected fun requireTopCover(): TopCoverRenderable {
        var cover = topCover
        if (cover == null) {
            cover = TopCoverRenderable()
            topCover = cover
            cover.name = "top_cover"
        }
        return cover
    }

    fun setActiveState(value: Boolean) {
        if (active == value) return
        active = value

        invalidate()
    }

    fun setDimmedState(value: Boolean) {
        dimmed = value
    }

    /**
     * The first call creates the tween and places root directly with no animation. Later calls
     * retarget the tween, stop it if it is playing and play it again toward the new value.
     */
    protected fun setOffsetY(y: Float) {
        if (offsetY == y) return

        offsetY = y
        var t = yTween
        if (t == null) {
            t = PropertyTweens.yTween(root)
            t.setDuration(250)
            yTween = t
            root.y = y
            return
        }
        t.setValue(y)
        if (t.isPlaying) {
            t.stop()
        }
        t.play()
    }

    protected fun isSkyOrOcean(landscape: Landscape?): Boolean {
        if (landscape == null) {
            return false
        }
        // Only a null landscape returns false; a landscape whose info is null makes checkNotNull
        // throw instead.
        val info = checkNotNull(landscape.info)
        val id = info.id
        return "com.yowindow.sky" == id || "com.yowindow.ocean" == id
    }

    private val contextListener: EventListener<ContextEvent> = object : EventListener<ContextEvent> {
        override fun onEvent(event: ContextEvent) {
            darkGlass?.let { updateDarkGlassAlpha(it) }
        }
    }

    /**
     * Alpha comes from the environment's current time passed through MathUtil.interpolate, with
     * time bounds 3 and 5 paired with alpha 0 and 1.
     */
    protected fun updateDarkGlassAlpha(darkGlass: QuadSprite) {
        var time = landscapeContext.environment.state.time.value
        val alpha = MathUtil.interpolate(time.toFloat(), 3f, 5f, 0f, 1f)
        darkGlass.alpha = alpha
    }
}

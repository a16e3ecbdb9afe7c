/*
 * Hosts a landscape view and the HUD controllers drawn over it, as a base for concrete screens
 * that create their controllers in initControllers. Nothing works until afterPreload runs: it adds
 * the landscape host, starts touch handling, subscribes to landscape switch and transform events,
 * builds the HUD read conflict, then calls initControllers and starts the debug, parallax and UI
 * scheme controllers. doBeforeChildrenDispose undoes that wiring, guarded by the same preloaded
 * flag. Transform and switch events recompute the HUD conflict level. Info bubbles raise a pending
 * count whose busy transitions fire stateChangeEvent, and a separate pause counter decides whether
 * landscape content plays.
 */
package app.landscape

import animation.Tween
import store.LandscapeStore
import app.controller.InfoBubble
import app.controller.InspectorFolderController
import app.controller.LandscapeEnvironment
import app.controller.NanoMonitor
import app.controller.ParallaxPanelController
import app.core.AppController
import events.EventSignal
import features.Features
import app.game.Game
import app.hint.EventBox
import app.main.HeartSprite
import app.main.MainFragment
import config.Config
import core.ThreadManager
import app.render.DirectionArrow
import app.tween.PropertyTweens
import app.ui.DebugPanelController
import ui.UiSchemeController
import log.Logger
import m6.RuntimeFlags
import app.widget.CopyrightBar
import kotlin.math.max
import kotlin.math.min
import rs.lib.gl.ui.ReadConflict
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.QuadSprite
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.UiUtil
import yo.lib.gl.stage.LandscapeHost
import yo.lib.gl.stage.LandscapeHostTouchController
import yo.lib.mp.gl.core.CoreGlStage
import yo.lib.mp.gl.landscape.core.Landscape

abstract class LandscapeScreen(val app: AppController) : GlSizedObject() {

    /**
     * The setter ignores a repeated value, then invalidates and notifies seven HUD controllers;
     * those are lateinit, so a change before initControllers has assigned them throws
     * UninitializedPropertyAccessException.
     */
    var hudLevel: Int = 0
        set(value) {
            if (field == value) return
            field = value
            invalidate()

            liveButtonController.onHudLevelChange()
            timeIndicatorController.onHudLevelChange()
            inspectorFolderController.onHudLevelChange()
            restoreLandscapeViewButtonController.onHudLevelChange()
            precipitationChanceController.onHudLevelChange()
            infoFlowController.onHudLevelChange()
            reportWeatherButton.onHudLevelChange()
        }

    /**
     * Moves the transform subscription from the previously tracked landscape to the host's new
     * one, so only one landscape feeds updateHudConflict; the conflict level is recomputed even
     * when the landscape did not change.
     */
    private val landscapeSwitchListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (currentLandscape !== landscape) {
                currentLandscape?.onTransformChange?.remove(onTransformChangeListener)
                currentLandscape = landscape
                landscape.onTransformChange.add(onTransformChangeListener)
            }
            updateHudConflict()
        }
    }

    /**
     * Defers refreshHud to the main thread; the disposed check is needed because the screen may be
     * torn down between posting and running the block.
     */
    protected val deferredRefreshListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val thread = ThreadManager.instance.mainThreadController
            thread.post {
                if (isDisposed()) return@post
                refreshHud()
            }
        }
    }

    private val onTransformChangeListener = object : EventListener<Any> {
        override fun onEvent(value: Any) {
            updateHudConflict()
        }
    }

    /**
     * The landscape that currently holds onTransformChangeListener, kept so the listener can be
     * removed from that same instance on switch or dispose.
     */
    private var currentLandscape: Landscape? = null
    @JvmField
    var density: Float = 0f
    @JvmField
    protected var dimmer = QuadSprite()
    private var cachedDirectionArrow: DirectionArrow? = null
    /**
     * Phase value at which the parallax drag started; updateParallaxPhase subtracts it to get the
     * drag offset.
     */
    private var dragStartY = 0f
    lateinit var hudReadConflict: ReadConflict
        private set

    private var hudTween: Tween? = null
    /**
     * NaN never compares equal, so the first animateHudY call always proceeds, whatever y it gets.
     */
    private var hudY = Float.NaN

    private var parallaxDragging = false

    private var parallaxStartLevel = 0f
    /**
     * Number of info bubbles started but not yet finished; changed only through
     * setPendingCountInternal.
     */
    private var pendingCount = 0
    private var preloaded = false
    private val tempPoint = Point()

    protected lateinit var copyrightBar: CopyrightBar
    @JvmField
    protected var game: Game? = null
    lateinit var headerController: HeaderController
        protected set
    lateinit var infoFlowController: InfoFlowController
        protected set
    lateinit var inspectorFolderController: InspectorFolderController
        protected set
    protected lateinit var timeBarContainer: DisplayObjectContainer
    lateinit var timeBarController: TimeBarController
        protected set
    private lateinit var uiSchemeController: UiSchemeController
    init {
        dimmer.setColor(0)
    }
    lateinit var debugPanelController: DebugPanelController
        protected set
    lateinit var eventBox: EventBox
    lateinit var alarmPromptController: AlarmPromptController
        protected set
    protected var bottomBarController: BottomBarController? = null
    lateinit var hud: HudController
        protected set
    lateinit var forecastPanelController: ForecastPanelController
        protected set
    var horizonY: Float = 0f
    lateinit var liveButtonController: LiveButtonController
        protected set
    lateinit var nanoMonitor: NanoMonitor
    var overlayController: LocationSearchField? = null
        protected set
    lateinit var parallaxPanelController: ParallaxPanelController
        protected set
    lateinit var precipitationChanceController: PrecipitationChanceController
        protected set
    lateinit var refreshSwitchController: RefreshSwitchController
        protected set
    lateinit var reportWeatherButton: WeatherButton
        protected set
    lateinit var restoreLandscapeViewButtonController: RestoreViewButton
        protected set
    lateinit var timeIndicatorController: TimeIndicatorController
        protected set
    protected val isPreloaded: Boolean
        get() = preloaded

    @JvmField
    val stateChangeEvent = EventSignal<Event>()

    val landscapeEnvironment: LandscapeEnvironment
        get() = app.view.landscapeEnvironment

    val landscapeHost: LandscapeHost
        get() = landscapeEnvironment.host

    val landscape: Landscape
        get() = landscapeHost.landscape

    val landscapeContext: LandscapeStore
        get() = landscapeEnvironment.context

    /**
     * Built on first access with direction 3 and cached, so every caller shares one arrow.
     */
    protected val directionArrow: DirectionArrow
        get() {
            var arrow = cachedDirectionArrow
            if (arrow == null) {
                arrow = DirectionArrow()
                arrow.setDirection(3)
                cachedDirectionArrow = arrow
            }
            return arrow
        }
    lateinit var landscapeHostTouchController: LandscapeHostTouchController
        private set
    /**
     * Reads the lateinit touch controller, so it throws if read before afterPreload.
     */
    val touchController: LandscapeHostTouchController
        get() = landscapeHostTouchController
    var locationSearchField: LocationSearchField?
        get() = overlayController
        protected set(value) {
            overlayController = value
        }
    var weatherButton: WeatherButton
        get() = reportWeatherButton
        protected set(value) {
            reportWeatherButton = value
        }
    var restoreViewButton: RestoreViewButton
        get() = restoreLandscapeViewButtonController
        protected set(value) {
            restoreLandscapeViewButtonController = value
        }
    lateinit var landscapeDateController: LandscapeDateController
    lateinit var landscapeTimeController: LandscapeTimeController
    lateinit var mapController: MapController
    lateinit var hudLayer: DisplayObjectContainer
    var locationButton: LocationButton? = null
    protected val locationButtonListener = EventListener<Event> { (app.fragment as MainFragment).openLocationSearch() }
    var hudMode = 0
    protected var wasResized = false
    protected var hudBottom = 0f
    protected val alertController = AlertController(this)
    protected val captionController = CaptionController()
    protected val bottomMenu = GlSizedObject()
    protected val mobileAdView = GlSizedObject()
    protected val welcomeBanner = WelcomeBanner()
    protected val bannerView = GlSizedObject()
    val isBusy: Boolean
        get() = pendingCount != 0
    /**
     * Outstanding requestPause calls; content plays only while this is zero.
     */
    private var pauseCount = 0

    /**
     * Each request pauses the landscape until a matching requestResume().
     */
    fun requestPause() {
        pauseCount++
        landscapeHost.setContentPlay(false)
    }

    /**
     * Clamps at zero, so an unmatched resume cannot push the count negative. Example: two pauses
     * then one resume leave the count at 1 and content stays paused.
     */
    fun requestResume() {
        if (pauseCount > 0) pauseCount--
        landscapeHost.setContentPlay(pauseCount == 0)
    }

    /**
     * Fires stateChangeEvent only when busy state flips, e.g. 0→1 or 1→0, not 1→2.
     */
    private fun setPendingCountInternal(c: Int) {
        if (pendingCount == c) return
        val isBusyBeforeChange = this.isBusy
        this.pendingCount = c
        if (isBusyBeforeChange != this.isBusy) {
            stateChangeEvent.dispatch(null)
        }
    }

    /**
     * Builds a bubble centred horizontally and converts the sky horizon from the land container's
     * space into this screen's space. If the horizon lies below horizonY, the anchor moves 20% of
     * the gap toward it; with horizonY 100 and horizon 300 the anchor is 140. Sky brightness
     * tweens to 0 over 1000 ms now and back to 1 over 2000 ms when the bubble fades out.
     */
    private fun createInfoBubble(text: String): InfoBubble {
        val uiManager = app.view.stage.uiManager
        val fontStyles = uiManager.fontStyles
        val view = landscape.view
        val container = view.landPart.container
        // only y is updated, the point is reused between calls
        tempPoint.y = view.skyHorizonLevel
        container.localToGlobal(tempPoint, tempPoint)
        this.globalToLocal(tempPoint, tempPoint)
        val y = tempPoint.y
        val result = InfoBubble(fontStyles, this)
        result.anchorX = getWidth() / 2f
        result.anchorY = horizonY
        // A NaN horizon keeps the anchor at horizonY.
        if (!y.isNaN()) {
            if (horizonY < y) {
                val d = (y - horizonY) * 0.2f
                result.anchorY = horizonY + d
            }
        }
        result.setPlacement(InfoBubble.DEFAULT_PLACEMENT)
        result.setStartScale(1.2f)
        result.setEndScale(2.4f)
        result.setLifetime(4000L)
        val alpha = uiManager.getValue("alpha") as Float
        // The apply block runs while the message string is built, so the scheme is logged just
        // before the throw.
        val color = (uiManager.getValue("color") ?: throw IllegalStateException("color is null, see scheme variable".apply {
            Logger.setValue("scheme", uiManager.scheme.toString())
        })) as Int
        result.color = color
        result.alpha = alpha
        val textField = result.textField

        textField.setText(text)
        textField.setMaxWidth(600 * uiManager.scale)
        val skyModel = this.landscape.view.skyModel
        val tween = skyModel.brightnessTween
        tween.setTargetValue(0f)
        tween.setDuration(1000L)
        tween.start()
        // Skipped once the screen is disposed, so the sky is not touched after teardown.
        result.onFadeOut.addListener(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                if (isDisposed()) return
                val tween = skyModel.brightnessTween
                tween.setTargetValue(1f)
                tween.setDuration(2000L)
                tween.start()
            }
        })
        return result
    }

    protected abstract fun initControllers()

    open fun setDimmerInteractive(value: Boolean) {
        dimmer.isInteractive = value
    }

    open fun setDimmerVisible(value: Boolean) {
        setDimmerVisible(value, FRONT_PLACEMENT)
    }

    /**
     * FRONT_PLACEMENT inserts the dimmer just above the hud; any other placement takes the hud's
     * index, which puts it below the hud. Alpha is reset to 0.5 on every call.
     */
    open fun setDimmerVisible(value: Boolean, placement: Int) {
        val index = if (placement == FRONT_PLACEMENT) children.indexOf(hud) + 1 else children.indexOf(
            hud
        )
        UiUtil.nestChildAt(this, dimmer, value, index)
        dimmer.alpha = 0.5f

        invalidate()
    }

    /**
     * The order matters: the host is added before its touch controller starts, and hudReadConflict
     * and the landscape listeners exist before initControllers, so subclass controllers and
     * updateHudConflict can use them. The thread controller queue is flushed only once all of this
     * is set up.
     */
    fun afterPreload() {
        preloaded = true

        val host = landscapeHost
        addChild(host)

        landscapeHostTouchController = LandscapeHostTouchController(host)
        landscapeHostTouchController.onDoubleTouch.subscribe(::onDoubleTouch)
        landscapeHostTouchController.start()

        copyrightBar = CopyrightBar(this)
        eventBox = EventBox(app)

        val landscapeContext = this.landscapeContext
        this.nanoMonitor = NanoMonitor(landscapeContext)
        hudReadConflict = ReadConflict()

        host.onLandscapeSwitch.add(landscapeSwitchListener)
        val landscape = host.landscape
        landscape.onTransformChange.add(onTransformChangeListener)
        this.currentLandscape = landscape

        initControllers()

        debugPanelController = DebugPanelController(app)
        debugPanelController.start()
        parallaxPanelController = ParallaxPanelController(app)
        parallaxPanelController.start()

        uiSchemeController = UiSchemeController(checkNotNull(stage).uiManager, host).also {
            it.start()
        }

        threadController.queue.flush()

    }

    /**
     * Members created in afterPreload are lateinit, so their cleanup is guarded by preloaded.
     * refreshSwitchController has its own isInitialized check because it is assigned outside this
     * class. The switch listener is removed even when preload never happened.
     */
    override fun doBeforeChildrenDispose() {
        if (preloaded) {
            landscapeHostTouchController.onDoubleTouch.unsubscribe(::onDoubleTouch)
            landscapeHostTouchController.dispose()
        }
        dimmer.dispose()

        landscapeHost.onLandscapeSwitch.remove(landscapeSwitchListener)
        val landscape = currentLandscape
        if (landscape != null) {
            landscape.onTransformChange.remove(onTransformChangeListener)
            currentLandscape = null
        }

        if (preloaded) {
            uiSchemeController.dispose()

            eventBox.dispose()
            nanoMonitor.dispose()
            debugPanelController.dispose()
            parallaxPanelController.dispose()

            if (this::refreshSwitchController.isInitialized) {
                refreshSwitchController.dispose()
            }
        }
    }

    fun removeGame() {
        // checkNotNull throws if no game was added.
        removeChild(checkNotNull(game))
        invalidate()
    }

    fun addGame(game: Game) {
        addChild(game)
        this.game = game
        invalidate()
        apply()
    }

    /**
     * On the first call the tween is created and the hud jumps straight to y; later calls cancel
     * any running tween and restart it toward the new target over 250 ms.
     */
    protected fun animateHudY(y: Float) {
        if (hudY == y) return
        hudY = y
        var tween = hudTween
        if (tween == null) {
            tween = PropertyTweens.yTween(hud)
            tween.setDuration(250L)
            hudTween = tween
            hud.setY(y)
        }
        tween.setTargetValue(hudY)
        if (tween.isRunning()) tween.cancel()
        tween.start()
    }

    /**
     * Covers the strip from horizonY down to the converted horizon, or the full height when the
     * horizon is NaN or above horizonY. The height is raised to at least 200 * scale and the strip
     * grows evenly both ways. Example: scale 1, horizonY 100, horizon 250 gives height 150, so y
     * becomes 75 and height 200.
     */
    fun createHeartSprite(): HeartSprite {
        val width = getWidth()
        var height = this.getHeight()
        var y = horizonY

        val view = landscape.view
        val container = view.landPart.container
        val point = Point()
        point.y = view.skyHorizonLevel
        container.localToGlobal(point, point)
        this.globalToLocal(point, point)
        val horizon = point.y

        if (!horizon.isNaN()) {
            if (horizonY < horizon) {
                height = horizon - y
            }
        }
        val uiManager = checkNotNull(stage).uiManager
        val minHeight = (200 * uiManager.scale).toFloat()
        if (height < minHeight) {
            y -= (minHeight - height) / 2
            height = minHeight
        }
        val result = HeartSprite(landscapeEnvironment.context)
        result.symbol = "Heart"
        result.setX(0f)
        result.setY(y)
        result.setWidth(width)
        result.setHeight(height)
        val coreTexturesRepo = CoreGlStage.getThreadInstance().getCoreTexturesRepo()
        val shareTask = coreTexturesRepo.landscapeShareTask
        val spriteTree = shareTask.spriteTree ?: throw IllegalStateException("Required value was null.")
        val sprite = spriteTree.buildTreeByKey(result.symbol) as Sprite

        val size = 20 * uiManager.scale
        // Minimum scale makes the heart symbol 20 * scale wide; the maximum is twice that.
        val scaleX = size / sprite.getWidth()
        result.minScale = scaleX
        result.maxScale = result.minScale * 2.0f
        val isDayTime = this.landscapeContext.environment.isDay()
        // Hearts are fainter by day (0.15) than by night (0.45).
        result.opacity = if (isDayTime) 0.15f else 0.45f
        result.lifetime = 6000L
        result.count = 7

        return result
    }

    /**
     * The default opens location search when the fragment is present; subclasses may override it.
     */
    protected open fun refreshHud() {
        val fragment = this.app.fragment as MainFragment?
        fragment?.openLocationSearch()
    }

    fun showInfoBubble(text: String) {
        val bubble = createInfoBubble(text)
        bubble.onFinish.addListener(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                setPendingCountInternal(pendingCount - 1)
            }
        })
        // The count rises before start and falls in onFinish, so isBusy stays true for the
        // bubble's whole life.
        setPendingCountInternal(pendingCount + 1)
        bubble.start()
    }


    /**
     * The cursor alpha always follows phase; the folder only follows during a drag. Example: start
     * level 0, dragStartY 0.2, phase 0.5 gives drag phase 0.3, clamped to 0..1.
     */
    open fun updateParallaxPhase(phase: Float) {
        val timeCursor = timeBarController.timeBar.cursor
        timeCursor.setAlphaPhase(phase)
        if (!parallaxDragging) return
        val dragPhase = parallaxStartLevel + phase - dragStartY
        val inspectorFolderPhase = min(1f, max(0f, dragPhase))
        inspectorFolderController.setDragPhase(inspectorFolderPhase)
    }

    fun endParallaxDrag() {
        if (parallaxDragging) {
            parallaxDragging = false
            val panelPhase = inspectorFolderController.phase
            // A folder already fully closed or open just completes the drag; otherwise it animates
            // to whichever end is nearer, open above 0.5.
            if (panelPhase == 0f || panelPhase == 1f) {
                inspectorFolderController.completeDrag()
            } else {
                val isOpen = panelPhase > 0.5
                inspectorFolderController.animateTo(isOpen)
            }
        }
        // Interaction is restored even if no drag was active, matching the unconditional disable
        // in beginParallaxDrag.
        forecastPanelController.view.isInteractive = true
        timeBarController.view.isInteractive = true
    }

    /**
     * Drag needs three conditions: a non-large screen or portrait orientation, a moving folder or
     * the drag feature enabled, and forceDrag differing from the folder's open state (a forced
     * drag starts from closed, a normal one from open). A moving folder starts from its current
     * phase instead of 0 or 1.
     */
    fun beginParallaxDrag(sourceY: Float, forceDrag: Boolean) {
        val stage = checkNotNull(this.stage)
        dragStartY = sourceY
        // on large screens the drag is only allowed in portrait orientation
        var dragAllowed = !Config.isLargeScreen || stage.isPortraitOrientation
        dragAllowed = dragAllowed && (inspectorFolderController.isMoving() || Features.isInspectorDragEnabled())
        dragAllowed = dragAllowed && (inspectorFolderController.folder.isOpen() != forceDrag)
        parallaxDragging = dragAllowed
        if (dragAllowed) {
            if (!forceDrag) inspectorFolderController.temperatureIndicator.setExpandable(false)
            parallaxStartLevel = if (inspectorFolderController.folder.isOpen()) 1f else 0f
            if (inspectorFolderController.isMoving()) parallaxStartLevel = inspectorFolderController.phase
            inspectorFolderController.startDrag(forceDrag)
        }

        // Disabled even when the drag is refused; endParallaxDrag turns both back on.
        forecastPanelController.view.isInteractive = false
        timeBarController.view.isInteractive = false
    }

    /**
     * Handled only in debug or beta runs; the casts throw if the event is null or the fragment is
     * not a MainFragment.
     */
    fun onDoubleTouch(e: Event?) {
        e as Event
        if (RuntimeFlags.debug || RuntimeFlags.isBeta) {
            val fragment = this.app.fragment as MainFragment
            fragment.onDoubleTouch()
            e.consumed = true
        }
    }

    /**
     * -1 is passed through unchanged; any other level is in landscape view units and becomes
     * screen y. Example: height 1000, container scale 2, view height 400, level 100, vector scale
     * 1 gives 1000 + 2 × (−400 + 100) = 400. Throws if the landscape has no info.
     */
    open fun updateHudConflict() {
        val landscape = this.landscape
        val landscapeInfo = checkNotNull(landscape.info)
        var level = landscapeInfo.manifest.defaultView.hudConflictLevel
        if (level != -1) {
            val view = landscape.view
            val container = view.landPart.container
            level = (height + container.scale * (-view.getHeight() + level * view.getVectorScale())).toInt()
        }
        hudReadConflict.setConflictLevel(level)
    }

    companion object {
        /**
         * Placement value that makes setDimmerVisible put the dimmer in front of the hud.
         */
        private var FRONT_PLACEMENT = 1

    }
}

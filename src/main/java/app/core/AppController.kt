/*
 * Binds an Android fragment's lifecycle to a GL landscape stage, from startup through landscape
 * and location switching to teardown. setupContainer() marks the app as preloading and, after
 * three nested main-thread posts, startPreload() builds the view, controller, timers and sound and
 * starts MainActivityPreloadTask. That task's finish callback calls onPreloadFinished(), which
 * wires listeners and posts afterPreload() to the GL thread; afterPreload() puts the landscape on
 * stage, fades out the wait screen and then dispatches landscapeLoadedSignal on the main thread.
 * The paused, stopped, preloading and disposing flags gate the lifecycle methods, and every
 * callback posted to another thread re-checks isDisposing(). Landscape changes run
 * refreshLandscape(), then applyLandscapeSelection(), then openLandscape() or
 * atomicSelectLocation(), and each of these tracks only its latest task.
 */
package app.core

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.location.AccelerometerController
import app.location.SelectLocationTask
import app.render2.GlSurfaceRenderer
import app.state.StateHolder
import app.time.DateFormatter
import app.time.DelayTimer
import appview.StageView
import billing.BillingModel
import app.bitmap.BitmapManager
import thread.ThreadGuard
import core.Callback
import core.Log
import log.Logger
import m6.RuntimeFlags
import control.MainController
import n5.DebugLog
import core.ThreadManager
import features.Features
import glmodel.GlModel
import host.HostModel
import k9.AppContext
import landscapemodel.LandscapeModel
import landscapes.LandscapeIds
import locationdata.LocationDelta
import location.LocationIds
import locationdata.LocationInfoCollection
import app.main.LaunchIntents
import main.LocalTimeSettings
import app.main.MainFragment
import navigation.NavigationHelper
import permissions.PermissionCallback
import prefs.GeneralOptions
import prefs.InterstitialStats
import prefs.LicenseState
import progress.ProgressController
import rs.lib.android.bitmap.RsBitmap
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import sensor.SensorHelper
import services.AppServices
import events.EventSignal
import sound.SoundManager
import rs.lib.mp.thread.ThreadController
import util.ObjectUtils
import yo.app.view.ads.BannerController
import yo.app.view.ads.InterstitialController
import yo.app.view.ads.NativeInterstitialController
import yo.lib.gl.stage.OpenLandscapeTask
import yo.lib.gl.ui.screen.wait.WaitScreen
import yo.lib.model.repository.Options
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * Subclasses supply setOrientation(), requestPermissions() and askPermission(), and may override
 * onBeforeStartup() and dispose().
 */
@SuppressLint("RtlHardcoded")
abstract class AppController(val context: Context, val clientItem: String) {

    /**
     * Dispatched at the end of onPreloadFinished(). At that point afterPreload() has been posted
     * to the GL thread but may not have run yet.
     */
    @JvmField
    val appReady = EventSignal<Any>()
    @JvmField
    val hostReadySignal = EventSignal<Any>()
    /**
     * Dispatched on the main thread once the wait screen has finished fading out after the first
     * landscape is drawn.
     */
    @JvmField
    val windowReadySignal = EventSignal<Any>()
    /**
     * Dispatched by onLandscapeLoaded(), which afterPreload() posts, and only if the app is not
     * disposing; firstFrameReady is already true by then.
     */
    @JvmField
    val landscapeLoadedSignal = EventSignal<Any>()
    /**
     * Dispatched by onStart() right after stopped is cleared, so listeners read the new state.
     */
    @JvmField
    val startedSignal = EventSignal<Any>()
    /**
     * Dispatched by onStop() right after stopped is set.
     */
    @JvmField
    val stoppedSignal = EventSignal<Any>()
    /**
     * Dispatched by resume() after paused is cleared, including when the app was already resumed.
     */
    @JvmField
    val resumedSignal = EventSignal<Any>()
    /**
     * Dispatched by pause() only on a real transition; a repeated pause() returns before it.
     */
    @JvmField
    val pausedSignal = EventSignal<Any>()
    /**
     * Dispatched by beforeNativeWindowOpen() and setNativeWindowCount() after the counter has
     * changed.
     */
    @JvmField
    val nativeWindowOpenSignal = EventSignal<Any>()
    /**
     * Dispatched by afterNativeWindowClosed() after the counter is decremented, even when the
     * surface is not ready.
     */
    @JvmField
    val nativeWindowClosedSignal = EventSignal<Any>()
    /**
     * A native window opened or closed (the guides pause while one is open).
     */
    @JvmField
    val onStateChange = EventSignal<Any>()
    @JvmField
    val spareSignal = EventSignal<Any>()
    /**
     * Dispatched only through dispatchPendingSignal(); this class adds no listener to it.
     */
    private val pendingSignal = EventSignal<Any>()
    /**
     * Dispatched on each home-timer tick, before the switch to "#home" is posted and even when the
     * surface is not ready.
     */
    @JvmField
    val resetToHomeSignal = EventSignal<Any>()
    @JvmField
    var backgroundSignal = EventSignal<Any>()
    /**
     * Read once in afterPreload(); a non-zero localDay or localTime is applied to the moment, and
     * zero leaves that part unchanged.
     */
    @JvmField
    var localDayTime = LocalTimeSettings()

    /**
     * Value 1 lets onPreloadFinished() create the interstitial controller and makes
     * isInterstitialBlocked() cast fragment to MainFragment to check for an open dialog.
     */
    var role: Int = 1
    /**
     * Both start as true, so the first onStart() and resume() proceed without a warning.
     */
    private var stopped: Boolean = true
    private var paused: Boolean = true
    /**
     * -1 means unset. handleIntent() sets it to now + 300000 for weather intents, and while it is
     * set refreshIfNeeded() skips stale-weather reloads; resume() clears it once now is past it.
     */
    private var autoResumeDeadline = -1L

    // Reports a stuck launch unless startup stops this timer within a minute
    val resetTimer = DelayTimer(60000L, 1).apply {
        // The listener removes itself on its first tick, so it can report at most once.
        onTick.add(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                onTick.remove(this)
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                // Returns without reporting for the listed device manufacturer or model.
                if ("TrendMicro" == manufacturer || "vivo X9" == model) {
                    return
                }
                if (RuntimeFlags.skipLaunchStuckReport) return
                Logger.setValue("activity session count", GeneralOptions.activitySessionCount())
                Logger.report(IllegalStateException("Launch stuck"))
            }
        })
        // Started at construction. onStart() restarts it while the preload task runs, onStop()
        // stops it, and afterPreload() stops it for good.
        start()
    }

    /**
     * Becomes true only in onLandscapeLoaded(); from then on resume() also reloads weather that
     * has gone stale.
     */
    private var firstFrameReady: Boolean = false
    /**
     * Set first thing in dispose() and never cleared, so every posted callback that checks it does
     * nothing after teardown begins.
     */
    private var disposing: Boolean = false
    /**
     * True from setupContainer() until afterPreload(). While it is true, onStart()/onStop() skip
     * content start and stop, and selectLandscape(), openLandscape() and atomicSelectLocation()
     * throw.
     */
    private var preloading: Boolean = false
    /**
     * Guards against a second startPreload(), and guards isSurfaceReady() and dispose() against
     * reading the lateinit view before it exists.
     */
    private var preloadStarted: Boolean = false
    /**
     * Set by onHostReady(); pause() and resume() touch the weather controller only after this.
     */
    private var hostReady: Boolean = false
    private var preloadTask: MainActivityPreloadTask? = null
    @JvmField
    var textureAtlas: TextureAtlas? = null
    /**
     * Set from outside; onPreloadFinished() shows the ad only if the app is started, resumed and
     * not blocked, and showInterstitialAd() clears it.
     */
    private var interstitialPending: Boolean = false
    /**
     * The landscape open in flight; openLandscape() replaces it, and its finish callback clears it
     * only if it is still the current one.
     */
    private var openTask: OpenLandscapeTask? = null
    /**
     * The location switch in flight. While it is set, applyLandscapeSelection() opens no landscape
     * and locationChangeListener does not refresh.
     */
    private var selectTask: SelectLocationTask? = null
    /**
     * Both home and live timers are created in startPreload() and are read by dispose() only after
     * the preloadStarted check.
     */
    private lateinit var resetToLiveTimer: DelayTimer
    private lateinit var resetToHomeTimer: DelayTimer
    lateinit var accelerometerController: AccelerometerController
    private var sensorHelper: SensorHelper? = null
    private var navigationHelper: NavigationHelper? = null
    private var bannerController: BannerController? = null
    var interstitialController: InterstitialController? = null
        private set
    private var nativeInterstitialController: NativeInterstitialController? = null
    var progressController: ProgressController? = null
    /**
     * Open native windows; beforeNativeWindowOpen() and afterNativeWindowClosed() keep it
     * balanced, clamping it at zero.
     */
    private var nativeWindowCounter: Int = 0
    /**
     * Set once and never cleared, so requestWeatherUpdate() starts the validation loop at most
     * once per controller.
     */
    private var weatherReloadLoop: Runnable? = null
    @JvmField
    var currentLandscapeId: String? = null
    lateinit var fragment: Fragment
        protected set
    lateinit var container: ViewGroup
    lateinit var glModel: GlModel
    lateinit var view: StageView
    lateinit var controller: MainController
        private set
    lateinit var soundManager: SoundManager
        private set
    @JvmField
    val onWaitScreenShown = EventSignal<Any>()
    @JvmField
    val onLayoutChange = EventSignal<Any>()
    @JvmField
    val closeSignal = EventSignal<Any>()
    @JvmField
    val startupState = StateHolder()
    val permissionRequester = PermissionRequester(context)
    var model: GlModel
        get() = glModel
        set(value) {
            glModel = value
        }

    val dataRepository: HostModel
        get() = AppContext.getInstance().model

    /**
     * True once glModel has been assigned, either directly or through model.
     */
    fun isPreloaded(): Boolean = ::glModel.isInitialized

    /**
     * The tutorials' atlas, which the preload loads; disposed with the app.
     */
    var tutorialAtlas: TextureAtlas?
        get() = textureAtlas
        set(value) {
            textureAtlas = value
        }

    /**
     * Reads the lateinit view, so it is valid only after startPreload().
     */
    val renderer: GlSurfaceRenderer
        get() = view.glRenderer

    fun afterHostReady() = onHostReady()

    /**
     * Same flag as isDisposing().
     */
    fun isDestroyed(): Boolean = disposing

    fun afterGdpr() = initBanner()

    /**
     * If resume() already ran before the host was ready, this starts the weather updates that
     * resume() had to skip.
     */
    fun onHostReady() {
        if (debugLogging) DebugLog.log("App.onHostReady()")
        hostReady = true
        hostReadySignal.dispatch(null)
        if (!paused) resumeWeatherUpdates()
    }

    /**
     * Also detaches the random-landscape listener, so random changes do not refresh the landscape
     * while the app is paused; refreshLandscape() re-adds it once the app is resumed.
     */
    fun pause() {
        if (debugLogging) DebugLog.log("App.pause()")
        if (paused) {
            DebugLog.warn("App.pause(), already paused")
            return
        }
        paused = true
        this.pausedSignal.dispatch(null)
        if (hostReady) pauseWeatherUpdates()
        val randomController = AppContext.getInstance().landscapeRepository.randomController
        if (randomController.onChange.has(randomLandscapeListener)) {
            randomController.onChange.remove(randomLandscapeListener)
        }
    }

    /**
     * Resolves the landscape for the selected location. "#random" keeps the random-landscape
     * listener attached while the app is resumed, and any other id detaches it. getLandscapeId()
     * then maps the resolved id to the one to open.
     */
    fun refreshLandscape(force: Boolean) {
        if (RuntimeFlags.skipLandscapeSelection || RuntimeFlags.skipLandscapeRefresh) return
        val model = AppContext.getInstance().model
        val locationId = model.locationManager.selectedId
        val landscapeRepository = AppContext.getInstance().landscapeRepository
        val resolvedLandscapeId = landscapeRepository.findLandscapeIdForLocation(locationId)
        val randomController = landscapeRepository.randomController
        val previousEnabled = randomController.onChange.has(randomLandscapeListener)
        if ("#random" == resolvedLandscapeId && !paused) {
            if (!previousEnabled) randomController.onChange.add(randomLandscapeListener)
            randomController.start()
        } else if (previousEnabled) {
            randomController.onChange.remove(randomLandscapeListener)
        }
        val nextLandscapeId = landscapeRepository.getLandscapeId(resolvedLandscapeId)
        val info = LandscapeInfoCollection.get(nextLandscapeId)
        // The reload flag is read and cleared here, then passed on as reload, so
        // applyLandscapeSelection() reopens the landscape even when its id has not changed.
        val reloadPending = info != null && info.isReloadPending
        if (info != null && reloadPending) info.isReloadPending = false
        // Nothing is queued until the GL surface exists.
        if (isSurfaceReady()) {
            threadController.queue {
                // A queue flushed before afterPreload() skips the selection, as resume() does
                // during preload: the preload opens the location's landscape itself.
                if (isDisposing() || preloading) return@queue
                applyLandscapeSelection(locationId, nextLandscapeId, reloadPending, force)
            }
        }
    }

    /**
     * Reads the lateinit view, so this must not be used before startPreload() has run.
     */
    val threadController: ThreadController
        get() = view.glSurface.threadController

    /**
     * Proceeds even when already resumed, so resumedSignal and the refreshes run again.
     */
    fun resume() {
        if (debugLogging) DebugLog.log("App.resume(), myIsPreloadig=" + preloading)
        if (!paused) DebugLog.warn("App.resume(), already resumed")
        paused = false
        resumedSignal.dispatch(null)
        // Example: a weather intent at time T sets the deadline to T+300000; a resume at T+360000
        // clears it, so refreshIfNeeded() below may reload stale weather.
        if (autoResumeDeadline != -1L && DateFormatter.now() > autoResumeDeadline) {
            autoResumeDeadline = -1L
        }
        if (hostReady) {
            resumeWeatherUpdates()
        }
        // Skipped during preload, because onPreloadFinished() calls refreshLandscape() itself.
        if (!preloading) refreshLandscape(false)
        if (firstFrameReady) refreshIfNeeded()
    }

    fun onStart() {
        if (debugLogging) DebugLog.log("App.onStart()")
        if (!stopped) DebugLog.warn("App.onStart(), already started")
        stopped = false
        this.startedSignal.dispatch(null)
        // Restarts the full stuck-launch window while the preload still runs, so time spent
        // stopped does not count toward the report.
        if (preloadTask?.isRunning == true) {
            resetTimer.reset()
            resetTimer.start()
        }
        // During preload, afterPreload() makes up for this call once the landscape is on stage.
        if (!preloading && !disposing) startContent()
    }

    fun onStop() {
        if (debugLogging) DebugLog.log("App.onStop()")
        if (stopped) DebugLog.warn("App.onStop(), already stopped")
        stopped = true
        this.stoppedSignal.dispatch(null)
        // Stopping here keeps a backgrounded launch from being reported as stuck.
        resetTimer.stop()
        if (!preloading && !disposing) stopContent()
    }

    /**
     * Main thread only, and not during preload; a null id is ignored. The id is stored on the
     * model location and remembered if allowed before the open is posted to the GL thread.
     */
    fun selectLandscape(landscapeId: String?, reloadGlModel: Boolean) {
        ThreadGuard.assertMainThread()
        check(!preloading) { "still preloading" }
        if (landscapeId == null) return
        require(Features.supportsContentLandscapes || !landscapeId.startsWith("content")) { "content landscape is NOT supported at this level" }
        glModel.location.setLandscapeId(landscapeId)
        if (LandscapeIds.isRememberable(landscapeId)) {
            GeneralOptions.rememberLandscape(landscapeId)
        }
        threadController.post(object : Callback {
            override fun run() {
                if (isDisposing()) return
                this@AppController.openLandscape(landscapeId, reloadGlModel)
            }
        })
    }

    abstract fun setOrientation(requestedOrientation: Int)

    /**
     * Does nothing if the preload was cancelled or the app is disposing; otherwise it continues
     * startup in onPreloadFinished().
     */
    private val preloadFinishListener = object : Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (debugLogging) DebugLog.log("App.onPreloadFinish()")
            if (event.task.isCancelled()) {
                if (debugLogging) DebugLog.log("App.onPreloadFinish(), cancelled")
                return
            }
            if (isDisposing()) return
            onPreloadFinished()
        }
    }

    /**
     * Drops the server digest of every known location, then applies the collection once at the
     * end.
     */
    private fun discardDigests() {
        DebugLog.log("App.discardDigestsForAllLocations()...")
        for ((_, value) in LocationInfoCollection.all()) {
            val serverInfo = value.serverInfo
            DebugLog.log("digest discarded: ${serverInfo.id}, ${serverInfo.name}")
            serverInfo.discardDigest()
        }
        LocationInfoCollection.apply()
    }

    fun isDisposing(): Boolean = disposing

    /**
     * The app is being disposed: its fragment is gone or going.
     */
    fun isShuttingDown(): Boolean = disposing || !fragment.isAdded

    /**
     * The app's host, the root of what the app knows (its landscapes among it).
     */
    fun getRoot(): AppContext = AppContext.getInstance()

    /**
     * Returns false until startPreload() has run, and after that only once the GL surface is
     * created.
     */
    fun isSurfaceReady(): Boolean {
        // Checked first because view is lateinit until startPreload() runs.
        if (!preloadStarted) return false
        return view.glSurface.isSurfaceCreated
    }

    fun isPaused(): Boolean = paused

    fun isStopped(): Boolean = stopped

    fun hasNativeWindows(): Boolean = nativeWindowCounter > 0

    /**
     * True when no display has been recorded, or when more than psi_display_timeout_sec seconds
     * have passed. Example: a timeout of 600 with the last display at T gives false at T+600000
     * and true at T+600001.
     */
    fun isDisplayTimedOut(): Boolean {
        val remoteConfig = AppContext.getInstance().remoteConfig
        val now = DateFormatter.now()
        val timeoutSec = remoteConfig.getLong("psi_display_timeout_sec")
        val lastDisplayTime = InterstitialStats.lastDisplayTime()
        return DateFormatter.isUnset(lastDisplayTime) || now > lastDisplayTime + timeoutSec * 1000L
    }

    fun isFirstFrameReady(): Boolean = firstFrameReady

    /**
     * The mode is read on the caller's thread and applied on the GL thread.
     */
    private fun applyDisplayMode() {
        val mode = AppServices.displaySettings.get().mode
        threadController.queue {
            if (isDisposing()) return@queue
            glModel.momentModel.displayController.setDisplayMode(mode)
        }
    }

    private fun showBanner() {
        val bannerController = BannerController(this)
        bannerController.start()
        this.bannerController = bannerController
    }

    fun initBanner() {
        showBanner()
    }

    /**
     * Allowed only while no window is counted. It sets the counter in one step and posts count
     * requestPause() calls, one per window, as beforeNativeWindowOpen() posts one for each window.
     */
    fun setNativeWindowCount(count: Int) {
        // The Logger value is recorded only when the check fails, before the exception is thrown.
        check(nativeWindowCounter == 0) {
            Logger.setValue("myNativeWindowCounter", nativeWindowCounter)
            "myNativeWindowCounter is not 0"
        }
        nativeWindowCounter = count
        this.nativeWindowOpenSignal.dispatch(null)
        onStateChange.dispatch(null)
        threadController.post(object : Callback {
            override fun run() {
                DebugLog.log("requesting pause, count=$count")
                for (i in 0 until count) {
                    view.screen.requestPause()
                }
            }
        })
    }

    fun getNativeWindowCount(): Int = nativeWindowCounter

    /**
     * Runs on the GL thread, posted by onPreloadFinished(). It throws if the preload task is gone
     * or its landscape has no info. preloading is cleared before anything else, so later lifecycle
     * calls reach startContent() and stopContent() again.
     */
    private fun afterPreload() {
        val task = preloadTask ?: throw IllegalStateException("Required value was null.")
        val landscape = task.getLandscape()
        if (landscape.info == null) {
            throw IllegalStateException("landscape.info is null, landscape=$landscape, landscape.isDisposed()=${landscape.isDisposed()}, landscape.isInitialised()=${landscape.isInitialised()}")
        }
        preloading = false
        val isCancelled = task.isCancelled()
        // The task is detached and disposed before the cancellation check, so a cancelled preload
        // is still released.
        task.onFinishCallback = null
        task.dispose()
        preloadTask = null
        if (isCancelled) {
            if (debugLogging) Log.debug("App.afterPreload(), isPreloadCancelled")
            return
        }
        // If the fragment stopped during preload, content is paused before the landscape goes on
        // stage.
        if (stopped) stopContent()
        view.setLandscape(landscape)
        // Catches up on the onStart() that arrived during preload, when startContent() was
        // skipped; the landscape is on the stage by now.
        if (!stopped) startContent()
        resetTimer.stop()
        val moment = glModel.momentModel.moment
        val localTimeSettings = localDayTime
        val localDay = localTimeSettings.localDay
        val localTime = localTimeSettings.localTime
        if (localDay != 0L) moment.setLocalDay(localDay)
        if (localTime != 0L) moment.setLocalTime(localTime)
        moment.apply()
        // From here on, location changes lead to refreshLandscape().
        glModel.location.onChange.add(locationChangeListener)
        threadController.frameRequester.request()
        fadeOutWait()
        // Posted so that landscapeLoadedSignal is dispatched on the main thread.
        ThreadManager.instance.mainThreadController.post { onLandscapeLoaded() }
    }

    /**
     * Runs from the preload task's finish callback. Each version-gated upgrade sets its done flag
     * before discarding digests, so it runs at most once, and both upgrades may run in the same
     * launch. afterPreload() is posted to the GL thread, and appReady is dispatched before it
     * runs.
     */
    private fun onPreloadFinished() {
        applyDisplayMode()
        AppServices.displaySettings.get().onChange.add(refreshListener)
        accelerometerController.setActive(true)
        accelerometerController.onShake.add(shakeListener)
        accelerometerController.setEnabled(GeneralOptions.isAccelerometerEnabled())
        refreshIfNeeded()
        if (GeneralOptions.previousVersionCode() < 461 && !GeneralOptions.isDigestUpgradeDone()) {
            GeneralOptions.setDigestUpgradeDone()
            discardDigests()
        }
        if (GeneralOptions.previousVersionCode() < 535 && !GeneralOptions.isRegionsUpgradeDone()) {
            DebugLog.log("Upgrading regions")
            GeneralOptions.setRegionsUpgradeDone()
            discardDigests()
        }
        applyAccelerometerSetting()
        Options.read.onChange.add(optionsListener)
        // The interstitial controller is created and started only for role 1 without an unlimited
        // license.
        if (role == 1 && !LicenseState.isUnlimited()) {
            getOrCreateInterstitial().start()
        }
        if (interstitialPending && !stopped && !paused && !isInterstitialBlocked()) {
            showInterstitialAd()
        }
        threadController.post(object : Callback {
            override fun run() {
                // The stuck-launch timer is stopped here, because afterPreload() would otherwise
                // be the one to stop it.
                if (isDisposing()) {
                    resetTimer.stop()
                    return
                }
                afterPreload()
            }
        })
        // Attaches the random-landscape listener if needed, since resume() skipped
        // refreshLandscape() during preload.
        refreshLandscape(false)
        appReady.dispatch(null)
    }

    @JvmOverloads
    fun afterNativeWindowClosed(resumeContent: Boolean = true) {
        if (debugLogging) DebugLog.log("App.afterNativeWindowClosed(), nativeWindowCounter=$nativeWindowCounter")
        ThreadManager.instance.mainThreadController.checkThread()
        nativeWindowCounter -= 1
        if (nativeWindowCounter < 0) {
            Logger.setValue("nativeWindowCounter", nativeWindowCounter)
            Logger.report(IllegalStateException("nativeWindowCounter < 0"))
            nativeWindowCounter = 0
        }
        nativeWindowClosedSignal.dispatch(null)
        onStateChange.dispatch(null)
        if (!isSurfaceReady()) return
        threadController.post(object : Callback {
            override fun run() {
                if (resumeContent) view.screen.requestResume()
            }
        })
    }

    @JvmOverloads
    fun beforeNativeWindowOpen(pauseContent: Boolean = true) {
        if (debugLogging) DebugLog.log("App.beforeNativeWindowOpen(), myNativeWindowCounter=$nativeWindowCounter")
        ThreadManager.instance.mainThreadController.checkThread()
        nativeWindowCounter += 1
        nativeWindowOpenSignal.dispatch(null)
        onStateChange.dispatch(null)
        threadController.post(object : Callback {
            override fun run() {
                if (debugLogging) DebugLog.log("App.beforeNativeWindowOpen(), before requestPause()")
                if (isDisposing()) return
                if (pauseContent) view.screen.requestPause()
            }
        })
    }

    /**
     * container is handed through the posts to startPreload(), which assigns it.
     */
    fun setupContainer(container: ViewGroup) {
        // Set immediately, so lifecycle calls made before startPreload() runs already skip
        // content start and stop.
        preloading = true
        ThreadManager.instance.mainThreadController.post {
            ThreadManager.instance.mainThreadController.post {
                // startPreload() runs only after three nested main-thread posts.
                ThreadManager.instance.mainThreadController.post { startPreload(container) }
            }
        }
    }

    /**
     * Passed to the interstitial calls as their completion action.
     */
    private val noopRunnable = Runnable { }

    // True when an interstitial must not be shown now
    private fun isInterstitialBlocked(): Boolean {
        if (LicenseState.isUnlimited()) {
            return true
        }
        if (role == 1 && (fragment as MainFragment).dialogController.currentDialog != null) {
            return true
        }
        if (!(AppServices.billing.get() as BillingModel).isSupported()) {
            val buyUnlimitedTime = InterstitialStats.buyUnlimitedTime()
            val timeoutSec = AppContext.geti().remoteConfig.getLong("psi_buy_unlimited_timeout_sec")
            if (!DateFormatter.isUnset(buyUnlimitedTime) && DateFormatter.now() < buyUnlimitedTime + timeoutSec * 1000L) {
                return true
            }
        }
        return false
    }

    /**
     * Runs on the GL thread. The target location is compared with the in-flight select task's
     * location, or else with the model's location; if they differ, the location switch is started
     * instead. The landscape is opened when reload is set or when the normalized ids differ.
     */
    private fun applyLandscapeSelection(locationId: String?, landscapeId: String, reload: Boolean, force: Boolean) {
        val currentLocationId = glModel.location.id
        val task = selectTask
        val sameLocation = ObjectUtils.equal(if (task != null) task.locationId else currentLocationId, locationId)
        if (!sameLocation) {
            atomicSelectLocation(locationId, force)
            return
        }
        if (selectTask != null) return
        // The id of the in-flight open task overrides the id of the landscape on stage, so the
        // same landscape is not requested twice.
        var openedLandscapeId = view.landscapeHost.landscape.info?.id
        val landscapeTask = openTask
        if (landscapeTask != null) {
            openedLandscapeId = landscapeTask.landscapeId
        }
        var needsOpen = true
        if (!reload) {
            if (LandscapeInfo.normalizeId(openedLandscapeId) == LandscapeInfo.normalizeId(landscapeId)) {
                needsOpen = false
            }
        }
        if (needsOpen) {
            openLandscape(landscapeId, force)
        }
    }

    /**
     * A request for the same id as the task in flight returns that task, and the new force value
     * is ignored; a different id cancels the task first.
     */
    fun openLandscape(landscapeId: String, force: Boolean): OpenLandscapeTask {
        check(!preloading) { "still preloading" }
        val task = openTask
        if (task != null) {
            if (ObjectUtils.equal(task.landscapeId, landscapeId)) {
                return task
            }
            task.cancel()
        }
        val host = view.screen.landscapeHost
        val newTask = OpenLandscapeTask(host, landscapeId)
        newTask.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                newTask.dispose()
                // A cancelled task may finish after a newer one took its place.
                if (openTask === newTask) openTask = null
            }
        }
        // Set before the run, as a task may finish within it.
        openTask = newTask
        view.taskRunner.run(newTask, force)
        return newTask
    }

    /**
     * GL thread only, and not during preload. A null id only logs a warning. An id equal to the
     * model's current location returns without cancelling a select task already in flight.
     */
    fun atomicSelectLocation(locationId: String?, force: Boolean) {
        threadController.checkThread()
        check(!preloading) { "still preloading" }
        if (locationId == null) {
            DebugLog.warn("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        if (ObjectUtils.equal(locationId, glModel.location.id)) {
            return
        }
        val stageView = view
        val host = view.screen.landscapeHost
        val task = SelectLocationTask(host, locationId)
        // The replaced task's finish callback will not clear selectTask, since its identity no
        // longer matches.
        selectTask?.cancel()
        selectTask = task
        task.onFinishCallback = locationFinishListener
        // The progress page is reset now, and the new location is set on it from the main thread.
        val page = stageView.taskRunner.waitScreen.requestProgressPage()
        page.resetLocation()
        ThreadManager.instance.mainThreadController.queue {
            if (isDisposing()) return@queue
            page.selectLocation(locationId)
        }
        view.taskRunner.run(task, force)
    }

    fun dispatchPendingSignal() {
        pendingSignal.dispatch(null)
    }

    /**
     * Stores the locationId extra even when it is null, overwriting an earlier one. The deadline
     * is reset first, so only a weather intent leaves it set.
     */
    fun handleIntent(intent: Intent) {
        startupState.locationId = intent.getStringExtra("locationId")
        autoResumeDeadline = -1L
        if (LaunchIntents.isWeatherIntent(intent)) {
            autoResumeDeadline = DateFormatter.now() + 300000L
        }
    }

    /**
     * Reacts only to whole-location or id changes, and only when no select task is running; a
     * finished select task updates the location manager through locationFinishListener instead.
     */
    private val locationChangeListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (isDisposing()) return
            val delta = (e as DeltaEvent).delta as LocationDelta
            if ((delta.all || delta.idChanged) && selectTask == null) {
                ThreadManager.instance.mainThreadController.post(object : Callback {
                    override fun run() {
                        if (isDisposing()) return
                        refreshLandscape(false)
                    }
                })
            }
        }
    }

    fun isPreloading(): Boolean = preloading

    private val optionsListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            applyAccelerometerSetting()
        }
    }

    /**
     * Ignores landscapeRecycled and always reports the window as ready.
     */
    private val waitFinishCallback = object : WaitScreen.FinishCallback {
        override fun onFinish(landscapeRecycled: Boolean) {
            notifyWindowReady()
        }
    }

    /**
     * Posted from afterPreload(); skipped if teardown has begun.
     */
    private fun onLandscapeLoaded() {
        if (disposing) return
        firstFrameReady = true
        landscapeLoadedSignal.dispatch(null)
    }

    private val refreshListener = object : EventListener<Any> {
        override fun onEvent(e: Any?) {
            if (isDisposing()) return
            refreshDisplay()
        }
    }

    /**
     * Clears selectTask only if it is the same instance. On success it requests a frame and
     * selects the resolved id in the location manager on the main thread; "#home" is selected as
     * home.
     */
    private val locationFinishListener = object : Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            if (task === selectTask) selectTask = null
            if (!task.isCancelled() && task.error == null) {
                threadController.frameRequester.request()
                val locationId = LocationIds.resolve(task.locationId)
                ThreadManager.instance.mainThreadController.queue {
                    val locationManager = AppContext.getInstance().model.locationManager
                    val isHome = "#home" == locationId
                    locationManager.select(locationId, isHome)
                    locationManager.apply()
                }
            }
        }
    }

    private fun pauseWeatherUpdates() {
        AppContext.getInstance().model.locationManager.weatherController.pause()
    }

    private fun resumeWeatherUpdates() {
        AppContext.getInstance().model.locationManager.weatherController.resume()
    }

    /**
     * Each random-landscape change triggers refreshLandscape(), which opens the newly resolved
     * landscape.
     */
    private val randomLandscapeListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            DebugLog.log("onRandomLandscapeChange(), currentId=" + AppContext.getInstance().landscapeRepository.randomController.currentLandscapeId)
            this@AppController.refreshLandscape(false)
        }
    }

    /**
     * Main thread, after setupContainer()'s posts. A second call is reported and skipped.
     */
    private fun startPreload(container: ViewGroup) {
        if (debugLogging) DebugLog.log("App.startPreload(), role=" + role)
        if (preloadStarted) {
            Logger.report(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        preloadStarted = true
        view = StageView(this)
        controller = MainController(this)
        accelerometerController = AccelerometerController()
        resetToLiveTimer = DelayTimer(60000L, 1).apply {
            onTick.add(liveTimerListener)
        }
        resetToHomeTimer = DelayTimer(60000L, 1).apply {
            onTick.add(homeTimerListener)
        }
        soundManager = SoundManager(context, "sound")
        // Runs after view, controller, timers and soundManager exist but before container is
        // assigned and the preload starts.
        onBeforeStartup()
        this.container = container
        val preloadTask = MainActivityPreloadTask(this)
        preloadTask.onFinishCallback = preloadFinishListener
        preloadTask.start()
        // Assigned after start(). This is enough because the finish listener only posts
        // afterPreload(), which reads the field later.
        this.preloadTask = preloadTask
    }

    protected open fun onBeforeStartup() {
    }

    private val shakeListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            DebugLog.log("onShake()")
            threadController.post(object : Callback {
                override fun run() {
                    isDisposing()
                }
            })
        }
    }

    /**
     * Steps in order: the accelerometer is deactivated on the main thread, the GL thread pauses
     * the screen and model, and the main thread then pauses the surface and renderer.
     */
    private fun stopContent() {
        if (debugLogging) DebugLog.log("App.stopContent()")
        accelerometerController.setActive(false)
        threadController.post(object : Callback {
            override fun run() {
                if (isDisposing()) return
                if (debugLogging) DebugLog.log("App.stopContent(), before requestPause()")
                view.screen.requestPause()
                glModel.setPlay(false)
                ThreadManager.instance.mainThreadController.post(object : Callback {
                    override fun run() {
                        // Skipped if onStart() ran in between, so a quick stop and start does not
                        // leave the surface paused.
                        if (isDisposing() || !stopped) return
                        view.glSurface.onPause()
                        (view.landscapeHost.requireStage().renderer as GlSurfaceRenderer).setPaused(true)
                    }
                })
            }
        })
    }

    /**
     * On each tick it resets the landscape model to live on the GL thread, and only if the surface
     * exists.
     */
    private val liveTimerListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (!isSurfaceReady()) return
            threadController.post(object : Callback {
                override fun run() {
                    glModel.momentModel.landscapeModel.resetToLive()
                }
            })
        }
    }

    private fun stopResetToHomeTimer() {
        resetToHomeTimer.stop()
    }

    private fun stopResetToLiveTimer() {
        resetToLiveTimer.stop()
    }

    /**
     * Restarts the countdown to a reset-to-live; startContent() cancels it.
     */
    fun restartResetToLiveTimer() {
        resetToLiveTimer.reset()
        resetToLiveTimer.start()
    }

    /**
     * On each tick it switches to the "#home" location on the GL thread; startContent() cancels
     * this timer.
     */
    private val homeTimerListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            DebugLog.log("onResetToHomeTick")
            resetToHomeSignal.dispatch(null)
            if (!isSurfaceReady()) return
            threadController.post(object : Callback {
                override fun run() {
                    atomicSelectLocation("#home", false)
                }
            })
        }
    }

    abstract fun requestPermissions(permissions: Array<String>?, callback: PermissionCallback)

    /**
     * Applies the display mode, then invalidates the landscape host on the GL thread so it
     * redraws.
     */
    private fun refreshDisplay() {
        applyDisplayMode()
        threadController.post(object : Callback {
            override fun run() {
                if (isDisposing()) return
                view.landscapeHost.invalidate()
            }
        })
    }

    abstract fun askPermission(callback: PermissionCallback?)

    /**
     * Runs the reverse of stopContent(): the renderer and surface resume on the main thread first,
     * then the GL thread resumes the screen and model. Any pending reset-to-live or reset-to-home
     * tick is cancelled.
     */
    private fun startContent() {
        if (debugLogging) DebugLog.log("App.startContent()")
        accelerometerController.setActive(true)
        stopResetToLiveTimer()
        stopResetToHomeTimer()
        (view.landscapeHost.requireStage().renderer as GlSurfaceRenderer).setPaused(false)
        view.glSurface.onResume()
        threadController.post(object : Callback {
            override fun run() {
                if (isDisposing()) return
                view.screen.requestResume()
                glModel.setPlay(true)
            }
        })
    }

    /**
     * Records the display and clears the pending flag first. When billing is supported it opens
     * the native dialog; otherwise it shows the app's own interstitial and records that.
     */
    private fun showInterstitialAd() {
        InterstitialStats.markDisplayed()
        interstitialPending = false
        if ((AppServices.billing.get() as BillingModel).isSupported()) {
            getNativeInterstitialController().openDialog(noopRunnable)
            return
        }
        getOrCreateInterstitial().showYoInterstitial(noopRunnable)
        InterstitialStats.markYoInterstitialShown()
    }

    /**
     * A delay of -1 disables the check, and an unset update time skips it. The weather reloads
     * when its age is strictly greater than the delay. Example: a delay of 1800000 with an update
     * 1860000 earlier reloads; an update exactly 1800000 earlier does not.
     */
    private fun refreshCurrentIfStale() {
        val remoteConfig = AppContext.getInstance().remoteConfig
        val currentIntervalUpdateDelay = remoteConfig.getUpdateDelay("current")
        if (currentIntervalUpdateDelay == -1L) return
        val currentWeather = glModel.location.weather.current
        val now = DateFormatter.now()
        val updateTime = currentWeather.updateTime
        if (DateFormatter.isUnset(updateTime)) return
        if (currentIntervalUpdateDelay < now - updateTime) {
            currentWeather.reload(false, true, false)
        }
    }

    /**
     * Same rule as refreshCurrentIfStale(), applied to the forecast with the "forecast" delay.
     */
    private fun refreshForecastIfStale() {
        val remoteConfig = AppContext.getInstance().remoteConfig
        val forecastIntervalUpdateDelay = remoteConfig.getUpdateDelay("forecast")
        if (forecastIntervalUpdateDelay == -1L) return
        val forecast = glModel.location.weather.forecast
        val now = DateFormatter.now()
        val updateTime = forecast.updateTime
        if (DateFormatter.isUnset(updateTime)) return
        if (forecastIntervalUpdateDelay < now - updateTime) {
            forecast.reload(false, true, false)
        }
    }

    /**
     * Does nothing while a weather-intent deadline is set.
     */
    private fun refreshIfNeeded() {
        if (autoResumeDeadline != -1L) return
        refreshCurrentIfStale()
        refreshForecastIfStale()
    }

    /**
     * Throws if the location has no info yet. It then validates both current weather and forecast.
     */
    fun requestWeatherUpdate() {
        val location = glModel.location
        if (location.info == null) {
            throw RuntimeException("Location is not initialized yet, App.isDisposing=" + disposing)
        }
        val weather = location.weather
        weather.current.validate(true)
        weather.forecast.validate(true)
        // preloadRetryEnabled is private and false here, so this loop runs only if that flag is
        // changed.
        if (preloadRetryEnabled && weatherReloadLoop == null) {
            // Re-validates current weather every 5 seconds
            val loop = object : Runnable {
                override fun run() {
                    weather.current.validate(true)
                    threadController.postDelayed({ run() }, 5000L)
                }
            }
            weatherReloadLoop = loop
            loop.run()
        }
    }

    /**
     * Created lazily on first use, with fragment cast to MainFragment. dispose() releases it, so a
     * later call creates a new one.
     */
    fun getNativeInterstitialController(): NativeInterstitialController {
        val mainFragment = fragment as MainFragment
        var nativeInterstitialController = this.nativeInterstitialController
        if (nativeInterstitialController == null) {
            nativeInterstitialController = NativeInterstitialController(mainFragment)
            this.nativeInterstitialController = nativeInterstitialController
        }
        return nativeInterstitialController
    }

    fun getActivity(): Activity {
        return fragment.requireActivity()
    }

    /**
     * Created lazily; dispose() releases it and clears the field.
     */
    private fun getOrCreateInterstitial(): InterstitialController {
        var interstitialController = this.interstitialController
        if (interstitialController == null) {
            interstitialController = InterstitialController(this)
            this.interstitialController = interstitialController
        }
        return interstitialController
    }

    fun setInterstitialPending(value: Boolean) {
        interstitialPending = value
    }

    private fun applyAccelerometerSetting() {
        accelerometerController.setEnabled(GeneralOptions.isAccelerometerEnabled())
    }

    /**
     * Waits for the next rendered frame, so the wait screen fades out only after the landscape has
     * been drawn.
     */
    private fun fadeOutWait() {
        view.frameWatcher.onNextFrame(object : Callback {
            override fun run() {
                if (isDisposing()) return
                view.taskRunner.waitScreen.fadeOut(waitFinishCallback)
            }
        })
    }

    /**
     * Posted so that windowReadySignal is dispatched on the main thread, and skipped if teardown
     * has begun.
     */
    private fun notifyWindowReady() {
        ThreadManager.instance.mainThreadController.post {
            if (isDisposing()) return@post
            this.windowReadySignal.dispatch(null)
        }
    }

    fun onCreate() {
        if (debugLogging) DebugLog.log("App.onCreate()")
        AppContext.getInstance().setAppActive(true)
    }

    /**
     * disposing is set first so that posted callbacks bail out. closeSignal and the inactive state
     * are dispatched even when preload never started, and the early return then avoids the
     * lateinit fields. The GL thread controller is stopped only if the surface exists.
     */
    open fun dispose() {
        if (debugLogging) DebugLog.log("App.dispose(), this=$this")
        disposing = true
        resetTimer.stop()
        closeSignal.dispatch(null)
        AppContext.getInstance().setAppActive(false)
        if (!preloadStarted) return
        if (isSurfaceReady()) {
            view.glSurface.threadController.stop(true)
        }
        preloadTask?.cancel()
        preloadTask = null
        resetToLiveTimer.onTick.remove(liveTimerListener)
        resetToLiveTimer.stop()
        resetToHomeTimer.onTick.remove(homeTimerListener)
        resetToHomeTimer.stop()
        selectTask?.cancel()
        selectTask = null
        openTask?.cancel()
        openTask = null
        progressController?.dispose()
        progressController = null
        bannerController?.dispose()
        bannerController = null
        interstitialController?.dispose()
        interstitialController = null
        nativeInterstitialController?.dispose()
        nativeInterstitialController = null
        // Listeners are detached from shared services, which outlive this controller, so they stop
        // calling into it.
        accelerometerController.onShake.removeListener(shakeListener)
        accelerometerController.setActive(false)
        AppServices.displaySettings.get().onChange.remove(refreshListener)
        val randomController = AppContext.getInstance().landscapeRepository.randomController
        if (randomController.onChange.has(randomLandscapeListener)) {
            randomController.onChange.remove(randomLandscapeListener)
        }
        if (Options.read.onChange.hasListener(optionsListener)) {
            Options.read.onChange.removeListener(optionsListener)
        }
        soundManager.dispose()
        controller.dispose()
        if (view.ui != null) {
            view.requireUi().uiManager.activeWindow?.dispose()
        }
        view.dispose()
        glModel.location.onChange.remove(locationChangeListener)
        glModel.dispose()
        textureAtlas?.dispose()
        textureAtlas = null
        // Reports bitmaps and pixel buffers that were not released
        ThreadManager.instance.mainThreadController.post {
            // Runs after this call returns, and only when no app remains active, so another live
            // app's bitmaps are not reported.
            if (RuntimeFlags.checkLeaksOnDispose && !AppContext.getInstance().hasActiveApps()) {
                if (BitmapManager.hasItems()) {
                    DebugLog.log(("\n    BitmapManager...\n    " + BitmapManager.dump() + "\n    ").trimIndent())
                    Logger.setValue("items", BitmapManager.dump())
                    DebugLog.warn("App.dispose() Items left in BitmapManager")
                }
                if (RsBitmap.liveCount > 0L) {
                    DebugLog.log(("\n    RsBitmap.keys...\n    " + RsBitmap.keys() + "\n    ").trimIndent())
                    Logger.setValue("buffers", RsBitmap.keys())
                    DebugLog.warn("App.dispose() Pixel buffers left in memory.")
                }
            }
        }
    }

    fun getLandscapeModel(): LandscapeModel = glModel.momentModel.landscapeModel

    fun getSensorHelper(): SensorHelper {
        var sensorHelper = this.sensorHelper
        if (sensorHelper == null) {
            sensorHelper = SensorHelper(this)
            this.sensorHelper = sensorHelper
        }
        return sensorHelper
    }

    fun getNavigationHelper(): NavigationHelper {
        var navigationHelper = this.navigationHelper
        if (navigationHelper == null) {
            navigationHelper = NavigationHelper(this)
            this.navigationHelper = navigationHelper
        }
        return navigationHelper
    }

    companion object {
        @JvmField
        var debugLogging: Boolean = false

        /**
         * The only gate for the repeating validation loop in requestWeatherUpdate().
         */
        private var preloadRetryEnabled: Boolean = false

        /**
         * Restarts the countdown to a switch to "#home". It reads the app's lateinit timer, so
         * startPreload() must have run.
         */
        fun restartHomeTimer(app: AppController) {
            app.resetToHomeTimer.reset()
            app.resetToHomeTimer.start()
        }
    }
}

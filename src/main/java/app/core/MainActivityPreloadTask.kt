/*
 * Runs the main activity's startup as one composite task that finishes only after every child task
 * it adds has finished. doInit waits for the host context, then onHostReady adds the GL surface
 * view, picks a start location and starts the consent and interstitial checks. The start location
 * comes from the startup state, the stored id, or geo or IP detection, and always ends in
 * loadLandscapeForLocation. The surface-created listener builds the wait screen and glPreloadTask.
 * onLocationKnownForGl then joins the two paths, either from the surface callback or from
 * loadLandscapeForLocation, whichever runs second.
 */
package app.core

import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import android.os.Build
import android.widget.RelativeLayout
import app.ads.Ads
import platform.Analytics
import core.Callback
import core.Log
import log.Logger
import core.ThreadManager
import m6.RuntimeFlags
import app.consent.GdprProgressFactory
import app.consent.LocationCheckTask
import app.data.Model
import app.format.BooleanFormatter
import app.gdpr.Gdpr
import k9.AppContext
import app.host.UiAtlasLoadTask
import nd.DownloadTask
import app.location.LoadTask
import location.LocationInfo
import location.LocationLookup
import nd.TaskRequest
import app.main.isIntentFromNotification
import app.migration.MigrationTask
import app.model.GlModelFactory
import permissions.PermissionCallback
import app.permissions.PermissionList
import app.prefs.Preferences
import app.render.UiSkinInitializer
import app.render.WaitScreenController
import app.render2.GlSurfaceRenderer
import config.Config
import n5.DebugLog
import app.stage.StageAppController
import app.time.DateFormatter
import platform.NetworkUtils
import com.google.android.gms.common.GoogleApiAvailability
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ParallelTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.gl.stage.landscape.LandscapeLoadTask
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory
import yo.lib.mp.gl.core.CoreGlStage
import yo.lib.mp.gl.landscape.core.Landscape

class MainActivityPreloadTask(val app: AppController) : CompositeTask() {

    /**
     * Started in doInit and marked done at the end of onHostReady, so the composite cannot finish
     * before the host context is ready.
     */
    private lateinit var hostReadyTask: ParallelTask
    /**
     * Holds the "Surface Created" placeholder until the surface callback completes it on the main
     * thread, then goes back to null; null there means a repeated callback.
     */
    private var surfaceCreatedTask: Task? = null
    /**
     * Created in the surface-created listener. loadLandscape checks that it is running, so a
     * landscape load cannot be queued before the surface exists.
     */
    lateinit var glPreloadTask: CompositeTask
    /**
     * Left started and unfinished until finishLocationSetup calls done, which holds glPreloadTask
     * open until the location and landscape load are queued.
     */
    lateinit var glLocationKnownTask: ParallelTask
    lateinit var uiPreloadTask: UiAtlasLoadTask
    lateinit var locationId: String
    /**
     * Set by loadLandscapeForLocation. The surface listener reads it to decide whether the
     * location was chosen before the surface existed.
     */
    var mainLandscapeStarted = false
        private set

    /**
     * We are waiting for device location known.
     */
    @JvmField
    var waitingForLocation = false
    /**
     * Exists only when the first-run permission flow is used; createAutoDetectTask marks it done
     * from the permission callback, whatever the grant results are.
     */
    private lateinit var firstLocationPermissionTask: ParallelTask

    /**
     * Use this flag to check that glOnLocationKnown() is called only once
     */
    private var glLocationKnownCalled = false
    /**
     * Set by loadLandscape; getLandscape throws until it is set.
     */
    private var landscapeLoadTask: LandscapeLoadTask? = null
    /**
     * Recreated for each loadLandscapeForLocation call, with restart allowed. It keeps the
     * composite open until loadLandscape's finish callback marks it done on the main thread.
     */
    private lateinit var mainLoadLandscapeTask: ParallelTask
    lateinit var landscapeId: String

    /**
     * Handles the end of device geolocation. It always stops the locator first, and a cancelled
     * task (for example after the 5000 ms timeout set in createAutoDetectTask) falls back to
     * onFirstLocationKnown(null).
     */
    private var geoLocationAutoDetectListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val settings = AppContext.getInstance().model.locationManager
            settings.geoLocator.stop()

            val task = (value as TaskEvent).task as LoadTask
            if (task.isCancelled) {
                onFirstLocationKnown(null)
                return
            }
            Log.debug("onGeoLocationAutoDetectFinish()")
            val context = app.context
            // The permission is recorded as granted only when location services are enabled and
            // fine-location permission is held; either one alone counts as not granted.
            settings.setLocationPermissionGranted(
                NetworkUtils.isLocationEnabled(context) &&
                    NetworkUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
            )
            onFirstLocationKnown(task.location)
        }
    }

    /**
     * Passes the IP-based result straight to onFirstLocationKnown, with no cancellation check.
     */
    private var ipLocationListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val task = (value as TaskEvent).task as DownloadTask
            onFirstLocationKnown(task.location)
        }
    }

    /**
     * Handles the lookup started by resolveStoredLocation and removes itself so it fires once. On
     * cancel or error the landscape loads for the previously stored id. On success the downloaded
     * id is stored first, so later startups reuse it.
     */
    private val locationTaskFinishListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val task = (value as TaskEvent).task as DownloadTask
            val settings = AppContext.getInstance().model.locationManager
            task.onFinishSignal.removeListener(this)
            if (task.isCancelled || task.error != null) {
                val locationId = settings.getStoredLocationId()
                loadLandscapeForLocation(locationId)
            } else {
                val locationId = checkNotNull(task.location).id
                settings.setStoredLocationId(locationId)
                loadLandscapeForLocation(locationId)
            }
        }
    }

    /**
     * Runs when the consent progress task finishes; it does nothing once app.progressController
     * has been cleared. The elapsed time is logged in seconds, for example 2500 ms gives 2.5.
     */
    private val gdprTaskListener = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (app.progressController == null) {
                return
            }
            val task = event.task
            val elapsed = DateFormatter.now() - task.startMs
            DebugLog.log("gdprTaskSec=${elapsed / 1000.0f}")
            app.afterGdpr()
        }
    }

    /**
     * Builds the GL-side state the first time the surface is created, removing itself so the setup
     * runs once. The wait screen goes up before any preload so progress can be shown.
     * glPreloadTask groups the location gate, core textures and UI atlas, and it is added to this
     * composite last, after its children.
     */
    private val surfaceCreatedListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (AppController.debugLogging) {
                Log.debug("App.onGLSurfaceCreated()")
            }
            Log.debug(GlSurfaceRenderer.describe())
            // The model is replaced here, before any other GL step reads app.model.
            app.model = GlModelFactory(app.dataRepository).create()

            val view = app.view
            view.glSurface.onSurfaceCreated.remove(this)

            val stage = view.stage
            stage.name = "App stage"
            stage.backgroundColor = 1146545

            view.setStageController(StageAppController(app))

            val waitScreenController = WaitScreenController(view.glRenderer)
            waitScreenController.name = "WaitScreenController.App"
            view.waitScreenController = waitScreenController
            val waitScreen = waitScreenController.screen
            stage.addChild(waitScreen)
            waitScreen.isVisible = true
            waitScreenController.start()

            glPreloadTask = CompositeTask()
            glPreloadTask.name = "App.glPreloadTask"

            glLocationKnownTask = ParallelTask()
            glLocationKnownTask.name = "App.myLocationKnownTask"
            glPreloadTask.add(glLocationKnownTask)
            // Started right away so glPreloadTask stays open while the location is still unknown.
            glLocationKnownTask.start()

            val coreTexturesTask = CoreGlStage.getThreadInstance().coreTexturesRepo.loadTextures(app.view.glRenderer)
            glPreloadTask.add(coreTexturesTask)

            // The computed scale is stored in Config.uiScale and passed to the UI manager in one
            // step.
            app.view.stage.uiManager.setFontScale(
                Config.computeUiScale(app.context).also { Config.uiScale = it }
            )

            uiPreloadTask = createUiPreloadTask()
            uiPreloadTask.onFinishCallback = uiPreloadFinishListener
            glPreloadTask.add(uiPreloadTask)
            add(glPreloadTask)

            // If the location was already chosen before the surface existed, the join happens now.
            // Otherwise loadLandscapeForLocation triggers it later.
            if (mainLandscapeStarted) {
                onLocationKnownForGl()
            }

            // Completing surfaceCreatedTask is posted to the main thread; the null check turns a
            // second callback into a warning, and cancellation leaves the task untouched.
            ThreadManager.instance.mainThreadController.post {
                if (surfaceCreatedTask == null) {
                    DebugLog.warn("App.onGLSurfaceCreated() called for the second time")
                    return@post
                }
                if (isCancelled) {
                    return@post
                }
                surfaceCreatedTask?.done()
                surfaceCreatedTask = null
            }
        }
    }

    /**
     * Installs the UI atlas only when the atlas load succeeded and this composite is still open.
     */
    private val uiPreloadFinishListener = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task
            if (!isFinished && !task.isCancelled && task.error == null) {
                setupUiAtlas()
            }
        }
    }

    init {
        name = "MainActivity.preload task"
    }

    /**
     * hostReadyTask is added and started before the ready callback is registered, so the composite
     * has an unfinished child while it waits. A cancelled composite skips onHostReady.
     */
    override fun doInit() {
        hostReadyTask = ParallelTask()
        add(hostReadyTask)
        hostReadyTask.start()

        AppContext.getInstance().addOnReady(object : core.Callback {
            override fun run() {
                if (isCancelled) {
                    return
                }
                onHostReady()
            }
        })
    }

    /**
     * The order matters. addSurfaceView must come first so that surfaceCreatedTask exists before
     * any location work, and hostReadyTask is released last, after all the startup children have
     * been added.
     */
    private fun onHostReady() {
        add(MigrationTask(), true)
        addSurfaceView()
        chooseStartLocation()
        startStartupChecks()
        app.afterHostReady()
        hostReadyTask.done()
    }

    /**
     * Creates a consent progress controller only when consent handling is enabled and the remote
     * flag "support_gdpr" is set. Without a controller, afterGdpr runs synchronously; with one,
     * afterGdpr waits for gdprTaskListener.
     */
    private fun startStartupChecks() {
        val startupState = app.startupState
        val remoteConfig = AppContext.getInstance().remoteConfig
        if (Gdpr.isEnabled() && remoteConfig.getBoolean("support_gdpr")) {
            app.progressController = GdprProgressFactory.get().create()
        }

        val consent = Gdpr.consent.get()
        // The PSI check is skipped in test, screenshot, offline or simple mode, or when consent is
        // not required or was skipped.
        if (consent.isRequired() && !consent.isSkipped() &&
            !RuntimeFlags.testMode && !RuntimeFlags.screenshotMode &&
            !Model.offlineMode && !Config.simpleMode
        ) {
            // The interstitial-style check runs only for role 1, with the remote flag on, not
            // suppressed in preferences, and with the startup state enabled.
            if (app.role == 1 &&
                remoteConfig.isPsiEnabled() &&
                !Preferences.isPsiSuppressed() &&
                startupState.enabled
            ) {
                val intent = app.getActivity().intent
                // A launch from a notification never schedules the interstitial. Ads must also be
                // enabled and the display timeout must have passed.
                if (!isIntentFromNotification(intent) && Ads.state.isEnabled() && app.isDisplayTimedOut()) {
                    app.setInterstitialPending(true)
                    val psiTimeout = remoteConfig.getLong("psi_load_timeout_sec")
                    val psiTask = LocationCheckTask(Gdpr.psiFactory.get())
                    psiTask.name = "psi"
                    // The remote value is in seconds and the task expects milliseconds, so 10
                    // becomes 10000.
                    psiTask.timeout = psiTimeout * 1000L
                    add(psiTask, true)
                }
            }
        }

        val controller = app.progressController
        if (controller == null) {
            app.afterGdpr()
        } else {
            controller.start()
            val task = controller.task
            task.onFinishCallback = gdprTaskListener
            task.start()
        }
    }

    /**
     * Attaches the GL surface full-screen, or at debug sizes, and registers the surface listener
     * only after the placeholder task is in place.
     */
    private fun addSurfaceView() {
        // Debug sizes override each dimension only when they are not -1.
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        // With DebugLog.surfaceWidth set to 360 and the height left at -1, the view is 360 pixels
        // wide and fills its parent's height.
        val width = DebugLog.surfaceWidth
        if (width != -1) {
            layoutParams.width = width
        }
        val height = DebugLog.surfaceHeight
        if (height != -1) {
            layoutParams.height = height
        }

        val glSurfaceView = app.view.glSurface
        if (RuntimeFlags.debug) {
            glSurfaceView.renderer.setDebugMode(app.renderer)
            glSurfaceView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR or GLSurfaceView.DEBUG_LOG_GL_CALLS)
        }
        app.container.addView(glSurfaceView, layoutParams)

        val surfaceCreatedTask: Task = ParallelTask()
        surfaceCreatedTask.name = "Surface Created"
        // Started and added to the composite so startup cannot finish before the surface callback
        // marks it done.
        surfaceCreatedTask.start()
        add(surfaceCreatedTask)
        this.surfaceCreatedTask = surfaceCreatedTask

        glSurfaceView.onSurfaceCreated.add(surfaceCreatedListener)
    }

    /**
     * Picks the first location in priority order: an id requested by the startup state, then the
     * stored id. A stored "#home" with no resolved id sends startup into detection.
     */
    private fun chooseStartLocation() {
        val settings = AppContext.getInstance().model.locationManager
        val requestedLocationId = app.startupState.locationId
        if (requestedLocationId != null) {
            resolveStoredLocation(requestedLocationId)
            return
        }

        // For role 2, home is forced as the selection before the stored id is read.
        if (app.role == 2) {
            settings.select("#home", true)
        }
        val locationId = settings.getStoredLocationId()
        if ("#home" == locationId && settings.getResolvedLocationId() == null) {
            handleMissingLocation()
            return
        }

        loadLandscapeForLocation(locationId)

        val timestamp = Preferences.getTimestamp()
        // When the saved timestamp is more than 120000 ms (two minutes) old, the selection
        // switches back to "#home". This happens after the landscape load for the stored id has
        // started, so the current startup still uses that id.
        if (timestamp != 0L && DateFormatter.now() - timestamp > 120000L) {
            settings.select("#home", true)
            settings.reset()
        }
    }

    /**
     * Must run on the main thread. It records the chosen id and resolves it to a landscape id,
     * where "#random" runs the randomizer before the final id is looked up. If the app is already
     * preloaded, the GL side continues on app.threadController.
     */
    private fun loadLandscapeForLocation(locationId: String) {
        ThreadManager.instance.mainThreadController.checkThread()
        this.locationId = locationId
        mainLandscapeStarted = true

        mainLoadLandscapeTask = ParallelTask()
        mainLoadLandscapeTask.name = "Load Landscape watcher"
        mainLoadLandscapeTask.isRestartAllowed = true
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()

        val repository = AppContext.getInstance().landscapeRepository
        val landscapeId = repository.resolve(locationId)
        if ("#random" == landscapeId) {
            repository.getRandomizer().run()
        }
        this.landscapeId = repository.getLandscapeId(landscapeId)

        if (app.isPreloaded()) {
            app.threadController.run(object : core.Callback {
                override fun run() {
                    // The composite may have finished by the time this callback runs;
                    // onLocationKnownForGl must not run then.
                    if (isFinished) {
                        return
                    }
                    onLocationKnownForGl()
                }
            })
        }
    }

    /**
     * The requested id must resolve, or checkNotNull throws. It is selected, marked as home only
     * when it equals "#home". When location info is already cached the landscape loads at once;
     * otherwise a download runs first, and locationTaskFinishListener picks up its result.
     */
    private fun resolveStoredLocation(locationId: String) {
        val settings = AppContext.getInstance().model.locationManager
        val resolvedId = checkNotNull(settings.resolveLocationId(locationId))
        settings.select(locationId, "#home" == locationId)
        settings.reset()
        val info = LocationLookup.find(resolvedId)
        if (info != null) {
            loadLandscapeForLocation(locationId)
            return
        }

        val request = TaskRequest(resolvedId)
        request.source = "app"
        val resolveTask = DownloadTask(request)
        resolveTask.onFinishSignal.addListener(locationTaskFinishListener)
        add(resolveTask, true)
    }

    /**
     * Builds the geolocation chain. On a first run with the permission flow supported, a
     * permission gate is added first and the auto-detect task is added in "successive" mode after
     * it. Requiring a fresh fix with a 5000 ms limit keeps startup from waiting on the locator.
     */
    private fun createAutoDetectTask(): Task {
        val task = CompositeTask()
        task.name = "GeoLocation auto-detect composite"

        val dependencyTask = if (!Preferences.getBoolean("pref_location_onboarding_seen", false) &&
            NetworkUtils.permissionFlowSupported
        ) {
            ParallelTask().also {
                firstLocationPermissionTask = it
                it.name = "App.myFirstLocationPermissionTask"
                task.add(it)
            }
        } else null

        val settings = AppContext.getInstance().model.locationManager
        val locator = settings.geoLocator
        locator.prepare()

        val autoDetectTask = LoadTask(locator)
        autoDetectTask.requireFresh = true
        autoDetectTask.onFinishSignal.add(geoLocationAutoDetectListener)
        autoDetectTask.timeoutMs = 5000L
        task.add(autoDetectTask, false, "successive")

        if (dependencyTask != null) {
            // The gate is started before permissions are requested, so the composite waits for the
            // callback. The callback completes it whatever the grant results are.
            dependencyTask.start()
            val requiredPermissions = PermissionList.get()
            app.permissionRequester.prepare()
            app.requestPermissions(
                requiredPermissions,
                object : PermissionCallback {
                    override fun onResult(grantResults: IntArray) {
                        firstLocationPermissionTask.done()
                    }
                }
            )
        }

        return task
    }

    /**
     * A cached IP location is reported immediately through onFirstLocationKnown, and an empty
     * ParallelTask is returned in its place. With no cache, the locationManager's pending IP task
     * is returned with the listener attached. If there is no such task either, the result is null.
     */
    private fun createIpLocationTask(): Task? {
        val settings = AppContext.getInstance().model.locationManager
        val ipLocationInfo = settings.ipLocationInfo
        if (ipLocationInfo != null) {
            // The !! throws if the cached info has no id.
            val ipLocationId = ipLocationInfo.id!!
            onFirstLocationKnown(LocationLookup.get(ipLocationId))
            val task = ParallelTask()
            task.name = "App.createIpLocationDetectTask()"
            return task
        }

        val ipLocationTask = settings.ipLocationTask ?: return null
        ipLocationTask.onFinishSignal.add(ipLocationListener)
        return ipLocationTask
    }

    /**
     * Prefers device geolocation when Play Services reports code 0 or 2 and geo is supported. Role
     * 3 falls back to IP detection. Otherwise the result is null, and handleMissingLocation then
     * continues with no location.
     */
    private fun createLocationTask(): Task? {
        Analytics.logEvent("create_location_autodetect_task", null)
        val context = app.context
        val googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        if ((googlePlayServicesAvailable == 0 || googlePlayServicesAvailable == 2) &&
            NetworkUtils.isGeoSupported(context)
        ) {
            Analytics.logEvent("location_detection_available", null)
            return createAutoDetectTask()
        }

        if (app.role == 3) {
            return createIpLocationTask()
        }

        Analytics.logEvent("location_detection_unavailable", null)
        return null
    }

    /**
     * The tutorial atlas is skipped in simple mode on its own. It is also skipped when all five
     * tutorials have been seen, unless a test, screenshot or debug flag is set; those flags always
     * load it.
     */
    private fun createUiPreloadTask(): UiAtlasLoadTask {
        val renderer = app.view.glRenderer
        val uiPreloadTask = UiAtlasLoadTask(renderer)
        uiPreloadTask.name = "App.uiPreloadTask"
        if (Config.simpleMode ||
            Preferences.isSwipeTutorialSeen() && Preferences.isTimeTutorialSeen() &&
            Preferences.isLocationTutorialSeen() && Preferences.isWeatherTutorialSeen() &&
            Preferences.isLandscapeTutorialSeen() &&
            !RuntimeFlags.testMode &&
            !RuntimeFlags.screenshotMode &&
            !RuntimeFlags.debug
        ) {
            return uiPreloadTask
        }

        val tutorialAtlasTask = TextureAtlasLoadTask(renderer, "tutorial", 2)
        // The atlas is handed to the app only on success, so a failed load leaves
        // app.tutorialAtlas unchanged.
        tutorialAtlasTask.onFinishCallbackFun = {
            if (tutorialAtlasTask.isSuccess) {
                app.tutorialAtlas = tutorialAtlasTask.textureAtlas
            }
        }
        uiPreloadTask.add(tutorialAtlasTask)
        return uiPreloadTask
    }

    /**
     * Runs after the model has selected locationId. A missing LocationInfo is treated as fatal,
     * and the exception carries both ids. It then sets landscape interaction, queues the landscape
     * load and releases glLocationKnownTask, which lets glPreloadTask finish.
     */
    private fun finishLocationSetup() {
        val model = app.model
        val view = app.view
        if (model.location.info == null) {
            val locationId = model.location.id
            throw RuntimeException(
                "LocationInfo is null, locationId=$locationId, resolvedLocationId=${model.location.resolvedId}"
            )
        }

        val landscapeContext = view.landscapeHost.context
        val requester = landscapeContext.interaction
        val role = app.role
        // Interaction is enabled only for a ready landscape with flag 4, outside roles 2 and 3,
        // and outside test and screenshot modes.
        requester.setEnabled(
            landscapeContext.model.getInfo()?.hasFlag(4) == true &&
                landscapeContext.isReady() &&
                role != 3 &&
                role != 2 &&
                !RuntimeFlags.testMode &&
                !RuntimeFlags.screenshotMode
        )

        loadLandscape(landscapeId, false)
        glLocationKnownTask.done()
    }

    /**
     * The join point between surface creation and location choice. isFinished and
     * glLocationKnownCalled make it run its body at most once; a repeated call is reported, not
     * thrown.
     */
    private fun onLocationKnownForGl() {
        if (isFinished) {
            return
        }
        if (glLocationKnownCalled) {
            Logger.report(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        glLocationKnownCalled = true

        // The progress page may not exist yet if the UI atlas is still loading; setupUiAtlas
        // selects the location later in that case.
        val progressPage = app.view.waitScreenController.screen.getProgressPage()
        progressPage?.selectLocation(locationId)

        app.model.location.select(
            locationId,
            object : core.Callback {
                override fun run() {
                    if (isFinished) return
                    finishLocationSetup()
                }
            }
        )
    }

    /**
     * Moves the loaded atlas into the GL stage and font manager, then detaches it from
     * uiPreloadTask so the task no longer holds it. The skin's font styles go to the wait screen
     * before the progress page is shown.
     */
    private fun setupUiAtlas() {
        val view = app.view
        val screen = view.waitScreenController.screen
        if (uiPreloadTask.isCancelled) {
            return
        }

        val atlas = checkNotNull(uiPreloadTask.atlas)
        CoreGlStage.getThreadInstance().setUiAtlas(atlas)

        val stage = view.stage
        stage.fontManager.setAtlas(atlas)
        uiPreloadTask.detachAtlas()

        val uiManager = stage.uiManager
        val skinInitializer = UiSkinInitializer(uiManager)
        uiManager.setSkin(skinInitializer)
        screen.mediumFontStyle = skinInitializer.mediumFontStyle
        screen.smallFontStyle = skinInitializer.smallFontStyle
        screen.temperatureFontStyle = skinInitializer.temperatureFontStyle

        val progressPage = screen.requestProgressPage()
        // The surface and UI atlas can be ready before any location is chosen, so locationId may
        // still be uninitialized here.
        if (::locationId.isInitialized) {
            progressPage.selectLocation(locationId)
        }
        screen.setPage(progressPage)
        stage.backgroundColor = 0

        // onWaitScreenShown is dispatched on the main thread only after the next frame has
        // rendered, and not at all if the app was destroyed meanwhile.
        view.glRenderer.runOnNextFrame(object : core.Callback {
            override fun run() {
                ThreadManager.instance.mainThreadController.post {
                    if (!app.isDestroyed()) {
                        app.onWaitScreenShown.dispatch(null)
                    }
                }
            }
        })
    }

    /**
     * The saved location is cleared only when there is neither an IP location nor a known
     * location. waitingForLocation stays true until onFirstLocationKnown runs.
     */
    private fun handleMissingLocation() {
        val settings = AppContext.getInstance().model.locationManager
        DebugLog.log("onFirstLocationMissing(), locationManager.getIpLocationInfo()=${settings.ipLocationInfo}")
        if (settings.ipLocationInfo == null && !settings.isLocationKnown()) {
            settings.clearLocation()
        }

        waitingForLocation = true
        val locationTask = createLocationTask()
        if (locationTask == null) {
            onFirstLocationKnown(null)
        } else {
            add(locationTask, true)
        }
    }

    /**
     * Must run on app.threadController's thread and only while glPreloadTask is running. The
     * landscape is marked ready only when waitingForLand is true and the load succeeded.
     * Completion of mainLoadLandscapeTask is posted to the main thread and skipped once the
     * composite has finished, and the load task is disposed inside its own finish callback.
     */
    fun loadLandscape(landscapeId: String, waitingForLand: Boolean) {
        app.threadController.assertThread()
        val landscapeContext = app.view.landscapeHost.context
        val task = LandscapeLoadTaskFactory.build(landscapeContext, landscapeId)
        task.onFinishCallback = object : Task.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                val success = task.isSuccess
                landscapeContext.landscapeReady = waitingForLand && success
                ThreadManager.instance.mainThreadController.post {
                    if (isFinished) {
                        return@post
                    }
                    mainLoadLandscapeTask.done()
                }
                task.dispose()
            }
        }
        this.landscapeLoadTask = task

        check(glPreloadTask.isRunning)
        glPreloadTask.add(task, true)
    }

    /**
     * Every detection path ends here, with null meaning no location was found. It saves the result
     * as the home location, logs analytics and then loads the landscape for "#home". Calls after
     * the composite has finished are ignored.
     */
    fun onFirstLocationKnown(info: LocationInfo?) {
        if (isFinished) {
            return
        }
        waitingForLocation = false
        val permissionRequester = app.permissionRequester
        // The permission requester is activated and refreshed only if it is inactive and the app
        // is not stopped.
        if (!permissionRequester.isActive() && !app.isStopped()) {
            permissionRequester.activate()
            permissionRequester.refresh()
        }

        val model = AppContext.getInstance().model
        val settings = model.locationManager
        DebugLog.log(
            "onFirstLocationKnown(), " +
                if (info == null) "info=null" else "location: " + info.location + ", id=" + info.id
        )
        settings.updateHomeLocation(info)
        settings.reset()

        Analytics.logEvent("on_first_location_known", null)
        Analytics.logEvent(
            if (settings.getResolvedLocationId() != null) "geo_location_found" else "geo_location_not_found",
            null
        )
        val resultParams = HashMap<String, String>()
        resultParams["found"] = BooleanFormatter.format(settings.getResolvedLocationId() != null)
        Analytics.logEvent("geo_location_result", resultParams)

        val context = app.context
        // Unlike createLocationTask, only Play Services code 0 counts here, so a code 2 device
        // reports location as disabled.
        val servicesReady = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0 &&
            NetworkUtils.isGeoSupported(context)
        // Runtime permissions exist from API 23.
        val locationEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            servicesReady && context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
        } else {
            servicesReady
        }
        val enabledParams = HashMap<String, String>()
        enabledParams["result"] = BooleanFormatter.format(locationEnabled)
        Analytics.logEvent("geo_location_enabled", enabledParams)

        loadLandscapeForLocation("#home")
    }

    /**
     * The surface listener removes itself after its first run, so removal here matters only when
     * the composite finishes before the surface was created.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        val glSurfaceView = app.view.glSurface
        if (glSurfaceView.onSurfaceCreated.has(surfaceCreatedListener)) {
            glSurfaceView.onSurfaceCreated.remove(surfaceCreatedListener)
        }
    }

    /**
     * Valid only after loadLandscape has stored a task; earlier calls throw IllegalStateException.
     */
    fun getLandscape(): Landscape {
        val task = landscapeLoadTask ?: throw IllegalStateException("Required value was null.")
        return task.landscape
    }
}

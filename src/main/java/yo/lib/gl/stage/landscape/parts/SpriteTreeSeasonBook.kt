/*
 * Loads one season's sprite tree for a landscape part, either from app assets or by download, and
 * swaps it into the part's display object. updateSeasonLoading, reloadSeason and
 * doCreatePreloadTask each build a RenderTask through createSeasonLoadTask, which wires in the
 * start listener and the finish callback. On finish, the callback clears the in-flight state,
 * disposes the previous tree, stores the new one and reattaches it if the book is attached. While
 * no tree is shown, a land-role book displays a LandscapeStubOfSky. When a tree arrives over the
 * stub, its alpha may be raised by a DelayTimer before the stub is removed. A restored GL context
 * triggers a reload, which waits until attach if the book is detached.
 */
package yo.lib.gl.stage.landscape.parts

import core.Clock
import core.Log
import log.Logger
import core.RuntimeChecks
import m6.RuntimeFlags
import download.SpriteTreeDownloadTask
import app.render2.GlSurfaceRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RenderTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import season.Seasons
import app.time.DelayTimer
import yo.lib.gl.stage.landscape.LandscapeStubOfSky
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.repository.YoRepository
import yo.lib.model.server.AppdataServer
import yo.lib.mp.gl.landscape.core.Landscape

open class SpriteTreeSeasonBook : SeasonBook {

    /**
     * Set by onSeasonLoadStart and reset in onFinish; it only drives the log line about a finish
     * that had no recorded start.
     */
    private var isSeasonLoadStarted = false

    /**
     * Registered on renderer.onStart in doInit and removed in doDispose. If detached, it only sets
     * a pending flag, which doAttach consumes by reloading.
     */
    private val onGlContextRestored: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            if (isAttached) {
                this@SpriteTreeSeasonBook.reloadSeason()
            } else {
                this@SpriteTreeSeasonBook.isGlContextRestorePending = true
            }
        }
    }

    private val onSeasonLoadStart: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            this@SpriteTreeSeasonBook.isSeasonLoadStarted = true
            // The flag is already set, so a disposed book reports the event and still returns
            // without throwing.
            if (this@SpriteTreeSeasonBook.isDisposed) {
                Logger.report(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed"))
                return
            }
            landscape.notifyOnSeasonLoadStart()
        }
    }

    private val onSeasonLoadFinish: Task.Callback = object : Task.Callback {
        // Requires a started, no-longer-running task and a non-null loadingSeasonId. Listeners and
        // in-flight fields are cleared before the success check, so a failed or cancelled load
        // leaves the shown tree untouched and lets a new load start.
        private fun applyLoadedSeason() {
            val task = checkNotNull(this@SpriteTreeSeasonBook.seasonLoadTask)
            check(!task.isRunning) { "seasonLoadTask is running" }
            check(task.isStarted) { "seasonLoadTask was not started" }
            val loadedSeasonId = this@SpriteTreeSeasonBook.loadingSeasonId
            if (loadedSeasonId == null) {
                throw IllegalStateException("SeasonBook, loadingSeasonId is null, skipped, this=" + this)
            }
            task.onStartSignal.remove(this@SpriteTreeSeasonBook.onSeasonLoadStart)
            task.onFinishCallback = null
            this@SpriteTreeSeasonBook.seasonLoadTask = null
            this@SpriteTreeSeasonBook.loadingSeasonId = null
            if (!task.isSuccess()) {
                return
            }
            // No book is left to own the freshly loaded tree, so it is disposed here.
            if (this@SpriteTreeSeasonBook.isDisposed) {
                val loadedTree = task.spriteTree; if (loadedTree == null) throw IllegalStateException("Required value was null.")
                loadedTree.dispose()
                return
            }
            this@SpriteTreeSeasonBook.seasonId = loadedSeasonId
            // Detaching first takes the old root out of dob before the old tree is disposed; the
            // new root is attached again further down.
            if (this@SpriteTreeSeasonBook.isAttached) {
                this@SpriteTreeSeasonBook.detachSeason()
            }
            val spriteTree = this@SpriteTreeSeasonBook.seasonSpriteTree
            spriteTree?.dispose()
            this@SpriteTreeSeasonBook.seasonSpriteTree = task.spriteTree
            val info = this@SpriteTreeSeasonBook.landscape.requireInfo()
            if (this@SpriteTreeSeasonBook.seasonSpriteTree == null) {
                val message = "spriteTree is null, loadedSeasonId=" + loadedSeasonId +
                        ", landscape=" + info.getId() +
                        ", task.error=" + task.getError() +
                        ", task.isSuccess=" + task.isSuccess() +
                        ", task.isCancelled=" + task.isCancelled()
                throw IllegalStateException(message)
            }
            if (this@SpriteTreeSeasonBook.isAttached) {
                this@SpriteTreeSeasonBook.attachSeason()
            }
        }

        override fun onFinish(event: TaskEvent) {
            if (!this@SpriteTreeSeasonBook.isSeasonLoadStarted) {
                Log.info("Season load start is not recorded, path=" + this@SpriteTreeSeasonBook.path)
            }
            // The flag is reset before applyLoadedSeason, so the next load starts from a clean state even
            // if applyLoadedSeason throws.
            this@SpriteTreeSeasonBook.isSeasonLoadStarted = false
            applyLoadedSeason()
            landscape.notifyOnSeasonLoadFinish()
        }
    }

    /**
     * Owned by this book: disposed when a new tree replaces it and in doDispose.
     */
    protected var seasonSpriteTree: SpriteTree? = null
    @JvmField
    protected var seasonAttached = false
    val isSeasonAttached: Boolean
        get() = seasonAttached
    /**
     * Set together with seasonLoadTask whenever a load task is created, and cleared in
     * applyLoadedSeason; updateSeasonLoading compares it with the resolved id to avoid duplicate
     * loads.
     */
    private var loadingSeasonId: String? = null
    private var isGlContextRestorePending = false
    /**
     * Kept in 0..1 and copied to customContainer.alpha by reflectSeasonAlpha.
     */
    private var seasonAlpha = 0f

    private var seasonFadeInTimer: DelayTimer? = null

    /**
     * Each tick adds delta/600 to the alpha. If every delta is 16, the alpha is 37*16/600 ≈ 0.99
     * after 37 ticks and ≈ 1.01 on the 38th, which is clamped to 1 and stops the timer.
     */
    private val onFadeTick: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val timer = seasonFadeInTimer
            if (timer == null) throw IllegalStateException("Required value was null.")
            seasonAlpha += timer.getDelta() / 600f
            if (seasonAlpha > 1f) {
                seasonAlpha = 1f
                timer.stop()
                timer.onTick.remove(this)
                this@SpriteTreeSeasonBook.seasonFadeInTimer = null
                // The stub is removed only once the tree is fully opaque.
                if (landscapeStub != null) {
                    detachLandscapeStub()
                }
            }
            reflectSeasonAlpha()
        }
    }

    @JvmField
    protected var isLandRole = true

    private var landscapeStub: LandscapeStubOfSky? = null
    /**
     * Passed to SpriteTreeDownloadTask, so it only matters for RESIDENCE_SERVER.
     */
    var fileVersionIndex = 0
    /**
     * The way how season file is organized and loaded.
     * Should be RESIDENCE_ASSETS or RESIDENCE_SERVER.
     */
    var fileResidence = RESIDENCE_ASSETS
    /**
     * Used to build the download URL, the cache path and the path whose usage is marked.
     */
    var serverPath: String? = null
    private var seasonLoadTask: RenderTask? = null

    constructor(path: String) : super(path) {}

    constructor(path: String, seasonId: String?) : super(path, seasonId) {}

    /**
     * Runs on each half-day tick and does nothing until a season has loaded. The marking is posted
     * to the thread controller and skipped if the book is disposed by the time it runs.
     */
    private fun markUsedFiles() {
        if (this.seasonId == null) {
            return
        }
        val url = AppdataServer.buildRelativePathForLandscapeResource(this.serverPath + "/" + this.seasonId)
        Clock.getThreadController().post { if (!this@SpriteTreeSeasonBook.isDisposed) this@SpriteTreeSeasonBook.mainMarkUsedFiles(url) }
    }

    /**
     * Throws unless the last path segment is one of Seasons.ALL. For example, "a/b/c" checks "c".
     */
    private fun mainMarkUsedFiles(filePath: String) {
        val i = filePath.lastIndexOf("/")
        check(i != -1) { "slash missing in path" }
        // Only the text after the last slash, the season id, is checked.
        val s = filePath.substring(i + 1)
        if (!Seasons.ALL.contains(s)) {
            Logger.setValue("season", s)
            Logger.setValue("filePath", filePath)
            throw IllegalStateException("File name is not a season")
        }
        // The repository's landscape expiration age is the default; debug builds override it.
        var maxAgeMs = AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS
        if (RuntimeFlags.debug) {
            // 12 hours
            maxAgeMs = 43200000L
        }
        YoRepository.INSTANCE.getAppDataRepository().markFileUsage(filePath, maxAgeMs)
    }

    override fun doPossibleSeasonChange() {
        updateSeasonLoading()
    }

    /**
     * Requires the book to be attached and a tree to be loaded; a null key yields null instead of
     * a lookup.
     */
    override fun buildDobForKey(key: String?): DisplayObject? {
        if (!this.isAttached) {
            throw IllegalStateException("SeasonBook is not attached")
        }
        if (key == null) {
            return null
        }
        val spriteTree = this.seasonSpriteTree
        if (spriteTree == null) throw IllegalStateException("Required value was null.")
        return spriteTree.buildTreeByKey(key)
    }

    override fun doHalfDayTick() {
        markUsedFiles()
    }

    /**
     * The load task is created and recorded here but not started; the returned TimeoutTask wraps
     * it with a 2000 limit. Results still arrive through onSeasonLoadFinish.
     */
    override fun doCreatePreloadTask(): Task {
        val renderer = this.renderer
        val seasonId = this.resolveSeasonId()
        if (this.seasonLoadTask != null) {
            throw IllegalStateException("seasonLoadTask is not null, seasonId=" + seasonId)
        }
        this.loadingSeasonId = seasonId
        val task = createSeasonLoadTask(renderer, seasonId)
        this.seasonLoadTask = task
        val timeoutTask = TimeoutTask(2000, task)
        timeoutTask.name = "SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask"
        return timeoutTask
    }

    override fun doInit() {
        this.renderer.onStart.add(this.onGlContextRestored)
    }

    /**
     * A pending GL restore takes priority, because reloadSeason replaces whatever tree exists.
     * Without a tree, only the stub is shown. With a tree, updateSeasonLoading then catches a
     * season change that happened while the book was detached.
     */
    override fun doAttach() {
        if (this.isGlContextRestorePending) {
            this.isGlContextRestorePending = false
            reloadSeason()
            return
        }
        val spriteTree = this.seasonSpriteTree
        if (spriteTree == null) {
            if (isLandRole) {
                this.attachLandscapeStub()
            }
        } else {
            if (spriteTree.getRoot() == null) {
                throw IllegalStateException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=" + this.seasonId + ", path=" + this.path)
            }
            this.attachSeason()
            this.updateSeasonLoading()
        }
    }

    override fun doDetach() {
        if (this.landscapeStub != null) {
            detachLandscapeStub()
        }
        this.detachSeason()
    }

    /**
     * A running load is cancelled with its callbacks left in place, while an idle task only has
     * its callbacks removed. The tree and the fade timer are then released before the base
     * disposal.
     */
    override fun doDispose() {
        this.renderer.onStart.remove(this.onGlContextRestored)
        val task = seasonLoadTask
        if (task != null) {
            Log.debug("seasonLoadTask.isRunning()=" + task.isRunning)
            if (task.isRunning) {
                task.cancel()
            } else {
                task.onStartSignal.remove(onSeasonLoadStart)
                task.onFinishCallback = null
            }
            seasonLoadTask = null
        }
        val item = seasonSpriteTree
        if (item != null) {
            item.dispose()
        }
        this.seasonSpriteTree = null
        seasonFadeInTimer?.stop()
        val t = seasonFadeInTimer
        t?.onTick?.remove(this.onFadeTick)
        this.seasonFadeInTimer = null
        super.doDispose()
    }

    /**
     * Adds the tree root to dob and makes it the custom container. A fade starts only when a stub
     * is on screen.
     */
    private fun attachSeason() {
        this.seasonAttached = true
        val seasonSpriteTree = this.seasonSpriteTree
        if (seasonSpriteTree == null) {
            throw IllegalStateException("Required value was null.")
        }
        val seasonTree = seasonSpriteTree.getRoot()
        if (seasonTree == null) {
            throw IllegalStateException("Required value was null.")
        }
        val dob = this.dob
        val container = dob as DisplayObjectContainer
        container.addChild(seasonTree)
        this.setContainer(seasonTree)
        if (this.landscapeStub != null) {
            fadeInSeason()
        }
        doAfterAttachSeason()
    }

    /**
     * Stopping the fade timer keeps onFadeTick from writing alpha after the tree is gone. The root
     * is removed only if it is still a child of dob, and a fresh empty container then takes its
     * place.
     */
    private fun detachSeason() {
        this.seasonAttached = false
        this.doBeforeDetachSeason()
        val timer = this.seasonFadeInTimer
        if (timer != null) {
            timer.stop()
            timer.onTick.remove(this.onFadeTick)
        }
        this.seasonFadeInTimer = null
        val customContainer = this.customContainer
        if (customContainer != null) {
            val dob = this.dob
            val container = dob as DisplayObjectContainer
            if (customContainer.parent == container) {
                container.removeChild(customContainer)
            }
        }
        this.setContainer(DisplayObjectContainer())
    }

    protected fun doBeforeDetachSeason() {}

    protected fun doAfterAttachSeason() {}

    /**
     * Covers the view from the sky horizon down. For example, with a view height of 800 and a
     * horizon of 300, the stub is 500 tall at y = 300 - vectorScale.
     */
    private fun attachLandscapeStub() {
        if (landscapeStub != null) {
            throw RuntimeException("landscapeStub is not null")
        }
        val landscapeStub = LandscapeStubOfSky(this.view)
        val horizonY = this.view.getSkyHorizonLevel()
        val container = this.dob as DisplayObjectContainer?
        container!!.addChild(landscapeStub)
        landscapeStub.setY(-vectorScale + horizonY)
        landscapeStub.setWidth(this.view.getWidth())
        landscapeStub.setHeight(this.view.getHeight() - horizonY)
        this.landscapeStub = landscapeStub
    }

    private fun detachLandscapeStub() {
        val container = this.dob as DisplayObjectContainer?
        val landscapeStub = landscapeStub
        if (landscapeStub == null) throw IllegalStateException("Required value was null.")
        container!!.removeChild(landscapeStub)
        landscapeStub.dispose()
        this.landscapeStub = null
    }

    /**
     * Unlike updateSeasonLoading, this always cancels the current task and reloads, even for the
     * same season id. The stub is shown in the meantime.
     */
    private fun reloadSeason() {
        val renderer = this.renderer
        if (this.customContainer != null) {
            detachSeason()
        }
        if (this.landscapeStub == null && this.isLandRole) {
            this.attachLandscapeStub()
        }
        val prevTask = this.seasonLoadTask
        prevTask?.cancel()
        val seasonId = this.resolveSeasonId()
        this.loadingSeasonId = seasonId
        val task = createSeasonLoadTask(renderer, seasonId)
        task.start()
        this.seasonLoadTask = task
    }

    /**
     * Example: while "a" is loading and "b" is resolved, the "a" task is cancelled. If the shown
     * season is already "b", nothing more happens; otherwise a load of "b" starts. If "b" is
     * already loading, the method returns at once.
     */
    private fun updateSeasonLoading() {
        val seasonId = this.resolveSeasonId()
        val loadingSeasonId = this.loadingSeasonId
        if (loadingSeasonId != null) {
            if (loadingSeasonId == seasonId) {
                return
            }
            val t = seasonLoadTask
            if (t == null) throw IllegalStateException("Required value was null.")
            t.cancel()
            seasonLoadTask = null
        }
        if (this.seasonId == seasonId) {
            return
        }
        val renderer = this.renderer
        if (this.seasonLoadTask != null) {
            throw IllegalStateException("seasonLoadTask is not null, seasonId=$seasonId")
        }
        this.loadingSeasonId = seasonId
        val task = createSeasonLoadTask(renderer, seasonId)
        task.start()
        this.seasonLoadTask = task
    }

    /**
     * The residence is read when the task is created, so changing fileResidence later affects only
     * the next load.
     */
    private fun createSeasonLoadTask(renderer: StageRenderer, seasonId: String): RenderTask {
        val task: RenderTask
        val fileResidence = this.fileResidence
        if (fileResidence == RESIDENCE_ASSETS) {
            task = createAssetsLoadTask(renderer, seasonId)
        } else if (fileResidence == RESIDENCE_SERVER) {
            task = createDownloadTask(renderer, seasonId)
        } else {
            throw IllegalStateException("Unexpected fileResidence=" + this.fileResidence)
        }
        task.onStartSignal.add(this.onSeasonLoadStart)
        task.onFinishCallback = this.onSeasonLoadFinish
        return task
    }

    /**
     * The one-shot listeners mark the downloaded file as used when loading ends and report the
     * task start to the landscape.
     */
    private fun createDownloadTask(renderer: StageRenderer, seasonId: String): RenderTask {
        RuntimeChecks.check()
        val url = "http://appdata.example/landscape/" + this.serverPath
        val filePath = AppdataServer.buildRelativePathForLandscapeResource(this.serverPath + "/" + seasonId)
        val landscapePathInCache = "appdata/landscape/" + this.serverPath
        val task = SpriteTreeDownloadTask(renderer as GlSurfaceRenderer, seasonId, fileVersionIndex, url, landscapePathInCache)
        // Downloads combine trilinear filtering with mipmaps as bit flags, while asset loads use
        // trilinear only.
        task.filter = Texture.FILTER_TRILINEAR or Texture.FILTER_MIPMAPS
        task.onLoadFinish.addOnce(object : EventListener<Any> {
            public override fun onEvent(event: Any) {
                this@SpriteTreeSeasonBook.mainMarkUsedFiles(filePath)
            }
        })
        task.onStartSignal.addOnce(object : EventListener<Event> {
            public override fun onEvent(event: Event) {
                this@SpriteTreeSeasonBook.landscape.contentLoadTaskStart(task)
            }
        })
        return task
    }

    private fun createAssetsLoadTask(renderer: StageRenderer, seasonId: String): RenderTask {
        val path = this.resolveAssetsUrlForSeasonId(seasonId)
        val task = SpriteTreeDiskLoadTask(
                renderer as GlSurfaceRenderer,
                path,
                Texture.FILTER_TRILINEAR
        )
        return task
    }

    private fun resolveAssetsUrlForSeasonId(seasonId: String): String {
        val assetsDir = this.landscape.assetsDir
        val parentAssetsDir = this.assetsDir
        var path = assetsDir
        if (parentAssetsDir != null) {
            path = parentAssetsDir
        }
        return "assets://$path/$seasonId"
    }

    /**
     * When shouldRender() is false, the alpha drops to 0 and rises through onFadeTick. Otherwise
     * the stub is removed at once and the tree shown fully opaque.
     */
    fun fadeInSeason() {
        val stage = this.landscape.stage
        if (stage == null) throw IllegalStateException("Required value was null.")
        if (!stage.renderer.shouldRender()) {
            this.seasonAlpha = 0f
            this.reflectSeasonAlpha()
            if (this.seasonFadeInTimer != null) {
                Logger.report(IllegalStateException("seasonFadeInTimer != null"))
            }
            // Ticks every 16; the increment per tick comes from getDelta(), not this value.
            val timer = DelayTimer(16)
            timer.onTick.add(this.onFadeTick)
            timer.start()
            this.seasonFadeInTimer = timer
        } else {
            if (landscapeStub != null) {
                this.detachLandscapeStub()
            }
            this.seasonAlpha = 1f
            this.reflectSeasonAlpha()
        }
    }

    private fun reflectSeasonAlpha() {
        val customContainer = this.customContainer
        if (customContainer == null) throw IllegalStateException("Required value was null.")
        customContainer.alpha = this.seasonAlpha
    }

    val hasCustomContainer: Boolean
        get() = this.customContainer != null

    /**
     * This must be called before a load task is created, since createSeasonLoadTask reads
     * fileResidence, serverPath and fileVersionIndex at that moment.
     */
    fun setServerResidenceForNativeLandscape(landscape: Landscape, fileVersionIndex: Int) {
        this.fileResidence = RESIDENCE_SERVER
        val info = landscape.requireInfo()
        val landscapeId = info.getId()
        this.serverPath = AppdataServer.resolveNativeLandscapePath(landscapeId)
        this.fileVersionIndex = fileVersionIndex
    }

    companion object {

        /**
         * If the content of the season id displayed is file asset
         */
        const val RESIDENCE_ASSETS = 1
        /**
         * If the content of the season id displayed is a file from server
         */
        const val RESIDENCE_SERVER = 2
    }
}

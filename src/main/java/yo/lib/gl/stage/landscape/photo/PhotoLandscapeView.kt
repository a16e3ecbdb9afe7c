/*
 * Shows a photo-based landscape: a PhotoLoadTask supplies the photo texture and optional mask,
 * depth, parallax and water-mask data, and onPhotoLoadFinish builds a rotated content container
 * around a PhotoSprite. Once the view is attached, afterContentNested puts a reflection and an
 * optional water layer around the content, and fadeIn reveals it, either at once or over a timer
 * while a sky stub covers the land. A ticker listener turns a rotation angle that drives the
 * parallax, and doReflectParallax pushes the radius and offset into the sprite. The load task is
 * created either by doCreatePreloadTask before attach or by doAfterAttach, and a GL context
 * restore reloads everything now or at the next attach.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import android.os.Build
import n5.DebugLog
import files.LandscapeFiles
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import core.Log
import log.Logger
import app.render2.GlSurfaceRenderer
import rs.lib.android.pixi.AndroidTexture
import rs.lib.file.FileDownloadTask
import rs.lib.mp.color.ColorTransforms
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.TimeoutTask
import sky.Sky
import landscape.LandscapeContextDelta
import app.time.DelayTimer
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.effects.water.real.WaterLayerLoadTask
import yo.lib.gl.stage.landscape.LandscapeStubOfSky
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.Reflection
import yo.lib.mp.gl.landscape.model.LandscapeViewInfo
import yo.lib.mp.gl.landscape.model.ParallaxInfo

class PhotoLandscapeView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView(landscape, info) {
    /**
     * Set in doInit from the landscape info id; it is the base for every download URI and
     * directory built by the companion functions.
     */
    private lateinit var landscapeUrl: String
    private var waterLayer: WaterLayer? = null
    private lateinit var reflection: Reflection
    var photoTexture: AndroidTexture? = null
    private var depthTexture: AndroidTexture? = null
    /**
     * Its alpha channel drives doGetLandPointAlpha, and its presence is required for wantSky;
     * disposeContent recycles it.
     */
    var maskBitmap8: Bitmap? = null
        private set
    private var parallaxTexture: AndroidTexture? = null
    private var waterMaskTexture: AndroidTexture? = null
    var photoSprite: PhotoSprite? = null
        private set
    /**
     * Only real changes re-run doReflectParallax, which zeroes the sprite's radius and offset when
     * this is false.
     */
    var isParallaxEnabled = false
        set(value) {
            if (field == value) return
            field = value
            doReflectParallax()
        }
    private var fadeInTimer: DelayTimer? = null
    /**
     * Set when the GL context comes back while the view is detached; doAttach consumes it and
     * reloads content.
     */
    private var glContextRestorePending = false

    var isDebugParallaxAnimation = false
        set(value) {
            if (field == value) return
            field = value
            updateParallaxAnimation()
        }

    /**
     * NaN means no override; any other value replaces the manifest or default speed in
     * updateParallaxAnimation.
     */
    private var debugParallaxSpeedRps = Float.NaN

    var debugParallaxQuality = -1
        set(value) {
            if (field == value) return
            field = value
            updateParallaxQuality()
        }

    /**
     * NaN means the manifest focus (or 0) is used; see findFocus.
     */
    var debugParallaxFocus = Float.NaN
        set(value) {
            if (field == value) return
            field = value
            updateFocus()
        }

    private var debugParallaxRadius: Point? = null

    private var colorTransform: FloatArray = ColorTransforms.create()
    /**
     * Runs from 0 to 1 during a fade-in and is passed as the alpha to the colour transform in
     * updateLight.
     */
    private var contentAlpha = 1f
    private var content: DisplayObjectContainer? = null
    private var landscapeStub: LandscapeStubOfSky? = null
    private var parallaxSpeedRps = 0f
    /**
     * At most one load is tracked; it is cleared when a load succeeds, and cancelled by doDetach
     * or reloadContent.
     */
    private var photoLoadTask: Task? = null

    lateinit var texturedPart: LandscapePart

    /**
     * Parallax rotation angle in degrees
     */
    private var parallaxRotationAngle = 0f

    /**
     * Registered in doAttach and removed in doDetach, so parallax settings follow context changes
     * only while attached.
     */
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            if (delta.affectsParallax()) {
                updateParallaxAnimation()
            }
        }
    }

    private val tick = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // The angle advances by the tick's time. At 0.1 rps a 40 ms tick turns
            // 40 / 1000 * 360 * 0.1 = 1.44 degrees.
            val dt = context.ticker.elapsedMs
            val dAngleInDeg = dt / 1000f * 360f * parallaxSpeedRps
            parallaxRotationAngle += dAngleInDeg
            // The angle in degrees becomes a unit vector on the circle, e.g. 90 degrees gives (0,
            // 1) and 180 degrees gives (-1, 0).
            val nx = cos(parallaxRotationAngle * PI / 180).toFloat()
            val ny = sin(parallaxRotationAngle * PI / 180).toFloat()
            setParallaxRotation(nx, ny)
        }
    }

    /**
     * Registered on renderer.onStart in doStart and removed in doDispose; textures must be rebuilt
     * after a context loss.
     */
    private val onGlContextRestored = object : EventListener<Any> {
        override fun onEvent(value: Any) {
            if (isAttached) {
                reloadContent()
            } else {
                glContextRestorePending = true
            }
        }
    }

    private val onFadeTick = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val fadeTimer = fadeInTimer ?: throw IllegalStateException("Required value was null.")
            // Alpha grows by elapsed time over 600 ms; with 16 ms ticks each step adds about
            // 0.027, so alpha passes 1 on the 38th tick (608 ms).
            contentAlpha += fadeTimer.deltaMs.toFloat() / 600.0f
            // At full alpha the timer is stopped and unhooked and the sky stub is disposed,
            // because the photo now covers it.
            if (contentAlpha > 1.0f) {
                contentAlpha = 1.0f
                fadeTimer.stop()
                fadeTimer.onTick.remove(this)
                fadeInTimer = null
                landscapeStub?.let {
                    it.dispose()
                    landscapeStub = null
                }
            }
            updateLight()
        }
    }

    /**
     * Both listeners are unhooked before anything else, so a failed or cancelled task leaves no
     * callbacks behind.
     */
    private val onPhotoLoadFinish = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as PhotoLoadTask
            task.onStartSignal.remove(onPhotoLoadStart)
            task.onFinishCallback = null
            if (!task.isSuccess()) {
                return
            }
            photoLoadTask = null
            // A load that finishes after disposal is reported with the attach and cancel state and
            // is not installed.
            if (isDisposed) {
                Logger.setValue("attached", isAttached)
                Logger.setValue("cancelled", task.isCancelled())
                Logger.report(IllegalStateException("PhotoLandscapeView is already disposed"))
                return
            }
            val content = DisplayObjectContainer()
            content.name = "land.content"
            this@PhotoLandscapeView.content = content
            val texture = task.texture ?: throw IllegalStateException("Required value was null.")
            photoTexture = texture
            maskBitmap8 = task.maskBitmap8
            depthTexture = task.depthTexture
            parallaxTexture = task.parallaxTexture
            waterMaskTexture = task.waterMaskTexture
            val depthInfo = info.manifest.depthInfo
            // The sprite takes the photo with its optional depth and parallax textures, and the
            // focus is applied before the first render.
            val photoSprite = PhotoSprite(context, depthInfo, texture, depthTexture, parallaxTexture)
            this@PhotoLandscapeView.photoSprite = photoSprite
            photoSprite.setParallaxFocus(findFocus())
            content.addChild(photoSprite)

            updateLandscapeParallaxRadius()

            // set landscape position and size
            val rotation = info.manifest.rotation
            // 360 is handled the same as 0; other multiples of 90 outside 0..360, such as 450 or
            // -90, reach the final else and throw.
            if (rotation % 90 != 0) {
                throw RuntimeException("Rotation must be a multiple of 90, rotation=$rotation")
            }
            // Content rotates about its origin, so the offset shifts the rotated image back to
            // non-negative coordinates; at 90 degrees a point (x, y) maps to (-y, x), and adding
            // the texture height restores x >= 0.
            val offset = Point()
            if (rotation == 0) {
                offset.x = 0f
                offset.y = 0f
            } else if (rotation == 90) {
                offset.x = texture.height.toFloat()
                offset.y = 0f
            } else if (rotation == 180) {
                offset.x = texture.width.toFloat()
                offset.y = texture.height.toFloat()
            } else if (rotation == 270) {
                offset.x = 0f
                offset.y = texture.width.toFloat()
            } else if (rotation == 360) {
                offset.x = 0f
                offset.y = 0f
            } else {
                throw RuntimeException("Unexpected rotation value=$rotation")
            }

            content.rotation = (rotation * PI / 180).toFloat()
            content.x = offset.x
            content.y = offset.y
            // The view size stays the unrotated texture size whatever the rotation.
            width = texture.width.toFloat()
            height = texture.height.toFloat()

            vectorScale = task.scale
            val manifest = info.manifest
            wantSky = manifest.wantSky && maskBitmap8 != null

            // doInit sets this to false, so transforms wait until content dimensions are known.
            readyToTransform = true

            // Content built while detached is kept; doAfterAttach nests it and calls
            // afterContentNested later.
            if (!isAttached) {
                return
            }
            landPart.container.addChild(content)
            afterContentNested()

            landscape.layout()
            (landscape.parent as GlSizedObject).invalidate()
            fadeIn()
        }
    }

    /**
     * Requires content to be set. The reflection goes in at index 0 so it draws behind the photo
     * sprite, and it always receives the sky reflection; the sprite reflection and water setup are
     * added only when a water layer was created in doCreatePreloadTask.
     */
    private fun afterContentNested() {
        val content = content ?: throw IllegalStateException("Required value was null.")
        content.addChildAt(reflection, 0)

        val sky = skyPart.sky
        val skyReflection = Sky.SkyReflection(sky)
        reflection.addItem(skyReflection)

        if (waterLayer != null) {
            val reflection = PhotoSpriteReflection(waterLayer!!, photoSprite ?: throw IllegalStateException("Required value was null."))
            this.reflection.addItem(reflection)
        }
        val waterMaskTexture = waterMaskTexture
        if (waterMaskTexture != null) {
            val waterLayer = waterLayer ?: throw IllegalStateException("Required value was null.")
            // If the mask neither loaded nor has a bitmap, the water layer is disposed and dropped
            // rather than shown without a mask.
            if (waterMaskTexture.isLoaded || waterMaskTexture.bitmap != null) {
                waterLayer.setPhotoTexture(photoTexture)
                waterLayer.setWaterMaskTexture(waterMaskTexture)
                waterLayer.setReflection(reflection)
                waterLayer.x = 0f
                waterLayer.y = 0f
                // The water covers the whole landscape in its unrotated size.
                waterLayer.setSize(width, height)
                val renderer = renderer as GlSurfaceRenderer
                // Subsurface scattering and global foam are limited to API 24 and above.
                // Interactive water also needs an OpenGL ES 3 context.
                val isApi24: Boolean = Build.VERSION.SDK_INT >= 24
                waterLayer.setShowSSS(isApi24)
                waterLayer.setShowBeach(false)
                waterLayer.setShowDeepWater(false)
                waterLayer.setShowLocalFoam(true)
                waterLayer.setShowGlobalFoam(isApi24)
                waterLayer.setShowFoamShadow(false)
                waterLayer.setShowInteractiveWater(isApi24 && renderer.glesVersion >= 3)
                waterLayer.setShowSnow(false)
                this.landPart.container.addChild(waterLayer)
            } else {
                waterLayer.dispose()
                this.waterLayer = null
            }
        }
    }

    /**
     * One time task so should be generated again on content invalidation
     */
    private fun createPhotoLoadTask(): PhotoLoadTask {
        val view = this.view as PhotoLandscapeView
        val task = PhotoLoadTask(view)
        task.onStartSignal.add(onPhotoLoadStart)
        task.onFinishCallback = onPhotoLoadFinish
        return task
    }


    /**
     * Precondition: a stub must exist, otherwise checkNotNull throws.
     */
    private fun detachLandscapeStub() {
        val landscapeStub = landscapeStub
        checkNotNull(landscapeStub) { "myLandscapeStub is null" }
        landscapeStub.dispose()
        this.landscapeStub = null
    }

    /**
     * Precondition: content must exist. Order matters: the fade timer and stub go first so no tick
     * touches disposed content, then the container, then every texture and the mask. The water
     * layer is left alone and is freed only in doDispose.
     */
    private fun disposeContent() {
        val content = content ?: throw IllegalStateException("myContent is null")

        fadeInTimer?.let {
            it.stop()
            it.onTick.remove(onFadeTick)
            this.fadeInTimer = null
        }

        if (this.landscapeStub != null) {
            detachLandscapeStub()
        }

        content.parent?.removeChild(content)
        content.dispose()
        this.content = null

        photoTexture?.let {
            it.dispose()
            photoTexture = null
        }

        maskBitmap8?.let {
            it.recycle()
            maskBitmap8 = null
        }

        depthTexture?.let {
            it.dispose()
            depthTexture = null
        }

        parallaxTexture?.let {
            it.dispose()
            parallaxTexture = null
        }

        waterMaskTexture?.let{
            it.dispose()
            waterMaskTexture = null
        }

    }

    /**
     * Lets the landscape track the load as soon as it starts.
     */
    private val onPhotoLoadStart = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val task = (value as TaskEvent).task
            landscape.contentLoadTaskStart(task)
        }
    }

    /**
     * Drops current content and any in-flight load, then starts a new load whose finish callback
     * rebuilds everything.
     */
    private fun reloadContent() {
        if (content != null) {
            disposeContent()
        }
        photoLoadTask?.cancel()
        val task = createPhotoLoadTask()
        task.start()
        photoLoadTask = task
    }

    /**
     * Three cases: no content and no load, so start one; no content but a load pending, so wait
     * for onPhotoLoadFinish; content loaded while detached, so nest it now and refresh its tint.
     */
    override fun doAfterAttach() {
        super.doAfterAttach()
        this.content ?:let {
            this.photoLoadTask?:let {
                val task = createPhotoLoadTask()
                task.start()
                photoLoadTask = task
            }
            return
        }

        if (content!!.parent == null) {
            this.landPart.container.addChild(content!!)
            this.afterContentNested()
        }

        updateLight()
    }

    /**
     * A GL restore seen while detached is handled here by a full reload.
     */
    override fun doAttach() {
        super.doAttach()
        context.onChange.add(this.onLandscapeContextChange)
        updateParallaxAnimation()
        if ((landscape as PhotoLandscape).isDisposed()) {
            DebugLog.error("landscape is already disposed")
        }

        if (this.glContextRestorePending) {
            this.glContextRestorePending = false
            this.reloadContent()
        }
    }

    /**
     * Preconditions: the manifest must be loaded and no load task may exist yet. The group loads
     * the photo and, if the manifest has water, the water layer; the TimeoutTask wraps it with a
     * 2000 limit.
     */
    override fun doCreatePreloadTask(): Task {
        val result = TaskGroup()
        result.name = "PhotoLand.preloadTask"
        val landscape = landscape as PhotoLandscape
        if (!landscape.isManifestLoaded()) {
            throw IllegalStateException("Manifest is not loaded yet")
        }

        val loadTask = createPhotoLoadTask()
        if (photoLoadTask != null) {
            throw IllegalStateException("Check failed.")
        }
        photoLoadTask = loadTask
        result.add(loadTask)
        val waterConfig = info.manifest.water
        if (waterConfig != null) {
            waterLayer = WaterLayer(this)
            result.add(WaterLayerLoadTask(waterLayer!!))
        }

        return TimeoutTask(2000, result)
    }

    /**
     * Only the in-flight load is cancelled; loaded content stays for the next attach.
     */
    override fun doDetach() {
        photoLoadTask?.let {
            it.cancel()
            photoLoadTask = null
        }
        context.onChange.remove(this.onLandscapeContextChange)
        if (context.ticker.onTick.has(tick)) {
            context.ticker.onTick.remove(tick)
        }
        super.doDetach()
    }

    /**
     * Unlike doDetach, this frees content, textures and the water layer.
     */
    override fun doDispose() {
        val info = landscape.info
        Log.debug("PhotoLand.doDispose(), id=" + info?.id)
        if (renderer.onStart.has(onGlContextRestored)) {
            renderer.onStart.remove(onGlContextRestored)
        }
        if (content != null) {
            disposeContent()
        }
        waterLayer?.dispose()
        waterLayer = null
    }

    /**
     * The global point is mapped into sprite space and the mask's alpha byte is inverted: alpha
     * 255 gives 0, alpha 128 gives about 0.5, and left, right or below the mask the value 0 gives
     * 1. Without a mask or an on-stage sprite the result is 0.
     */
    override fun doGetLandPointAlpha(px: Float, py: Float): Float {
        val photoSprite = photoSprite
        val maskBitmap = maskBitmap8
        if (maskBitmap == null) return 0f
        if (photoSprite != null && photoSprite.isOnStage) {
            tempPoint.set(px, py)
            photoSprite.globalToLocal(tempPoint, tempPoint)
            val x = tempPoint.x.toInt()
            val y = tempPoint.y.toInt()
            // points above the mask read as fully opaque
            val maskValue = if (x < 0 || x >= maskBitmap.width || y >= maskBitmap.height) 0 else if (y < 0) -1 else maskBitmap.getPixel(x, y)
            // For the above-mask value -1, shr 24 and 255 yields 255, so the factor is 0.
            val maskFactor = 1f - (maskValue shr 24 and 255) / 255f
            return maskFactor
        }
        return 0f
    }

    /**
     * The sky part is added before the land part, and the parallax radius starts at zero until a
     * photo is loaded.
     */
    override fun doInit() {
        super.doInit()
        setLandParallaxRadiusVector(0f, 0f)
        readyToTransform = false
        isOwnParallaxAnimation = true
        parallaxFocalLength = 1.0f
        parallaxDistanceToLand = 1000f;
        add(this.skyPart)
        add(this.landPart)
        val landscapeInfo = this.landscape.info ?: throw IllegalStateException("Required value was null.")
        landscapeUrl = landscapeInfo.id ?: throw IllegalStateException("Required value was null.")
        reflection = Reflection(context)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) updateLight()
    }

    /**
     * Does nothing until content exists. The offset is the landscape parallax vector with y
     * negated, and both offset and radius are multiplied by vectorScale and the distance factor g;
     * when parallax is off both are zeroed.
     */
    override fun doReflectParallax() {
        if (content == null) return
        val vector = this.landParallaxRadiusVector
        val scale = this.vectorScale
        var dx = 0f
        var dy = 0f
        val isParallax = context.isParallaxAllowed() && isParallaxEnabled
        val photoSprite = photoSprite ?: throw IllegalStateException("Required value was null.")
        if (isParallax) {
            val leavesVector = this.landParallaxVector
            val distance = this.parallaxDistance
            val g = findParallaxFactorAtDistance(distance)
            if (leavesVector != null) {
                dx = leavesVector.x * scale * g
                dy = -leavesVector.y * scale * g
            }
            photoSprite.setParallaxOffset(dx, dy)
            photoSprite.setParallaxRadius(vector.x * scale * g, vector.y * scale * g)
        } else {
            photoSprite.setParallaxRadius(0f, 0f)
            photoSprite.setParallaxOffset(0f, 0f)
        }
    }

    override fun doStart() {
        renderer.onStart.add(onGlContextRestored)
    }

    /**
     * When the renderer's shouldRender() is true, content shows at full alpha at once and any stub
     * is dropped. Otherwise alpha starts at 0, a 16 ms DelayTimer drives onFadeTick, and a sky
     * stub covers the area below the horizon.
     */
    fun fadeIn() {
        val renderer = this.stage.renderer ?: throw IllegalStateException("Required value was null.")
        if (renderer.shouldRender()) {
            if (landscapeStub != null) {
                landscapeStub!!.dispose()
                landscapeStub = null
            }
            contentAlpha = 1.0f
            updateLight()
            return
        }
        contentAlpha = 0.0f
        updateLight()
        val fadeTimer = DelayTimer(16)
        fadeTimer.onTick.add(this.onFadeTick)
        fadeTimer.start()
        this.fadeInTimer = fadeTimer
        val landscapeStub = LandscapeStubOfSky(view)
        this.landscapeStub = landscapeStub
        // The stub starts one scaled unit above the horizon and reaches the bottom; e.g. height
        // 1000 and horizon 600 give a 400-high stub.
        landscapeStub.y = skyHorizonLevel - 1 * vectorScale
        val height = height - skyHorizonLevel
        landscapeStub.setSize(width, height)
        this.landPart.container.addChildAt(landscapeStub, 0)
    }

    /**
     * The debug focus wins when set, else the manifest focus, else 0.
     */
    private fun findFocus(): Float {
        var focus = this.parallaxInfo?.focus ?: 0.0f
        if (!debugParallaxFocus.isNaN()) focus = debugParallaxFocus
        return focus
    }

    /**
     * Leaves r unchanged when there is no sprite. The panning unit is 5% of the texture width in
     * vector units; e.g. width 2000 at scale 2 gives 50, so radiusFactor (0.5, 0.2) yields (25,
     * 10). A debug radius replaces the manifest factor.
     */
    private fun findLandscapeParallaxRadiusVector(r: Point) {
        if (photoSprite == null) return
        val photoTexture = photoTexture ?: throw IllegalStateException("Required value was null.")
        val scale = vectorScale
        val panningFactor = photoTexture.width / scale * 0.05f
        var x = 0f
        var y = 0f
        val photoInfo = parallaxInfo
        if (photoInfo != null) {
            val parallaxFactor = photoInfo.radiusFactor ?: throw IllegalStateException("Required value was null.")
            x = parallaxFactor.x * panningFactor
            y = parallaxFactor.y * panningFactor
        }
        val debugParallaxRadius = debugParallaxRadius
        if (debugParallaxRadius != null) {
            x = debugParallaxRadius.x * panningFactor
            y = debugParallaxRadius.y * panningFactor
        }
        r.x = x
        r.y = y
    }

    private fun updateFocus() {
        val sprite = photoSprite ?: return
        val focus = findFocus()
        sprite.setParallaxFocus(if (focus.isNaN()) 0.0f else focus)
    }

    /**
     * Uses the shared tempPoint as scratch, then reapplies parallax with the new radius.
     */
    private fun updateLandscapeParallaxRadius() {
        this.findLandscapeParallaxRadiusVector(tempPoint)
        this.setLandParallaxRadiusVector(tempPoint.x, tempPoint.y)
        this.doReflectParallax()
    }

    /**
     * At night the tint is white, so the photo keeps its own colours; by day it takes the context
     * light colour. Alpha is the current fade value.
     */
    private fun updateLight() {
        val content = content ?: return
        val night = info.isNight
        val light = context.light
        val rgb = if (night) 0xFFFFFF else light.rgb
        colorTransform = content.requestColorTransform()
        ColorTransforms.setColor(colorTransform, rgb, contentAlpha)
        content.applyColorTransform()
    }

    /**
     * Read from this view's manifest, while updateParallaxAnimation reads the landscape's default
     * view manifest.
     */
    private val parallaxInfo: ParallaxInfo?
        get() = info.manifest.parallaxInfo

    /**
     * Parallax runs only with its own animation, animation and parallax allowed, and either
     * manifest parallax info or a debug animation with a parallax texture. Speed priority runs
     * from debug, to manifest, to ParallaxInfo.SPEED_RPS. The tick is added at most once, and
     * removing it resets the rotation to (0, 0).
     */
    private fun updateParallaxAnimation() {
        val landscapeInfo = landscape.info ?: throw IllegalStateException("Required value was null.")
        val viewInfo = landscapeInfo.manifest.defaultView
        val parallaxInfo = viewInfo.parallaxInfo
        val want = isOwnParallaxAnimation &&
                context.isAnimationAllowed() &&
                context.isParallaxAllowed() &&
                (parallaxInfo != null || isDebugParallaxAnimation && haveParallaxTexture())

        val pixiTicker = context.ticker
        val ticker = pixiTicker.onTick

        isParallaxEnabled = want

        if (want) {
            this.parallaxSpeedRps = ParallaxInfo.SPEED_RPS
            if (parallaxInfo != null) {
                parallaxSpeedRps = parallaxInfo.speedRps
            }
            if (!this.debugParallaxSpeedRps.isNaN()) {
                parallaxSpeedRps = debugParallaxSpeedRps
            }
            if (!ticker.has(tick)) {
                ticker.add(tick)
            }
        } else {
            if (ticker.has(tick)) {
                ticker.remove(tick)
                setParallaxRotation(0f, 0f)
            }
        }
    }

    private fun updateParallaxQuality() {

    }

    /**
     * Does the landscape have parallax texture
     */
    fun haveParallaxTexture(): Boolean {
        return parallaxTexture != null
    }

    /**
     * Creates file download task for a file of this landscape
     */
    fun createFileDownloadTask(fileName: String): FileDownloadTask {
        var localFileName = fileName
        val landscapeInfo = info
        if (landscapeInfo.id != null) {
            localFileName = landscapeInfo.id + "_" + fileName
        }
        return Companion.createFileDownloadTask(landscapeUrl, localFileName)
    }

    val isContentInstalled: Boolean
        get() = content != null

    fun setDebugParallaxSpeed(debugParallaxSpeedRps: Float) {
        // NaN never equals NaN, so passing NaN always re-runs updateParallaxAnimation.
        if (this.debugParallaxSpeedRps == debugParallaxSpeedRps) return
        this.debugParallaxSpeedRps = debugParallaxSpeedRps
        updateParallaxAnimation()
    }

    /**
     * Values are copied into a Point owned by this view, so the caller's Point can change later
     * without effect.
     */
    fun setDebugParallaxRadius(r: Point?) {
        if (r == null) {
            debugParallaxRadius = null
        } else {
            val radius = debugParallaxRadius ?: Point()
            debugParallaxRadius = radius
            radius.x = r.x
            radius.y = r.y
        }
        updateLandscapeParallaxRadius()
    }

    companion object {
        /**
         * The URI and the target directory both come from the short id parsed from landscapeUrl,
         * so files of one landscape share a directory.
         */
        fun createFileDownloadTask(landscapeUrl: String, fileName: String): FileDownloadTask {
            val uri = createFileDownloadUri(landscapeUrl, fileName)
            val dir = getLandscapeDirForRemoteLandscape(landscapeUrl)
            return FileDownloadTask(uri, dir)
        }

        fun createFileDownloadUri(landscapeUrl: String, fileName: String): String {
            return LandscapeFiles.downloadUri(PhotoLandscape.parseShortId(landscapeUrl), fileName)
        }

        fun getLandscapeDirForRemoteLandscape(landscapeUrl: String): File {
            val shortId = PhotoLandscape.parseShortId(landscapeUrl)
            return File(LandscapeFiles.dir(shortId))
        }

    }

    /**
     * The pivot comes from the water config's horizon level plus reflection shift; the setter only
     * passes through to the base class, and the getter ignores the value it stored.
     */
    private class PhotoSpriteReflection(val waterLayer: WaterLayer, sprite: PhotoSprite) :
        Reflection.SpriteReflection(sprite) {
        override fun getPivotY(): Float {
            return waterLayer.config.horizonLevel + waterLayer.config.reflectionShift
        }

        override fun setPivotY(pivotY: Float) {
            super.setPivotY(pivotY)
        }
    }
}

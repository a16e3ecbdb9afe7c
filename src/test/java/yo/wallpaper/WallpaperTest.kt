/*
 * Runs the wallpaper service's engine under Robolectric and feeds it the creation, surface and
 * visibility calls. It checks landscape loading, resizing, panning, pausing and disposal. State on
 * the GL side is read only through onGl, which queues the block on the surface view's GL thread
 * and pumps both loopers until the result is back. runUntil gives up after 30 s of wall time.
 * After each test the engine is destroyed if it is still live, and the GL looper is quit.
 */
package yo.wallpaper

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Looper
import app.landscape.horses.HorseLandscape
import app.prefs.Preferences
import app.wallpaper.landscape.PhoneLandscapeScreen
import java.io.File
import java.nio.file.Files
import java.time.Duration
import k9.AppContext
import nd.LocationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import yo.host.ServerTest
import standin.gl.ShadowGlSurfaceView

@RunWith(RobolectricTestRunner::class)
class WallpaperTest : ServerTest() {
    private lateinit var engine: Wallpaper.Engine

    /**
     * Creates the service and its engine, and hands the engine a surface, as the system does.
     */
    private fun start() {
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        engine = service.onCreateEngine() as Wallpaper.Engine
        val holder = engine.surfaceHolder
        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800)
        engine.onVisibilityChanged(true)
        // Ready means the stage exists and, on the GL thread, the landscape has initialised. A
        // false from runUntil fails the test here.
        assertTrue(runUntil { engine.isStageReady() && onGl { engine.screenManager.landscapeController.landscapeHost.landscape.isInitialised() } })
    }

    private fun runUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 30000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            // Each pass moves the main looper one 16 ms frame on and runs everything queued on the
            // GL looper. This keeps work handed between the two threads moving.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            shadowOf(glLooper()).idle()
        }
        return true
    }

    private fun glLooper(): Looper = Shadow.extract<ShadowGlSurfaceView>(engine.surfaceView).glLooper

    private fun <T> onGl(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching also stores a thrown exception, so the wait ends either way and getOrThrow
        // rethrows it on the test thread. checkNotNull fails only when the wait timed out first.
        engine.surfaceView.queueEvent { result = runCatching(block) }
        runUntil { result != null }
        return checkNotNull(result).getOrThrow()
    }

    private fun pan(xOffset: Float): Float {
        // An xOffsetStep of 0.25 means five home screen pages. The resulting pan ratio is read
        // back on the GL thread.
        engine.onOffsetsChanged(xOffset, 0f, 0.25f, 0f, 0, 0)
        return onGl { engine.screenManager.landscapeController.landscapeHost.landscape.view.xPanRatio }
    }

    @After
    fun finish() {
        if (::engine.isInitialized) {
            // destructionDisposesEverything destroys the engine itself, so onDestroy is called
            // here only while the renderer is still undisposed.
            if (!engine.renderer.isDisposed) engine.onDestroy()
            runUntil { engine.renderer.isDisposed }
            // The GL looper is quit only after disposal has run on it.
            glLooper().quitSafely()
        }
    }

    @Test
    fun engineStartsLoadsTheLandscapeAndShowsTheWallpaperScreen() {
        start()
        val manager = engine.screenManager
        assertTrue(onGl { manager.screen.getLandscape() } is HorseLandscape)
        assertTrue(onGl { manager.screen.parent == engine.renderer.stage && manager.screen is PhoneLandscapeScreen })
        // The wait screen may hide some frames after loading, so its hiding is awaited rather than
        // read once.
        assertTrue(runUntil { !manager.waitScreenController.screen.isVisible })
    }

    @Test
    fun surfaceResizedAfterTheLandscapeLoadedKeepsRendering() {
        start()
        val screen = engine.screenManager.screen
        engine.onSurfaceChanged(engine.surfaceHolder, PixelFormat.RGBA_8888, 800, 480)
        assertTrue(runUntil { onGl { screen.width == 800f && screen.height == 480f } })
        var frames = 0
        onGl { engine.renderer.onFrameEnd.add { frames++ } }
        // More than one frame end after the resize shows that rendering keeps going rather than
        // stopping after a single frame.
        assertTrue(runUntil { frames > 1 })
    }

    @Test
    fun offsetChangePansTheLandscape() {
        Preferences.putBoolean("wallpaper.parallax", false)
        start()
        assertEquals(1f, pan(1f), 0.001f)
        assertEquals(0.75f, pan(0.5f), 0.001f)
    }

    @Test
    fun visibilityOffAndOnPausesAndResumesRendering() {
        start()
        val host = engine.screenManager.landscapeController.landscapeHost
        engine.onVisibilityChanged(false)
        // Paused, the renderer's frame timer runs (isActive): its frames are suspended once it ends.
        assertTrue(!onGl { host.isContentPlay() } && engine.renderer.isActive)
        engine.onVisibilityChanged(true)
        assertTrue(onGl { host.isContentPlay() } && !engine.renderer.isActive && !engine.renderer.suspended)
    }

    @Test
    fun destructionDisposesEverything() {
        start()
        val landscape = onGl { engine.screenManager.screen.getLandscape() }
        engine.onDestroy()
        // Read on the GL thread, after the disposal queued there has run to its end.
        assertTrue(onGl { landscape.isDisposed && engine.screenManager.screen.isDisposed && engine.renderer.threadController.isDisposed() })
    }

    @Test
    fun panFollowsThePivotAndParallaxOptions() {
        // A photo landscape 200 wide whose portrait pivot sits at a quarter of its width.
        val dir = Files.createTempDirectory("pivot").toFile()
        File(dir, "landscape.ywlj").writeText("""{"name":"Pivot","orientations":{"portrait":{"pivot":{"x":"50"}}}}""")
        val photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        // The JPEG gives the photo its 200 by 100 size.
        File(dir, "photo.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The home location's landscape becomes the temp folder's path, so start opens that
        // folder.
        AppContext.getInstance().landscapeRepository.setLandscapeIdForLocation(LocationManager.HOME, dir.path)
        Preferences.putBoolean("wallpaper.parallax", false)
        start()
        // With parallax off, offset 0 gives the pivot's 0.25 and offset 0.5 gives 0.625, halfway
        // from 0.25 to 1. With the pivot also off, 0.5 gives 0.5.
        assertEquals(0.25f, pan(0f), 0.001f)
        assertEquals(0.625f, pan(0.5f), 0.001f)
        // Preferences changed after start apply to the next pan without restarting the engine.
        Preferences.putBoolean("wallpaper.pivot", false)
        assertEquals(0.5f, pan(0.5f), 0.001f)
        Preferences.putBoolean("wallpaper.parallax", true)
        assertEquals(0f, pan(1f), 0.001f)
    }
}

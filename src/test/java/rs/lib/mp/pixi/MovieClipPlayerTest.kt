/*
 * Steps a moon-shadow AnimatedSubTexture with MovieClipPlayer on the main looper's virtual clock.
 * It checks the frame reached between a start and end frame and counts the listener's end events,
 * first without looping and then with it.
 */
package rs.lib.mp.pixi

import android.os.Looper
import app.scene.MoonView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MovieClipPlayerTest {
    @Test
    fun stepsTheClipToItsEndFrameThenLoopsBack() {
        val host = GlTestHost()
        val atlas = host.loadAtlas("landscape/sky/sky")
        // The clip is built on the GL thread from the atlas. The player then drives it from the
        // main looper.
        val clip = host.onGl { MoonView(atlas).getChildByName("shadow") as AnimatedSubTexture }
        val player = MovieClipPlayer(clip)
        var ends = 0
        player.listener = object : MovieClipPlayer.MovieClipListener {
            override fun onEvent(player: MovieClipPlayer) {
                ends++
            }
        }
        player.setStartFrame(1)
        player.setEndFrame(4)
        player.setUpdatesEnabled(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Without looping, 100 ms leaves the clip on frame 3 with one end reported.
        assertEquals(listOf(3, 1), listOf(clip.getFrameIndex(), ends))
        player.setLoop(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
        // With looping on, another 33 ms takes the clip back to frame 1 and reports a second end.
        assertEquals(listOf(1, 2), listOf(clip.getFrameIndex(), ends))
        player.dispose()
    }
}

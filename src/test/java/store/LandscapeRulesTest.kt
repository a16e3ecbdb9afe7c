/*
 * Checks the landscape model rules that need no running app: season names chosen by month,
 * hemisphere and climate, the light colour and atmosphere worked out from sun elevation and
 * cloudiness, and the frame of the moon's shadow animation for a given phase. The first two tests
 * call the model classes directly. The moon test needs GL, so it loads the sky atlas through
 * GlTestHost and builds the MoonView inside onGl.
 */
package store

import app.scene.MoonView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.AnimatedSubTexture
import rs.lib.mp.pixi.GlTestHost
import season.SeasonMapping
import season.Seasons

@RunWith(RobolectricTestRunner::class)
class LandscapeRulesTest {
    @Test
    fun seasonFollowsDateHemisphereAndClimate() {
        assertEquals("winter", Seasons.forMonth(1, false))
        assertEquals("spring", Seasons.forMonth(4, false))
        assertEquals("summer", Seasons.forMonth(8, false))
        assertEquals("autumn", Seasons.forMonth(11, false))
        // The second argument selects the other hemisphere, so the months' seasons move by half a
        // year: January becomes summer and July becomes winter.
        assertEquals("summer", Seasons.forMonth(1, true))
        assertEquals("winter", Seasons.forMonth(7, true))
        // A climate remaps the calendar season. Under "tropical", winter resolves to summer, and
        // "subtropical" keeps spring. A climate missing from the table gives null, not a fallback
        // season.
        assertEquals("summer", SeasonMapping.resolve(SeasonMapping.table, "tropical", "winter"))
        assertEquals("spring", SeasonMapping.resolve(SeasonMapping.table, "subtropical", "spring"))
        assertNull(SeasonMapping.resolve(SeasonMapping.table, "unknown", "winter"))
    }

    @Test
    fun lightAndAirFollowSunElevation() {
        // The second update argument raised to 1 gives the overcast case. The other arguments vary
        // only the sun's elevation, 40 for day and -20 for night.
        val day = Light().apply { update(40f, 0f) }
        val night = Light().apply { update(-20f, 0f) }
        val overcastDay = Light().apply { update(40f, 1f) }
        assertEquals(0xffffff, day.rgb)
        // Only the lowest (blue) byte is compared. At night it stays under 0x40, and cloud lowers
        // it below the clear day's 0xff.
        assertTrue((night.rgb and 0xff) < 0x40)
        assertTrue((overcastDay.rgb and 0xff) < (day.rgb and 0xff))
        assertFalse(day.isLightOn())
        assertTrue(night.isLightOn())
        val air = Atmosphere().apply { update(-20f, 0f) }
        assertEquals(0x1d314d, air.color)
        // Density grows with the distance passed, so air 10000 away is denser than air 100 away.
        // The colour at distance 0 has a zero top byte, which is its alpha.
        assertTrue(air.getDensityAt(100f) < air.getDensityAt(10000f))
        assertEquals(0, air.getColor(0f) ushr 24)
        // A sun 10 degrees below the horizon already counts as night.
        val environment = Environment().apply { sunElevation = -10f }
        assertTrue(environment.isNight())
    }

    @Test
    fun moonShadowFrameFollowsPhase() {
        val host = GlTestHost()
        val atlas = host.loadAtlas("landscape/sky/sky")
        host.onGl {
            val moon = MoonView(atlas)
            val shadow = moon.getChildByName("shadow") as AnimatedSubTexture
            // The frame is read after each phase update, so the list holds one frame per phase.
            // Each quarter of phase moves the frame down by 4, from 15 at phase 0 to 3 at 0.75.
            val frames = listOf(0f, 0.25f, 0.5f, 0.75f).map { moon.updatePhase(it); shadow.getFrameIndex() }
            assertEquals(listOf(15, 11, 7, 3), frames)
            // Near the end of the cycle (0.97), the shadow gets no frame and is hidden instead.
            moon.updatePhase(0.97f)
            assertFalse(shadow.isVisible)
        }
    }
}

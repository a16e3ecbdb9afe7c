/*
 * Exercises landscapes opened in LandscapeTestHost. Each test makes a host at a given UTC time,
 * opens the horse landscape or a photo landscape written to a temp dir, and drives it with play,
 * setTime, weather and tap. Parts are reached by slash paths through find or inside h.onGl, the
 * way these tests read and change objects of the running landscape. The tests cover the season,
 * sun and moon, clouds, lightning, taps on sprites, the wind model, photo landscapes, walking
 * horses, ghost and smoke, and a sprite tree that fails to load. closeAll after each test releases
 * every host opened.
 */
package yo.lib.gl.stage

import app.landscape.horses.HorseLandscape
import app.lightening.LighteningItem
import app.sky.CloudSheetBase
import java.io.File
import java.nio.file.Files
import kotlin.math.atan2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import rs.lib.mp.pixi.AnimatedSubTexture
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.SpriteTree
import weather.clouds.SkyCloudLayer
import yo.lib.gl.effects.halloween.Ghost
import yo.lib.gl.effects.halloween.Pumpkin
import yo.lib.gl.effects.smoke.HouseSmoke
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory
import yo.lib.gl.stage.landscape.parts.SpriteTreePart
import yo.lib.gl.stage.landscape.parts.airplane.Airplane
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.mp.gl.core.CoreGlStage
import yo.lib.mp.gl.landscape.core.Projector

@RunWith(RobolectricTestRunner::class)
class LandscapeJobsTest {
    /**
     * Runs after every test, also a failed one, so no host outlives its test.
     */
    @After
    fun closeHosts() = LandscapeTestHost.closeAll()

    private fun seasonOf(h: LandscapeTestHost): String? {
        val ground = h.find("land/seasonBook/root/ground_mc/body") as Sprite
        return ground.subTexture?.texture?.name
    }

    @Test
    fun horsesLandscapeShowsItsSeasonAndParts() {
        val h = LandscapeTestHost("2024-07-15T12:00:00Z")
        assertTrue(h.open(HorseLandscape.ID) is HorseLandscape)
        assertEquals("summer", h.context.info.season)
        assertEquals("assets://landscape/horse/summer", seasonOf(h))
        assertNotNull(h.find("land/seasonBook/root/house_mc/smoke"))
        assertNotNull(h.find("land/foreground/root/burdocks"))
        assertNotNull(h.find("sky/sky"))
        // The horses container is only filled once 2600 ms of frames have played.
        h.play(2600)
        assertTrue((h.find("land/seasonBook/root/horses") as DisplayObjectContainer).children.isNotEmpty())
    }

    @Test
    fun seasonChangesWithTheDate() {
        val h = LandscapeTestHost("2024-07-15T12:00:00Z")
        h.open(HorseLandscape.ID)
        // Moving the same host to a winter time must swap the ground texture and show the snow on
        // the house.
        h.setTime("2024-01-15T12:00:00Z")
        assertEquals("winter", h.context.info.season)
        assertEquals("assets://landscape/horse/winter", seasonOf(h))
        assertTrue(h.find("land/seasonBook/root/house_mc/snow")!!.isVisible)
    }

    @Test
    fun sunAndMoonArePlacedAndTheMoonShowsItsPhase() {
        // 25 Jan 2024 is a full moon; at 19:00 in London the moon is up and the sun is down.
        val h = LandscapeTestHost("2024-01-25T19:00:00Z")
        h.open(HorseLandscape.ID)
        // The sky is fetched inside onGl, and the sprites taken from it are reused after setTime
        // below.
        val sky = h.onGl { h.host.landscape.view.skyPart.sky }
        val sun = sky.sunBox.sunSprite
        val moon = sky.moonBox.moonView
        assertFalse(sun.isVisible)
        // y grows downward, so y < bottom means the sprite sits above the bottom edge of the
        // stage.
        val bottom = h.onGl { h.host.height }
        assertTrue(moon.isVisible)
        assertTrue(moon.y < bottom)
        val shadow = moon.getChildByName("shadow") as AnimatedSubTexture
        assertTrue(!shadow.isVisible || shadow.getFrameIndex() == 7)
        // Noon on the same day: the same sun sprite must now be visible and on the stage.
        h.setTime("2024-01-25T12:00:00Z")
        assertTrue(sun.isVisible)
        assertTrue(sun.y < bottom)
    }

    @Test
    fun cloudsFollowTheCloudCover() {
        val h = LandscapeTestHost("2024-07-15T12:00:00Z")
        h.open(HorseLandscape.ID)
        val layer = h.onGl { h.host.landscape.view.skyPart.sky.clouds.cloudLayer as SkyCloudLayer }
        // Each weather call replaces the cover: partlyCloudy gives 4 clouds, overcast 8 and clear
        // none, and the overcast sheet shows only for overcast.
        h.weather("""{"sky":{"clouds":{"value":"partlyCloudy"}}}""")
        assertEquals(4, layer.cloudHost.clouds.size)
        val overcast = h.onGl { h.host.landscape.view.skyPart.sky.overcast.children.first { it is CloudSheetBase } }
        assertFalse(overcast.isVisible)
        h.weather("""{"sky":{"clouds":{"value":"overcast"}}}""")
        assertEquals(8, layer.cloudHost.clouds.size)
        assertTrue(overcast.isVisible)
        h.weather("""{"sky":{"clouds":{"value":"clear"}}}""")
        assertEquals(0, layer.cloudHost.clouds.size)
        assertFalse(overcast.isVisible)
    }

    @Test
    fun scatteredCloudsShowWhenTheForecastBringsClouds() {
        val h = LandscapeTestHost("2024-07-15T12:30:00Z")
        h.open(HorseLandscape.ID)
        val clouds = h.onGl { h.host.landscape.view.skyPart.sky.clouds.scatteredLayer.children.first() }
        // Two one-hour forecast intervals; the host's time falls in the first one, and "forecast"
        // tells the helper which request the JSON stands for.
        fun forecast(early: String, later: String) = h.weather("""{"interval":[
            {"start":"2024-07-15T12:00:00Z","finish":"2024-07-15T13:00:00Z","weather":{"sky":{"clouds":{"value":"$early"}}}},
            {"start":"2024-07-15T13:00:00Z","finish":"2024-07-15T14:00:00Z","weather":{"sky":{"clouds":{"value":"$later"}}}}]}""", "forecast")
        // The scattered clouds show here, with clear now and partlyCloudy in the next hour, but
        // not for clear then clear or overcast then fair.
        forecast("clear", "partlyCloudy")
        assertTrue(clouds.isVisible)
        forecast("clear", "clear")
        assertFalse(clouds.isVisible)
        forecast("overcast", "fair")
        assertFalse(clouds.isVisible)
    }

    @Test
    fun lightningFlashesInAThunderstorm() {
        val h = LandscapeTestHost("2024-07-15T12:00:00Z")
        h.open(HorseLandscape.ID)
        h.weather("""{"sky":{"clouds":{"value":"overcast"},"thunderstorm":{"value":"yes"}}}""")
        val box = h.onGl { h.host.landscape.view.skyPart.sky.lightening }
        var flashed = false
        // Plays up to 20 steps of 100 ms, 2 s at most, and stops checking once a LighteningItem
        // appears in the box.
        repeat(20) { if (!flashed) { h.play(100); flashed = h.onGl { box.children.any { it is LighteningItem } } } }
        assertTrue(flashed)
    }

    @Test
    fun tapOnAnAirplaneMakesItLoop() {
        val h = LandscapeTestHost("2024-07-15T12:00:00Z")
        h.open(HorseLandscape.ID)
        val book = h.find("land/seasonBook/root") as DisplayObjectContainer
        val plane = h.onGl {
            h.host.landscape.specialEvent("spawnAirplane")
            // The airplanes' container is the child of the season root that has no name.
            val planes = book.children.first { it.name == null } as DisplayObjectContainer
            (planes.children.first() as Airplane).also { it.worldX = 500f }
        }
        h.tap(plane)
        // 320 ms of frames after the tap must leave the plane turning.
        h.play(320)
        assertTrue(plane.rotationSpeed > 0f)
    }

    @Test
    fun tapOnThePumpkinTogglesItsLight() {
        val h = LandscapeTestHost("2024-10-31T20:00:00Z")
        h.open(HorseLandscape.ID)
        val pumpkin = (h.find("land/seasonBook/root/pumpkin") as DisplayObjectContainer).getChildByName("pumpkin") as Pumpkin
        val night = pumpkin.container.getChildByName("night")
        // A nonzero width shows the pumpkin's art loaded, so the tap below can hit it.
        assertTrue(pumpkin.width > 0f)
        assertTrue(night.isVisible)
        // Each tap toggles the night light: visible, hidden, visible again.
        h.tap(pumpkin)
        assertFalse(night.isVisible)
        h.tap(pumpkin)
        assertTrue(night.isVisible)
    }

    @Test
    fun windModelChangesTheWindSpeed() {
        val h = LandscapeTestHost("2024-07-15T12:00:00Z")
        h.weather("""{"wind":{"speed":{"value":"8"}}}""")
        // The model gets the host's context, whose wind speed is 8, and starts playing.
        val model = h.onGl { DynamicWindModel().apply { setContext(h.context); play = true } }
        val speeds = HashSet<Float>()
        // The speed moves by the wall-clock time between the model's ticks, which a test's frames
        // hardly take: it is read until it has changed twice.
        assertTrue(h.run.runUntil { speeds.add(h.onGl { model.speed }); speeds.size > 2 })
        // Every reading must stay within 1.7 of the given speed of 8, which is 6.3 to 9.7.
        assertTrue(speeds.all { it in 6.3f..9.7f })
    }

    @Test
    fun photoLandscapeOpensWithItsPhotoAndMask() {
        val dir = Files.createTempDirectory("photo").toFile()
        // wantSky is given as the string "true" and must still come out as true on the view.
        File(dir, "landscape.ywlj").writeText("""{"name":"Lake","defaultView":{"wantSky":"true"}}""")
        bitmap(200, 100, 0xff336699.toInt()).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, File(dir, "photo.jpg").outputStream())
        // A fully transparent PNG mask of the same 200 by 100 size as the photo.
        bitmap(200, 100, 0x00000000).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, File(dir, "mask.png").outputStream())
        val h = LandscapeTestHost("2024-07-15T12:00:00Z")
        // Opened by directory path; the photo texture keeps the JPEG's width of 200.
        val view = h.open(dir.path).view as PhotoLandscapeView
        assertEquals(200, view.photoTexture!!.width)
        assertNotNull(view.maskBitmap8)
        assertTrue(view.wantSky)
        assertNotNull(h.find("land/land.content/photo"))
    }

    @Test
    fun anAnimalThatWalksOffGivesBackItsClips() {
        val h = LandscapeTestHost("2024-07-15T12:00:00Z")
        h.open(HorseLandscape.ID)
        h.play(2600)
        // The horses part is the first WalkingHorsesPart under the land part's first child.
        val horses = h.onGl { h.host.landscape.view.landPart.children.first().children.first { it is WalkingHorsesPart } as WalkingHorsesPart }
        val usage = h.onGl {
            val part = horses.children.first() as WalkingHorsePart
            val source = horses.getHorseSource(part.horse.role)!!
            // usage is a private field, read by reflection before and after the horse leaves; a
            // drop from 3 to 2 gives 1.
            val before = ReflectionHelpers.getField<Int>(source, "usage")
            horses.onExit(part)
            before - ReflectionHelpers.getField<Int>(source, "usage")
        }
        assertEquals(1, usage)
    }

    @Test
    fun aFlappingGhostRisesAndSmokePlaysAgainAfterASmoothStop() {
        val h = LandscapeTestHost("2024-10-31T20:00:00Z")
        h.open(HorseLandscape.ID)
        val risen = h.onGl {
            val view = h.host.landscape.view
            view.projector = Projector(1f)
            val c = DisplayObjectContainer()
            // A bare container with children named body and face serves as the ghost's clip.
            listOf("body", "face").forEach { c.addChild(DisplayObjectContainer().apply { name = it }) }
            val ghost = Ghost(view, c, "ghost").apply { worldZ = 1f }
            ghost.start()
            ghost.wingsFlap()
            // One 100 ms tick right after a wing flap.
            ghost.tick(100)
            // Higher than its bobbing alone would take it
            ghost.worldY < -10 * view.vectorScale
        }
        assertTrue(risen)
        // Smoke built from the Puff2 textures of the shared landscape sprite tree, started
        // smoothly.
        val smoke = h.onGl { HouseSmoke(CoreGlStage.getThreadInstance().coreTexturesRepo.landscapeShareTask.spriteTree!!.getTexturesForKey("Puff2")).apply { smoothStart() } }
        h.play(320)
        h.onGl { smoke.smoothStop() }
        // 1000 ms after smoothStop, play must have turned false by itself.
        h.play(1000)
        assertFalse(h.onGl { smoke.play })
        h.onGl { smoke.setPlay(true) }
        // setPlay(true) must restart the smoke after a smooth stop.
        h.play(320)
        assertTrue(h.onGl { smoke.play })
    }

    @Test
    fun photoLandscapeOpensByUriAndSwaysAtItsSpeed() {
        val dir = Files.createTempDirectory("photo").toFile()
        File(dir, "landscape.ywlj").writeText("""{"name":"Lake","defaultView":{"parallaxInfo":{"speedRps":"0.25","radiusFactor":{"x":"1","y":"1"}}}}""")
        bitmap(200, 100, 0xff336699.toInt()).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, File(dir, "photo.jpg").outputStream())
        val h = LandscapeTestHost("2024-07-15T12:00:00Z")
        val uri = "file://${dir.path}"
        assertEquals(uri, h.onGl { LandscapeLoadTaskFactory.build(h.context, uri).landscapeId })
        val view = h.open(dir.path).view as PhotoLandscapeView
        // Angle of the parallax vector in degrees, from atan2(y, x).
        fun angle() = h.onGl { view.landParallaxVector!!.let { Math.toDegrees(atan2(it.y, it.x).toDouble()) } }
        val a = angle()
        h.play(320)
        // 20 frames of 16 ms at a quarter turn a second
        assertEquals(28.8, (angle() - a + 360) % 360, 3.0)
    }

    @Test
    fun aSpriteTreePartWhoseTreeFailsToLoadStaysEmpty() {
        val h = LandscapeTestHost("2024-07-15T12:00:00Z")
        h.open(HorseLandscape.ID)
        val part = object : SpriteTreePart("assets://landscape/none", "none", null) {
            override fun doCreateContent(spriteTree: SpriteTree) = DisplayObjectContainer()
            override fun doNeedContent() = true
            // content is visible to this subclass, so hasContent exposes it to the test.
            fun hasContent() = content != null
        }
        h.onGl { h.host.landscape.view.landPart.add(part) }
        // 500 ms of frames give the load time to fail; the part must stay attached but with no
        // content.
        h.play(500)
        assertTrue(h.onGl { part.isAttached && !part.hasContent() })
    }

    /**
     * Solid-colour ARGB_8888 bitmap used to write the test photo and mask files.
     */
    private fun bitmap(w: Int, h: Int, color: Int) =
        android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
}

/*
 * Builds a pasture scene with walking horses: doInit creates a LandscapeView, puts a
 * SpriteTreeSeasonBook on its land part and fills it with parts in a fixed order, each tuned with
 * positions and parallax distances. A wind model is always created, and a sound controller only
 * when a sound manager exists; doPlayChange keeps both in step with play state, and doDispose
 * releases them. setupScreenshot and setupVideoCapture replace the walking horses with hand-posed
 * ones. Screenshot "10" on non-phone devices also adds lightning to the sky, and the skyDecorated
 * flag lets doDetach take it away again. The companion's register adds the landscape to
 * LandscapeInfoCollection once.
 */
package app.landscape.horses

import bd.BirdsPart
import range.FloatRange
import config.Config
import host.LandscapeRepository
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart
import yo.lib.gl.effects.newyearTree.NewyearTreePart
import yo.lib.gl.stage.landscape.parts.AirCoveredPart
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart
import yo.lib.gl.stage.landscape.parts.SnowmanPart
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest

class HorseLandscape : Landscape() {

    /**
     * Set only in doInit, so reading this or the other lateinit fields earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var house: HousePart
    lateinit var foreground: FlowerForegroundPart
    lateinit var balloonsPart: BalloonsPart

    /**
     * Assigned only when context.soundManager is non-null, which is why every later use first
     * checks isInitialized.
     */
    private lateinit var soundController: SoundController
    private lateinit var windModel: DynamicWindModel
    private lateinit var horseHostPart: WalkingHorsesPart
    /**
     * True between addSkyDecorations and removeSkyDecorations, so lightning is never added twice
     * and is removed only when present.
     */
    private var skyDecorated = false

    override fun doInit() {
        val view = LandscapeView(this)
        this.view = view
        view.parallaxFocalLength = 1f
        view.parallaxDistanceToLand = 500f
        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        view.landPart.add(seasonBook)


        windModel = DynamicWindModel()
        windModel.setContext(context)
        // Starts from the current isPlay value; doPlayChange updates it after that.
        windModel.play = isPlay

        // balloons part
        balloonsPart = BalloonsPart("balloons", "trees_mc")
        // Ground level is given in vector units and scaled to the view, e.g. with vectorScale 2 it
        // becomes 855 * 2 = 1710.
        balloonsPart.groundLevel = 855 * view.vectorScale
        seasonBook.add(balloonsPart)


        // parallax part
        seasonBook.add(ParallaxPart())


        // single tree
        val singleTreePart = SingleTreePart("singleTreeContainer_mc")
        singleTreePart.parallaxDistance = 500f
        seasonBook.add(singleTreePart)

        // house
        house = HousePart("house_mc")
        // HousePart.DEFAULT_DISTANCE is shared by the house, mid trees, distant fence and garland,
        // and is also passed to the new-year tree constructor, so changing it moves all of them
        // together.
        house.parallaxDistance = HousePart.DEFAULT_DISTANCE
        seasonBook.add(house)
        //==== mid trees
        val midTreesPart = StaticObjectPart("trees_mc", HousePart.DEFAULT_DISTANCE)
        midTreesPart.parallaxDistance = HousePart.DEFAULT_DISTANCE
        midTreesPart.snowInWinter = true
        seasonBook.add(midTreesPart)

        //==== distant fence
        val fencePart = StaticObjectPart("distantFence_mc", HousePart.DEFAULT_DISTANCE)
        fencePart.parallaxDistance = HousePart.DEFAULT_DISTANCE
        seasonBook.add(fencePart)

        // ground
        val groundPart = AirCoveredPart("ground_mc", 50f, 1000f)
        // setDistance and parallaxDistance are separate settings here: 5000 for the part's
        // distance, 500 for parallax.
        groundPart.setDistance(5000f)
        groundPart.parallaxDistance = 500f
        seasonBook.add(groundPart)
        groundPart.snowInWinter = true

        // horses
        horseHostPart = WalkingHorsesPart("horses")
        // setupScreenshot and setupVideoCapture read areas[0] and cast it to HorseWalkingArea, so
        // this area must stay first in the list.
        horseHostPart.areas = arrayListOf(HorseWalkingArea(80f, 820f, 860f, -150f, 1050f))
        horseHostPart.setDistance(500f)
        horseHostPart.parallaxDistance = 500f
        seasonBook.add(horseHostPart)

        // new year tree
        val newyearTree = NewyearTreePart(HousePart.DEFAULT_DISTANCE, "newyearTree", null)
        newyearTree.vectorX = 630f
        newyearTree.vectorY = 910f
        newyearTree.scale = 1.3f
        newyearTree.parallaxDistance = 700f
        seasonBook.add(newyearTree)

        // foreground part - burdocks
        foreground = FlowerForegroundPart("foreground")
        foreground.assetsDir = "landscape/foreground/burdocks"
        foreground.parallaxDistance = 300f
        // Unlike the other parts, the foreground goes straight onto view.landPart rather than into
        // the season book.
        view.landPart.add(foreground)


        // birds
        val horseBirdsPart = BirdsPart(300f, "birds", "trees_mc")
        horseBirdsPart.kind = "crow"
        horseBirdsPart.vectorHeight = 125f
        seasonBook.add(horseBirdsPart)

        // snowman
        val snowman = SnowmanPart("snowman")
        snowman.vectorX = 330f
        snowman.vectorY = 930f
        seasonBook.add(snowman)
        snowman.parallaxDistance = 500f

        // airplanes
        val airPlanesPart = AirplanesPart()
        airPlanesPart.yRange = FloatRange(550f, 750f)
        airPlanesPart.distanceRange = FloatRange(1200f, 2000f)
        seasonBook.add(airPlanesPart)

        //===== garland
        val garlandPart = GarlandPart("garland_mc")
        garlandPart.parallaxDistance = HousePart.DEFAULT_DISTANCE
        seasonBook.add(garlandPart)
        //
        // halloween pumpkin
        //
        val pumpkinPart = HalloweenPumpkinPart(1000f)
        pumpkinPart.parallaxDistance = 500f
        pumpkinPart.x = 340f
        pumpkinPart.y = 930f
        pumpkinPart.scaleRadiusPercent = .10f
        pumpkinPart.identityScale = .75f
        seasonBook.add(pumpkinPart)
        // Checked once at init, so enabling winter effects later does not add this part.
        if (context.winterEffects.isEnabled()) {
            seasonBook.add(WinterEffectPart())
        }

        // The controller receives the same wind model, copies the current play state, and starts
        // at once.
        if (context.soundManager != null) {
            val soundController = SoundController(context, windModel)
            this.soundController = soundController
            soundController.play = isPlay
            soundController.start()
        }
    }

    override fun doDetach() {
        // Lightning exists only if a "10" screenshot added it, so removal is skipped otherwise.
        if (skyDecorated) {
            removeSkyDecorations()
        }
        super.doDetach()
    }

    override fun doDispose() {
        // windModel is always created in doInit, so it is disposed without a check, while the
        // sound controller may never have been made.
        windModel.dispose()
        if (this::soundController.isInitialized) soundController.dispose()
        super.doDispose()
    }

    override fun doPlayChange(viewPlay: Boolean) {
        windModel.play = viewPlay
        // Both play flags follow the view's state so wind and sound pause and resume together.
        if (this::soundController.isInitialized) soundController.play = viewPlay
    }

    /**
     * Clears the live horses and places three posed ones for shot "0" or "1". Any other id leaves
     * the herd empty and just runs the callback. On the non-phone path, id "10" delays the
     * callback until the sky lightning is in place.
     */
    override fun setupScreenshot(shotId: String, callback: Runnable) {
        val horseWalkingArea = horseHostPart.areas[0] as HorseWalkingArea
        // Empties the host's container before horses are added, so earlier horses do not appear in
        // the shot.
        horseHostPart.container.removeChildren()
        val vectorScale = view.vectorScale
        if (Config.phone) {
            if (shotId == "0") {
                var horsePart: WalkingHorsePart = horseHostPart.createHorsePart(0, horseWalkingArea)
                horseHostPart.add(horsePart)
                var horse = horsePart.horse
                // The !! throws NullPointerException if the horse's trackStack has no track with
                // this name.
                var track = horse.trackStack.selectTrackByName("start_walk_head_down_left")!!
                // Jumping to the track's end shows the horse in that track's final pose instead of
                // mid-animation.
                track.gotoEnd()
                // Positions are in vector units and scaled to the view, e.g. vectorScale 2 puts
                // this horse at x = 164.18.
                horse.worldX = 82.089554f * vectorScale
                horse.worldY = vectorScale * 860.44775f
                horsePart = horseHostPart.createHorsePart(1, horseWalkingArea)
                horseHostPart.add(horsePart)
                horse = horsePart.horse
                track = horse.trackStack.selectTrackByName("start_walk_left")!!
                // Showing a fixed frame of the walk clip gives the same mid-stride pose in every
                // shot.
                track.clip.gotoFrame(11)
                horse.direction = 1
                horse.worldX = 820.8955f * vectorScale
                horse.worldY = vectorScale * 860.44775f
                horsePart = horseHostPart.createHorsePart(1, horseWalkingArea)
                horseHostPart.add(horsePart)
                horse = horsePart.horse
                // The result is unused and has no !!, so a missing "graze_left" track does not
                // throw here.
                horse.trackStack.selectTrackByName("graze_left")
                horse.direction = 1
                horse.worldX = 671.6418f * vectorScale
                horse.worldY = vectorScale * 895.52234f
                // Multiplies whatever scale createHorsePart gave, making this horse 1.5 times its
                // default size.
                horse.scale *= 1.5f
            } else if (shotId == "1") {
                var horsePart: WalkingHorsePart = horseHostPart.createHorsePart(0, horseWalkingArea)
                horseHostPart.add(horsePart)
                var horse = horsePart.horse
                val track = horse.trackStack.selectTrackByName("start_walk_head_down_left")!!
                track.gotoEnd()
                horse.worldX = 320.8955f * vectorScale
                horse.worldY = vectorScale * 869.40295f
                horsePart = horseHostPart.createHorsePart(1, horseWalkingArea)
                horseHostPart.add(horsePart)
                horse = horsePart.horse
                horse.trackStack.selectTrackByName("graze_left")
                horse.worldX = 82.089554f * vectorScale
                horse.worldY = 873.1343f * vectorScale
                horse.scale *= 1.3f
                horsePart = horseHostPart.createHorsePart(1, horseWalkingArea)
                horseHostPart.add(horsePart)
                horse = horsePart.horse
                horse.trackStack.selectTrackByName("graze_left")
                horse.direction = 1
                horse.worldX = 783.5821f * vectorScale
                horse.worldY = vectorScale * 860.44775f
            }
            // The phone path returns here, so shot "10" never reaches the sky-decoration step on
            // phones.
            callback.run()
            return
        }
        if (shotId == "0") {
            var horsePart: WalkingHorsePart = horseHostPart.createHorsePart(0, horseWalkingArea)
            horseHostPart.add(horsePart)
            var horse = horsePart.horse
            var track = horse.trackStack.selectTrackByName("start_walk_head_down_left")!!
            track.gotoEnd()
            horse.worldX = 253.73134f * vectorScale
            horse.worldY = 865.67163f * vectorScale
            horsePart = horseHostPart.createHorsePart(1, horseWalkingArea)
            horseHostPart.add(horsePart)
            horse = horsePart.horse
            track = horse.trackStack.selectTrackByName("start_walk_left")!!
            track.clip.gotoFrame(11)
            horse.direction = 1
            horse.worldX = 708.9552f * vectorScale
            horse.worldY = 860.44775f * vectorScale
            horse.scale *= .9f
            horsePart = horseHostPart.createHorsePart(1, horseWalkingArea)
            horseHostPart.add(horsePart)
            horse = horsePart.horse
            horse.trackStack.selectTrackByName("graze_left")
            horse.direction = 1
            horse.worldX = 634.32837f * vectorScale
            horse.worldY = 880.597f * vectorScale
            horse.scale *= 1.1f
        } else if (shotId == "1") {
            var horsePart: WalkingHorsePart = horseHostPart.createHorsePart(0, horseWalkingArea)
            horseHostPart.add(horsePart)
            var horse = horsePart.horse
            var track = horse.trackStack.selectTrackByName("start_walk_head_down_left")!!
            track.gotoEnd()
            horse.worldX = 320.8955f * vectorScale
            horse.worldY = 869.40295f * vectorScale
            horsePart = horseHostPart.createHorsePart(1, horseWalkingArea)
            horseHostPart.add(horsePart)
            horse = horsePart.horse
            track = horse.trackStack.selectTrackByName("start_walk_left")!!
            track.clip.gotoFrame(11)
            horse.direction = 1
            horse.worldX = 708.9552f * vectorScale
            horse.worldY = 860.44775f * vectorScale
            horse.scale *= .9f
            horsePart = horseHostPart.createHorsePart(1, horseWalkingArea)
            horseHostPart.add(horsePart)
            horse = horsePart.horse
            horse.trackStack.selectTrackByName("graze_left")
            // This horse uses direction 2, while every other posed horse in this class uses 1.
            horse.direction = 2
            horse.worldX = 634.32837f * vectorScale
            horse.worldY = 880.597f * vectorScale
            horse.scale *= 1.1f
        }
        if ("10" == shotId) {
            // The callback runs from whenSkyReady, possibly later, once the lightning atlas has
            // loaded.
            whenSkyReady(callback)
            return
        }
        callback.run()
    }

    // Adds the sky decorations once the lightning atlas is loaded, then runs the callback
    private fun whenSkyReady(callback: Runnable) {
        // checkNotNull throws IllegalStateException if the view has no sky part.
        val skyPart = checkNotNull(view.skyPart)
        val sky = skyPart.sky
        val lightening = sky.lightening

        // If the atlas is already loaded, decorations are added and the callback runs at once,
        // within this call.
        if (lightening.isAtlasReady()) {
            addSkyDecorations()
            callback.run()
            return
        }
        val task = lightening.loadAtlas()
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                // The listener removes itself on the first finish event, so decorations and
                // callback run only once per load.
                task.onFinishSignal.remove(this)
                addSkyDecorations()
                callback.run()
            }
        })
    }

    private fun addSkyDecorations() {
        // Repeated calls, for example from several "10" shots, leave the existing lightning in
        // place.
        if (skyDecorated) return
        val skyPart = checkNotNull(view.skyPart)
        val sky = skyPart.sky
        val lightening = sky.lightening
        val lightningsPart = lightening.createLightening(5)
        lightening.addChild(lightningsPart)

        val vectorScale = view.vectorScale
        // Centres the body 180 scaled units left of the sky's middle, e.g. sky width 1000,
        // vectorScale 1, body width 100 gives 500 - 180 - 50 = 270.
        lightningsPart.x = (sky.width * .5f - 180 * vectorScale - lightningsPart.getBody().width / 2)
        // Tablet is tested first, so if both flags are true the tablet lift of 250 wins. Other
        // devices get no lift.
        val phoneLiftUp = when {
            Config.tablet -> 250f
            Config.phone -> 180f
            else -> 0f
        }
        // For a tablet with vectorScale 1: -40 - 250 = -290, which raises the lightning above the
        // sky origin.
        lightningsPart.y = (-40 * vectorScale - phoneLiftUp * vectorScale)
        val lightening2 = lightening.createLightening(2)
        lightening.addChild(lightening2)
        lightening2.x = (sky.width * .5f - 120 * vectorScale - lightening2.getBody().width / 2)
        // The second bolt sits 80 scaled units below the first, and its centre is 60 units further
        // right.
        lightening2.y = 40 * vectorScale - phoneLiftUp * vectorScale
        skyDecorated = true
    }

    private fun removeSkyDecorations() {
        val skyPart = checkNotNull(view.skyPart)
        // Removes every child of the lightning container, not just the two bolts added above, then
        // clears the flag so they can be added again.
        skyPart.sky.lightening.removeChildren()
        skyDecorated = false
    }

    override fun setupVideoCapture(trackId: String) {
        val horseWalkingArea = horseHostPart.areas[0] as HorseWalkingArea
        // Removes the current horses through the host part before two posed horses are created.
        horseHostPart.removeAll()
        var horsePart: WalkingHorsePart = horseHostPart.createHorsePart(0, horseWalkingArea)
        horseHostPart.add(horsePart)
        var horse = horsePart.horse
        var track = horse.trackStack.selectTrackByName("start_walk_head_down_left")!!
        track.gotoEnd()
        val vectorScale = view.vectorScale
        horse.worldX = 82.089554f * vectorScale
        horse.worldY = 860.44775f * vectorScale
        // Called only after the track and position are set, for each posed horse.
        horsePart.browse()
        horsePart = horseHostPart.createHorsePart(1, horseWalkingArea)
        horseHostPart.add(horsePart)
        horse = horsePart.horse
        track = horse.trackStack.selectTrackByName("start_walk_left")!!
        track.clip.gotoFrame(11)
        horse.direction = 1
        horse.worldX = 820.8955f * vectorScale
        horse.worldY = 860.44775f * vectorScale
        horsePart.browse()
    }

    companion object {
        /**
         * Reuses the repository's native landscape id, so this landscape is found under that id.
         */
        const val ID = LandscapeRepository.NATIVE_LANDSCAPE_ID

        /**
         * Makes the landscape known by its id.
         */
        @JvmStatic
        fun register() {
            // An existing entry is left alone, so calling register more than once changes nothing.
            if (LandscapeInfoCollection.get(ID) != null) return
            val info = LandscapeInfo(ID)
            // The view manifest is built from an empty JSON object.
            info.manifest = LandscapeManifest("Horses", LandscapeViewManifest(JsonObject(emptyMap())))
            // Each call to the builder creates a new HorseLandscape, so instances are never
            // shared.
            info.landscapeBuilder = { HorseLandscape() }
            LandscapeInfoCollection.put(info)
        }
    }
}

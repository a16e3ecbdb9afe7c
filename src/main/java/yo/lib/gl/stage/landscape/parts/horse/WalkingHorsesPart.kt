/*
 * Keeps one or two animals (role 0 from the horse atlas, role 1 from the cow atlas) walking
 * through the landscape's walking areas, and removes them all in winter. doInit creates one atlas
 * load task per role; requestHorseSource turns a finished atlas into a HorseSource, caches it in
 * horseSources and hands it to a callback, either at once or after the load finishes. On attach
 * the cached sources are copied into `sources`; if role 0 is missing, preloadIgnitionTimer later
 * requests a random role and onMovieClipVectorSourceReady stores it. updateNextSpawn starts or
 * stops spawnTimer from play state, season, loaded sources and child count. Each child takes a
 * movie clip set from its role's source and releases it on exit, removal or detach.
 */
package yo.lib.gl.stage.landscape.parts.horse

import random.RandomUtils
import h6.HorseSource
import app.time.DelayTimer
import core.DpiIds
import m6.RuntimeFlags
import config.Config
import n5.DebugLog
import rs.lib.android.pixi.AndroidTexture
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.ParallelTask
import rs.lib.mp.task.Task
import util.ObjectUtils
import landscape.LandscapeContextDelta
import yo.lib.gl.animals.horse.Horse
import yo.lib.mp.gl.landscape.core.LandscapePart

class WalkingHorsesPart(id: String, constructClassId: String? = null) : LandscapePart(id, constructClassId) {
	// landscape model variables
	lateinit var areas: ArrayList<HorseWalkingArea>

	/**
	 * Cache indexed by role (0 or 1), filled only by the private requestHorseSource and disposed
	 * in doDispose.
	 */
	lateinit var horseSources: Array<HorseSource?>

	/**
	 * Divided by the texture's dpi ratio in createHorsePart before it reaches each child.
	 */
	var distanceScale = 1f

	// private stuff
	private var roleToPreload = -1

	/**
	 * Its tick runs tickIgnitePreload, which requests the source for roleToPreload.
	 */
	private val preloadIgnitionTimer = DelayTimer(FIRST_PRELOAD_IGNITION_DELAY, 1)

	/**
	 * Once this reaches 1, addHorsePart no longer picks role 1 by chance; it picks role 1 only
	 * when no role-0 source exists.
	 */
	private var cowCount = 0

	/**
	 * The second role-0 animal gets a different name and color.
	 */
	private var horseCount = 0

	/**
	 * Runs tickSpawn; updateNextSpawn replaces its delay before each start.
	 */
	private val spawnTimer = DelayTimer(SECOND_PRELOAD_IGNITION_DELAY, 1)

	/**
	 * Counts replies to the two requests made in doCreatePreloadTask, including null replies, and
	 * completes rolesLoadedTask on the second.
	 */
	private val onRoleLoaded = HorseSource.Callback {
		roleLoadedCount++
		if (roleLoadedCount == 2) {
			rolesLoadedTask.done()
		}
	}

	private lateinit var rolesLoadedTask: ParallelTask

	private var roleLoadedCount = 0

	/**
	 * Sources this part spawns from, indexed by role; a null entry means that role cannot be
	 * spawned yet.
	 */
	private var sources = arrayOfNulls<HorseSource?>(2)

	private val tickIgnitePreload = object : EventListener<Event> {
		override fun onEvent(event: Event?) {
			// -1 means no role is waiting, for example because the source already arrived.
			if (roleToPreload == -1) {
				DebugLog.log("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
				return
			}
			requestHorseSource(roleToPreload, onMovieClipVectorSourceReady)
		}
	}

	/**
	 * Ignores replies after detach or a failed atlas load; clearing roleToPreload stops a later
	 * tick from requesting the same role again.
	 */
	private val onMovieClipVectorSourceReady = HorseSource.Callback { source ->
		if (!isAttached) {
			return@Callback
		}
		if (source == null) {
			return@Callback
		}
		if (roleToPreload == -1) {
			DebugLog.log("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
			return@Callback
		}
		sources[roleToPreload] = source
		roleToPreload = -1
		if (!canLive()) {
			return@Callback
		}
		// A new source can raise the child limit or allow spawning at all, so the timer is
		// rechecked.
		updateNextSpawn()
	}

	private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>

	private val tickSpawn = object : EventListener<Event> {
		override fun onEvent(event: Event?) {
			// While frozen, no animal is added and the timer is not rescheduled.
			if (RuntimeFlags.frozen) {
				return
			}
			spawnEntrance()
			// Restarts the timer with a longer delay, or stops it once the child limit is reached.
			updateNextSpawn()
		}
	}

	private fun addHorsePart(): WalkingHorsePart {
		var area: HorseWalkingArea? = null
		if (children.size != 0) {
			area = (children[0] as WalkingHorsePart).getArea()
		}
		var randomIndex = RandomUtils.randomInt(0, areas.size - 1)
		var a = areas[randomIndex]
		// avoid placing the new animal in the same area as the existing one
		if (area != null && a == area && areas.size > 1) {
			a = areas[if (randomIndex == 0) 1 else 0]
		}
		val haveHorse = sources[0] != null
		val haveCow = sources[1] != null
		var haveCowSource = haveCow
		if (cowCount == 1) {
			haveCowSource = false;
		}
		// select a new horse or cow to spawn
		var role: Int
		if (!haveHorse || (Math.random() < .5 && haveCowSource)) {
			cowCount++
			role = 1
		}
		else {
			horseCount++
			role = 0
		}
		val part = createHorsePart(role, a)
		add(part)
		// Later branches override earlier ones, so the alternative-colors option wins over the
		// second-animal and the 5% random choices.
		var color = 0xFFFFFF
		when (role) {
			0 -> {
				part.setHorseName("Millie")
				if (horseCount == 2) {
					part.setHorseName("Franky")
					color = 0xe5e4e4
				}
				if (Math.random() < .05) {
					part.setHorseName("Oilly")
					color = 0x555555
				}
				if (context.model.getOptions().isAlternativeColors()) {
					part.setHorseName("Billy")
					color = 0xbf9260
					if (horseCount == 2) {
						part.setHorseName("Washy")
						color = 0xedbe8a
					}
				}
			}
			1 -> {
				part.setHorseName("Marfa")
			}
		}

		part.setColor(color)
		return part
	}

	private fun canLive(): Boolean {
		// The only season in which no animal lives is winter.
		return !ObjectUtils.equal(context.info.season, "winter")
	}

	private fun haveSource(): Boolean {
		return sources[0] != null || sources[1] != null
	}

	private fun initHorseTasks() {
		var dpiId = -1
		val dpiLevel = Config.dpiLevel
		// Dpi levels 2 to 4 load the atlases with dpi id 3; other levels leave -1.
		if (dpiLevel == 4 || dpiLevel == 3 || dpiLevel == 2) {
			dpiId = 3
		}
		horseAtlasTasks = arrayOfNulls(2)
		horseSources = arrayOfNulls(2)
		// create horse atlases loader
		var atlasTask = TextureAtlasLoadTask(getRenderer(), "landscape/share/animal/horse", Texture.FILTER_BILINEAR)
		atlasTask.dpiId = dpiId
		horseAtlasTasks[0] = atlasTask
		// create cow atlases loader
		atlasTask = TextureAtlasLoadTask(getRenderer(), "landscape/share/animal/cow", Texture.FILTER_BILINEAR)
		atlasTask.dpiId = dpiId
		horseAtlasTasks[1] = atlasTask
	}

	private fun populate() {
		var pairs = 0
		if (sources[0] != null) {
			pairs += areas.size
		}
		addHorsePart().walkIn()
	}

	fun removeAll() = removeAllChildren()

	/**
	 * Returns early when no source exists; the loop relies on dispose removing the part from
	 * children, and the clip set is released before disposing.
	 */
	private fun removeAllChildren() {
		if (!haveSource()) {
			return
		}
		while (children.size != 0) {
			val horsePart = children[children.size - 1] as WalkingHorsePart
			val role = horsePart.getHorse().getRole()
			val horseSource = checkNotNull(sources[role])
			horseSource.releaseMcSet()
			horsePart.dispose()
		}
	}

	/**
	 * In case we do not have the needed source, schedule one. after timer, start async request for load.
	 */
	private fun scheduleSecondRolePreload(role: Int) {
		// Does nothing when the role's source is cached; otherwise it records the role and
		// restarts the ignition timer, 100 ms in debug and 1000 ms otherwise.
		if (role == -1) {
			DebugLog.warn("scheduleSecondRolePreload() role is -1, skipped")
			return
		}
		val source = getHorseSource(role)
		if (source != null) {
			return
		}
		roleToPreload = role
		var ignitionDelay = if (RuntimeFlags.debug) 100L else 1000L
		preloadIgnitionTimer.setDelay(ignitionDelay)
		preloadIgnitionTimer.reset()
		preloadIgnitionTimer.start()
	}

	private fun spawn() {
		val part = addHorsePart()
		// Unlike spawnEntrance, the animal appears at a random spot and starts browsing instead of
		// walking in.
		part.randomisePositionDirection()
		part.browse()
	}

	private fun spawnEntrance() {
		var part = addHorsePart()
		part.walkIn()
	}

	private fun totalUpdate() {
		if (!canLive()) {
			removeAllChildren()
		}

		updateNextSpawn()
	}

	private fun updateNextSpawn() {
		// A second animal is allowed only with a role-0 source and either several areas or one
		// area whose entrances are equal; one area with different entrances keeps the limit at 1.
		var doSpawn = sources[0] != null && (areas.size != 1 || areas[0].leftEntrance == areas[0].rightEntrance)
		var maxChildren = if (doSpawn) 2 else 1
		doSpawn = isPlay() && haveSource() && canLive() && children.size < maxChildren
		// When the timer already matches the wanted state it is left alone, so a running timer
		// keeps its old delay.
		if (doSpawn == spawnTimer.isRunning()) {
			return
		}

		if (!doSpawn) {
			spawnTimer.stop()
			return
		}

		// The first animal comes after 1 s; later ones after 10 to 60 s, e.g. 23.5 s gives 23500
		// ms.
		var delay = 1000L
		if (children.size > 0) {
			val seconds = RandomUtils.randomFloat(10f, 60f)
			delay = (seconds * 1000).toLong()
		}

		if (!RuntimeFlags.frozen) {
			spawnTimer.setDelay(delay)
			spawnTimer.reset()
			spawnTimer.start()
		}
	}

	fun createHorsePart(role: Int, area: HorseWalkingArea): WalkingHorsePart {
		// Callers must ensure the role's own source is loaded; checkNotNull fails otherwise.
		if (!haveSource()) throw IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped")
		val horseSource = checkNotNull(sources[role])
		val mcSet = horseSource.requestMcSet() ?: throw RuntimeException("mcSet is null")
		// Names follow the current child count, so the first child is "horse1".
		val horseCount = children.size
		val part = WalkingHorsePart(this, area, role, mcSet, "horse" + (horseCount + 1))
		part.setDistance(getDistance())

		var dpiScale = 1f
		// If idToScale(3) were twice idToScale(1), dpiScale would be 2 and a distanceScale of 1
		// would pass 0.5 to the part.
		val texture = mcSet[0].frames[0].texture as AndroidTexture
		val dpiId = texture.dpiId
		if (dpiId != -1) {
			dpiScale = DpiIds.idToScale(dpiId) / DpiIds.idToScale(1)
		}
		val horse = part.getHorse()
		part.setDistanceScale(distanceScale / dpiScale)
		val vectorScale = this.vectorScale
		horse.setWorldY(area.y * vectorScale)

		return part
	}


	override fun doAttach() {
		// initially, choose a source we want to preload
		var roleToPreload = if (Math.random() < 0.5) 0 else 1
		if (WalkingHorsePart.DEBUG_WALK_IN) {
			roleToPreload = 1
		}
		sources[0] = getHorseSource(0)
		sources[1] = getHorseSource(1)

		if (sources[0] == null) {
			if (roleToPreload == -1) {
				DebugLog.warn("role is -1")
			}
			this.roleToPreload = roleToPreload
			preloadIgnitionTimer.onTick.add(tickIgnitePreload)
			preloadIgnitionTimer.start()
		}
		// Populates at once only when a source is already cached and the season allows.
		if (canLive() && haveSource() && !RuntimeFlags.frozen) {
			populate()
		}

		spawnTimer.onTick.add(tickSpawn)
		updateNextSpawn()
	}

	/**
	 * Only frozen or preload-all runs load both roles up front, through a task done after both
	 * replies; otherwise null is returned and loading happens after attach.
	 */
	override fun doCreatePreloadTask(): Task? {
		if (!RuntimeFlags.frozen && !RuntimeFlags.preloadAll) {
			return null
		}
		rolesLoadedTask = ParallelTask()
		requestHorseSource(0, onRoleLoaded)
		requestHorseSource(1, onRoleLoaded)
		return rolesLoadedTask
	}

	override fun doDetach() {
		// Children are removed first so their clip sets go back to sources that still exist.
		removeAllChildren()
		preloadIgnitionTimer.onTick.remove(tickIgnitePreload)
		preloadIgnitionTimer.stop()
		spawnTimer.onTick.remove(tickSpawn)
		spawnTimer.stop()
	}

	override fun doDispose() {
		// Unfinished loads are cancelled; atlases of successful loads are disposed along with the
		// cached sources below.
		val task0 = horseAtlasTasks[0]
		if (task0 != null) {
			if (!task0.isFinished()) {
				task0.cancel()
			}
			if (task0.isSuccess()) {
				task0.getAtlas().dispose()
			}
		}

		val task1 = horseAtlasTasks[1]
		if (task1 != null) {
			if (!task1.isFinished()) {
				task1.cancel()
			}
			if (task1.isSuccess()) {
				task1.getAtlas().dispose()
			}
		}

		horseSources[0]?.dispose()
		horseSources[1]?.dispose()
	}

	override fun doInit() {
		initHorseTasks()
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		// Reacts only to full or season changes, and only once a source exists.
		if (!haveSource()) return
		if (!delta.all && !delta.seasonChanged) {
			return
		}
		totalUpdate()
	}

	override fun doPlay(play: Boolean) {
		spawnTimer.setPlay(play)
		// Resuming play reschedules spawning in case it stopped while paused.
		if (play) updateNextSpawn()
	}

	override fun doSpecialEvent(event: String): Boolean {
		if ("q" == event) {
			spawn()
			return true
		}
		return false
	}

	/**
	 * Returns the already loaded source for the role, or null.
	 */
	fun getHorseSource(role: Int): HorseSource? {
		return horseSources[role];
	}

	fun onExit(part: WalkingHorsePart) {
		// The clip set goes back to the role's source before disposal, and updateNextSpawn may
		// then schedule a replacement.
		checkNotNull(sources[part.getHorse().getRole()]).releaseMcSet()
		part.dispose()
		updateNextSpawn()
	}

	/**
	 * Either finishes request sync if atlas is loaded or does async request.
	 */
	fun requestHorseSource(role: Int, callback: HorseSource.Callback) {
		// A cached source answers at once, during this call.
		if (horseSources[role] != null) {
			callback.onReady(horseSources[role])
			return
		}
		// Without a task, which doInit creates, the callback is never called.
		val task = horseAtlasTasks[role] ?: return
		if (task.isFinished()) {
			requestHorseSource(role, task, callback)
			return
		}
		task.onFinishSignal.add(object : EventListener<Event> {
			override fun onEvent(event: Event?) {
				// The listener removes itself, so each request is answered at most once.
				task.onFinishSignal.remove(this)
				requestHorseSource(role, task, callback)
			}
		})
		// Starting only an idle task lets several requests share one load.
		if (!task.isRunning()) {
			task.start()
		}
	}

	private fun requestHorseSource(role: Int, task: TextureAtlasLoadTask, callback: HorseSource.Callback) {
		task.requestAtlas(object : TextureAtlasLoadTask.OnReadyCallback {
			override fun onReady(atlas: TextureAtlas?) {
				// A null atlas is passed on as a null source and nothing is cached.
				if (atlas == null) {
					callback.onReady(null)
					return
				}
				horseSources[role] = Horse.createHorseSource(role, atlas)
				callback.onReady(horseSources[role])
			}
		})
	}

	companion object {
		private val FIRST_PRELOAD_IGNITION_DELAY = 1000L
		private val SECOND_PRELOAD_IGNITION_DELAY = 1000L
	}

	init {
		// Default distance handed to each child in createHorsePart.
		distance = 1000f
	}
}

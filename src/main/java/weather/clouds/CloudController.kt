/*
 * Attaches animated figures to clouds on a timer and on request. A DelayTimer runs only while the
 * landscape is visible and enabled is true. Each tick asks for one more figure and rearms with a
 * new random delay. requestShow and requestHide both go through runWhenReady, which loads the
 * texture atlas on first use, hands it to the spawner and then replays the first request. dispose
 * detaches the timer and context listeners and cancels a load still in progress.
 */
package weather.clouds

import app.time.DelayTimer
import core.Callback
import core.FloatInterval
import landscape.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import random.RandomUtils

class CloudController(private val host: SkyCloudLayer) {
    private var loadTask: TextureAtlasLoadTask? = null
    private var onLoaded: Callback? = null

    /**
     * Both setters ignore repeated values and otherwise re-evaluate the timer, so the timer runs
     * only while this flag and enabled are both true.
     */
    private var sceneVisible = false
        set(value) {
            if (field ==value) return
            field = value
            updateTimer()
        }
    var enabled = false
        set(value) {
            if (field == value) return
            field = value
            updateTimer()
        }

    private val timer = DelayTimer(1000L)
    private val cloudHost: CloudHost
        get() = this.host.cloudHost

    /**
     * Only visibility changes are acted on here; the cast expects every delta on this channel to
     * be a LandscapeContextDelta.
     */
    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = event.delta as LandscapeContextDelta
            if (delta.visibilityChanged) {
                this@CloudController.sceneVisible = host.landscapeContext.isVisible()
            }
        }
    }

    /**
     * Each tick shows one more figure and rearms the timer with a fresh random delay, so spawns
     * repeat until updateTimer stops the timer.
     */
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            this@CloudController.requestShow()
            startTimer()
        }
    }

    private val showRunnable = object : Callback {
        override fun run() {
            cloudHost.spawner.spawnNext()
        }
    }

    /**
     * A batch of spawns is scheduled only when the clouds value is one of the three listed names
     * and the cloud host is playing.
     */
    private val hideRunnable = object : Callback {
        override fun run() {
            if (!this@CloudController.isCloudyWeatherNow() || !cloudHost.isPlay) return
            cloudHost.spawner.scheduleSpawns()
        }
    }

    /**
     * A cancelled load, as dispose causes, leaves the spawner without an atlas and drops the
     * pending callback.
     */
    private val loadListener: Task.Callback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = checkNotNull(this@CloudController.loadTask)
            if (task.isCancelled()) return
            this@CloudController.host.cloudHost.spawner.atlas = task.atlas
            this@CloudController.onLoaded?.run()
        }
    }

    init {
        timer.onTick.add(tickListener)
        val landscapeContext = host.landscapeContext
        landscapeContext.onChange.add(this.contextListener)
        sceneVisible = landscapeContext.isVisible()
    }

    /**
     * The first request starts the atlas load and is replayed once the load finishes. Requests
     * that arrive while it loads, or after it failed, are dropped rather than queued.
     */
    private fun runWhenReady(callback: Callback) {
        val task = loadTask
        if (task == null) {
            loadThen(callback)
            return
        }
        if (task.isRunning) return
        if (task.error != null) return
        callback.run()
    }

    private fun isCloudyWeatherNow(): Boolean {
        val cloudsName = host.landscapeContext.weather.weather.clouds.getValue()
        return cloudsName == "partlyCloudy" || cloudsName == "fair" || cloudsName == "mostlyCloudy"
    }

    private fun loadThen(callback: Callback) {
        // Only the first request's callback is kept, because later calls return here once a task
        // exists.
        if (this.loadTask != null) return
        this.onLoaded = callback
        val renderer = checkNotNull(host.stage).renderer
        val task = TextureAtlasLoadTask(renderer, "landscape/sky/amelie_clouds", 4)
        task.onFinishCallback = loadListener
        task.start()
        loadTask = task
    }

     private fun startTimer() {
         // The random value is read as seconds, so the delay lies between 0 and 2,400,000 ms; for
         // example, 1.5 gives 1500 ms.
         val delay = (RandomUtils.randomFloat(FloatInterval(0.0f, 2400f)) * 1000).toLong()
         timer.setDelay(delay)
         timer.start()
    }

    private fun updateTimer() {
        val activated = sceneVisible && enabled
        // When the running state already matches, nothing changes, so a running timer keeps its
        // current delay.
        if (timer.isRunning() == activated) return
        if (activated) {
            startTimer()
        } else {
            timer.stop()
        }
    }

    fun dispose() {
        timer.onTick.remove(this.tickListener)
        host.landscapeContext.onChange.remove(contextListener)
        loadTask?.cancel()
    }

    fun requestHide() {
        runWhenReady(hideRunnable)
    }

    fun requestShow() {
        runWhenReady(showRunnable)
    }
}

package nd

import core.Clock
import rs.lib.mp.RsError
import td.WeatherDownloadTask
import td.WeatherRecord
import td.WeatherUpdater

/**
 * The current weather or the forecast of a location, and its download.
 */
class WeatherLoader(private val owner: LocationWeather, @JvmField val requestId: String) {
    var task: WeatherDownloadTask? = null
        private set

    /**
     * The error of the last download, null once one succeeds; kept on the location's thread.
     */
    var error: RsError? = null
        private set

    val record: WeatherRecord?
        get() = owner.location.resolvedId?.let { WeatherUpdater.getInstance().get(it, requestId) }

    /**
     * When the stored weather was downloaded; 0 when there is none.
     */
    val updateTime: Long
        get() = record?.downloadTime ?: 0L

    /**
     * Downloads the weather on the Clock thread, unless a download runs or, short of force,
     * weather updates are paused. Its end is told to the location.
     */
    fun reload(force: Boolean, manual: Boolean, background: Boolean) {
        val clock = Clock.getThreadController()
        if (!clock.isCurrentThread()) {
            clock.post { reload(force, manual, background) }
            return
        }
        val id = owner.location.resolvedId ?: return
        if (task?.isRunning == true || !force && !manual && WeatherUpdater.getInstance().isPaused) return
        val request = owner.location.manager.getRequest(id, requestId)
        request.tag = if (background) "background" else owner.location.name
        request.isManual = manual
        val task = WeatherDownloadTask(request)
        this.task = task
        task.onFinishSignal.add {
            val location = owner.location
            location.threadController.post {
                error = task.error
                location.obtainDelta().weather = true
                location.apply()
            }
        }
        owner.launch(task)
    }

    /**
     * Downloads the weather when it is not fresh, or with force.
     */
    fun validate(force: Boolean) {
        val id = owner.location.resolvedId ?: return
        if (force || !WeatherUpdater.isFresh(id, requestId, null)) {
            reload(force, false, false)
        }
    }
}

/*
 * Two WeatherLoaders hold the current weather and the forecast. start runs once the location's
 * info is known: it listens to WeatherUpdater, enqueues background downloads and reads what is
 * already stored. Each new record for this location is read into data and reported through the
 * location's delta. launch gathers downloads that run at the same time into one TaskGroup.
 */
package nd

import json.JsonUtils
import rd.WeatherRepository
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import td.WeatherRecord
import td.WeatherUpdater
import weather.MomentWeather
import yo.host.work.WeatherDownloadWorker

/**
 * The weather of a location: its current weather and forecast, downloaded while they are not
 * fresh, and kept up to date by WeatherDownloadWorker in the background.
 */
class LocationWeather(@JvmField val location: Location) {
    @JvmField
    val current = WeatherLoader(this, "current")
    @JvmField
    val forecast = WeatherLoader(this, "forecast")
    /**
     * Told, on the Clock thread, of each group of downloads the location starts; a download started
     * while a group runs joins it.
     */
    val taskLaunchSignal = Signal<TaskEvent>()
    private var task: TaskGroup? = null
    private var started = false
    /**
     * The record that forecastRepository was built from.
     */
    private var repositoryRecord: WeatherRecord? = null
    private var forecastRepository = WeatherRepository(null)

    class Data {
        @JvmField
        val current = MomentWeather()
        @JvmField
        var ready = false
    }

    /**
     * The current weather as the last download tells it.
     */
    @JvmField
    val data = Data()

    /**
     * The forecast as samples.
     */
    val repository: WeatherRepository
        get() {
            val record = forecast.record
            // Compared by identity, so the repository is rebuilt only when forecast holds a new
            // record object.
            if (record !== repositoryRecord) {
                repositoryRecord = record
                forecastRepository = WeatherRepository(record)
            }
            return forecastRepository
        }

    /**
     * WeatherUpdater tells on the thread that put the record; the location takes it on its own.
     */
    private val recordListener = EventListener<WeatherRecord> { record ->
        location.threadController.post {
            /**
             * Records for other locations are ignored.
             */
            if (record.locationId == location.resolvedId) {
                readCurrent()
                location.obtainDelta().weather = true
                location.apply()
            }
        }
    }

    fun getCurrentTask(): TaskGroup? = task

    internal fun launch(download: Task) {
        // A download started while a group is running joins that group. Otherwise a new group is
        // announced on taskLaunchSignal before it starts, so listeners see it from the beginning.
        val running = task
        if (running != null) {
            running.add(download, true)
            return
        }
        val group = TaskGroup()
        group.add(download, true)
        // Clearing task when the group finishes makes the next download start a new group.
        group.onFinishSignal.add { task = null }
        task = group
        taskLaunchSignal.dispatch(TaskEvent(group))
        group.start()
    }

    fun reload(manual: Boolean) {
        current.reload(true, manual, false)
        forecast.reload(true, manual, false)
    }

    internal fun start() {
        val id = checkNotNull(location.resolvedId)
        // start may run each time new info arrives, but the listener is added only once; the
        // downloads are enqueued on every call.
        if (!started) {
            started = true
            WeatherUpdater.getInstance().onChange.add(recordListener)
        }
        WeatherDownloadWorker.enqueue(id, "current", location.name)
        WeatherDownloadWorker.enqueue(id, "forecast", location.name)
        current.validate(false)
        forecast.validate(false)
        // Reads the record already stored, so data can be ready without waiting for a download.
        readCurrent()
    }

    private fun readCurrent() {
        // With no record, or no "weather" object in it, data stays as it was.
        val json = current.record?.json?.let { JsonUtils.getObject(it, "weather") } ?: return
        data.current.readJson(json)
        data.ready = true
    }

    internal fun dispose() {
        // Resetting started lets a later start add the listener again.
        started = false
        WeatherUpdater.getInstance().onChange.remove(recordListener)
        current.task?.cancel()
        forecast.task?.cancel()
    }
}

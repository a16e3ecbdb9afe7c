/*
 * Keeps the current random landscape and a bounded history of earlier ones in shared preferences,
 * and schedules the download of a new one. Setting currentLandscapeId pushes the old id to the
 * front of the history. It then saves the id, the history, a counter and the time in one edit, and
 * signals onChange. start compares that saved time with a remote interval before it queues the
 * work.
 */
package host

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import app.time.DateFormatter
import k9.AppContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.host.DownloadRandomLandscapeWorker

/**
 * The random landscape: the one shown now, the ones shown before it (newest first) and how many
 * were picked. A new one is asked from the server by DownloadRandomLandscapeWorker.
 */
class RandomLandscapeController(private val context: Context) {
    private val store = context.getSharedPreferences("random_landscape", Context.MODE_PRIVATE)
    /**
     * The history is saved as one comma-joined string; splitting "" gives a single empty part,
     * which the filter drops.
     */
    private val history = ArrayList(store.getString("history", "")!!.split(",").filter { it.isNotEmpty() })

    /**
     * Told when the current landscape changes.
     */
    @JvmField
    val onChange = Signal<Event>()

    /**
     * The landscape shown now, "" while none was picked. A new one moves the old one into the
     * history.
     */
    var currentLandscapeId: String = store.getString("current_id", "")!!
        set(value) {
            // Setting the same id again saves nothing, leaves the counter as it is and dispatches
            // no change.
            if (value == field) return
            if (field.isNotEmpty()) {
                // Removing first keeps each id only once. Example: history [b, a] with current a,
                // then setting c gives history [a, b].
                history.remove(field)
                history.add(0, field)
                // Trims from the end, dropping the oldest, so at most HISTORY_SIZE ids are kept.
                while (history.size > HISTORY_SIZE) history.removeAt(history.size - 1)
            }
            field = value
            // The counter is read before this edit is applied and stored one higher; all five
            // values are written together.
            store.edit()
                .putString("current_id", value)
                .putString("history", history.joinToString(","))
                .putInt("counter", randomizeCounter() + 1)
                .putLong("time", DateFormatter.now())
                .apply()
            onChange.dispatch(Event.change())
        }

    fun history(): List<String> = history

    fun randomizeCounter(): Int = store.getInt("counter", 0)

    /**
     * Asks for a new random landscape when there is none yet or the current one has been shown
     * for the remote setting "random_landscape_interval_ms".
     */
    fun start() {
        val interval = AppContext.getInstance().remoteConfig.getLong("random_landscape_interval_ms")
        // With no current landscape, a download is always asked for. Otherwise the call returns
        // while less than the interval has passed since the last pick was saved.
        if (currentLandscapeId.isNotEmpty() && DateFormatter.now() - store.getLong("time", 0L) < interval) return
        // KEEP leaves a queued or running download under the same name in place, so repeated calls
        // do not stack requests.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME, ExistingWorkPolicy.KEEP, DownloadRandomLandscapeWorker.buildRequest().build()
        )
    }

    companion object {
        const val HISTORY_SIZE = 10
        const val WORK_NAME = "random_landscape"
    }
}

package host

import android.content.Context
import app.time.DateFormatter
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The random landscape: the one shown now, the ones shown before it (newest first) and how many
 * were picked. A new one is asked from the server by DownloadRandomLandscapeWorker.
 */
class RandomLandscapeController(private val context: Context) {
    private val store = context.getSharedPreferences("random_landscape", Context.MODE_PRIVATE)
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
            if (value == field) return
            if (field.isNotEmpty()) {
                history.remove(field)
                history.add(0, field)
                while (history.size > HISTORY_SIZE) history.removeAt(history.size - 1)
            }
            field = value
            store.edit()
                .putString("current_id", value)
                .putString("history", history.joinToString(","))
                .putInt("counter", randomizeCounter() + 1)
                .putLong("time", DateFormatter.now())
                .apply()
            onChange.dispatch(Event.change())
        }

    val currentId: String
        get() = currentLandscapeId

    fun history(): List<String> = history

    fun randomizeCounter(): Int = store.getInt("counter", 0)

    companion object {
        const val HISTORY_SIZE = 10
    }
}

/*
 * Keeps one options JSON document per files folder, loaded on first access and written back whole.
 * read and write hand out the same Store. Callers mark edits with invalidate and commit them
 * through disableModifications or apply, which saves the file and fires onChange.
 */
package yo.lib.model.repository

import app.platform.AppContext
import events.EventSignal
import org.json.JSONObject
import rs.lib.mp.event.Event
import java.io.File

/**
 * The app's options, one JSON document kept in a file. read and write are the same document:
 * changes made between enableModifications() and disableModifications() after an invalidate(), or
 * before an apply(), are saved and then told through onChange.
 */
object Options {
    private var store: Store? = null

    /**
     * The document of the running application (a new one in each test).
     */
    @JvmStatic
    val read: Store
        get() {
            val file = File(AppContext.getContext().filesDir, "options.json")
            // The cached Store is reused only while it points at the same file, so a context with
            // a different files folder gets a freshly loaded document.
            return store?.takeIf { it.file == file } ?: Store(file).also { store = it }
        }

    @JvmStatic
    val write: Store
        get() = read

    class Store(val file: File) {
        val json: JSONObject = if (file.exists()) JSONObject(file.readText()) else JSONObject()

        @JvmField
        val onChange = EventSignal<Event>()

        private var changed = false

        fun enableModifications() {
            changed = false
        }

        fun invalidate() {
            changed = true
        }

        fun disableModifications() {
            if (changed) apply()
        }

        fun apply() {
            changed = false
            file.writeText(json.toString())
            onChange.dispatch(Event.change())
        }
    }
}

/*
 * Loads showcase groups from a JSON file into showcaseModel and saves them back.
 * readShowcaseDatabase replaces the groups, marks the model loaded and fires
 * onReadShowcaseFinished. writeAsync serialises the current groups with the same keys the reader
 * expects and writes them on a new thread.
 */
package yo.lib.model.repository

import events.EventSignal
import org.json.JSONArray
import org.json.JSONObject
import yo.lib.model.landscape.api.showcase.model.GroupModel
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel
import java.io.File

/**
 * The landscape showcase: its groups, kept in a JSON file of the app.
 */
class ShowcaseRepository(private val file: File) {
    val showcaseModel = ShowcaseModel()
    val onReadShowcaseFinished = EventSignal<Any>()

    class ShowcaseModel {
        var groups: List<GroupModel> = emptyList()
        var isLoaded = false
    }

    fun readShowcaseDatabase() {
        val groups = ArrayList<GroupModel>()
        // With no file yet the showcase is empty but still marked loaded, and listeners are still
        // told.
        if (file.exists()) {
            val array = JSONObject(file.readText()).getJSONArray("groups")
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                val ids = json.getJSONArray("landscapes")
                val landscapes = (0 until ids.length()).map { ShowcaseLandscapeModel(ids.getLong(it)) }
                // Missing new or notified keys read as false; a group lacking id, name or
                // landscapes throws, and the read goes no further.
                groups.add(GroupModel(json.getLong("id"), GroupModel.ServerModel(json.getString("name"), landscapes),
                    GroupModel.LocalModel(json.optBoolean("new"), json.optBoolean("notified"))))
            }
        }
        showcaseModel.groups = groups
        showcaseModel.isLoaded = true
        onReadShowcaseFinished.dispatch(null)
    }

    fun writeAsync() {
        val array = JSONArray()
        for (group in showcaseModel.groups) {
            array.put(JSONObject().put("id", group.groupId).put("name", group.serverModel.name)
                .put("new", group.localModel.isNew).put("notified", group.localModel.isNotified)
                .put("landscapes", JSONArray(group.serverModel.landscapes.map { it.id })))
        }
        // The text is built on the calling thread, so the writer thread only touches this finished
        // string.
        val text = JSONObject().put("groups", array).toString()
        Thread { file.writeText(text) }.start()
    }
}

/*
 * Builds the list of landscape groups to present as new from the showcase repository and remembers
 * what must be marked notified once the guide completes. composeItemList walks the showcase
 * groups: a new, unnotified, non-empty group becomes its own ItemGroup, and otherwise each
 * individual new, unnotified landscape is gathered into a leading "newww" group. Both kinds are
 * collected into a PendingUpdates. loadItems publishes the list to items, reading the showcase
 * database first if the model is not loaded. onGuideFinish with cancelled false flushes the
 * pending flags.
 */
package app.guide

import androidx.lifecycle.ViewModel
import n5.DebugLog
import core.ThreadManager
import db.LandscapeItemFactoryHolder
import landscapes.LandscapeIds
import locale.Localizer
import options.AppOptions
import rs.lib.mp.event.ObservableValue
import showcase.ItemGroup
import catalog.LandscapeItem
import yo.lib.model.landscape.api.showcase.model.GroupModel
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel
import yo.lib.model.repository.YoRepository
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class NewLandscapeViewModel : ViewModel() {
    @JvmField
    val items = ObservableValue<List<ItemGroup>?>(null)
    @JvmField
    val newLandscape = ObservableValue<LandscapeItem?>(null)
    /**
     * Assigned only when composeItemList found something and cleared by flushPending, so a later
     * compose that finds nothing keeps the earlier pending set.
     */
    private var pendingUpdates: PendingUpdates? = null

    private fun addIfAbsent(
        itemsToUpdate: PendingUpdates,
        newItems: ArrayList<LandscapeItem>,
        landscapeItem: LandscapeItem
    ) {
        // The check goes through List.contains, so a landscape met in several groups during one
        // compose is added to newItems and to the pending list only once.
        if (itemsToUpdate.landscapes.contains(landscapeItem)) {
            return
        } else {
            newItems.add(landscapeItem)
            itemsToUpdate.landscapes.add(landscapeItem)
        }
    }

    private fun collectNewLandscapes(model: GroupModel, callback: (LandscapeItem)->Unit) {
        for(serverModel in model.serverModel.landscapes) {
            // Server ids are short ids and are converted first; ids with no known info yield null
            // and are skipped.
            val info = LandscapeInfoCollection.get(LandscapeIds.fromShortId(serverModel.id.toString()))
            if (info != null && info.isNew && !info.isNotified) {
                // Tagged with "newww", the same id as the aggregate group these items are placed
                // in.
                val item = LandscapeItemFactoryHolder.instance.create("newww", serverModel)
                callback(item)
            }
        }

    }

    private fun markGroupsNotified(list: List<GroupModel>) {
        if (list.isEmpty()) return
        val time = System.currentTimeMillis()
        val showcaseRepository = YoRepository.getShowcaseRepository()
        val showcaseModel = showcaseRepository.showcaseModel
        for (element in list) {
            val index = showcaseModel.groups.indexOfFirst { it.groupId == element.groupId }
            // Groups no longer present in the current showcase model are skipped; the flag is set
            // on the passed GroupModel objects themselves.
            if (index == -1) continue
            element.localModel.isNotified = true
        }
        DebugLog.log("NewLandscapeViewModel", "updateGroups: items %d in %d ms", list.size, System.currentTimeMillis() - time)
        // The repository is written whenever the list is non-empty, even if every group was
        // skipped.
        showcaseRepository.writeAsync()

    }

    private fun markLandscapesNotified(list: List<LandscapeItem>) {
        if (list.isEmpty()) return

        val time = System.currentTimeMillis()
        for (element in list) {
            val info = LandscapeInfoCollection.get(element.landscapeId)
            // Unknown landscapes are skipped; each known info is flagged and applied on its own.
            if (info == null) continue
            info.isNotified = true
            info.apply()
        }

        DebugLog.log(
            "NewLandscapeViewModel",
            "updateLandscapeInfos: items %d in %d ms",
            list.size, System.currentTimeMillis() - time
        )

    }

    private class PendingUpdates {
        val landscapes = ArrayList<LandscapeItem>()
        val groups = ArrayList<GroupModel>()

        fun isEmpty() = landscapes.isEmpty() && groups.isEmpty()
    }

    /**
     * Mark pending items as notified at the end and reset pending to null.
     */
    private fun flushPending() {
        // The field is copied to a local so it can be null-checked, and it is cleared only after
        // both lists are marked.
        val pendingUpdates = pendingUpdates
        if (pendingUpdates != null) {
            markLandscapesNotified(pendingUpdates.landscapes)

            markGroupsNotified(pendingUpdates.groups)
            this.pendingUpdates = null
        }
    }

    /**
     * Create landscape list according to the current showcase model state.
     */
    fun composeItemList(): List<ItemGroup> {
        var time = System.currentTimeMillis()
        val items = ArrayList<ItemGroup>()

        val newGroup = ItemGroup("newww", Localizer.translate("Landscapes"))
        newGroup.items = ArrayList<LandscapeItem>()

        val repository = YoRepository.getShowcaseRepository()
        val model = repository.showcaseModel
        val pendingUpdates = PendingUpdates()
        DebugLog.log("NewLandscapeViewModel", "composeItemList: processing %d groups", model.groups.size)
        for (group in model.groups) {
            val localModel = group.localModel
            val categoryId = group.groupId.toString()
            // A group failing any of these tests, such as one already notified, still contributes
            // its individual new landscapes through the else branch.
            if (localModel.isNew && !localModel.isNotified && group.serverModel.landscapes.isNotEmpty()) {
                // it is new group
                val category = ItemGroup(categoryId, Localizer.translate(group.serverModel.name))
                val categoryItems = category.items
                // Clears whatever the ItemGroup constructor left in items before filling it;
                // landscapes of a new group are pending only through the group, not individually.
                categoryItems.clear()
                categoryItems.addAll(buildItems(categoryId, group.serverModel.landscapes))
                items.add(category)
                pendingUpdates.groups.add(group)
            }
            else {
                val newItems = ArrayList<LandscapeItem>()
                collectNewLandscapes(group) { item -> addIfAbsent(pendingUpdates, newItems, item) }
                if(newItems.isNotEmpty()) {
                    newGroup.items!!.addAll(newItems)
                }

            }
        }

        if (newGroup.items!!.isNotEmpty()) {
            // The aggregate group goes first and only when it is non-empty; getDefaultLandscapeId
            // relies on this position.
            items.add(0, newGroup)
        }

        DebugLog.log("NewLandscapeViewModel", "composeItemList: finished in %d ms, landscapes=%d, categories %d", System.currentTimeMillis() - time, newGroup.items!!.size, items.size)
        // An empty result leaves any earlier pendingUpdates untouched.
        if (!pendingUpdates.isEmpty()) {
            this.pendingUpdates = pendingUpdates
        }
        return items
    }

    fun loadItems() {
        val repository = YoRepository.getShowcaseRepository()
        if (repository.showcaseModel.isLoaded) {
            items.setValue(composeItemList())
            return
        }

        repository.readShowcaseDatabase()
        // When the model is not yet loaded, the list is composed and published once
        // onReadShowcaseFinished fires.
        repository.onReadShowcaseFinished.add {
            items.setValue(composeItemList())
        }
    }

    fun onGuideFinish(cancelled: Boolean) {
        DebugLog.log("NewLandscapeViewModel", "onGuideFinish: cancelled=%b", cancelled)
        // The release happens on both paths, before the cancelled check.
        ThreadManager.instance.release()
        // A cancelled guide leaves the pending flags and the pending-notification option as they
        // are, so the same items can be offered again.
        if (cancelled) return

        AppOptions.setBoolean("new_landscapes_notification_pending", false)
        flushPending()
    }

    fun getDefaultLandscapeId(): String? {
        val groups = items.getValue()
        if (groups.isNullOrEmpty()) return null

        var item: ItemGroup? = groups[0]
        // The aggregate group is skipped when another group follows it: [newww, groupA] gives
        // groupA's first landscape, while [newww] alone gives newww's first. The chosen group is
        // expected to have at least one item.
        if (item!!.id == "newww" && groups.count() != 1) {
            item = groups[1]
        }

        return item.items[0]!!.landscapeId
    }

    fun setSelectedLandscape(item: LandscapeItem?) {
        newLandscape.setValue(item)
    }

    companion object LandscapeItemFactory {
        /**
         * Creates one LandscapeItem per server model, in order, each tagged with the given
         * category.
         */
        private fun buildItems(category: String, serverItems: List<ShowcaseLandscapeModel>): List<LandscapeItem> {
            val items = ArrayList<LandscapeItem>()
            for (i in serverItems.indices) {
                val serverModel = serverItems[i]
                items.add(LandscapeItemFactoryHolder.instance.create(category, serverModel))
            }

            return items
        }

    }
}

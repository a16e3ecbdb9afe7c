/*
 * Keeps the organizer's state across configuration changes. setParams stores the params and starts
 * load, which reads LandscapeCache on a background thread and posts the categories back to the
 * main thread. Selecting a landscape only moves the isSelected mark by rebuilding the categories.
 * Choosing one, through selectLandscape or commitSelection, sets resultData. The speed dial and
 * the theme go out as whole state objects.
 */
package model

import android.content.res.Configuration
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import app.platform.AppContext
import core.ThreadManager
import l7.CategoryMoreEvent
import landscape.LandscapeIntentExtras
import landscape.LandscapeOrganizerParams
import list.FooterState
import locale.Localizer
import t9.LandscapeCache
import kotlin.concurrent.thread

/**
 * The landscape organizer's state: its params, the categories of landscapes it lists, the
 * selected landscape, the speed dial, and the result it hands back once a landscape is chosen.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    val resultData = ResultData()
    val visibilityData = MutableLiveData<Boolean>()
    val selectionChanges = SelectionChanges()
    /**
     * Null until the first load succeeds; after that it holds only the categories that have
     * landscapes.
     */
    val categories = MutableLiveData<List<CategoryItem>>()
    val footerState = MutableLiveData(FooterState.DEFAULT)

    /**
     * A photo source the organizer is asked to open: PHOTOS or CAMERA.
     */
    val openRequest = MutableLiveData<Int?>()
    var params: LandscapeOrganizerParams? = null
        private set
    var selectedId: String? = null
        private set
    /**
     * The selection the organizer opened with; commitSelection hands nothing back while the
     * selection is still this one.
     */
    private var initialId: String? = null
    private val speedDialState = MutableLiveData<SpeedDialState>()
    private val themeState = MutableLiveData<ThemeState>()
    private var speedDialOpen = false

    /**
     * Takes the params of a first opening; for an organizer already open, tells whether the new
     * ones need another organizer.
     */
    fun applyParams(params: LandscapeOrganizerParams): Boolean {
        // On a first opening the params are stored, loading starts, and the answer is false;
        // otherwise the new params are not stored.
        val current = this.params ?: return setParams(params).let { false }
        return current.isDifferentFrom(params)
    }

    fun restoreState(bundle: Bundle) {
        setParams(LandscapeOrganizerParams.fromArgs(bundle))
    }

    fun reopen(bundle: Bundle?) {
        if (bundle != null) restoreState(bundle)
    }

    /**
     * selectedId is set before load so that the categories it builds mark the right item;
     * initialId records it for commitSelection.
     */
    private fun setParams(params: LandscapeOrganizerParams) {
        this.params = params
        selectedId = params.selectedId
        initialId = selectedId
        load()
    }

    /**
     * Lists the landscapes the app holds, in the background; the footer shows the progress, or
     * the error that Retry loads again after.
     */
    fun load() {
        // LiveData values may be set only on the main thread, so load must be called there; the
        // result is posted back to it below.
        footerState.value = FooterState.PROGRESS
        thread(name = "organizer load") {
            // runCatching catches any failure of the load; the footer then shows ERROR, and
            // categories keep their last value.
            val error = runCatching { LandscapeCache.load() }.exceptionOrNull()
            ThreadManager.instance.mainThreadController.post {
                if (error != null) {
                    footerState.value = FooterState.ERROR
                } else {
                    footerState.value = FooterState.DEFAULT
                    categories.value = buildCategories()
                }
            }
        }
    }

    /**
     * Always the same three categories in this order, with empty ones dropped; with nothing cached
     * at all, the list is empty.
     */
    private fun buildCategories(): List<CategoryItem> = listOf(
        category("landscapes", "Landscapes", LandscapeCache.nativeIds()),
        category("downloaded", "Downloaded", LandscapeCache.downloadedIds()),
        category("photos", "My photos", LandscapeCache.photoIds())
    ).filter { it.items.isNotEmpty() }

    /**
     * Each item takes its title from the cache and is marked selected only if it is selectedId;
     * its other flags stay at their defaults.
     */
    private fun category(id: String, title: String, ids: List<String>): CategoryItem =
        CategoryItem(id, Localizer.translate(title), ids.map { landscapeId ->
            LandscapeItem(landscapeId).also {
                it.title = LandscapeCache.title(landscapeId)
                it.isSelected = landscapeId == selectedId
            }
        })

    /**
     * The landscape the list scrolls to: the one asked for, else the selected one.
     */
    fun scrollTarget(): String? = params?.scrollToLandscape ?: selectedId

    /**
     * Swaps in the given categories by id while keeping the current order and set, and drops given
     * ones with unknown ids. Current [landscapes, photos] with given [photos'] gives [landscapes,
     * photos'].
     */
    fun setCategories(categories: List<CategoryItem>?) {
        val current = this.categories.value ?: return
        if (categories == null) return
        this.categories.value = current.map { c -> categories.firstOrNull { it.id == c.id } ?: c }
    }

    fun selectItem(item: LandscapeItem) {
        selectItemSilently(item)
    }

    /**
     * Only moves the mark: the categories are rebuilt from the cache, which undoes any
     * setCategories swap, and no result is set. Before the first load the list stays null.
     */
    fun selectItemSilently(item: LandscapeItem) {
        selectedId = item.landscapeId
        categories.value = categories.value?.let { buildCategories() }
    }

    fun selectLandscapeId(id: String) {
        selectLandscape(LandscapeItem(id).also { it.title = LandscapeCache.title(id) })
    }

    /**
     * Chooses the landscape: the organizer hands it back as its result.
     */
    fun selectLandscape(item: LandscapeItem) {
        // The categories are not rebuilt here; setting resultData hands the result to the screen.
        selectedId = item.landscapeId
        val result = LandscapeIntentExtras()
        result.selectedLandscapeId = item.landscapeId
        result.landscapeName = item.title
        resultData.value = result
    }

    fun clearSelection() {
        selectedId = null
        categories.value = categories.value?.let { buildCategories() }
    }

    /**
     * Hands back a landscape selected but not yet chosen; false when there is none.
     */
    fun commitSelection(): Boolean {
        // Opened with A selected, selecting B and then committing hands back B and returns true;
        // selecting A again, or clearing, returns false.
        val id = selectedId
        if (id == null || id == initialId) return false
        selectLandscapeId(id)
        return true
    }

    fun speedDialState(): LiveData<SpeedDialState> = speedDialState

    fun themeState(): LiveData<ThemeState> = themeState

    fun start() {
        val uiMode = AppContext.getContext().resources.configuration.uiMode
        // Dark when the night bits of uiMode say night; the speed dial is never hidden here.
        themeState.value = ThemeState(uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES, false)
        updateSpeedDial()
    }

    fun resume() {
        updateSpeedDial()
    }

    fun toggleSpeedDial() {
        speedDialOpen = !speedDialOpen
        updateSpeedDial()
    }

    fun onSpeedDialOpenChanged(isOpen: Boolean) {
        speedDialOpen = isOpen
    }

    fun openPhotos() {
        closeSpeedDial()
        openRequest.value = PHOTOS
    }

    fun openCamera() {
        closeSpeedDial()
        openRequest.value = CAMERA
    }

    /**
     * Shows every landscape of the organizer in one list.
     */
    fun openBrowse() {
        closeSpeedDial()
        // Flattens every loaded category, so a landscape listed in two categories appears twice;
        // before the first load this list is empty.
        val all = CategoryItem("all", Localizer.translate("Browse"), categories.value.orEmpty().flatMap { it.items })
        val args = Bundle()
        args.putParcelable("categoryItem", all)
        selectionChanges.dispatch(CategoryMoreEvent(args))
    }

    private fun closeSpeedDial() {
        speedDialOpen = false
        updateSpeedDial()
    }

    private fun updateSpeedDial() {
        val params = params
        // The open flag goes in as rebuild, which opens the dial with its actions added again.
        // Browse and Photos always show; without params, the dial and Camera show too.
        speedDialState.value = SpeedDialState(
            params?.openEnabled ?: true,
            speedDialOpen,
            true,
            true,
            params?.openCameraEnabled ?: true
        )
    }

    class ThemeState(val dark: Boolean, val hideSpeedDial: Boolean)

    /**
     * Tells of "more" requests of a category.
     */
    class SelectionChanges {
        /**
         * A plain list: the same observer can be added twice and is then called twice, so callers
         * can use hasObserver to check first.
         */
        private val observers = ArrayList<(CategoryMoreEvent?) -> Unit>()

        fun hasObserver(observer: (CategoryMoreEvent?) -> Unit): Boolean = observers.contains(observer)

        fun addObserver(observer: (CategoryMoreEvent?) -> Unit) {
            observers.add(observer)
        }

        fun clearObservers() {
            observers.clear()
        }

        fun dispatch(event: CategoryMoreEvent) {
            // Iterates over a copy, so an observer that adds or clears observers while it is being
            // called does not break the loop.
            ArrayList(observers).forEach { it(event) }
        }
    }

    /**
     * Hands each result once: an observer added later is not given a result handed before.
     */
    class ResultData : MutableLiveData<LandscapeIntentExtras>() {
        private var pending = false

        override fun observe(owner: LifecycleOwner, observer: Observer<in LandscapeIntentExtras>) {
            // The first wrapper called takes the shared pending flag, so with two observers only
            // one of them gets the result. A value set while no observer is active stays pending
            // for the first observer that becomes active.
            super.observe(owner) { result ->
                if (pending) {
                    pending = false
                    observer.onChanged(result)
                }
            }
        }

        override fun setValue(value: LandscapeIntentExtras?) {
            // Set before super.setValue, which calls the wrappers at once, so they see this value
            // as new.
            pending = true
            super.setValue(value)
        }
    }

    companion object {
        const val PHOTOS = 0
        const val CAMERA = 1
    }
}

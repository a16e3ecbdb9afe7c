package pa

import androidx.lifecycle.ViewModel
import model.CategoryItem
import model.LandscapeItem
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * The state of the list of all landscapes of one category.
 */
class CategoriesViewModel : ViewModel() {
    val categoriesData = Channel<List<CategoryItem>>()
    val selectedItemData = Channel<LandscapeItem>()
    val silentSelectedItemData = Channel<LandscapeItem>()
    val onLandscapeSelected = Channel<LandscapeItem>()
    val onSelectionCleared = Channel<Any>()
    val onLandscapeIdSelected = Channel<String>()

    fun setCategory(category: CategoryItem) {
        categoriesData.post(listOf(category))
    }

    /**
     * A value and its changes; an observer is given the current value at once.
     */
    class Channel<T> : Signal<T>() {
        var value: T? = null
            private set

        fun observe(observer: (T?) -> Unit) {
            add(observer)
            value?.let(observer)
        }

        fun listen(listener: EventListener<T>) {
            add(listener)
        }

        fun post(value: T) {
            this.value = value
            dispatch(value)
        }
    }
}

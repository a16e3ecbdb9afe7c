/*
 * Holds the display data for one list row: view type, style, index, texts, enablement, a tag and
 * start and end times that default to -1.
 */
package app.main

class ListItem(viewType: Int, style: Int, index: Int, title: String?) {
    var viewType: Int = 0

    var subtitle: String? = null

    var hasDivider: Boolean = false

    var index: Int = -1

    var title: String? = null

    var label: String? = null

    var enabled: Boolean = false

    var style: Int = 0

    private var tag: String? = null

    var startTime: Long = -1

    var endTime: Long = -1

    /**
     * Fixes style at 0 for callers that don't pass one.
     */
    constructor(viewType: Int, index: Int, title: String?) : this(
        viewType = viewType,
        style = 0,
        index = index,
        title = title
    )

    init {
        this.viewType = viewType
        this.style = style
        this.index = index
        this.title = title
    }

    fun getTag(): String? {
        return this.tag
    }

    fun setTag(value: String?) {
        this.tag = value
    }

    override fun toString(): String {
        return "item id=" + this.viewType
    }

    companion object ListItemFactory {
        /**
         * A separator is view type 0, index 0 and titled "separator", with style set to 1 after
         * construction.
         */
        fun createSeparator(): ListItem {
            val listItem = ListItem(0, 0, "separator")
            listItem.style = 1
            return listItem
        }
    }
}

/*
 * Names a group of landscape items; its list starts empty and callers fill it directly.
 */
package showcase

import catalog.LandscapeItem

class ItemGroup(@JvmField val id: String, val title: String?) {
    @JvmField
    var items: MutableList<LandscapeItem> = ArrayList()
}

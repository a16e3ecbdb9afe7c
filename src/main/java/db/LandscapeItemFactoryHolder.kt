/*
 * Turns a showcase landscape model into a list item for a category, converting its id with
 * LandscapeIds.fromShortId; instance is the object itself.
 */
package db

import catalog.LandscapeItem
import landscapes.LandscapeIds
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel

/**
 * Makes the list items of showcase landscapes.
 */
object LandscapeItemFactoryHolder {
    @JvmStatic
    val instance get() = this

    fun create(category: String, model: ShowcaseLandscapeModel): LandscapeItem =
        LandscapeItem(category, LandscapeIds.fromShortId(model.id.toString()))
}

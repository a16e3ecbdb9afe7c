package app

import yo.app.R

/**
 * Colour resources of the organizer's speed dial.
 */
object Font {
    val fabBackground = R.color.fab_background
}

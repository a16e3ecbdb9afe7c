/*
 * Exposes the speed dial's colour resource id as a property of one shared object.
 */
package app

import yo.app.R

/**
 * Colour resources of the organizer's speed dial.
 */
object SpeedDialColors {
    val fabBackground = R.color.fab_background
}

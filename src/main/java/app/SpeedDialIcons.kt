/*
 * Holds the drawable resource ids of the three speed-dial actions as properties of one shared
 * object.
 */
package app

import yo.app.R

/**
 * Icons of the organizer's speed-dial actions.
 */
object SpeedDialIcons {
    val browseIcon = R.drawable.ic_speed_dial_browse
    val photosIcon = R.drawable.ic_speed_dial_photos
    val cameraIcon = R.drawable.ic_speed_dial_camera
}

package model

/**
 * What the organizer's speed dial shows: rebuild adds the actions again and opens it.
 */
class SpeedDialState(
    val visible: Boolean,
    val rebuild: Boolean,
    val showBrowse: Boolean,
    val showPhotos: Boolean,
    val showCamera: Boolean
)

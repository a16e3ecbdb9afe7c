package model

/**
 * A card of the TV organizer.
 */
class OrganizerItem(val landscapeItem: LandscapeItem)

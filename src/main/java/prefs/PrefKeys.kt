package prefs

/**
 * Keys of the app's settings, one key for each thing kept, whichever store reads or writes it.
 */
object PrefKeys {
    const val MIGRATION_SKIPPED = "migration_skipped"
    const val LAUNCH_COUNT = "launch_count"
    const val TIME_SWIPE_TUTORIAL_COMPLETE = "time_swipe_tutorial_complete"
    const val HUD_SWIPE_DOWN_DONE = "hud_swipe_down_done"
    const val HUD_SWIPE_CLOSED = "hud_swipe_closed"
    const val INSPECTOR_TOUCH_DONE = "inspector_touch_done"
    const val RANDOM_LANDSCAPE_OFFERED = "random_landscape_offered"
}

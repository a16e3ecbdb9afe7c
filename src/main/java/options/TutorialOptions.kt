package options

import app.prefs.Preferences
import prefs.PrefKeys

object TutorialOptions {
    @JvmStatic
    fun isTutorialComplete(): Boolean = Preferences.isTimeTutorialSeen()

    @JvmStatic
    fun setTimeSwipeTutorialComplete(complete: Boolean) = Preferences.putBoolean(PrefKeys.TIME_SWIPE_TUTORIAL_COMPLETE, complete)

    @JvmStatic
    fun setHudSwipeDownDone(done: Boolean) = Preferences.putBoolean(PrefKeys.HUD_SWIPE_DOWN_DONE, done)

    @JvmStatic
    fun setHudSwipeClosed(closed: Boolean) = Preferences.putBoolean(PrefKeys.HUD_SWIPE_CLOSED, closed)
}

package prefs

import app.prefs.Preferences

object SoundSettings {
    /**
     * From 0 (off) to 1.
     */
    @JvmStatic
    fun getVolume(): Float = Preferences.store.getFloat("sound_volume", 1f)
}

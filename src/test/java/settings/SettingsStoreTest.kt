/*
 * Checks the settings stores of a fresh Robolectric app. A tutorial flag written through one API
 * is seen through others and lands in the shared-preferences file. The offer time and interval for
 * one key are shared between Promos, KeyValueStorage and GuideOptions, and flags are shared
 * between FlagStore and Promos. Option edits made together save once and send one change.
 */
package settings

import android.app.QueuedWork
import app.platform.AppContext
import app.prefs.Preferences
import options.FlagStore
import options.GuideOptions
import options.TutorialOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import prefs.KeyValueStorage
import yo.lib.model.repository.Options
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    @Test
    fun writtenSettingIsStoredForTheNextRun() {
        // A fresh application has no stored value yet, so the intro counts as not seen.
        assertFalse(Settings.hasSeenIntro())
        TutorialOptions.setTimeSwipeTutorialComplete(true)
        assertTrue(Settings.hasSeenIntro())
        // Settings and Preferences both read the flag written through TutorialOptions.
        assertTrue(Preferences.isTimeTutorialSeen())
        // waitToFinish completes pending asynchronous preference writes, so the file on disk
        // already holds the value.
        QueuedWork.waitToFinish()
        val file = File(AppContext.getContext().dataDir, "shared_prefs/settings.xml")
        assertTrue(file.readText().contains("name=\"time_swipe_tutorial_complete\" value=\"true\""))
    }

    @Test
    fun offerStoresShareTheSchedule() {
        assertEquals(0L, Promos.getTime("sale"))
        // remind me later: next time after the interval, which then doubles
        val interval = KeyValueStorage.getLong("sale")
        // The stored interval reads 10 here. It is doubled to 20, and the next time is set to 3 +
        // 10 = 13.
        KeyValueStorage.setLong("sale", interval * 2)
        KeyValueStorage.setTime("sale", 3 + interval)
        assertEquals(13L, Promos.getTime("sale"))
        assertEquals(20L, GuideOptions.getInterval("sale"))
        KeyValueStorage.remove("sale")
        // Removing the key makes the interval fall back to the default.
        assertEquals(Promos.DEFAULT_INTERVAL, GuideOptions.getInterval("sale"))

        FlagStore.setLong("photoLandscape", -1)
        // The value written through FlagStore is read back through Promos.
        assertEquals(-1L, Promos.getTime("photoLandscape"))
        assertFalse(Promos.isShown("reportWeatherButton"))
        FlagStore.setFlag("reportWeatherButton")
        assertTrue(Promos.isShown("reportWeatherButton"))
        GuideOptions.setRandomLandscapeOffered(true)
        assertTrue(Promos.isWidgetAvailable())
    }

    @Test
    fun optionsChangedTogetherAreSavedAndToldOnce() {
        var changes = 0
        Options.read.onChange.add { _ -> changes++ }
        val options = Options.write
        // Edits between enable and disable are gathered, so the invalidate inside them leads to
        // exactly one change notice.
        options.enableModifications()
        options.json.put("a", 1)
        options.json.put("b", 2)
        options.invalidate()
        options.disableModifications()
        assertEquals(1, changes)
        // A new Store over the same file reads the saved value, so the edits reached disk.
        assertEquals(2, Options.Store(options.file).json.getInt("b"))
    }
}

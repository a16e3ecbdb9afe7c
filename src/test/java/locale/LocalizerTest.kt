/*
 * Checks Localizer's handling of English text: keys come back unchanged, no localized entry is
 * found, and {n} placeholders are filled in. It also checks JsonUtils slash-separated paths and
 * the clamping of Interpolation.interpolate.
 */
package locale

import mathutil.Interpolation
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.json.JsonUtils

@RunWith(RobolectricTestRunner::class)
class LocalizerTest {
    @Test
    fun englishTextsStandForThemselves() {
        assertEquals("Restore view", Localizer.translate("Restore view"))
        assertNull(Localizer.findLocalized("Forecast in notification area"))
        assertEquals("Landscape \"Ocean\" unlocked.", Localizer.format("Landscape \"{0}\" unlocked.", "Ocean"))
        // Every occurrence of a placeholder is replaced, not just the first.
        assertEquals("Sale! 30% off, 30", Localizer.localizeFormat("Sale! {0}% off, {0}", "30"))
        // The region part is dropped, so "pt-BR" resolves to "pt".
        assertEquals("pt", Localizer.resolveLanguage("pt-BR"))
        assertFalse(Localizer.isRtl)
    }

    @Test
    fun jsonPathsReachNestedObjects() {
        val json = JSONObject("""{"alarmClock":{"alarms":{"a1":{"enabled":1}}},"locations":{"location":[{}]}}""")
        assertEquals(1, JsonUtils.getInt(JsonUtils.findObject(json, "alarmClock/alarms/a1"), "enabled"))
        assertEquals(1, JsonUtils.getArray(json, "locations/location")!!.length())
        // A path through a missing object returns null instead of throwing.
        assertNull(JsonUtils.getObject(json, "missing/alarms"))
        assertNull(JsonUtils.getString(json, "alarmClock/name"))
        // Removes the last path segment from its parent, leaving alarmClock as an empty object.
        JsonUtils.remove(json, "alarmClock/alarms")
        assertEquals("{}", JsonUtils.toText(JsonUtils.getObject(json, "alarmClock")))
    }

    @Test
    fun interpolationStaysInItsRange() {
        // 217.5 is halfway between 180 and 255, so the result is halfway from 1 to 0.
        assertEquals(0.5f, Interpolation.interpolate(217.5f, 180f, 255f, 1f, 0f), 1e-6f)
        // Input below the range clamps to the start value 1; likewise 40 above -20..30 clamps to
        // the end value 0.1.
        assertEquals(1f, Interpolation.interpolate(0f, 180f, 255f, 1f, 0f), 0f)
        assertEquals(0.1f, Interpolation.interpolate(40f, -20f, 30f, 0.7f, 0.1f), 1e-6f)
    }
}

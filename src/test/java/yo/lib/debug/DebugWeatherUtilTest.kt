/*
 * Checks that DebugWeatherUtil.adjustCurrentDomStartTime moves a current-weather JSON so its
 * observation time becomes the given time while the other times keep their offsets. The download
 * time, 5 minutes after observation, must become now + 300000 ms, and the update time, 1 minute
 * after, now + 60000 ms.
 */
package yo.lib.debug

import app.time.DateFormatter
import json.JsonUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugWeatherUtilTest {
    @Test
    fun shiftsCurrentWeatherToTheGivenObservationTime() {
        val dom = Json.parseToJsonElement(
            """{"observationTime":{"value":"2020-01-01T10:00:00Z"},"downloadTime":"2020-01-01T10:05:00Z","updateTime":{"value":"2020-01-01T10:01:00Z"}}"""
        ).jsonObject
        val now = DateFormatter.parse("2024-07-15T12:00:00Z")
        val shifted = DebugWeatherUtil.adjustCurrentDomStartTime(dom, now)
        assertEquals(now + 300000L, DateFormatter.parse(JsonUtils.getString(shifted, "downloadTime")))
        assertEquals(now + 60000L, DateFormatter.parse(JsonUtils.getString(JsonUtils.getObject(shifted, "updateTime"), "value")))
    }
}

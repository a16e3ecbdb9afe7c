/*
 * Checks DayText's sunrise, sunset and day-length strings for Tokyo at noon UTC on 2024-06-21. The
 * location is registered in LocationLookup and selected through the app's location manager, then
 * MomentModel is started and its moment is set and applied. The texts fill in asynchronously, so
 * the test polls before matching them.
 */
package app.moment

import k9.AppContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import location.LocationInfo
import location.LocationLookup
import nd.Location
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.host.ServerTest

@RunWith(RobolectricTestRunner::class)
class DayTextTest : ServerTest() {
    @Test
    fun tellsSunriseSunsetAndDayLength() {
        LocationLookup.put(LocationInfo(Json.parseToJsonElement(
            """{"id":"1850147","name":"Tokyo","latitude":"35.68","longitude":"139.69","timeZoneId":"Asia/Tokyo"}"""
        ).jsonObject))
        val location = Location(AppContext.getInstance().model.locationManager, "test")
        location.select("1850147")
        val model = MomentModel(location, "test")
        model.start()
        model.moment.setTime(java.time.Instant.parse("2024-06-21T12:00:00Z").toEpochMilli())
        model.moment.apply()
        // Waits until the sun times exist and the day length begins with "Day Length 14", because
        // both arrive after apply().
        waitUntil { model.day.sunTimes() != null && DayText.dayLengthText(model).startsWith("Day Length 14") }
        // Accepts 24-hour or 12-hour "AM" output, with the sunrise minute anywhere from 10 to 29.
        assertTrue(DayText.sunriseText(model), DayText.sunriseText(model).matches(Regex("Sunrise 0?4:[12]\\d( AM)?")))
        // Accepts a sunset from 18:50 to 19:09 in either clock format.
        assertTrue(DayText.sunsetText(model), DayText.sunsetText(model).matches(Regex("Sunset ((19|7):0|(18|6):5)\\d( PM)?")))
    }
}

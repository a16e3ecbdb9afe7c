/*
 * Verifies that MomentModel shows current weather for a live moment, and shows the matching
 * forecast hour once its moment is moved five hours ahead. New York is registered in
 * LocationLookup and selected through a Location from the app's location manager. The test then
 * polls with waitUntil until both the current and forecast records have loaded.
 */
package app.moment

import k9.AppContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import location.LocationInfo
import location.LocationLookup
import nd.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import weather.MomentWeather
import yo.host.ServerTest

@RunWith(RobolectricTestRunner::class)
class MomentModelTest : ServerTest() {
    @Test
    fun liveMomentShowsCurrentWeatherAndFixedOneItsForecastHour() {
        LocationLookup.put(LocationInfo(Json.parseToJsonElement(
            """{"id":"5128581","name":"New York","latitude":"40.7","longitude":"-74","timeZoneId":"America/New_York"}"""
        ).jsonObject))
        val location = Location(AppContext.getInstance().model.locationManager, "test")
        location.select("5128581")
        val model = MomentModel(location, "test")
        model.start()
        // The forecast may come before the current weather, and the moment shows it until then.
        waitUntil { location.weather.current.record != null && location.weather.forecast.record != null && model.weather.available }
        // Once both records are present, a live moment reports CURRENT rather than a forecast.
        assertEquals(MomentWeather.CURRENT, model.weather.type)

        // Five hours is 5 × 3,600,000 = 18,000,000 ms past the present.
        val inFiveHours = System.currentTimeMillis() + 5 * 3600000L
        model.moment.setTime(inFiveHours)
        model.moment.apply()
        waitUntil { model.weather.isForecast() }
        // The repository's sample for the target time is the reference the moment's weather must
        // match.
        val sample = location.weather.repository.sampleAt(inFiveHours)!!
        assertEquals(sample.time, model.weather.time)
        // The shown time is at or before the target and less than an hour earlier. For example, a
        // target of 14:20 takes the 14:00 sample.
        assertTrue(model.weather.time <= inFiveHours && inFiveHours - model.weather.time < 3600000L)
        assertEquals(sample.weather.temperature.getValue(), model.weather.temperature.getValue(), 0f)
    }
}

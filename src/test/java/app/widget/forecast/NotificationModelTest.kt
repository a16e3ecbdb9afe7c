/*
 * Tests the forecast notification's model and styling. NotificationModel selects Sydney and gets
 * its moment's time zone. WeatherColors maps a MomentWeather to a category and a colour, and
 * ForecastStyle instances are compared for equality. The model test polls through ServerTest until
 * astro data is ready, then disposes the model.
 */
package app.widget.forecast

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import location.LocationInfo
import location.LocationLookup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import weather.MomentWeather
import yo.host.ServerTest

@RunWith(RobolectricTestRunner::class)
class NotificationModelTest : ServerTest() {
    @Test
    fun notificationModelFollowsItsLocationsMoment() {
        LocationLookup.put(LocationInfo(Json.parseToJsonElement(
            """{"id":"2147714","name":"Sydney","latitude":"-33.9","longitude":"151.2","timeZoneId":"Australia/Sydney"}"""
        ).jsonObject))
        val model = NotificationModel()
        model.weatherModel.select("2147714")
        waitUntil { model.momentModel.isAstroReady() }
        // The zone's current offset, converted from ms to hours, is computed for the present
        // moment so that daylight saving is included.
        val zone = java.util.TimeZone.getTimeZone("Australia/Sydney").getOffset(System.currentTimeMillis()) / 3600000f
        assertEquals(zone, model.momentModel.moment.getTimeZone(), 0f)
        model.dispose()
    }

    /**
     * Mostly cloudy wins over night; the sun below the horizon darkens each category's colour.
     */
    @Test
    fun weatherColoursFollowTheSkyAndTheSun() {
        val w = MomentWeather()
        w.condition.clouds.setValue("mostlyCloudy")
        w.condition.night = true
        assertEquals(2, WeatherColors.conditionCategory(w))
        // With clouds set to clear, the night and day colours tell whether the sun's position
        // changes the colour.
        w.condition.clouds.setValue("clear")
        assertEquals(0xff838c97.toInt(), WeatherColors.conditionColor(w))
        w.condition.night = false
        assertEquals(0xff3c73aa.toInt(), WeatherColors.conditionColor(w))
        assertEquals(0xff3b4143.toInt(), WeatherColors.colorForCategory(3, true))
        assertEquals(0xff222f55.toInt(), WeatherColors.colorForCategory(7, true))
    }

    @Test
    fun forecastStylesWithTheSameFieldsAreEqual() {
        val a = ForecastStyle()
        val b = ForecastStyle()
        // == calls equals, so two default styles compare equal by their fields; changing tint
        // breaks that.
        assertTrue(a == b)
        b.tint = 0x112233
        assertNotEquals(a, b)
    }
}

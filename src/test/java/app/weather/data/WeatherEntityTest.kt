/*
 * Checks how FloatEntity, IntEntity and LongEntity read from and write to kotlinx JSON objects.
 * Numeric strings and ISO times are parsed, source and error fields carry through, and nothing is
 * written when no value was provided. It also checks that a "notProvided" error read from JSON is
 * treated by WeatherUi like its own not-provided marker.
 */
package app.weather.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.lib.gl.ui.weather.WeatherUi

class WeatherEntityTest {
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    @Test
    fun readsAndWritesBack() {
        val temperature = FloatEntity()
        // The value arrives as the string "12.5" and is parsed into a float.
        temperature.read(json("""{"value":"12.5","source":"station"}"""))
        assertTrue(temperature.isProvided())
        assertEquals(12.5f, temperature.getValue(), 0f)
        // It is written back as a number. JsonObject equality ignores key order.
        assertEquals(json("""{"source":"station","value":12.5}"""), temperature.toJson())
        val copy = FloatEntity()
        copy.read(temperature.toJson())
        assertEquals("station", copy.source)

        val time = LongEntity()
        time.read(json("""{"value":"2020-06-01T12:00:00Z","error":"stale"}"""))
        // The ISO time is stored as epoch millis and written back as the same ISO string, with its
        // error kept.
        assertEquals(1591012800000L, time.value)
        assertEquals(json("""{"error":"stale","value":"2020-06-01T12:00:00Z"}"""), time.toJson())

        val later = LongEntity()
        later.read(json("""{"value":"2021-01-01T00:00:00Z"}"""))
        later.copyLongFrom(time)
        // copyLongFrom brings over the error as well as the value, so the two entities serialize
        // identically.
        assertEquals(time.toJson(), later.toJson())
        time.reset()
        // After reset the entity writes nothing, just like one that was never provided.
        assertNull(time.toJson())
    }

    @Test
    fun notProvidedWritesNothing() {
        val humidity = IntEntity()
        // Reading null leaves the entity not provided.
        humidity.read(null)
        assertFalse(humidity.isProvided())
        assertNull(humidity.toJson())

        val temperature = FloatEntity()
        // An error with no value is not provided, and the error text is kept.
        temperature.read(json("""{"error":"notProvided"}"""))
        assertFalse(temperature.isProvided())
        assertEquals("notProvided", temperature.error)
    }

    /**
     * The error read from the server's text is the same "notProvided" as the code's own.
     */
    @Test
    fun notProvidedFromJsonIsShownAsNotProvided() {
        val pressure = IntEntity()
        pressure.read(json("""{"error":"notProvided"}"""))
        val ui = WeatherUi()
        // formatErrorText gives the label, a colon, two spaces and "?".
        assertEquals("Pressure:  ?", ui.formatErrorText("Pressure", pressure.error))
        ui.showNotProvidedParams = false
        // With showNotProvidedParams off, this error marks the parameter to be skipped.
        assertTrue(ui.skip(pressure.error))
    }

    @Test
    fun errorValueKeepsItsError() {
        val pressure = IntEntity()
        pressure.read(json("""{"value":"1.5","error":"sensor"}"""))
        // An IntEntity given "1.5" together with an error holds 0, keeps the error, and writes the
        // value back as 0.
        assertEquals(0, pressure.getValue())
        assertEquals("sensor", pressure.error)
        assertEquals(json("""{"error":"sensor","value":0}"""), pressure.toJson())

        val temperature = FloatEntity()
        temperature.read(json("""{"value":"warm"}"""))
        // A non-numeric float string leaves the entity unset.
        assertTrue(temperature.isUnset())
    }
}

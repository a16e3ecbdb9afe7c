package app.weather.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WeatherEntityTest {
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    @Test
    fun readsAndWritesBack() {
        val temperature = FloatEntity()
        temperature.read(json("""{"value":"12.5","source":"station"}"""))
        assertTrue(temperature.isProvided())
        assertEquals(12.5f, temperature.getValue(), 0f)
        assertEquals(json("""{"value":12.5}"""), temperature.toJson())

        val time = LongEntity()
        time.read(json("""{"value":"2020-06-01T12:00:00Z","error":"stale"}"""))
        assertEquals(1591012800000L, time.value)
        assertEquals(json("""{"error":"stale","value":"2020-06-01T12:00:00Z"}"""), time.toJson())
    }

    @Test
    fun notProvidedWritesNothing() {
        val humidity = IntEntity()
        humidity.read(null)
        assertFalse(humidity.isProvided())
        assertNull(humidity.toJson())

        val temperature = FloatEntity()
        temperature.read(json("""{"error":"notProvided"}"""))
        assertFalse(temperature.isProvided())
        assertEquals("notProvided", temperature.error)
    }

    @Test
    fun errorValueKeepsItsError() {
        val pressure = IntEntity()
        pressure.read(json("""{"value":"1.5","error":"sensor"}"""))
        assertEquals(0, pressure.getValue())
        assertEquals("sensor", pressure.error)
        assertEquals(json("""{"error":"sensor","value":0}"""), pressure.toJson())

        val temperature = FloatEntity()
        temperature.read(json("""{"value":"warm"}"""))
        assertTrue(temperature.isUnset())
    }
}

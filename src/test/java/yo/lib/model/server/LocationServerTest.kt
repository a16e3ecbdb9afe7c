package yo.lib.model.server

import http.HttpRequestTask
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ServerUrls
import yo.host.ServerTest

@RunWith(RobolectricTestRunner::class)
class LocationServerTest : ServerTest() {
    @Test
    fun searchReturnsMatchingLocations() {
        val url = LocationServer.composeLocationSearchUrl(ServerUrls.WEATHER_SERVER_URL, "yor", "en", 5, "test")
        val task = HttpRequestTask(url!!)
        task.start()
        waitUntil { task.isFinished }
        val found = task.responseJson!!.jsonObject["suggestions"]!!.jsonArray
        assertEquals(listOf("New York"), found.map { it.jsonObject["name"]!!.jsonPrimitive.content })
    }
}

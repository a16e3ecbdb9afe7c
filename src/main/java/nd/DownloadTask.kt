/*
 * An HTTP task whose URL is built from a TaskRequest. On a response, it parses the JSON into a
 * LocationInfo, stores it in LocationLookup and keeps it as location.
 */
package nd

import http.HttpRequestTask
import json.JsonUtils
import location.LocationInfo
import location.LocationLookup
import server.ServerUrls
import java.net.URLEncoder

/**
 * Downloads the info of a location and keeps it in LocationLookup.
 */
class DownloadTask(@JvmField val request: TaskRequest) : HttpRequestTask(composeUrl(request)) {
    var location: LocationInfo? = null
        private set

    init {
        name = "location.DownloadTask, " + request
    }

    fun describe(): String = "$request, url=$url"

    override fun onResponse() {
        // A response without a JSON body makes checkNotNull throw IllegalStateException.
        val info = LocationInfo.fromJson(JsonUtils.asObject(checkNotNull(responseJson)))
        LocationLookup.put(info)
        location = info
    }

    companion object {
        /**
         * An id takes precedence over coordinates: with no id and lat 51.5, lon -0.1, the query
         * starts "lat=51.5&lon=-0.1". The id and clientItemId are URL-encoded, while language goes
         * in as it is.
         */
        private fun composeUrl(request: TaskRequest): String {
            val url = StringBuilder(ServerUrls.WEATHER_SERVER_URL + "/api/location_info?")
            if (request.id != null) {
                url.append("id=").append(URLEncoder.encode(request.id, "utf-8"))
            } else {
                url.append("lat=").append(request.latitude).append("&lon=").append(request.longitude)
            }
            request.language?.let { url.append("&lang=").append(it) }
            request.clientItemId?.let { url.append("&citem=").append(URLEncoder.encode(it, "utf-8")) }
            return url.toString()
        }
    }
}

/*
 * Builds the request URL from a WeatherRequest, optionally waits for the request's delay, and on
 * response parses the JSON into a WeatherRecord. The record goes into the shared WeatherUpdater
 * and is also exposed here.
 */
package td

import core.Clock
import http.HttpRequestTask
import json.JsonUtils
import server.ServerUrls
import java.net.URLEncoder

/**
 * Downloads the weather a request asks for and keeps it in WeatherUpdater.
 */
class WeatherDownloadTask(@JvmField val request: WeatherRequest) : HttpRequestTask(composeUrl(request)) {
    var userCanRetryAfterError = true
    var record: WeatherRecord? = null
        private set

    init {
        name = "WeatherDownloadTask, $request"
    }

    fun setTimeout(ms: Long) {
        timeoutMs = ms
    }

    override fun doStart() {
        // A delay of zero or less sends the request at once.
        if (request.delayMs <= 0) {
            super.doStart()
            return
        }
        // The delayed start is skipped if the task stopped running during the wait, for example by
        // cancellation.
        Clock.getThreadController().postDelayed({ if (isRunning) super.doStart() }, request.delayMs)
    }

    override fun onResponse() {
        // Throws if the response carried no JSON; the record is stored in WeatherUpdater before it
        // is exposed on this task.
        val record = WeatherRecord(JsonUtils.asObject(checkNotNull(responseJson)))
        WeatherUpdater.getInstance().put(record)
        this.record = record
    }

    companion object {
        private fun composeUrl(request: WeatherRequest): String {
            val url = StringBuilder(ServerUrls.WEATHER_SERVER_URL + "/api/weather?location=")
            // The location id is URL-encoded ("a b" becomes "a+b"); the request id is appended as
            // it is.
            url.append(URLEncoder.encode(request.locationId, "utf-8")).append("&request=").append(request.requestId)
            // Optional parameters are left out when null; provider and language are not encoded,
            // unlike the client item.
            request.providerId?.let { url.append("&provider=").append(it) }
            request.language?.let { url.append("&lang=").append(it) }
            request.clientItemId?.let { url.append("&citem=").append(URLEncoder.encode(it, "utf-8")) }
            return url.toString()
        }
    }
}

/*
 * Posts the photo bytes as the HTTP request body, keeps the raw response body as the mask, and
 * reads an optional processing time from a response header.
 */
package skymask

import app.sky.inference.SkyInferenceLog
import http.HttpRequestTask
import serverapi.InferenceResult
import serverapi.ServerTaskParams

/**
 * Sends a prepared photo to the sky-mask server and receives its sky mask: a PNG of the photo's
 * size whose opaque pixels are the sky.
 */
class ServerInferenceTask(params: ServerTaskParams) : HttpRequestTask(URL) {
    var mask: ByteArray? = null
        private set
    var result: InferenceResult? = null
        private set

    constructor(photo: ByteArray) : this(ServerTaskParams(photo))

    init {
        // The body is set once at construction, so each task sends exactly one photo.
        requestBody = params.photo
    }

    override fun readBody(bytes: ByteArray) {
        mask = bytes
    }

    override fun onResponse() {
        val response = checkNotNull(response)
        SkyInferenceLog.logInferenceTime(response)
        // A missing or non-numeric X-Task-Processing-Time header leaves result null; the inference
        // time is logged either way.
        result = response.header("X-Task-Processing-Time")?.toLongOrNull()?.let { InferenceResult(it) }
    }

    companion object {
        const val URL = "http://sky.weather-app.example/api/sky_mask"
    }
}

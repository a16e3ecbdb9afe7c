package app.sky.inference

import http.HttpResponse
import platform.Analytics
import core.Log

object SkyInferenceLog {
    /**
     * Logs the duration of a specific step to the console.
     *
     * @param step Step name (e.g., "inference")
     * @param durationMs Duration in milliseconds
     */

    fun logStep(step: String, durationMs: Long) {
        Log.debug("server_sky_inference: $step $durationMs ms")
    }

    /**
     * Logs the inference processing time if provided in the response header.
     */

    fun logInferenceTime(response: HttpResponse) {
        // A missing or non-numeric header logs nothing.
        response.header("X-Task-Processing-Time")?.toLongOrNull()?.let {
            logStep("inference", it)
        }
    }

    fun logError(cause: String) {
        // The cause travels as the single "cause" parameter of the event.
        Analytics.logEvent("server_sky_inference_error", hashMapOf("cause" to cause))
    }
    fun logTotalTime(durationMs: Long) {
        // Event parameters are strings, so the duration is sent as text.
        Analytics.logEvent("server_sky_inference_time", hashMapOf("time_msec" to durationMs.toString()))
    }
}

/*
 * Runs one HTTP request as a task. doStart records the starting thread's controller, does the
 * blocking read on a shared pool and then posts the outcome back to that controller. Subclasses
 * read the body in readBody on the pool thread and act on it in onResponse on the starting thread.
 * The task ends with done only when neither step throws and nothing has finished it meanwhile.
 */
package http

import core.ThreadManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController
import server.ServerUrls
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Downloads the url on a background thread and finishes on the thread that started it. A reply
 * other than 200, or one that can't be read, ends in an error.
 */
open class HttpRequestTask(val url: String) : Task() {
    var responseText: String? = null
    var responseJson: JsonElement? = null
    var responseCode = 0
    /**
     * Used for both the connect timeout and the read timeout.
     */
    var timeoutMs = 15000L

    /**
     * When set, the request is a POST of these bytes.
     */
    var requestBody: ByteArray? = null
    var response: HttpResponse? = null

    init {
        name = "HttpRequestTask, url=$url"
    }

    override fun doStart() {
        // Falls back to the main thread's controller when the starting thread has none.
        val controller = ThreadController.current() ?: ThreadManager.instance.mainThreadController
        val resolvedUrl = ServerUrls.resolve(url)
        executor.execute {
            var error: RsError? = null
            try {
                read(resolvedUrl)
            } catch (e: Exception) {
                // takeIf gives null while responseCode is still 0, as when no reply was ever read.
                error = RsError("loadError", "$resolvedUrl: $e", responseCode.takeIf { it > 0 })
            }
            controller.post {
                // The task may already have been finished elsewhere while the request ran; then
                // the result is dropped.
                if (isFinished) return@post
                if (error != null) {
                    errorFinish(error)
                    return@post
                }
                try {
                    onResponse()
                } catch (e: Exception) {
                    errorFinish(RsError("parseError", "$resolvedUrl: $e"))
                    return@post
                }
                // onResponse may finish the task itself, so done is called only when it has not.
                if (!isFinished) done()
            }
        }
    }

    private fun read(resolvedUrl: String) {
        val connection = URL(resolvedUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = timeoutMs.toInt()
        connection.readTimeout = timeoutMs.toInt()
        try {
            requestBody?.let { body ->
                connection.doOutput = true
                // The body is written before responseCode is read, since reading the code is what
                // completes the request.
                connection.outputStream.use { it.write(body) }
            }
            responseCode = connection.responseCode
            response = HttpResponse(responseCode, connection.headerFields)
            // Codes of 400 and above carry their body on the error stream; a null stream gives an
            // empty body.
            val stream = if (responseCode < 400) connection.inputStream else connection.errorStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (responseCode != 200) {
                // Any code but 200, including other 2xx and 3xx codes, becomes an IOException that
                // doStart reports as a "loadError" with the body text.
                throw IOException("response $responseCode, ${String(bytes)}")
            }
            readBody(bytes)
        } finally {
            // The connection is released on every path, thrown errors included.
            connection.disconnect()
        }
    }

    /**
     * Runs on the background thread with the body of a 200 reply.
     */
    protected open fun readBody(bytes: ByteArray) {
        val text = String(bytes, Charsets.UTF_8)
        responseText = text
        // Text that is not JSON throws here, and doStart reports that as a "loadError", not as a
        // "parseError".
        responseJson = Json.parseToJsonElement(text)
    }

    /**
     * Runs on the starting thread after a 200 reply; an exception here fails the task.
     */
    protected open fun onResponse() {
    }

    companion object {
        /**
         * The pool makes threads as needed and reuses idle ones; daemon threads do not keep the
         * process alive.
         */
        @JvmStatic
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "http").also { it.isDaemon = true } }
    }
}

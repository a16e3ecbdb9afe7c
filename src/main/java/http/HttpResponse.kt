package http

/**
 * A server's reply: its status code and headers.
 */
class HttpResponse(val code: Int, private val headers: Map<String?, List<String>>) {
    /**
     * The first value of the header, whatever the case of its name.
     */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}

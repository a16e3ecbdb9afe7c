/*
 * Returns the text after the first '?' in a URL, or null otherwise.
 */
package app.sprite

class UrlQueryProvider(private val url: String) : () -> String? {
	override fun invoke(): String? {
		val qIndex = url.indexOf("?")
		return if (qIndex != -1) {
			url.substring(qIndex + 1)
		} else {
			null
		}
	}
}

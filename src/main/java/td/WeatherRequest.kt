/*
 * Holds the parameters of one weather download. The location and request ids are fixed at
 * construction. The rest are optional settings the caller fills in before downloading; delayMs
 * starts at 0 and isManual at false.
 */
package td

/**
 * What a weather download asks for: the "current" weather or the "forecast" of a location.
 */
class WeatherRequest(@JvmField val locationId: String, @JvmField val requestId: String) {
    var providerId: String? = null
    var language: String? = null
    var clientItemId: String? = null
    var tag: String? = null
    var delayMs = 0L
    var isManual = false

    override fun toString(): String = "$locationId/$requestId, provider=$providerId, tag=$tag"
}

// Stand-in for the analytics service: it sends nothing, and keeps the events logged in this run.
package platform

import core.Log

object Analytics {
    @JvmField
    val events = ArrayList<String>()

    @JvmField
    val userProperties = HashMap<String, String?>()

    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: Map<String, String>? = null) {
        val event = if (params == null) name else "$name $params"
        synchronized(events) { events.add(event) }
        Log.d("analytics", event)
    }

    @JvmStatic
    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    @JvmStatic
    fun getTracker(): Analytics = this

    /**
     * A screen of the app, or of a widget, shown.
     */
    @JvmStatic
    fun trackScreen(name: String, screenClass: String) = logEvent("screen_view", mapOf("name" to name, "class" to screenClass))
}

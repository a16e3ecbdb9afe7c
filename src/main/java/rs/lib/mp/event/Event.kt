/*
 * The base event: a type name, a consumed flag shared among listeners, and a free data slot.
 * createType hands out distinct names type1, type2 and so on from one counter shared by all
 * callers, and change makes a new "change" event each call.
 */
package rs.lib.mp.event

open class Event(type: String) {
    internal val typeName = type

    /**
     * Set by a listener that handled the event, so later listeners can skip it.
     */
    var consumed = false

    @JvmField
    var data: Any? = null

    override fun toString(): String = "Event(type=$typeName)"

    companion object {
        private var typeCounter = 0

        @JvmStatic
        fun createType(): String {
            typeCounter++
            return "type$typeCounter"
        }

        @JvmStatic
        fun change(): Event = Event("change")
    }
}

/*
 * An open class of change flags, all false at first.
 */
package locationdata

/**
 * What changed on a location in one apply(); all=true means everything did.
 */
open class LocationDelta {
    @JvmField
    var all = false
    @JvmField
    var idChanged = false
    @JvmField
    var infoChanged = false
}

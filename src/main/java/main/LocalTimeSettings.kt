/*
 * Holds two mutable Long values, localDay and localTime, both 0 until set.
 */
package main

class LocalTimeSettings {
    var localDay = 0L
    var localTime = 0L
}

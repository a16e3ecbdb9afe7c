/*
 * A process-wide offline flag, false until set, seen from Java through a static getter and setter.
 */
package app.data

object Model {
    @JvmStatic
    var offlineMode = false
}

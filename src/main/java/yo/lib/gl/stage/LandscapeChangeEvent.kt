/*
 * A landscapeChange event naming the landscape replaced and its replacement, both null until set.
 */
package yo.lib.gl.stage

import rs.lib.mp.event.Event
import yo.lib.mp.gl.landscape.core.Landscape

class LandscapeChangeEvent : Event("landscapeChange") {
    var oldLandscape: Landscape? = null
    var newLandscape: Landscape? = null
}

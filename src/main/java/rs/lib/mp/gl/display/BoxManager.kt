/*
 * Holds the stage it was made for; dispose does nothing here.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.Stage

/**
 * Layout boxes of a stage.
 */
class BoxManager(val stage: Stage) {
    fun dispose() {
    }
}

package rs.lib.gl.ui

import rs.lib.mp.pixi.Stage
import ui.UiManager

/**
 * A UI manager that uses a UiFocusManager for its focus.
 */
class GlUiManager(stage: Stage) : UiManager(stage) {
    init {
        focusManager = UiFocusManager()
    }
}

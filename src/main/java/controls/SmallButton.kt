package controls

import rs.lib.gl.ui.Button

/**
 * A button in the theme's small font.
 */
class SmallButton : Button()

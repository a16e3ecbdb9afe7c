package yo.lib.gl.ui

import rs.lib.gl.ui.Control

/**
 * A time text styled by the theme.
 */
class TimeLabel : Control()

package landscape

import rs.lib.gl.ui.SkinnedControl

/**
 * A panel over the landscape, drawn on its default skin.
 */
open class LandscapeDialog : SkinnedControl()

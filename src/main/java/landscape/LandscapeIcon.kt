package landscape

import rs.lib.gl.ui.SkinnedControl

/**
 * A landscape's icon on its skin.
 */
class LandscapeIcon : SkinnedControl()

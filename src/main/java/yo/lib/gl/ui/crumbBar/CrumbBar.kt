/*
 * Keeps the normal and the selected crumb texture, either of which may be null, and invalidates
 * the bar each time one is set, unchanged or not, so the next layout picks it up.
 */
package yo.lib.gl.ui.crumbBar

import rs.lib.gl.ui.Control
import rs.lib.mp.pixi.TextureRegion

/**
 * A row of crumbs, one per page, the selected page's crumb drawn with its own texture.
 */
class CrumbBar : Control() {
    var crumbTexture: TextureRegion? = null
        private set
    var selectedCrumbTexture: TextureRegion? = null
        private set

    fun setCrumbTexture(texture: TextureRegion?) {
        crumbTexture = texture
        invalidate()
    }

    fun setSelectedCrumbTexture(texture: TextureRegion?) {
        selectedCrumbTexture = texture
        invalidate()
    }
}

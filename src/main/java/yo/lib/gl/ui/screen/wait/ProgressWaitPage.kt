/*
 * Makes its two text fields with the screen's font styles on the first attach and fills them at
 * layout: a fixed loading title and, below it, the name found by the lookup once the settings
 * resolve the selected location id. The subtitle is empty when no location is set or none is
 * found.
 */
package yo.lib.gl.ui.screen.wait

import app.text.TextField
import locale.Localizer
import location.LocationLookup
import location.AppSettings

/**
 * The wait screen's page while something loads: "Loading..." over the name of the location being
 * opened, when there is one.
 */
class ProgressWaitPage(private val screen: WaitScreen, private val settings: AppSettings) : WaitScreenPage() {
    private var locationId: String? = null
    private var title: TextField? = null
    private var subtitle: TextField? = null

    fun resetLocation() {
        locationId = null
        invalidate()
    }

    fun selectLocation(locationId: String) {
        this.locationId = locationId
        invalidate()
    }

    override fun doAttach() {
        // Attach can run more than once; the fields are made only the first time.
        if (title != null) return
        title = TextField(screen.mediumFontStyle).also { addChild(it) }
        subtitle = TextField(screen.smallFontStyle).also { addChild(it) }
        invalidate()
    }

    override fun doLayout() {
        val title = title ?: return
        val subtitle = checkNotNull(subtitle)
        title.setText(Localizer.translate("Loading") + "...")
        subtitle.setText(locationId?.let { settings.resolveLocationId(it) }?.let { LocationLookup.find(it)?.name } ?: "")
        // Positions are cut to whole numbers, e.g. (300 - 125) / 2 = 87.5 becomes 87.
        title.x = ((width - title.getWidth()) / 2).toInt().toFloat()
        title.y = ((height - title.getHeight()) / 2).toInt().toFloat()
        subtitle.x = ((width - subtitle.getWidth()) / 2).toInt().toFloat()
        // The subtitle sits right under the title, both centred across the page.
        subtitle.y = title.y + title.getHeight()
    }
}

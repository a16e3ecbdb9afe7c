/*
 * Offers a single new landscape in a feature dialog whose title is the localized manifest name of
 * that landscape. Accepting selects the landscape in the app controller, and cancelling
 * deactivates the guide only while it is active. A dismissal after the dialog has been visible
 * long enough records the offer and logs it. landscapeId is fixed at construction and is what gets
 * selected, while currentId can be changed later and is what gets recorded.
 */
package app.guide

import platform.Analytics
import core.Clock
import locale.Localizer
import options.GuideOptions
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import java.util.HashMap

class NewLandscapeItem(host: GuideController, landscapeId: String, imageResId: Int) : NewFeatureDialog(host) {
    private val landscapeId: String
    private var currentId: String

    init {
        this.landscapeId = landscapeId
        currentId = landscapeId
        setImageResId(imageResId)
        // The `!!` and the throw on the next line make construction fail when the landscape is
        // unknown or its manifest has no name.
        val info = LandscapeInfoCollection.get(landscapeId)!!
        val landscapeName = info.manifest.name ?: throw IllegalStateException("Required value was null.")
        setTitle(Localizer.translate(landscapeName))
        setSummary(Localizer.translate("New landscape"))
        setOkText(Localizer.translate("Open"))
    }

    override fun onAccept() {
        val app = host.mainFragment.appController
        app.selectLandscape(landscapeId, false)
    }

    override fun onCancelled() {
        if (!isActive) return
        deactivate()
    }

    override fun onDismissed() {
        // The offer counts only when more than 2000 on Clock.now() has passed since shownAt; for
        // example, a dismissal 1500 after shownAt stores and logs nothing.
        if (Clock.now() - shownAt > 2000L) {
            GuideOptions.markLandscapeOffered(currentId)
            val bundle: MutableMap<String, String> = HashMap()
            bundle["featureId"] = currentId
            Analytics.logEvent("new_landscape_offered", bundle)
        }
    }

    /**
     * Changes what onDismissed marks and logs, not what onAccept selects.
     */
    fun setCurrentId(id: String) {
        currentId = id
    }

    companion object NewLandscapeItemCompanion
}

/*
 * Offers the random-landscape feature in a dialog. Accepting opens a LandscapeDiscoveryGuide
 * scrolled to the "#random" entry, and this item deactivates when that guide notifies its
 * listeners. Dismissal records the offer and logs it.
 */
package app.guide

import platform.Analytics
import locale.Localizer
import options.GuideOptions
import rs.lib.mp.event.EventListener
import yo.app.R

class RandomLandscapeItem(host: GuideController) : NewFeatureDialog(host) {
    init {
        setTitle(Localizer.translate("Random landscape"))
        setSummary(Localizer.translate("New landscape every day"))
        setImageResId(R.drawable.new_york_no_ads)
    }

    override fun onAccept() {
        val guide = LandscapeDiscoveryGuide(host)
        guide.launchImmediately = true
        guide.title = Localizer.translate("Random landscape")
        guide.scrollToLandscape = "#random"
        guide.scrollToMiddle = true
        // Any event from the discovery guide ends this item.
        guide.listeners.add(EventListener { event: TutorialGuide -> deactivate() })
        guide.activate()
    }

    override fun onCancelled() {
        if (!isActive) return
        deactivate()
    }

    override fun onDismissed() {
        // Stored on every dismissal; unlike NewLandscapeItem, there is no minimum display time.
        GuideOptions.setRandomLandscapeOffered(true)
        Analytics.logEvent("new_random_landscape_offered")
    }
}

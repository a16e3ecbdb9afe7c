/*
 * Builds the landscape organizer's start-up parameters from an argument Bundle. fromArgs copies
 * plain flags, then resolves the location to show, then derives home and new-city state from the
 * session settings. resolveLocation reads resolvedLocationId, so it runs only after that field is
 * filled, and it either sets the lateinit locationInfo or throws. isDifferentFrom reads
 * locationInfo on both objects, so it needs instances that went through fromArgs.
 */
package landscape

import android.os.Bundle

import session.SessionStore

import core.Log
import log.Logger

import location.LocationInfo
import location.LocationLookup

class LandscapeOrganizerParams {
    @JvmField
    var homeSelected = false
    @JvmField
    var openCameraEnabled: Boolean = false
    @JvmField
    var newGeoLocation: Boolean = false
    @JvmField
    var scrollToMiddle: Boolean = false
    @JvmField
    var scrollToLandscape: String? = null
    @JvmField
    var landscapeSelectionMode: Boolean = false
    @JvmField
    var locationId: String? = null
    lateinit var locationInfo: LocationInfo
    @JvmField
    var replyToCommentParams: ReplyToCommentParams? = null

    constructor() {
    }

    /**
     * An explicit resolvedLocationId wins; otherwise the session's selected id is mapped through
     * resolveLocationId before the lookup. A lookup that finds nothing ends in an
     * IllegalStateException, so a normal return always leaves locationInfo set.
     */
    private fun resolveLocation() {
        Logger.setValue("this.resolvedLocationId", resolvedLocationId)
        val knownLocationId = resolvedLocationId
        val locationInfo = if (knownLocationId != null) {
            LocationLookup.byId(knownLocationId)
        } else {
            SessionStore.settings().let { settings ->
                val selectedLocationId = settings.selectedId
                val resolvedLocationId = settings.resolveLocationId(selectedLocationId)
                Logger.setValue("selectedLocationId", selectedLocationId)
                Logger.setValue("resolvedLocationId", resolvedLocationId)
                LocationLookup.byId(resolvedLocationId)
            }
        }

        // A location tied to a city is replaced by that city's location
        locationInfo?.let { it ->
            this.locationInfo = locationInfo.geoRef().cityId()?.let { cityId -> LocationLookup.byGeoId(cityId) }
                ?: locationInfo
        } ?: error("LocationInfo is null")
    }

    /**
     * Compares only the location id and homeSelected; other fields, such as the scroll targets, do
     * not count as a difference.
     */
    fun isDifferentFrom(other: LandscapeOrganizerParams): Boolean {
        return locationInfo.id != other.locationInfo.id || homeSelected != other.homeSelected
    }

    @JvmField
    var resolvedLocationId: String? = null
    var selectedId: String? = null
    @JvmField
    var openEnabled: Boolean = false
    @JvmField
    var galleryAndCameraDiscovery: Boolean = false

    companion object {
        fun fromArgs(args: Bundle): LandscapeOrganizerParams {
            val params = LandscapeOrganizerParams()
            params.scrollToLandscape = args.getString("extra_scroll_to_landscape", null)
            params.scrollToMiddle = args.getBoolean("extra_scroll_to_middle", false)
            params.locationId = args.getString("locationId")
            params.resolvedLocationId = args.getString("resolvedLocationId")
            params.selectedId = args.getString("selectedLandscapeId")
            // Both open flags default to true when the key is absent, unlike the other booleans
            // read here, which default to false.
            params.openEnabled = args.getBoolean("openEnabled", true)
            params.openCameraEnabled = args.getBoolean("extra_open_camera_enabled", true)
            params.galleryAndCameraDiscovery =
                args.getBoolean("extra_gallery_and_camera_buttons_discovery", false)
            params.resolveLocation()
            val settings = SessionStore.settings()
            params.landscapeSelectionMode = args.getBoolean("extra_landscape_selection_mode", false)

            // homeSelected stays false in selection mode; otherwise it needs the settings
            // selection to be "#home" and the home location to be enabled.
            if (params.landscapeSelectionMode.not()) {
                params.homeSelected =
                    "#home" == settings.selectedId && settings.isHomeLocationEnabled
            }

            if (params.homeSelected) {
                val geoLocationId = settings.homeId
                val geoCityId =
                    geoLocationId?.let { settings.cityIdForGeo(it) }
                val lastCityId = SessionStore.geoState().lastCityId()
                // True only when a last city is recorded and differs from the home's city. For
                // example, lastCityId "a" with no home id gives geoCityId null and so true, while
                // a null lastCityId always gives false.
                params.newGeoLocation = lastCityId != null && lastCityId != geoCityId
                Log.info("LandscapeOrganizerParams.init(), lastCityId=" + lastCityId + ", geoLocationId=" + geoLocationId + ", myIsNewGeoLocation=" + params.newGeoLocation)
            }

            params.replyToCommentParams =
                args.getParcelable<ReplyToCommentParams>("reply_to_comment_params")
            Log.infoTagged(
                "LandscapeOrganizerParams",
                "fromArgs: selectedId=" + params.selectedId + ", scrollToLandscape=" + params.scrollToLandscape + ", discovery=" + params.galleryAndCameraDiscovery
            )
            return params
        }
    }
}

/*
 * Holds landscape-screen results as public fields and copies them into an Intent as extras under
 * fixed string keys. writeToIntent puts seven of the nine fields.
 */
package landscape

import android.content.Intent

class LandscapeIntentExtras {
    @JvmField
    var landscapeIndex: Int = 0
    @JvmField
    var landscapeModified: Boolean = false
    @JvmField
    var landscapeName: String? = null
    @JvmField
    var landscapeUnlocked: Boolean = false
    @JvmField
    var galleryAndCameraButtonsDiscovery: Boolean = false
    @JvmField
    var pendingRefresh: Boolean = false

    @JvmField
    var selectedLandscapeId: String? = null
    @JvmField
    var selectToGeoLocation: Boolean = false
    @JvmField
    var surpriseId: String? = null

    companion object

    /**
     * The key "selectedLandscapeId" has no "extra_" prefix and matches the key
     * LandscapeOrganizerParams.fromArgs reads into selectedId. Null Strings are still put, as null
     * extras.
     */
    fun writeToIntent(intent: Intent) {
        intent.putExtra("selectedLandscapeId", selectedLandscapeId)
        intent.putExtra("extra_landscape_modified", landscapeModified)
        intent.putExtra("extra_landscape_name", landscapeName)
        intent.putExtra("extra_landscape_unlocked", landscapeUnlocked)
        intent.putExtra(
            "extra_gallery_and_camera_buttons_discovery",
            galleryAndCameraButtonsDiscovery
        )
        intent.putExtra("extra_select_to_geo_location", selectToGeoLocation)
        intent.putExtra("extra_surprise_id", surpriseId)
    }
}

/*
 * An organizer card's data: its landscape id, an optional title, and the flags and counts that
 * drive the card's badges.
 */
package model

import android.os.Parcel
import android.os.Parcelable

/**
 * A landscape shown in the organizer, by its id, with the badges its card shows.
 */
class LandscapeItem(val landscapeId: String) : Parcelable {
    var title: String? = null
    var isSelected = false
    var isLocked = false
    var isTrial = false
    var isNight = false
    var downloadsCount = 0

    val hasTitle: Boolean
        get() = title != null

    val hasDownloads: Boolean
        get() = downloadsCount > 0

    override fun describeContents(): Int = 0

    /**
     * Only the id and title go into the parcel; isSelected, isLocked, isTrial, isNight and
     * downloadsCount come back as false and 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(landscapeId)
        dest.writeString(title)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LandscapeItem> {
            override fun createFromParcel(parcel: Parcel): LandscapeItem =
                LandscapeItem(parcel.readString()!!).also { it.title = parcel.readString() }

            override fun newArray(size: Int): Array<LandscapeItem?> = arrayOfNulls(size)
        }
    }
}

/*
 * A titled list of LandscapeItems that can travel in a Bundle as a Parcelable.
 */
package model

import android.os.Parcel
import android.os.Parcelable

/**
 * A group of landscapes in the organizer.
 */
class CategoryItem(val id: String, val title: String, val items: List<LandscapeItem>) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Written in the same order that createFromParcel reads: id, title, then the items.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        // Each item goes through LandscapeItem's parcel form, which keeps only its id and title.
        dest.writeTypedList(items)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CategoryItem> {
            // id and title are never null when written, so these non-null reads hold for parcels
            // that this class wrote.
            override fun createFromParcel(parcel: Parcel): CategoryItem =
                CategoryItem(parcel.readString()!!, parcel.readString()!!, parcel.createTypedArrayList(LandscapeItem.CREATOR)!!)

            override fun newArray(size: Int): Array<CategoryItem?> = arrayOfNulls(size)
        }
    }
}

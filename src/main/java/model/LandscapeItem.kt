package model

import android.os.Parcel
import android.os.Parcelable

/**
 * A landscape shown in the organizer, by its id.
 */
class LandscapeItem(val landscapeId: String) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(landscapeId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LandscapeItem> {
            override fun createFromParcel(parcel: Parcel): LandscapeItem = LandscapeItem(parcel.readString()!!)

            override fun newArray(size: Int): Array<LandscapeItem?> = arrayOfNulls(size)
        }
    }
}

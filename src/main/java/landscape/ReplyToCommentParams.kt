/*
 * A Parcelable pair of a comment id and a LandscapeItem, passed through Bundles under
 * "reply_to_comment_params" and rebuilt by the CREATOR field.
 */
package landscape

import android.os.Parcel
import android.os.Parcelable

import model.LandscapeItem

class ReplyToCommentParams(val commentId: String?, val landscapeViewItem: LandscapeItem) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the item before the id; createFromParcel reads them in that same order, and
     * reordering either side would misread the parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        checkNotNull(dest)
        dest.writeParcelable(landscapeViewItem, 0)
        dest.writeString(commentId)
    }

    class ReplyToCommentParamsCreator : Parcelable.Creator<ReplyToCommentParams> {
        override fun createFromParcel(parcel: Parcel?): ReplyToCommentParams {
            checkNotNull(parcel)
            // A missing item makes unparcelling throw, so commentId may be null but the item may
            // not.
            val landscapeViewItem = parcel.readParcelable<LandscapeItem>(CREATOR.javaClass.classLoader)
                ?: error("Required value was null.")
            val commentId = parcel.readString()
            return ReplyToCommentParams(commentId, landscapeViewItem)
        }

        override fun newArray(size: Int): Array<ReplyToCommentParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ReplyToCommentParamsCreator()
    }
}

/*
 * Sets properties of views inside RemoteViews by naming each view's setter, as RemoteViews
 * requires, so every change is applied when the host inflates the views. Image colour, colour
 * filter and tint all go through the same setColorFilter call.
 */
package ce

import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

/**
 * Setters of RemoteViews' views by their method names. Sizes are in pixels.
 */
object RemoteViewUtils {
    @JvmStatic
    fun setBackgroundColor(views: RemoteViews, viewId: Int, color: Int) {
        views.setInt(viewId, "setBackgroundColor", color)
    }

    @JvmStatic
    fun setImageColor(views: RemoteViews, viewId: Int, color: Int) = setColorFilter(views, viewId, color)

    @JvmStatic
    fun setColorFilter(views: RemoteViews, viewId: Int, color: Int) {
        views.setInt(viewId, "setColorFilter", color)
    }

    @JvmStatic
    fun setTint(views: RemoteViews, viewId: Int, color: Int) = setColorFilter(views, viewId, color)

    @JvmStatic
    fun setImageAlpha(views: RemoteViews, viewId: Int, alpha: Int) {
        views.setInt(viewId, "setImageAlpha", alpha)
    }

    /**
     * Rounded corners exist from API 31; before that the view keeps its shape.
     */
    @JvmStatic
    fun setCornerRadius(views: RemoteViews, viewId: Int, radius: Float) {
        if (Build.VERSION.SDK_INT < 31) return
        views.setViewOutlinePreferredRadius(viewId, radius, TypedValue.COMPLEX_UNIT_PX)
        // Clipping to the outline is what makes the preferred radius visible; without it the
        // radius only shapes the outline.
        views.setBoolean(viewId, "setClipToOutline", true)
    }

    @JvmStatic
    fun setTextSize(views: RemoteViews, viewId: Int, size: Float) {
        // The size is taken as raw pixels, so 24f gives 24 px text whatever the screen density;
        // the Int overload converts to this one.
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, size)
    }

    @JvmStatic
    fun setTextSize(views: RemoteViews, viewId: Int, size: Int) = setTextSize(views, viewId, size.toFloat())

    @JvmStatic
    fun setVisibleFlag(views: RemoteViews, viewId: Int, visible: Boolean) {
        // Hidden views use GONE rather than INVISIBLE, so they take no space in the layout.
        views.setViewVisibility(viewId, if (visible) View.VISIBLE else View.GONE)
    }
}

/*
 * Fills the header container with a portrait or landscape layout and passes the inflated view to
 * the optional callback; tablets and TV always get portrait, phones follow orientation.
 */
package app.footer

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import config.Config
import core.ThreadManager
import yo.app.R
import ui.inflater

class HeaderViewHolder(
    itemView: View,
    var callback: HeaderCallback?
): RecyclerView.ViewHolder(itemView) {

    interface HeaderCallback {
        fun onHeaderInflated(view: View)
    }

    private val context = ThreadManager.instance.context

    private fun shouldUsePortraitLayout(): Boolean {
        return Config.isTablet ||
                Config.isTv ||
                context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    fun bindHeader() {
        val ll = itemView as ViewGroup
        // Clears the previous layout so a rebind does not stack a second copy.
        ll.removeAllViews()

        val layout = if (shouldUsePortraitLayout()) {
            R.layout.header_portrait
        } else {
            R.layout.header_landscape
        }

        // With attachToRoot true the returned view is the container itself.
        val view = ll.inflater.inflate(layout, ll, true)
        callback?.onHeaderInflated(view)
    }
}

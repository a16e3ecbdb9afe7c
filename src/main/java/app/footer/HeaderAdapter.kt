/*
 * Serves a single header row whose view and holder are built on first request and marked
 * non-recyclable; the header content is inflated only on the first bind after creation or after
 * invalidateHeader, which clears the bound flag and asks to rebind position 0.
 */
package app.footer

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R
import ui.inflater

class HeaderAdapter(
    private val callback: HeaderViewHolder.HeaderCallback
) : RecyclerView.Adapter<HeaderViewHolder>() {

    private var headerView: View? = null
    private var holder: HeaderViewHolder? = null
    private var headerBound: Boolean = false

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        // Later binds leave the already inflated header as it is.
        if (!headerBound) {
            headerBound = true
            holder.bindHeader()
        }
    }

    // The header view and its holder are created once and reused
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        if (headerView == null) {
            headerView = parent.inflater.inflate(R.layout.header_container, parent, false)
            holder = HeaderViewHolder(checkNotNull(headerView), callback).apply {
                setIsRecyclable(false)
            }
        }
        return checkNotNull(holder)
    }

    override fun onViewRecycled(holder: HeaderViewHolder) {
        // Drops the callback so a recycled holder no longer reports inflations.
        holder.callback = null
        super.onViewRecycled(holder)
    }

    fun invalidateHeader() {
        headerBound = false
        notifyItemChanged(0)
    }

    override fun getItemCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}

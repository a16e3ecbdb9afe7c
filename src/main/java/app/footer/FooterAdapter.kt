/*
 * Shows at most one footer row whose kind follows state: setting state refreshes the whole list,
 * the state's ordinal doubles as the view type, and the matching holder is built from that ordinal
 * and bound without data. retryListener is read only when an error holder is created, so later
 * changes skip existing holders.
 */
package app.footer

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import core.Log
import list.FooterState
import yo.app.R
import ui.inflater

class FooterAdapter: RecyclerView.Adapter<FooterViewHolder>() {

    var state: FooterState = FooterState.DEFAULT
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var retryListener: ErrorViewHolder.RetryListener? = null

    override fun onBindViewHolder(viewHolder: FooterViewHolder, position: Int) {
        viewHolder.bind()
    }

    override fun getItemCount(): Int {
        // DEFAULT hides the footer; any other state gives one row.
        return if (state == FooterState.DEFAULT) 0 else 1
    }

    override fun getItemViewType(position: Int): Int {
        return state.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        Log.d("FooterViewAdapter", "onCreateViewHolder: state=${viewType}")
        // Only PROGRESS and ERROR have layouts; any other type throws.
        return when(FooterState.fromOrdinal(viewType)) {
            FooterState.PROGRESS -> {
                val itemView = parent.inflater.inflate(R.layout.footer_progress, parent, false)
                ProgressViewHolder(itemView)
            }
            FooterState.ERROR -> {
                val itemView = parent.inflater.inflate(R.layout.footer_error, parent, false)
                ErrorViewHolder(itemView, retryListener)
            }
            else -> throw IllegalArgumentException("Not implemented")
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}

/*
 * Base for footer row holders, which fill their views in a data-free bind.
 */
package app.footer

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind()
}

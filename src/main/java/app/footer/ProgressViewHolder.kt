/*
 * A footer row whose bind does nothing, so its view shows as inflated.
 */
package app.footer

import android.view.View

class ProgressViewHolder(itemView: View) : FooterViewHolder(itemView) {
    override fun bind() {
    }
}

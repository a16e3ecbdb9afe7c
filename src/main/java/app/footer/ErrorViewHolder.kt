/*
 * Binds the error footer row: hides its divider and message, labels the retry button with a
 * translated string, and passes clicks to the optional retry listener.
 */
package app.footer

import android.view.View
import android.widget.Button
import locale.Localizer
import yo.app.R
import ui.setVisible

class ErrorViewHolder(itemView: View, private val retryListener: RetryListener?) : FooterViewHolder(itemView) {
    override fun bind() {
        val dividerView = itemView.findViewById<View>(R.id.divider)
        dividerView.setVisible(false)

        val errorMessageView = itemView.findViewById<View>(R.id.message)
        errorMessageView.setVisible(false)

        val retryButton = itemView.findViewById<Button>(R.id.retry_button)!!
        retryButton.text = Localizer.translate("Retry")
        retryButton.setOnClickListener { onRetryClicked(it) }
    }

    private fun onRetryClicked(it: View) {
        // With a null listener a click does nothing.
        retryListener?.onRetry()
    }

    interface RetryListener {
        fun onRetry()
    }
}

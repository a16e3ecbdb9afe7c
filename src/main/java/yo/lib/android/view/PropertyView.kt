/*
 * Stacks a title and a summary TextView vertically inside itself. Only the summary is exposed, and
 * both follow the view's enabled state.
 */
package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A setting's title with its summary under it.
 */
class PropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val title = TextView(context)
    val summary = TextView(context)

    var summaryVisible: Boolean = true
        set(value) {
            field = value
            // GONE also frees the summary's space, unlike INVISIBLE.
            summary.visibility = if (value) VISIBLE else GONE
        }

    init {
        orientation = VERTICAL
        addView(title)
        addView(summary)
    }

    fun setTitle(text: CharSequence?) {
        title.text = text
    }

    fun setSummary(text: CharSequence?) {
        summary.text = text
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // View.setEnabled does not reach children, so both texts are set here to draw their
        // disabled look.
        title.isEnabled = enabled
        summary.isEnabled = enabled
    }
}

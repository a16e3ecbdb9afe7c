/*
 * A full-cover overlay that shows a progress message and an optional cancel button, and swallows
 * every touch except those landing on the button. onInterceptTouchEvent takes touches outside the
 * button away from the children, and onTouchEvent and the touch listener then consume them.
 * Pressing the button fires onCancel, which is disposed when the view leaves the window.
 */
package yo.lib.android.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import compat.ColorCompat
import events.EventSignal
import yo.app.R
import locale.Localizer

class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle), View.OnTouchListener {
    private lateinit var progressText: TextView
    private lateinit var cancelButton: Button
    private val cancelButtonRect = Rect()

    init {
        LayoutInflater.from(context).inflate(R.layout.progress_view, this, true)
        setOnTouchListener(this)
        setBackgroundColor(ColorCompat.getColor(context, R.color.progress_background))
        progressText = findViewById<TextView>(R.id.progress_text)!!
        cancelButton = (findViewById<Button>(R.id.cancel_button))!!.also {
            it.text = Localizer.localize("Cancel")
            it.isClickable = true
            // The lambda reads onCancel only at click time, so it does not matter that the field
            // is initialised after this init block.
            it.setOnClickListener {onCancel()}
        }
    }

    @JvmField
    val onCancel = EventSignal<Any?>()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onCancel.dispose()
    }

    // Touches outside the cancel button are consumed by this view
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // rawX and rawY are screen coordinates, so the button bounds are taken in the same global
        // space before the hit test.
        cancelButton.getGlobalVisibleRect(cancelButtonRect)
        return !cancelButtonRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Returning true keeps touches from reaching views below the overlay.
        return true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

    fun setCancelable(value: Boolean) {
        // GONE also removes the button from layout, not just from sight.
        cancelButton.visibility = if (value) View.VISIBLE else View.GONE
        cancelButton.setOnClickListener {onCancel()}
    }

    fun setText(text: String?) {
        progressText.text = text
    }
}

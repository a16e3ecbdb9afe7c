/*
 * A row that pairs a PropertyView title and summary with a SwitchCompat, where a click anywhere on
 * the row flips the switch. Both child views are looked up again on every access, and the checked
 * state, enabling, the listener and the texts are all forwarded to them.
 */
package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import yo.app.R
import ui.ViewUtils

class YoSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.yo_switch, this, true)
        // Reads the PropertyView styleable, so summaryVisible defaults to true when the layout
        // leaves it out.
        val a = context.obtainStyledAttributes(attrs, R.styleable.PropertyView, defStyle, 0)
        val summaryVisible = a.getBoolean(R.styleable.PropertyView_summaryVisible, true)
        propertyView.summaryVisible = summaryVisible
        // Setting isChecked here fires any listener given to setOnCheckedChangeListener when the
        // state changes, just as a direct tap on the switch does.
        setOnClickListener { toggle.isChecked = !toggle.isChecked }
    }

    /**
     * A getter with no backing field, so using it from init, which runs before this declaration,
     * is fine.
     */
    private val propertyView: PropertyView
        get() = findViewById<PropertyView>(R.id.property)!!

    private val toggle: SwitchCompat
        get() = findViewById<SwitchCompat>(R.id.toggle)!!

    fun isChecked(): Boolean = toggle.isChecked

    fun setChecked(checked: Boolean) {
        toggle.isChecked = checked
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        toggle.isEnabled = enabled
        propertyView.isEnabled = enabled
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        toggle.setOnCheckedChangeListener(listener)
    }

    fun setSummary(text: CharSequence?) {
        propertyView.setSummary(text)
        // Only null hides the summary; an empty string keeps it shown.
        ViewUtils.setVisible(propertyView.summary, text != null)
    }

    fun setText(text: CharSequence?) {
        propertyView.setTitle(text)
    }
}

/*
 * Checks two custom views in an AppCompat Light themed context. ProgressView must show the text it
 * is given, call its onCancel listeners when the cancel button is clicked, and hide that button
 * once it is not cancelable. YoSwitch must toggle on a click, report the change to its listener
 * once, and hide its PropertyView summary when given a null summary.
 */
package yo.lib.android.view

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own context and views.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light)

    @Test
    fun progressOverlayShowsItsTextAndTellsOfCancel() {
        val view = ProgressView(context)
        // Counted rather than flagged, so a listener called twice would fail the check for 1.
        var cancelled = 0
        view.onCancel.add { cancelled++ }
        view.setText("Loading")
        assertEquals("Loading", view.findViewById<TextView>(R.id.progress_text)!!.text.toString())
        view.findViewById<Button>(R.id.cancel_button)!!.performClick()
        assertEquals(1, cancelled)
        // Hidden means GONE, so the button takes no space in the overlay.
        view.setCancelable(false)
        assertEquals(View.GONE, view.findViewById<Button>(R.id.cancel_button)!!.visibility)
    }

    @Test
    fun switchRowTogglesOnATapAndHidesANullSummary() {
        val row = YoSwitch(context)
        // Recording every reported value shows the single click gave exactly one change, to true.
        val changes = ArrayList<Boolean>()
        row.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _, checked -> changes.add(checked) })
        row.performClick()
        assertTrue(row.isChecked())
        assertEquals(listOf(true), changes)
        // A null summary must leave the summary view GONE rather than showing empty text.
        row.setSummary(null)
        assertEquals(View.GONE, row.findViewById<PropertyView>(R.id.property)!!.summary.visibility)
    }
}

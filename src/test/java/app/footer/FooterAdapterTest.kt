/*
 * Drives FooterAdapter through its states inside a real RecyclerView laid out at 480 by 800 and
 * checks what it shows. The default state shows nothing, PROGRESS shows a progress bar, and ERROR
 * shows a single row whose Retry button calls the retry listener.
 */
package app.footer

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import list.FooterState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class FooterAdapterTest {
    @Test
    fun footerShowsProgressThenAnErrorWhoseRetryCallsBack() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        val footer = FooterAdapter()
        var retries = 0
        footer.retryListener = object : ErrorViewHolder.RetryListener {
            override fun onRetry() {
                retries++
            }
        }
        list.adapter = footer
        // RecyclerView creates child views only during layout, so every state change is followed
        // by an explicit measure and layout.
        fun layout() {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 800)
        }
        layout()
        // The default state contributes no row.
        assertEquals(0, list.childCount)
        footer.state = FooterState.PROGRESS
        layout()
        assertTrue((list.getChildAt(0) as android.view.ViewGroup).getChildAt(0) is ProgressBar)
        footer.state = FooterState.ERROR
        layout()
        // Switching to ERROR replaces the progress row instead of adding a second one.
        assertEquals(1, list.childCount)
        val retry = list.getChildAt(0).findViewById<android.widget.Button>(R.id.retry_button)!!
        assertEquals("Retry", retry.text)
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.message)!!.visibility)
        retry.performClick()
        assertEquals(1, retries)
    }
}

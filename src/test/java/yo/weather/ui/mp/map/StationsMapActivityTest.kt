/*
 * Starts StationsMapActivity with an empty intent and checks two things: it hosts a resumed
 * StationsMapFragment in R.id.fragment_container, and navigating up finishes it.
 */
package yo.weather.ui.mp.map

import android.content.Intent
import gg.StationsMapFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class StationsMapActivityTest {
    @Test
    fun showsTheStationsMapFragmentAndGoesBackUp() {
        // setup drives the activity through create, start and resume, so the fragment can already
        // be resumed.
        val activity = Robolectric.buildActivity(StationsMapActivity::class.java, Intent()).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(fragment is StationsMapFragment && fragment.isResumed)
        activity.onSupportNavigateUp()
        assertTrue(activity.isFinishing)
    }
}

/*
 * Holds the main fragment in its container and counts fresh launches. It tracks two states for
 * other code, whether it is paused and whether its own overlay view is showing, and announces the
 * second through two signals. Back presses reach the main fragment first.
 */
package yo.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.main.MainFragment
import app.prefs.Preferences
import core.ThreadManager
import prefs.PrefKeys
import settings.Settings
import events.EventSignal
import yo.app.R

/**
 * The launcher activity: it hosts the main fragment, which runs the app on its GL surface.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Starts true and is false only between onResume and onPause.
     */
    private var paused = true
    /**
     * A view of the activity's own over the main fragment (a dialog, a side screen) shows or hides.
     */
    @JvmField
    val onShowSignal = EventSignal<Any>()
    /**
     * Dispatched with null when setShowing turns showing off.
     */
    @JvmField
    val onHideSignal = EventSignal<Any>()
    private var showing = false

    fun isShowing(): Boolean = showing

    fun setShowing(value: Boolean) {
        if (showing == value) return
        showing = value
        // The signals fire only on a change, so repeating a value sends nothing.
        if (value) onShowSignal.dispatch(null) else onHideSignal.dispatch(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThreadManager.instance.setContext(this)
        setContentView(R.layout.main_activity)
        if (savedInstanceState == null) {
            // A launch, not a re-creation: counted for the guides and offers that wait for one.
            Preferences.putLong(PrefKeys.LAUNCH_COUNT, Settings.getLaunchCount() + 1)
            // commitNow puts the fragment in place before onCreate returns, so getMainFragment
            // works right after. On re-creation the fragment manager restores it instead.
            supportFragmentManager.beginTransaction().add(R.id.main_fragment_container, MainFragment()).commitNow()
        }
    }

    fun getMainFragment(): MainFragment = supportFragmentManager.findFragmentById(R.id.main_fragment_container) as MainFragment

    fun isPaused(): Boolean = paused

    override fun onResume() {
        super.onResume()
        paused = false
    }

    override fun onPause() {
        // Set before super, so isPaused already reads true while the pause is passed on.
        paused = true
        super.onPause()
    }

    @Deprecated("The main fragment's back stack goes first")
    override fun onBackPressed() {
        // The fragment returns true when it used the press; only otherwise does the default back
        // run.
        if (!getMainFragment().onBackPressed()) super.onBackPressed()
    }
}

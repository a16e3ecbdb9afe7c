/*
 * Registers one broadcast receiver for both screen-on and screen-off intents when the object is
 * first accessed. Both actions fire the same shared dispatcher, so listeners cannot tell on from
 * off by the event alone.
 */
package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.platform.AppContext
import rs.lib.mp.event.EventDispatcher

/**
 * Fires the screen event on screen on / screen off broadcasts.
 */
object ScreenStateReceiver {
    private val screenEvent: EventDispatcher<Any> = EventDispatcher()

    init {
        // A second dispatcher is created here but not kept
        EventDispatcher<Any>()
    }

    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        public override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getAction()
            if (action == Intent.ACTION_SCREEN_ON) {
                getScreenEvent().fire()
            } else if (action == Intent.ACTION_SCREEN_OFF) {
                getScreenEvent().fire()
            }
        }
    }

    fun getScreenEvent(): EventDispatcher<Any> {
        return screenEvent
    }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below screenReceiver
     * or registerReceiver would get an uninitialized field.
     */
    init {
        val screenOnFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
        screenOnFilter.addAction(Intent.ACTION_SCREEN_OFF)
        AppContext.getContext().registerReceiver(screenReceiver, screenOnFilter)
    }
}

/*
 * Base for widget controllers: subclasses build their RemoteViews in createView, while the other
 * hooks do nothing and handleIntent returns false unless overridden.
 */
package clock.widget

import android.content.Intent
import android.widget.RemoteViews

/**
 * Makes the views of one widget for the WidgetHost it is attached to, and keeps them current with
 * its timers.
 */
abstract class BaseWidgetController {
    open fun dispose() {
    }

    abstract fun createView(): RemoteViews

    open fun attach(widgetController: WidgetHost) {
    }

    open fun startTimers() {
    }

    /**
     * True when the intent was handled.
     */
    open fun handleIntent(intent: Intent): Boolean = false
}

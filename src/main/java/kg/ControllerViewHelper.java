/*
 * Schedules a widget refresh a minute after each view build while resumed, using the thread
 * manager's handler. attachViews cancels any pending refresh and, when resumed, posts a new one,
 * so the minute restarts with every build. resume starts the cycle and dispose stops it, and the
 * refresh itself asks the controller to updateIfIdle.
 */
package kg;

import android.os.Handler;
import android.widget.RemoteViews;

import core.ThreadManager;
import yo.widget.WidgetController;

/**
 * Keeps a widget's texts that age, such as its update time, current: while resumed, the widget is
 * updated a minute after its views were last built.
 */
public class ControllerViewHelper {
    private static final long UPDATE_DELAY_MS = 60000;

    private final WidgetController controller;
    private final Handler handler = ThreadManager.instance.getHandler();
    /**
     * A single Runnable instance, so removeCallbacks can find exactly what was posted.
     */
    private final Runnable updateRunnable = this::onUpdateDue;
    private boolean resumed;

    public ControllerViewHelper(WidgetController controller) {
        this.controller = controller;
    }

    public void attachViews(RemoteViews views) {
        // Removing first keeps at most one refresh pending.
        handler.removeCallbacks(updateRunnable);
        if (resumed) {
            handler.postDelayed(updateRunnable, UPDATE_DELAY_MS);
        }
    }

    public void resume() {
        resumed = true;
        // The views are not used here; passing null only restarts the timer.
        attachViews(null);
    }

    public void dispose() {
        resumed = false;
        handler.removeCallbacks(updateRunnable);
    }

    private void onUpdateDue() {
        controller.updateIfIdle();
    }
}

/*
 * Reports screen views to the analytics. Screen.show sends the given name, or the activity's
 * simple class name when the name is null, with that class name as the screen class. A single
 * Screen is shared through current().
 */
package k9;

import android.app.Activity;

import platform.Analytics;

/**
 * The screen the user sees, told to the analytics as a screen view: a named screen over an
 * activity, or the activity itself when no name is given.
 */
public class Navigator {
    private final Screen current = new Screen();

    public Screen current() {
        return current;
    }

    public static class Screen {
        public void show(Activity activity, String name) {
            String screenClass = activity.getClass().getSimpleName();
            Analytics.trackScreen(name != null ? name : screenClass, screenClass);
        }
    }
}

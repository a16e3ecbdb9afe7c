/*
 * Reads the hints preference, which is on when it was never set.
 */
package game;

import app.prefs.Preferences;

/**
 * Whether the app shows hints over the landscape.
 */
public class HintSettings {
    public static boolean isEnabled() {
        return Preferences.getBoolean("hints_enabled", true);
    }
}

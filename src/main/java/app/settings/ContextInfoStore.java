/*
 * Saves only the egg hunt flag of a ContextInfo, under context_egg_hunt in the app preferences.
 */
package app.settings;

import app.context.ContextInfo;
import app.prefs.Preferences;

/**
 * Keeps what the landscape context knows across launches.
 */
public class ContextInfoStore {
    public static void save(ContextInfo info) {
        Preferences.putBoolean("context_egg_hunt", info.eggHunt);
    }
}

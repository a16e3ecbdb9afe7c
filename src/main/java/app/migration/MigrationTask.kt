/*
 * Builds the startup migration chain from three steps added in order: favourite locations, then
 * locations with a fresh LocationRepository, then the station prefix fix.
 */
package app.migration

import app.prefs.Preferences
import location.LocationRepository
import rs.lib.mp.task.CompositeTask

/**
 * The data migrations, run one after another at the start once the host is ready. Each runs only
 * once: the option migrations remove what they moved, and the station fix is marked done in the
 * preferences.
 */
class MigrationTask : CompositeTask() {
    init {
        name = "migrations"
        add(FavoriteLocationsMigrationTask(), false, "successive")
        add(LocationsMigrationTask(LocationRepository()), false, "successive")
        // The flag is read once, when the task is built, so the fix is left out only if the flag
        // is already true at construction.
        if (!Preferences.getBoolean("fix_aeris_station_prefixes_migrated_2", false)) {
            add(FixAerisStationPrefixesTask(), false, "successive")
        }
    }
}

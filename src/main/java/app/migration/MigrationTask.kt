package app.migration

import location.LocationRepository
import rs.lib.mp.task.CompositeTask

/**
 * The data migrations, run one after another at the start once the host is ready. Each does its
 * work only while there is something to move, and the option migrations remove what they moved.
 */
class MigrationTask : CompositeTask() {
    init {
        name = "migrations"
        add(FavoriteLocationsMigrationTask(), false, "successive")
        add(LocationsMigrationTask(LocationRepository()), false, "successive")
    }
}

/*
 * A task that copies every FileEntity row from the app database's DAO into a list, which is read
 * through getEntities after the task has run.
 */
package yo.lib.model.appdata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.AppModel;
import rs.lib.task.Task;
import storage.FileEntity;

public final class LoadAppdataFileEntities extends Task<Object> {
    private final List<FileEntity> entities = new ArrayList<>();

    @Override
    protected void doRun() {
        Iterator iterator = AppModel.Companion.get().getDatabase().getFileEntityDao().getAll().iterator();

        // The list is never cleared, so running the task again appends the rows a second time.
        while (iterator.hasNext()) {
            FileEntity entity = (FileEntity) iterator.next();
            this.getEntities().add(entity);
        }
    }

    public final List<FileEntity> getEntities() {
        return this.entities;
    }
}

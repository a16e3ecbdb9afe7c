/*
 * start resolves the legacy and internal folders on the calling thread. move then runs on a new
 * thread, moving each listed file into the internal folder under its own name.
 */
package work;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import app.platform.AppContext;
import n5.DebugLog;
import storage.StorageHelper;

/**
 * Moves the files of the shared storage that older versions used into the app's own storage, on
 * a thread of its own.
 */
public class BackgroundWork {
    public void start() {
        Context context = AppContext.getContext();
        StorageHelper helper = new StorageHelper(context);
        File from = new File(helper.getPath(StorageHelper.PATH_LEGACY));
        File to = new File(helper.getPath(StorageHelper.PATH_INTERNAL));
        new Thread(() -> move(from, to)).start();
    }

    private static void move(File from, File to) {
        for (File file : StorageHelper.listFiles(from)) {
            try {
                // REPLACE_EXISTING overwrites a same-named file already there. A failed move is
                // logged and the loop goes on, so that file stays where it was.
                Files.move(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                DebugLog.logException(e);
            }
        }
    }
}

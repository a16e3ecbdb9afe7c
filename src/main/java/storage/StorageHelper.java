/*
 * Resolves the app's root storage folder for a storage kind and lists a folder's files as a
 * mutable list.
 */
package storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the app keeps files: PATH_INTERNAL in its own storage, PATH_LEGACY in the shared storage
 * that older versions used.
 */
public class StorageHelper {
    public static final int PATH_INTERNAL = 0;
    public static final int PATH_LEGACY = 1;
    private final Context context;

    public StorageHelper(Context context) {
        this.context = context;
    }

    public String getPath(int kind) {
        // Any kind other than PATH_LEGACY, including unknown values, falls through to the internal
        // files folder.
        if (kind == PATH_LEGACY) {
            return new File(Environment.getExternalStorageDirectory(), context.getPackageName()).getPath();
        }
        return context.getFilesDir().getPath();
    }

    public static List<File> listFiles(File dir) {
        // File.listFiles returns null when the folder is missing, is not a directory or cannot be
        // read; each of these gives an empty list instead.
        File[] files = dir.listFiles();
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }
}

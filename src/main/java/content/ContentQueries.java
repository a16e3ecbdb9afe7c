/*
 * Runs a content provider query and copies every row into ContentValues, returning an empty list
 * when there is no uri or no cursor.
 */
package content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ContentQueries {
    /**
     * The rows a content provider returns, each as values; none without a uri.
     */
    public static List<ContentValues> query(ContentResolver resolver, Uri uri, String selection, String[] args) {
        List<ContentValues> rows = new ArrayList<>();
        if (uri == null) return rows;
        // try-with-resources closes the cursor once the rows are copied; a null cursor is allowed
        // and yields no rows.
        try (Cursor cursor = resolver.query(uri, null, selection, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                rows.add(values);
            }
        }
        return rows;
    }
}

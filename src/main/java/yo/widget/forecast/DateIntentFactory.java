/*
 * Callback that builds a PendingIntent for a widget date cell.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import location.LocationInfo;

public interface DateIntentFactory {
    PendingIntent create(int requestCode, boolean isActivity, LocationInfo location, long time);
}

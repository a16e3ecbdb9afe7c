/*
 * Callback that builds a PendingIntent for a widget time cell.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import location.LocationInfo;

public interface TimeIntentFactory {
    PendingIntent create(int requestCode, boolean isActivity, LocationInfo location, long time);
}

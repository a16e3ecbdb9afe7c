/*
 * Callback that receives a widget RemoteViews to adjust in place.
 */
package yo.widget.forecast;

import android.widget.RemoteViews;

public interface RemoteViewsUpdater {
    void decorate(RemoteViews remoteViews);
}

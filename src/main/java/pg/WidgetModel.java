package pg;

import android.content.Context;
import android.widget.RemoteViews;

import core.ThreadManager;

/**
 * What a small widget shows, built into RemoteViews by its subclass.
 */
public abstract class WidgetModel {
    public Context context = ThreadManager.instance.getContext();
    public int layoutId;
    public int backgroundResId;
    public float backgroundAlpha;
    public int backgroundColor;
    public int textColor;

    public void setLayout(int layoutId) {
        this.layoutId = layoutId;
    }

    public abstract RemoteViews buildRemoteViews();
}

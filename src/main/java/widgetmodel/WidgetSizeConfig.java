/*
 * Reads a widget's min and max size from the AppWidgetManager options bundle and derives its
 * portrait and landscape sizes from them. From API 31 it also keeps the launcher's size list. copy
 * duplicates every field through a private constructor that reads no bundle.
 */
package widgetmodel;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;

import java.util.List;

/**
 * A widget's size in dp, from its options. A portrait home screen gives it the smallest width and
 * the largest height, a landscape one the opposite; from API 31 the launcher also lists each size.
 */
public class WidgetSizeConfig {
    public int minWidth;
    public int maxWidth;
    public int minHeight;
    public int maxHeight;
    public int portraitWidth;
    public int portraitHeight;
    public int landscapeWidth;
    public int landscapeHeight;
    private List<SizeF> sizes;

    public WidgetSizeConfig(Bundle options) {
        // Bundle.getInt gives 0 for a missing key, so absent options read as 0 dp.
        minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // Example: min 110x120 and max 180x250 give portrait 110x250 and landscape 180x120.
        portraitWidth = minWidth;
        portraitHeight = maxHeight;
        landscapeWidth = maxWidth;
        landscapeHeight = minHeight;
        if (Build.VERSION.SDK_INT >= 31) {
            // Stays null below API 31, and may be null when the bundle holds no list.
            sizes = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
        }
    }

    private WidgetSizeConfig() {
    }

    public WidgetSizeConfig copy() {
        WidgetSizeConfig c = new WidgetSizeConfig();
        c.minWidth = minWidth;
        c.maxWidth = maxWidth;
        c.minHeight = minHeight;
        c.maxHeight = maxHeight;
        c.portraitWidth = portraitWidth;
        c.portraitHeight = portraitHeight;
        c.landscapeWidth = landscapeWidth;
        c.landscapeHeight = landscapeHeight;
        // The copy shares the same list object rather than a new list.
        c.sizes = sizes;
        return c;
    }

    public List<SizeF> getSizes() {
        return sizes;
    }

    @Override
    public String toString() {
        return "portrait " + portraitWidth + "x" + portraitHeight + ", landscape " + landscapeWidth + "x" + landscapeHeight + ", sizes " + sizes;
    }
}

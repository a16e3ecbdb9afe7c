/*
 * Static device flags and screen figures taken from the system Resources when the class loads: TV
 * mode, tablet by smallest width, the layout size class and the nearest density bucket. Most
 * fields are public and non-final, so other code can change them later.
 */
package config;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import core.DpiIds;

/**
 * The device class and screen, read from the system's configuration when the class loads.
 */
public class Config {
    private static final Configuration configuration = Resources.getSystem().getConfiguration();
    private static final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

    public static boolean isTv = (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    /**
     * A non-TV screen whose smallest side is at least 600 dp counts as a tablet; a 411 dp side
     * makes a phone.
     */
    public static boolean isTablet = !isTv && configuration.smallestScreenWidthDp >= 600;
    public static boolean isPhone = !isTv && !isTablet;
    public static boolean tablet = isTablet;
    public static boolean phone = isPhone;
    /**
     * Compares only the size bits of screenLayout, so both large and xlarge screens count.
     */
    public static boolean isLargeScreen = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    public static boolean isWeb = false;
    public static boolean isTouchDisabled = isTv;
    public static boolean guidesDisabled = false;
    public static boolean actionsDisabled = false;
    public static boolean simpleMode = false;
    /**
     * Index into DpiIds.names() of the density closest to the screen's.
     */
    public static int dpiId = DpiIds.INSTANCE.closestId(metrics.density);
    public static int dpiLevel = dpiId;
    public static float uiScale = 1f;

    public static int getScreenWidth() {
        // Comes from the system resources' display metrics, in pixels, not from any window's or
        // context's metrics.
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        return metrics.heightPixels;
    }

    /**
     * The UI's scale: the screen density.
     */
    public static float computeUiScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}

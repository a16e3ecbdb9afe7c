package rd;

/**
 * How a location's weather is shown: as the default view, or as a forecast.
 */
public class AppearanceSettings {
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_FORECAST = 1;

    public boolean initialized;
    public boolean changed;
    private int mode = MODE_DEFAULT;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}

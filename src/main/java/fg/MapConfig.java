/*
 * Holds DEFAULT, one shared map configuration built with no settings.
 */
package fg;

/**
 * How a map is shown.
 */
public class MapConfig {
    public static final MapConfig DEFAULT = new MapConfig();
}

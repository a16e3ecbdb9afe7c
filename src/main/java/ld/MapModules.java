/*
 * create() returns a new instance, which carries no state.
 */
package ld;

/**
 * The services a map is drawn with.
 */
public final class MapModules {
    public static MapModules create() {
        return new MapModules();
    }
}

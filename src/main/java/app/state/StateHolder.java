/*
 * Holds an enabled flag and a location id as public mutable fields.
 */
package app.state;

public final class StateHolder {
    public boolean enabled;
    public String locationId;
}

/*
 * Groups wind speed, gusts and direction in final objects created once and filled in place, so a
 * reference to them stays valid across reads.
 */
package vd;

import app.weather.data.FloatEntity;

public class WindInfo {
    public final FloatEntity speed = new FloatEntity();
    public final FloatEntity gusts = new FloatEntity();
    public final WindDirection direction = new WindDirection();
}

/*
 * A float entity that also carries the pressure's trend beside its value.
 */
package weatherdata;

import app.weather.data.FloatEntity;

/**
 * Air pressure, and how it changes: its trend, NaN when unknown.
 */
public class PressureData extends FloatEntity {
    public float trend = Float.NaN;
}

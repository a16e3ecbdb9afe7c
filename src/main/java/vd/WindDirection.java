/*
 * Adds the variable flag to a float value. MomentWeather.readJson sets the flag when the
 * direction's "variable" string equals "true".
 */
package vd;

import app.weather.data.FloatEntity;

/**
 * Where the wind blows from, in degrees; variable when it has no steady direction.
 */
public class WindDirection extends FloatEntity {
    public boolean variable;
}

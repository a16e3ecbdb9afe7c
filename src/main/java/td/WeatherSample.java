/*
 * Pairs an interval start time with its MomentWeather in final fields set by the constructor. The
 * MomentWeather is kept by reference, so later changes to it show through getWeather.
 */
package td;

import weather.MomentWeather;

/**
 * The weather of one forecast interval, from its start time.
 */
public class WeatherSample {
    private final long time;
    private final MomentWeather weather;

    public WeatherSample(long time, MomentWeather weather) {
        this.time = time;
        this.weather = weather;
    }

    public long getTime() {
        return time;
    }

    public MomentWeather getWeather() {
        return weather;
    }
}

/*
 * Works out where the sun and moon stand for the moment model's time and location, writing into
 * two holders that are changed in place. While enabled, each moment change only flags the astro
 * and moment deltas, and validate then does the work. The static helpers form a chain: days gives
 * a day count, sunEquatorial and moonEquatorial give right ascension and declination through
 * toEquatorial, and horizontal turns those into elevation and azimuth.
 */
package app.moment;

import location.LocationInfo;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * Where the sun and the moon are at the moment, seen from the location (a low-precision
 * calculation, good to a fraction of a degree).
 */
public class AstroModel {
    public static class Sun {
        /**
         * Degrees above the horizon, and from north clockwise.
         */
        public double elevation;
        public double azimuth;
    }

    public static class Moon {
        public double elevation;
        public double azimuth;
        /**
         * From 0 (new moon) through 0.5 (full moon) to 1.
         */
        public double phase;
        /**
         * The tilt of the lit side, in degrees from the vertical.
         */
        public double angle;
    }

    private final MomentModel model;
    public final Sun sun = new Sun();
    public final Moon moon = new Moon();
    private boolean enabled;
    /**
     * Built in the constructor because it needs the model; it only flags deltas and leaves the
     * computing to validate.
     */
    private final EventListener<Event> momentListener;

    public AstroModel(MomentModel model) {
        this.model = model;
        momentListener = e -> {
            model.obtainDelta().astro = true;
            model.obtainDelta().moment = true;
        };
    }

    public Sun getSun() {
        return sun;
    }

    public Moon getMoon() {
        return moon;
    }

    public boolean isReady() {
        return model.location.getInfo() != null;
    }

    /**
     * The early return keeps a repeated call from adding the listener twice or removing one that
     * was never added.
     */
    public void setEnabled(boolean b) {
        if (enabled == b) {
            return;
        }
        enabled = b;
        if (b) {
            model.moment.onChange.add(momentListener);
        } else {
            model.moment.onChange.remove(momentListener);
        }
    }

    /**
     * With no location info yet it returns at once, and both holders keep their previous values.
     */
    public void validate() {
        LocationInfo info = model.location.getInfo();
        if (info == null) {
            return;
        }
        long time = model.moment.getTime();
        double[] s = sunPosition(time, info.getLatitude(), info.getLongitude());
        sun.elevation = s[0];
        sun.azimuth = s[1];
        double d = days(time);
        double[] m = moonEquatorial(d);
        double[] mh = horizontal(d, m[0], m[1], info.getLatitude(), info.getLongitude());
        moon.elevation = mh[0];
        moon.azimuth = mh[1];
        // Age in synodic months since the reference new moon. Using floor rather than a cast keeps
        // the phase in [0, 1) for earlier times too, so an age of -0.25 gives 0.75.
        double age = (d - NEW_MOON_DAY) / SYNODIC_MONTH;
        moon.phase = age - Math.floor(age);
        double[] se = sunEquatorial(d);
        // da is the sun's right ascension minus the moon's; together with both declinations, atan2
        // gives the tilt, between -180 and 180 degrees.
        double da = se[0] - m[0];
        moon.angle = Math.toDegrees(Math.atan2(Math.cos(se[1]) * Math.sin(da),
                Math.sin(se[1]) * Math.cos(m[1]) - Math.cos(se[1]) * Math.sin(m[1]) * Math.cos(da)));
    }

    public void dispose() {
        setEnabled(false);
    }

    private static final double NEW_MOON_DAY = 5.26;
    private static final double SYNODIC_MONTH = 29.530588853;

    /**
     * Days since 2000-01-01 12:00 UTC.
     */
    static double days(long utc) {
        // Dividing milliseconds by 86400000 gives days, so 946728000000 gives 10957.5 and
        // therefore day 0.
        return utc / 86400000.0 - 10957.5;
    }

    private static double obliquity(double d) {
        return Math.toRadians(23.439 - 0.00000036 * d);
    }

    /**
     * Right ascension and declination, in radians.
     */
    private static double[] toEquatorial(double d, double lon, double lat) {
        // Rotates ecliptic longitude and latitude, in radians, by the obliquity; atan2 keeps the
        // right ascension in its correct quadrant, between -pi and pi.
        double e = obliquity(d);
        double ra = Math.atan2(Math.sin(lon) * Math.cos(e) - Math.tan(lat) * Math.sin(e), Math.cos(lon));
        double dec = Math.asin(Math.sin(lat) * Math.cos(e) + Math.cos(lat) * Math.sin(e) * Math.sin(lon));
        return new double[]{ra, dec};
    }

    static double[] sunEquatorial(double d) {
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        return toEquatorial(d, Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)), 0);
    }

    static double[] moonEquatorial(double d) {
        double l = 218.316 + 13.176396 * d;
        double m = Math.toRadians(134.963 + 13.064993 * d);
        double f = Math.toRadians(93.272 + 13.229350 * d);
        return toEquatorial(d, Math.toRadians(l + 6.289 * Math.sin(m)), Math.toRadians(5.128 * Math.sin(f)));
    }

    /**
     * Elevation and azimuth (from north, clockwise), in degrees.
     */
    static double[] horizontal(double d, double ra, double dec, double latitude, double longitude) {
        // h serves as the hour angle: an angle that grows with d, plus the east-positive
        // longitude, minus the right ascension, in radians.
        double h = Math.toRadians(280.46061837 + 360.98564736629 * d + longitude) - ra;
        double lat = Math.toRadians(latitude);
        double elevation = Math.asin(Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(h));
        // The atan2 form counts from the south, so adding pi makes it count from north, and % 360
        // maps 360 to 0. For a body on the meridian south of the zenith, h is 0 and the
        // denominator is positive, which gives 180.
        double azimuth = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(lat) - Math.tan(dec) * Math.cos(lat)) + Math.PI;
        return new double[]{Math.toDegrees(elevation), Math.toDegrees(azimuth) % 360};
    }

    /**
     * The sun's elevation and azimuth, in degrees.
     */
    public static double[] sunPosition(long utc, double latitude, double longitude) {
        // No refraction is applied here, which is why DayModel compares the result against -0.833
        // itself.
        double d = days(utc);
        double[] s = sunEquatorial(d);
        return horizontal(d, s[0], s[1], latitude, longitude);
    }
}

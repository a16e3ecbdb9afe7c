package r6;

import app.moment.AstroModel;
import app.state.GeoPosition;

/**
 * Where the sun is, seen from a position at a time.
 */
public class SolarCalculator {
    public static class SunPosition {
        /**
         * Degrees above the horizon, negative below it.
         */
        public double altitude;
        public double azimuth;
    }

    private long time;

    public void setTime(long time) {
        this.time = time;
    }

    public SunPosition compute(GeoPosition position) {
        double[] s = AstroModel.sunPosition(time, position.getLatitude(), position.getLongitude());
        SunPosition result = new SunPosition();
        result.altitude = s[0];
        result.azimuth = s[1];
        return result;
    }
}

/*
 * An immutable latitude and longitude, fixed in the constructor. No ranges are checked, so any
 * double is kept as given.
 */
package app.state;

/**
 * A geographic position.
 */
public class GeoPosition {
    private final double latitude;
    private final double longitude;

    public GeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

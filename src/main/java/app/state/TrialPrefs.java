package app.state;

/**
 * A geographic position.
 */
public class TrialPrefs {
    private final double latitude;
    private final double longitude;

    public TrialPrefs(double latitude, double longitude) {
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

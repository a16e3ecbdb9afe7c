/*
 * One forecast_entry row, which AppDatabase reads by request id.
 */
package rf;

public final class ForecastEntry {
	public final String locationId;
	public final String requestId;

	public ForecastEntry(String locationId, String requestId) {
		this.locationId = locationId;
		this.requestId = requestId;
	}
}

/*
 * One location_entry row as AppDatabase's selectAll reads it; immutable.
 */
package rf;

public final class LocationEntry {
	public final String locationId;
	public final String requestId;

	public LocationEntry(String locationId, String requestId) {
		this.locationId = locationId;
		this.requestId = requestId;
	}
}

/*
 * One session_entry row; AppDatabase builds it from positions 0 to 3 of SELECT *, in the same
 * order as these fields.
 */
package rf;

public final class SessionEntry {
	public final long now;
	public final long sessionSeconds;
	public final String locationId;
	public final String requestId;

	public SessionEntry(long now, long sessionSeconds, String locationId, String requestId) {
		this.now = now;
		this.sessionSeconds = sessionSeconds;
		this.locationId = locationId;
		this.requestId = requestId;
	}
}

/*
 * Declares database operations on session rows: query all rows, delete all rows, or insert one row
 * holding a time, a duration in seconds, a location id and a request id.
 */
package rf;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface SessionTracker extends Transacter {
	Query<SessionEntry> selectAll();

	void deleteAll();

	void insert(long now, long sessionSeconds, String locationId, String requestId);
}

/*
 * Declares database operations on location rows: query every row, or insert a location id and
 * request id pair.
 */
package rf;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface LocationProvider extends Transacter {
	Query<LocationEntry> selectAll();

	void insert(String locationId, String requestId);
}

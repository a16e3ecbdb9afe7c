/*
 * Declares database operations on forecast rows: query by request id, or insert a location id and
 * request id pair.
 */
package rf;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface ForecastProvider extends Transacter {
	Query<ForecastEntry> get(String requestId);

	void insert(String locationId, String requestId);
}

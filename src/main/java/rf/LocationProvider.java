package rf;

import i3.a_2;
import i3.e_2;

public interface LocationProvider extends e_2 {
	a_2<TextFormat> selectAll();

	/**
	 * Adds one row linking a location id to a request id.
	 */
	void insert(String locationId, String requestId);
}

package rf;

import i3.a_2;
import i3.e_2;

public interface ForecastProvider extends e_2 {
	/**
	 * Lookup is by request id alone, though insert also takes a location id.
	 */
	a_2<ForecastEntry> get(String requestId);

	void insert(String locationId, String requestId);
}

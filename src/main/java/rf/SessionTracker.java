package rf;

import i3.a_2;
import i3.e_2;

public interface SessionTracker extends e_2 {
	a_2<SessionEntry> selectAll();

	void deleteAll();

	/**
	 * Each row carries two longs plus a location id and a request id.
	 */
	void insert(long now, long sessionSeconds, String locationId, String requestId);
}

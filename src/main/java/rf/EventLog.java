package rf;

import i3.a_2;
import i3.e_2;

public interface EventLog extends e_2 {
	void deleteAll();

	/**
	 * Each timestamped description carries three numeric payloads and one string payload.
	 */
	void insert(long ts, String description, long data1, long data2, long data3, String data4);

	a_2<EventEntry> selectAll();
}

/*
 * One event_entry row; its immutable fields follow the table's column order, which is how
 * AppDatabase fills them.
 */
package rf;

public final class EventEntry {
	public final long ts;
	public final String description;
	public final long data1;
	public final long data2;
	public final long data3;
	public final String data4;

	public EventEntry(long ts, String description, long data1, long data2, long data3, String data4) {
		this.ts = ts;
		this.description = description;
		this.data1 = data1;
		this.data2 = data2;
		this.data3 = data3;
		this.data4 = data4;
	}
}

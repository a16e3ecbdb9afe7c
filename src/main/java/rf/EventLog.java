/*
 * Declares database operations on event rows: delete all rows, insert one timestamped row with
 * four data values, and query every row, with Transacter transactions.
 */
package rf;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface EventLog extends Transacter {
	void deleteAll();

	void insert(long ts, String description, long data1, long data2, long data3, String data4);

	Query<EventEntry> selectAll();
}

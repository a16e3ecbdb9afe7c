/*
 * Declares database operations on task rows keyed by widget id: query all rows, delete a widget's
 * rows, or insert a named task.
 */
package rf;

import com.squareup.sqldelight.Query;
import com.squareup.sqldelight.Transacter;

public interface TaskQueue extends Transacter {
	Query<TaskEntry> selectAll();

	void delete(String widgetId);

	void insert(String widgetId, String taskName);
}

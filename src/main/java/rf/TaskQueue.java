package rf;

import i3.a_2;
import i3.e_2;

public interface TaskQueue extends e_2 {
	a_2<TaskEntry> selectAll();

	/**
	 * Deletion is keyed by widget id alone, not by task name.
	 */
	void delete(String widgetId);

	void insert(String widgetId, String taskName);
}

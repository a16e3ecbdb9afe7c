/*
 * One task_entry row; several rows may share one widgetId.
 */
package rf;

public final class TaskEntry {
	public final String widgetId;
	public final String taskName;

	public TaskEntry(String widgetId, String taskName) {
		this.widgetId = widgetId;
		this.taskName = taskName;
	}
}

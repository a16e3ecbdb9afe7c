/*
 * Persists refresh requests in the task queue and starts WidgetUpdateService to drain them.
 * processQueue refreshes each queued widget's weather through the manager's controllers.
 */
package yo.widget;

import android.content.Context;
import android.content.Intent;

import k9.AppContext;
import rf.TaskEntry;
import rf.TaskQueue;

/**
 * Widget refreshes asked for, kept in the database's task queue until WidgetUpdateService
 * processes them.
 */
public class WidgetUpdateQueue {
    private final Context context;
    private final TaskQueue queue;

    public WidgetUpdateQueue(Context context, TaskQueue queue) {
        this.context = context;
        this.queue = queue;
    }

    public void requestRefresh(int widgetId) {
        queue.insert(String.valueOf(widgetId), "refresh");
        context.startService(new Intent(context, WidgetUpdateService.class));
    }

    public void processQueue() {
        WidgetManager manager = AppContext.getInstance().getWidgetManager();
        for (TaskEntry task : queue.selectAll().executeAsList()) {
            // Each task is deleted before its refresh, so it is consumed even when the widget no
            // longer exists or refreshWeather throws.
            queue.delete(task.widgetId);
            // getController may build a controller for a stored widget that had none.
            WidgetController controller = manager.getController(Integer.valueOf(task.widgetId));
            if (controller != null) {
                controller.refreshWeather();
            }
        }
    }
}

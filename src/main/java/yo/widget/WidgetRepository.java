/*
 * Mirrors the widget store's rows in a LinkedHashMap loaded once at construction. put and remove
 * change memory and the database together, and reads come only from memory.
 */
package yo.widget;

import java.util.LinkedHashMap;

import kg.WidgetInstance;
import rf.WidgetEntry;
import rf.WidgetStore;

/**
 * The app's widgets, kept in the database's widget store so that they outlive the process.
 */
public class WidgetRepository {
    private final WidgetStore store;
    /**
     * Insertion order is kept, so first returns the earliest loaded or added widget; putting an
     * existing id again keeps its place.
     */
    private final LinkedHashMap<Integer, WidgetInstance> instances = new LinkedHashMap<>();

    public WidgetRepository(WidgetStore store) {
        this.store = store;
        for (WidgetEntry row : store.selectAll().executeAsList()) {
            WidgetInstance instance = new WidgetInstance();
            // Row columns are longs narrowed to int.
            instance.widgetId = (int) row.androidWidgetId;
            instance.providerId = (int) row.providerId;
            instance.targetId = (int) row.typeId;
            instance.locationId = row.locationIdRow;
            instance.name = row.value;
            // Stored isHidden is the inverse of controlsVisible. put writes 1 for hidden controls,
            // so a 1 reads back as controlsVisible false.
            instance.controlsVisible = row.isHidden == 0;
            instances.put(instance.widgetId, instance);
        }
    }

    public WidgetInstance get(Integer widgetId) {
        return instances.get(widgetId);
    }

    public WidgetInstance first() {
        return instances.isEmpty() ? null : instances.values().iterator().next();
    }

    public void put(WidgetInstance instance) {
        instances.put(instance.widgetId, instance);
        store.insert(String.valueOf(instance.widgetId), instance.providerId, instance.targetId, 0, 0, null, instance.name, null,
                instance.widgetId, 0, 0, 0, instance.locationId, null, null, 0, instance.controlsVisible ? 0 : 1);
    }

    public void remove(int widgetId) {
        instances.remove(widgetId);
        store.delete(String.valueOf(widgetId));
    }
}

/*
 * getController and onUpdate are the two entry points that build controllers, both through
 * createController. onOptionsChanged and onIntent go through getController, so they too can build
 * a controller for a stored widget. onDeleted clears the in-memory map and the store alike.
 */
package yo.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import k9.AppContext;
import kg.WidgetInstance;
import kg.WidgetProvider;
import rg.InspectorWidgetController;
import rs.lib.mp.event.Signal;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetHost;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetProvider;
import yo.widget.small.SmallWidgetController;

/**
 * The app's home-screen widgets: one controller per widget id, made when the system or the app
 * first asks for the widget and disposed when the widget is deleted. A new widget shows the
 * selected location. controllerSignal tells the id of each controller made.
 */
public class WidgetManager {
    /**
     * A stored instance's providerId is its provider's index here, so this order must stay fixed
     * or stored widgets would get the wrong controller.
     */
    private static final List<Class<? extends WidgetProvider>> PROVIDERS = Arrays.asList(NanoWidgetProvider.class,
            MiniWidgetProvider.class, ForecastWidgetProvider.class, InspectorWidgetProvider.class,
            ClockWidgetProvider.class, ClockSmallWidgetProvider.class);

    public final Signal<Integer> controllerSignal = new Signal<>();
    private final Context context;
    private final WidgetRepository store;
    private final WidgetSettings widgetSettings;
    /**
     * Holds only controllers made by createController; an entry lives until onDeleted removes and
     * disposes it.
     */
    private final HashMap<Integer, WidgetController> controllers = new HashMap<>();

    public WidgetManager(Context context, WidgetRepository store) {
        this.context = context;
        this.store = store;
        widgetSettings = new WidgetSettings(store);
    }

    public WidgetRepository getStore() {
        return store;
    }

    public WidgetSettings getWidgetSettings() {
        return widgetSettings;
    }

    public WidgetInstance getFirstWidget() {
        return store.first();
    }

    /**
     * Null for an id that is not one of the app's widgets.
     */
    public WidgetController getController(Integer widgetId) {
        // A cached controller wins. Otherwise a stored instance gets a controller built now, so
        // the first call for an id also starts it.
        WidgetController controller = controllers.get(widgetId);
        if (controller != null) {
            return controller;
        }
        WidgetInstance instance = store.get(widgetId);
        return instance == null ? null : createController(instance);
    }

    private WidgetController createController(WidgetInstance instance) {
        // Example: providerId 2 is ForecastWidgetProvider and gets a ForecastWidgetController; 0
        // and 1, the nano and mini providers, fall to SmallWidgetController.
        Class<? extends WidgetProvider> provider = PROVIDERS.get(instance.providerId);
        WidgetController controller;
        if (provider == ForecastWidgetProvider.class) {
            controller = new ForecastWidgetController(context, instance);
        } else if (provider == InspectorWidgetProvider.class) {
            controller = new InspectorWidgetController(context, instance);
        } else if (provider == ClockWidgetProvider.class || provider == ClockSmallWidgetProvider.class) {
            controller = new ClockWidgetHost(context, instance);
        } else {
            controller = new SmallWidgetController(context, instance);
        }
        // The instance is kept with each update, so a name given to it lasts.
        controller.dispatcher.add(e -> store.put(instance));
        // The controller is registered before it starts, so a lookup made during start or from a
        // listener finds it rather than building a second one.
        controllers.put(instance.widgetId, controller);
        controller.start();
        // Listeners hear the id only after the controller is cached and started.
        controllerSignal.dispatch(instance.widgetId);
        return controller;
    }

    public void onUpdate(Class<? extends WidgetProvider> provider, int[] widgetIds) {
        for (int widgetId : widgetIds) {
            // A widget that already has a controller is updated through updateIfIdle rather than
            // rebuilt.
            WidgetController controller = controllers.get(widgetId);
            if (controller != null) {
                controller.updateIfIdle();
                continue;
            }
            WidgetInstance instance = store.get(widgetId);
            if (instance == null) {
                instance = new WidgetInstance();
                instance.widgetId = widgetId;
                instance.providerId = PROVIDERS.indexOf(provider);
                // The new widget's location is captured once, from the location id stored when the
                // widget is first seen.
                instance.locationId = AppContext.getInstance().getLocationManager().getStoredLocationId();
                store.put(instance);
            }
            // A stored instance without a controller, as after a process restart, gets one here
            // too.
            createController(instance);
        }
    }

    public void onOptionsChanged(int widgetId, Bundle options) {
        WidgetController controller = getController(widgetId);
        if (controller != null) {
            controller.onAppWidgetOptionsChanged(options);
        }
    }

    public void onIntent(int widgetId, Intent intent) {
        WidgetController controller = getController(widgetId);
        if (controller != null) {
            controller.onReceive(intent);
        }
    }

    public void onDeleted(int[] widgetIds) {
        for (int widgetId : widgetIds) {
            // The stored instance is removed even when no controller was ever built for the id.
            WidgetController controller = controllers.remove(widgetId);
            if (controller != null) {
                controller.dispose();
            }
            store.remove(widgetId);
        }
    }
}

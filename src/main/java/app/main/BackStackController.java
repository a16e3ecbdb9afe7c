/*
 * Ties the back stack to the app's current location. onLocationSelect pushes an item for each new
 * non-home selection and popBackStack pops one. The pop listener then switches the current
 * location to the new top item, or to rootLocation when the stack is empty, saves the settings and
 * refreshes the landscape. The stack is cleared when the controller's close signal fires, and
 * dispose detaches both listeners and nulls the fields, so no other method may be called after it.
 */
package app.main;

import app.core.AppController;

import k9.AppContext;

import location.AppSettings;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import util.ObjectUtils;

import thread.ThreadGuard;

import n5.DebugLog;

public class BackStackController {
    private BackStack backStack = new BackStack();
    private AppController mainScreen;
    /**
     * Location used when the stack empties; starts as the home alias and is changed through
     * changeRootLocation.
     */
    private String rootLocation = "#home";
    private EventListener popListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            BackStack.BackStackPopEvent e = (BackStack.BackStackPopEvent)event;
            BackStack.BackStackItem newTop = e.item;
            // The event carries the new top after the pop, not the removed item. A null top means
            // the stack emptied.
            if (newTop instanceof BackStack.LocationBackStackItem || newTop == null) {
                String locationId = BackStackController.this.rootLocation;
                if (e.item != null) {
                    String id = ((BackStack.LocationBackStackItem)e.item).locationId;
                    if (id != null) {
                        locationId = id;
                    }
                }

                DebugLog.log("YoBackStackController", "onBackStackPop: switching location to " + locationId);
                AppSettings settings = AppContext.getInstance().getLocationManager();
                settings.setCurrentLocation(locationId, true);
                // Settings are saved before the landscape refresh is requested.
                settings.save();
                BackStackController.this.mainScreen.refreshLandscape(true);
            }
        }
    };
    /**
     * Clears the history when the main screen signals close.
     */
    private final EventListener clearListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            BackStackController.this.backStack.clear();
        }
    };

    public BackStackController(AppController controller) {
        this.mainScreen = controller;
        this.backStack.popDispatcher.addListener(this.popListener);
        this.mainScreen.closeSignal.addListener(this.clearListener);
    }

    /**
     * Updates the root. When the top item is a location item for the new root, the bottom (oldest)
     * item is removed; with an empty stack only the root changes.
     */
    public void changeRootLocation(String locationId) {
        DebugLog.log("YoBackStackController", "changeRootLocation: " + locationId);
        ThreadGuard.assertMainThread();
        ObjectUtils.requireNonNull(locationId, "location id can not be null");
        this.rootLocation = locationId;
        if (this.backStack.isEmpty()) {
            return;
        }

        BackStack.BackStackItem peeked = this.backStack.peek();
        if (peeked instanceof BackStack.LocationBackStackItem) {
            BackStack.LocationBackStackItem location = (BackStack.LocationBackStackItem)peeked;
            if (locationId.equals(location.locationId)) {
                this.backStack.removeBottom();
            }
        }
    }

    /**
     * Listeners are removed before the fields are nulled, because removal needs the stack and the
     * screen.
     */
    public void dispose() {
        this.backStack.popDispatcher.removeListener(this.popListener);
        if (this.mainScreen != null) {
            this.mainScreen.closeSignal.removeListener(this.clearListener);
        }

        this.mainScreen = null;
        this.backStack = null;
    }

    public void onLocationSelect(String locationId, boolean isClick) {
        DebugLog.log("YoBackStackController", "onLocationSelect: " + locationId);
        ThreadGuard.assertMainThread();
        ObjectUtils.requireNonNull(locationId, "locationId can't be null");
        // The home alias is rejected here; home is reached through rootLocation instead.
        ObjectUtils.checkArgument(!"#home".equals(locationId), "Home not allowed here");
        BackStack.BackStackItem peeked = this.backStack.peek();
        // A click on an empty stack records nothing. For example, with an empty stack, clicking
        // "A" leaves it empty, while a non-click selection of "A" gives [A].
        if (isClick && peeked == null) {
            DebugLog.log("YoBackStackController", "onLocationSelect: skipping");
            return;
        }

        BackStack.BackStackItem item = new BackStack.LocationBackStackItem(locationId);
        // Selecting the location already on top is skipped, so no duplicate is pushed.
        if (item.equals(peeked)) {
            DebugLog.log("YoBackStackController", "onLocationSelect: skipping");
            return;
        }

        this.backStack.push(item);
    }

    /**
     * Returns false when the stack was already empty, so nothing was popped.
     */
    public boolean popBackStack() {
        ThreadGuard.assertMainThread();
        return this.backStack.pop();
    }
}

/*
 * Keeps a main-thread stack of navigation items and announces each pop. push ignores an item equal
 * to the current top, pop removes the top and dispatches a BackStackPopEvent with the item that is
 * now on top (null once the stack is empty), and removeBottom drops the oldest entry. Listeners on
 * popDispatcher react to those events.
 */
package app.main;

import java.util.LinkedList;
import java.util.List;

import events.EventSignal;

import thread.ThreadGuard;

import n5.DebugLog;

import rs.lib.mp.event.Event;

import util.ObjectUtils;

public class BackStack {
    /**
     * The top of the stack is the last element and the bottom is index 0.
     */
    private List<BackStackItem> items = new LinkedList();
    /**
     * Gets a BackStackPopEvent after each successful pop, never after a pop on an empty stack.
     */
    public EventSignal popDispatcher = new EventSignal();

    public void clear() {
        ThreadGuard.assertMainThread();
        DebugLog.log("YoBackStack", "clear");
        this.items.clear();
    }

    /**
     * Returns the top item without removing it, or null when the stack is empty.
     */
    public BackStackItem peek() {
        BackStackItem item = null;
        if (!this.items.isEmpty()) {
            item = this.items.get(this.items.size() - 1);
        }

        return item;
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    /**
     * Returns false without dispatching when the stack is empty. Otherwise the event carries the
     * new top, not the removed item: with [a, b], pop removes b and dispatches an event holding a.
     */
    public boolean pop() {
        ThreadGuard.assertMainThread();
        DebugLog.log("YoBackStack", "popItem: count=%d", new Object[]{Integer.valueOf(this.items.size())});
        if (this.items.isEmpty()) {
            return false;
        } else {
            this.items.remove(this.items.size() - 1);
            BackStackItem item = null;
            if (!this.items.isEmpty()) {
                item = this.items.get(this.items.size() - 1);
            }

            BackStackPopEvent event = new BackStackPopEvent(item);
            this.popDispatcher.dispatch(event);
            return true;
        }
    }

    public void push(BackStackItem item) {
        ThreadGuard.assertMainThread();
        int countBefore = this.items.size();

        DebugLog.log("YoBackStack", "putItem: %s", new Object[]{item});
        // Consecutive duplicates are not stored; pushing an item equal to the top leaves the stack
        // as it was.
        if (!this.items.isEmpty() && (this.items.get(this.items.size() - 1)).equals(item)) {
            return;
        }

        this.items.add(item);
        DebugLog.log("YoBackStack", "putItem: items before %d, after %d", new Object[]{Integer.valueOf(countBefore), Integer.valueOf(this.items.size())});
    }

    /**
     * Removes the oldest item; the stack must not be empty, since remove(0) on an empty list
     * throws IndexOutOfBoundsException.
     */
    public void removeBottom() {
        DebugLog.log("YoBackStack", "removeBottomItem");
        this.items.remove(0);
    }

    /**
     * Item for a selected location; it equals another item only when both value and locationId
     * match.
     */
    public static class LocationBackStackItem extends BackStackItem {
        public String locationId;

        public LocationBackStackItem(String locationId) {
            super("location");
            ObjectUtils.requireNonNull(locationId, "locationId can't be null");
            this.locationId = locationId;
        }

        /**
         * super.equals compares value first; the instanceof check then tells a location item apart
         * from a plain item that has the same value.
         */
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            } else if (!(o instanceof LocationBackStackItem)) {
                return false;
            } else {
                LocationBackStackItem other = (LocationBackStackItem)o;
                return this.locationId.equals(other.locationId);
            }
        }

        public String toString() {
            return super.toString() + String.format(", location=%s", new Object[]{this.locationId});
        }
    }

    public static class BackStackItem {
        public String value;

        public BackStackItem(String value) {
            this.value = value;
        }

        /**
         * Items are equal when their value strings are equal, and null is never equal.
         */
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            } else if (this == o) {
                return true;
            } else {
                BackStackItem other = (BackStackItem)o;
                return this.value.equals(other.value);
            }
        }

        public String toString() {
            return this.value;
        }
    }

    /**
     * Carries the top item left after a pop; null means the stack is now empty.
     */
    public static class BackStackPopEvent extends Event {
        public BackStack.BackStackItem item;

        public BackStackPopEvent(BackStack.BackStackItem backStackItem) {
            super(Event.Companion.createType());
            this.item = backStackItem;
        }
    }
}

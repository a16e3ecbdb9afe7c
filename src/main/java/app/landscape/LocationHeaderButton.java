/*
 * Wraps the screen's location button for a first-run guide. enterInitialSearch starts the
 * highlight of the button's default skin and subscribes to its action. The first press stops the
 * highlight, unsubscribes and dispatches changed. Entering twice, or with no button, does nothing.
 */
package app.landscape;

import events.EventSignal;
import rs.lib.gl.ui.ButtonSkin;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * The location button of the landscape screen as a first-run guide uses it: in initial search it
 * is highlighted until tapped, and changed is dispatched on that tap.
 */
public class LocationHeaderButton {
    public final EventSignal<Object> changed = new EventSignal<>();
    private final LandscapeScreen screen;
    private boolean initialSearch;

    private final EventListener<Event> actionListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            exitInitialSearch();
            changed.dispatch(null);
        }
    };

    public LocationHeaderButton(LandscapeScreen screen) {
        this.screen = screen;
    }

    public boolean isInitialSearch() {
        return initialSearch;
    }

    public void enterInitialSearch() {
        LocationButton button = screen.getLocationButton();
        if (initialSearch || button == null) return;
        initialSearch = true;
        ((ButtonSkin) button.getDefaultSkin()).startHighlight();
        button.onAction.add(actionListener);
    }

    private void exitInitialSearch() {
        LocationButton button = screen.getLocationButton();
        // The flag is cleared even when the button is gone, so initial search always ends; only
        // the skin and subscription steps need the button.
        initialSearch = false;
        if (button == null) return;
        ((ButtonSkin) button.getDefaultSkin()).stopHighlight();
        button.onAction.remove(actionListener);
    }
}

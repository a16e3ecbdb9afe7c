/*
 * createFolder must run first: until then, and again after dispose, the folder is null and the
 * methods that reach it fail. The screen's drag code sets phase and moving. completeDrag turns the
 * phase into the folder's open state and asks the screen to redraw. animateTo and taps finish at
 * once, with no in-between motion.
 */
package app.controller;

import app.landscape.LandscapeScreen;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;

/**
 * Holds the HUD's inspector folder: the inspector folded behind the temperature. A drag moves its
 * phase between closed (0) and open (1); when the drag ends it settles on one of them. A tap on the
 * folder opens or closes it.
 */
public class InspectorFolderController {
    private final LandscapeScreen screen;
    private InspectorFolder folder;
    private float phase;
    private boolean moving;
    /**
     * Reads the folder at tap time, so a tap toggles whatever state the folder is in then.
     */
    private final EventListener<Event> actionListener = e -> animateTo(!folder.isOpen());

    public InspectorFolderController(LandscapeScreen screen) {
        this.screen = screen;
    }

    public InspectorFolder getFolder() {
        return folder;
    }

    public InspectorFolder getInspectorFolder() {
        return folder;
    }

    public InspectorFolder createFolder(Inspector inspector, TemperatureIndicator temperatureIndicator) {
        folder = new InspectorFolder(inspector, temperatureIndicator);
        folder.onAction.add(actionListener);
        // Starts the phase at the folder's own state, so calling completeDrag without a drag keeps
        // that state.
        phase = folder.isOpen() ? 1f : 0f;
        return folder;
    }

    public Inspector getInspector() {
        return folder.getFullView();
    }

    public TemperatureIndicator getTemperatureIndicator() {
        return folder.getTemperatureIndicator();
    }

    public float getPhase() {
        return phase;
    }

    public boolean isMoving() {
        return moving;
    }

    public void startDrag(boolean forced) {
        moving = true;
    }

    /**
     * Stored as given, with no clamping to 0..1.
     */
    public void setDragPhase(float value) {
        phase = value;
    }

    public void animateTo(boolean open) {
        phase = open ? 1f : 0f;
        completeDrag();
    }

    public void completeDrag() {
        moving = false;
        // Only a phase of exactly 1 opens the folder. A drag ending at 0.9 closes it, and the
        // phase stays 0.9 until it is set again.
        folder.setOpen(phase == 1f);
        screen.invalidate();
    }

    public void onHudLevelChange() {
        if (folder != null) {
            // Shown only at HUD level 0.
            folder.setVisible(screen.getHudLevel() == 0);
        }
    }

    public void dispose() {
        if (folder != null) {
            folder.dispose();
            folder = null;
        }
    }
}

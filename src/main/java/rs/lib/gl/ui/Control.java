/*
 * Themes a control once, on its first init: the theme runs its initializers, and then doInit runs
 * so that subclasses see the themed values. Being added to a stage calls init before the rest of
 * the stage-added work.
 */
package rs.lib.gl.ui;

import rs.lib.mp.pixi.Stage;

/**
 * A themed UI element: on init, the theme of its stage (or of the thread's stage while it is not on
 * one) runs the initializers registered for its class and for its name as style.
 */
public class Control extends UiControl {
    private boolean initialized;

    public boolean isInitialized() {
        return initialized;
    }

    public void init() {
        if (initialized) return;
        // Set before theming, so an initializer that calls init again returns at once.
        initialized = true;
        Theme theme = findTheme();
        if (theme != null) {
            theme.apply(this);
        }
        doInit();
    }

    protected Theme findTheme() {
        Stage stage = getStage();
        if (stage == null && Stage.Companion.hasInstance()) stage = Stage.Companion.getInstance();
        return stage == null ? null : stage.getUiManager().getSkin();
    }

    protected void doInit() {
    }

    @Override
    protected void doStageAdded() {
        init();
        super.doStageAdded();
    }
}

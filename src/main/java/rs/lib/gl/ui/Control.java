package rs.lib.gl.ui;

import rs.lib.mp.gl.display.GlSizedObject;
import rs.lib.mp.pixi.Stage;

/**
 * A themed UI element: on init, the stage's theme runs the initializers registered for its class
 * and style name.
 */
public class Control extends GlSizedObject {
    public String styleName;
    private boolean initialized;

    public boolean isInitialized() {
        return initialized;
    }

    public void init() {
        if (initialized) return;
        initialized = true;
        Stage stage = getStage();
        Theme theme = stage == null ? null : stage.getUiManager().getSkin();
        if (theme != null) {
            theme.apply(this);
        }
        doInit();
    }

    protected void doInit() {
    }

    @Override
    protected void doStageAdded() {
        init();
        super.doStageAdded();
    }
}

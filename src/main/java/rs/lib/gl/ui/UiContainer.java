package rs.lib.gl.ui;

import rs.lib.mp.gl.display.GlSizedObject;

/**
 * A sized container of UI parts that sets its own size from what it shows.
 */
public class UiContainer extends GlSizedObject {
}

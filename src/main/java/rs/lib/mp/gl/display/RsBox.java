/*
 * Adds to the container an invalidate method whose body here is empty.
 */
package rs.lib.mp.gl.display;

import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * A container laid out as a box; invalidate asks for its layout to run again.
 */
public class RsBox extends DisplayObjectContainer {
    public void invalidate() {
    }
}

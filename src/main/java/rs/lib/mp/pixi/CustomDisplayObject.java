/*
 * Lets a display object draw with its own GL code. render keeps the renderer, runs doInit once
 * before the first doRender, and then calls doRender with the given matrix on every call.
 */
package rs.lib.mp.pixi;

import gl.buffers.ShaderProgram;

/**
 * Draws itself with its own GL calls. doInit runs on the first render, with renderer set.
 */
public abstract class CustomDisplayObject extends DisplayObject {
    protected StageRenderer renderer;
    protected ShaderProgram shader;
    private boolean initialized;

    public void doInit() {
    }

    public abstract void doRender(float[] matrix);

    public void render(StageRenderer renderer, float[] matrix) {
        this.renderer = renderer;
        if (!initialized) {
            initialized = true;
            doInit();
        }
        doRender(matrix);
    }

    public void setSize(int width, int height) {
    }
}

/*
 * Extends Task with a texture field, a filter that starts at Texture.FILTER_NEAREST, and a public
 * flag for retrying after an error. This class only stores these values and leaves the loading to
 * subclasses.
 */
package rs.lib.mp.pixi;

import rs.lib.mp.task.Task;

/**
 * A task that fills its texture. The texture exists from the start, so it can be disposed whatever
 * the outcome.
 */
public abstract class TextureLoadTask extends Task {
    protected Texture texture;
    private int filter = Texture.FILTER_NEAREST;
    public boolean isUserCanRetryAfterError;

    /** Makes a task that fills a texture again, after the GL context is lost. */
    public abstract static class Builder {
        public abstract TextureLoadTask create();
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture value) {
        texture = value;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int value) {
        filter = value;
    }
}

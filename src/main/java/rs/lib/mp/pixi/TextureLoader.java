/*
 * Adds an extraHeight setting to the load task, which is -1 until set and is only stored and
 * returned here.
 */
package rs.lib.mp.pixi;

/**
 * Loads an image file into a texture; extraHeight adds empty rows below the image.
 */
public abstract class TextureLoader extends TextureLoadTask {
    private int extraHeight = -1;

    public int getExtraHeight() {
        return extraHeight;
    }

    public void setExtraHeight(int value) {
        extraHeight = value;
    }
}

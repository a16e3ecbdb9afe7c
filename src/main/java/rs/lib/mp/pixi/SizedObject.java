/*
 * Width and height accessors; the default setSize calls setWidth and then setHeight.
 */
package rs.lib.mp.pixi;

public interface SizedObject {
    float getWidth();

    void setWidth(float value);

    float getHeight();

    void setHeight(float value);

    default void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
    }
}

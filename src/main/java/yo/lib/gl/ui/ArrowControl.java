/*
 * Wraps a sprite in a sized control of the sprite's own size, and setDirection turns the sprite in
 * place.
 */
package yo.lib.gl.ui;

import rs.lib.mp.gl.display.GlSizedObject;
import rs.lib.mp.pixi.Sprite;

/**
 * An arrow image turned about its centre to a direction, in radians from the right.
 */
public class ArrowControl extends GlSizedObject {
    private final Sprite image;

    public ArrowControl(Sprite image) {
        this.image = image;
        // Pivot and position both sit at the image's centre, so rotation turns it about that point
        // while the unrotated image still fills the box from 0,0; e.g. a 20x10 image gets pivot
        // and position 10,5.
        image.setPivotX(image.getWidth() / 2);
        image.setPivotY(image.getHeight() / 2);
        image.setX(image.getWidth() / 2);
        image.setY(image.getHeight() / 2);
        addChild(image);
        setSize(image.getWidth(), image.getHeight());
    }

    public Sprite getImage() {
        return image;
    }

    public void setDirection(float radians) {
        image.setRotation(radians);
    }
}

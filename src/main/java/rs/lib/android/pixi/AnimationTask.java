/*
 * getBitmapTexture returns the texture field inherited from TextureLoader, which subclasses such
 * as AndroidTextureLoader set.
 */
package rs.lib.android.pixi;

import rs.lib.mp.pixi.Texture;
import rs.lib.mp.pixi.TextureLoader;

/**
 * A texture load on Android, such as one frame of an animation loaded from its own file.
 */
public abstract class AnimationTask extends TextureLoader {
    public Texture getBitmapTexture() {
        return texture;
    }
}

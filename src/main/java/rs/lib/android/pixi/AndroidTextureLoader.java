/*
 * Loads one image from a ResourceLocator into an AndroidTexture in two steps. doStart decodes, and
 * pads when asked, on the thread that starts the task, then posts the upload to the renderer's
 * thread controller, where the task ends. The private constructor reuses a given texture, so the
 * builder it installs makes loaders that write into that same object with its current filter.
 */
package rs.lib.android.pixi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

import kotlin.Unit;

import resource.ResourceLocator;
import rs.lib.mp.RsError;
import rs.lib.mp.pixi.StageRenderer;

/**
 * Decodes an image with BitmapFactory, then uploads it on the renderer's thread. The texture keeps a
 * builder that loads the same file into it again.
 */
public class AndroidTextureLoader extends AnimationTask {
    protected final StageRenderer renderer;
    private final ResourceLocator locator;

    public AndroidTextureLoader(StageRenderer renderer, ResourceLocator locator) {
        this(renderer, locator, new AndroidTexture(renderer.getTextureRegistry(), 1));
        // The texture is named after the locator's toString, which also appears in the task name
        // and the error messages.
        texture.setName(locator.toString());
    }

    private AndroidTextureLoader(StageRenderer renderer, ResourceLocator locator, AndroidTexture texture) {
        this.renderer = renderer;
        this.locator = locator;
        this.texture = texture;
        setName("AndroidTextureLoader, path=" + locator);
        // The builder captures this texture, so every loader it makes fills the same object
        // instead of making a new one.
        texture.setLoadTaskBuilder(new Builder() {
            @Override
            public AndroidTextureLoader create() {
                AndroidTextureLoader task = new AndroidTextureLoader(renderer, locator, texture);
                // The filter is copied from the texture at the time the builder runs, so a reload
                // uploads with the texture's latest filter.
                task.setFilter(texture.getFilter());
                return task;
            }
        });
    }

    @Override
    protected void doStart() {
        Bitmap bitmap = null;
        // try-with-resources closes the stream before any GL work. Any exception from opening or
        // decoding ends the task with loadError.
        try (InputStream in = locator.openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            errorFinish(new RsError("loadError", "Texture load failed, path=" + locator + ", " + e));
            return;
        }
        // decodeStream returns null for data it cannot decode instead of throwing, so that case
        // needs its own error.
        if (bitmap == null) {
            errorFinish(new RsError("loadError", "Texture decode failed, path=" + locator));
            return;
        }
        // Adds transparent rows at the bottom: a 100x50 image with extra height 14 becomes 100x64,
        // drawn at 0,0 so the original stays at the top. A new ARGB_8888 bitmap starts fully
        // transparent.
        if (getExtraHeight() > 0) {
            Bitmap taller = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + getExtraHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(taller).drawBitmap(bitmap, 0f, 0f, null);
            bitmap = taller;
        }
        Bitmap result = bitmap;
        renderer.getThreadController().post(() -> {
            // The task may be cancelled or finished while the post waits, and then nothing is
            // uploaded.
            if (isCancelled() || isFinished()) return Unit.INSTANCE;
            AndroidTexture t = (AndroidTexture) texture;
            // A disposed texture cancels the task rather than being filled again.
            if (t.isDisposed()) {
                cancel();
                return Unit.INSTANCE;
            }
            // The filter is set before createGLTexture because that method reads getFilter for its
            // GL parameters.
            t.setFilter(getFilter());
            t.setBitmap(result);
            t.createGLTexture();
            done();
            return Unit.INSTANCE;
        });
    }
}

/*
 * Backs a Texture with an OpenGL ES 2 texture. Pixels come from a Bitmap set with setBitmap or
 * from a ByteBuffer given at construction. createGLTexture uploads whichever is held, preferring
 * the bitmap, and registers the texture with its manager the first time. release frees the GL name
 * but keeps the pixels, so resize or a reload can call createGLTexture again. doDispose drops the
 * pixels and the BitmapManager entry.
 */
package rs.lib.android.pixi;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

import app.bitmap.BitmapManager;
import gl.buffers.GlApi;
import rs.lib.mp.pixi.Texture;
import rs.lib.mp.pixi.TextureLoadTask;
import rs.lib.mp.pixi.TextureRegistry;

/**
 * A GL texture filled from a Bitmap, from raw bytes or left empty for later sub-image uploads. The
 * load task builder, when set, is how the texture is filled again after the GL context is lost.
 */
public class AndroidTexture extends Texture {
    private TextureLoadTask.Builder loadTaskBuilder;
    private Bitmap bitmap;
    /**
     * Raw pixels given to the byte-data constructor. When null, glTexImage2D allocates storage
     * without contents, which is the empty texture meant for later sub-image uploads.
     */
    private ByteBuffer data;
    /**
     * Never set back to false, so isBitmap stays true after setBitmap(null) or dispose once a
     * bitmap has been set.
     */
    private boolean fromBitmap;

    public AndroidTexture(TextureRegistry registry, int filter) {
        super(registry, filter);
    }

    public AndroidTexture(TextureRegistry registry, int width, int height, int components, int filter, int dataType) {
        super(registry, filter);
        setWidth(width);
        setHeight(height);
        setComponents(components);
        // Only DATATYPE_BYTE maps to unsigned byte; any other value gives GL_FLOAT.
        setDataType(dataType == DATATYPE_BYTE ? GlApi.INSTANCE.getUnsignedByte() : GLES20.GL_FLOAT);
    }

    public AndroidTexture(TextureRegistry registry, int width, int height, int components, ByteBuffer data, int filter) {
        // This constructor always passes DATATYPE_BYTE, so the buffer is read as unsigned bytes.
        this(registry, width, height, components, filter, DATATYPE_BYTE);
        this.data = data;
    }

    public TextureLoadTask.Builder getLoadTaskBuilder() {
        return loadTaskBuilder;
    }

    public void setLoadTaskBuilder(TextureLoadTask.Builder value) {
        loadTaskBuilder = value;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap value) {
        bitmap = value;
        // Removing first keeps at most one BitmapManager entry for this texture. A new bitmap is
        // re-added with its size, for example "name 512x256", and null only removes the entry.
        BitmapManager.remove(this);
        if (value != null) {
            BitmapManager.add(this, getName() + " " + value.getWidth() + "x" + value.getHeight());
            fromBitmap = true;
            setWidth(value.getWidth());
            setHeight(value.getHeight());
            // A bitmap counts as 4 components whatever its config, and getMemoryConsumptionGPU
            // uses that count.
            setComponents(4);
        }
    }

    @Override
    public boolean isBitmap() {
        return fromBitmap;
    }

    /** Makes the GL texture and uploads the pixels held, on the GL thread. */
    @Override
    public boolean createGLTexture() {
        int[] ids = new int[1];
        // Each call makes a new GL name and overwrites the id, so when the texture is loaded
        // callers release() first, as resize and BitmapTexture do.
        GLES20.glGenTextures(1, ids, 0);
        setId(ids[0]);
        int target = getTarget();
        GlApi.INSTANCE.bindTexture(target, ids[0]);
        int filter = getFilter();
        // Example: FILTER_MIPMAPS with FILTER_NEAREST gives min GL_LINEAR_MIPMAP_LINEAR and mag
        // GL_NEAREST; without mipmaps, min equals mag. Both wrap axes always get the same mode.
        boolean mipmaps = (filter & FILTER_MIPMAPS) != 0;
        int mag = (filter & FILTER_NEAREST) != 0 ? GLES20.GL_NEAREST : GLES20.GL_LINEAR;
        int min = mipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : mag;
        int wrap = (filter & FILTER_REPEAT) != 0 ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, min);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, mag);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, wrap);
        if (bitmap != null) {
            // GLUtils takes the format and type from the bitmap itself, so components and the data
            // type play no part in this branch.
            GLUtils.texImage2D(target, 0, bitmap, 0);
        } else {
            // 1 component gives GL_ALPHA, 3 gives GL_RGB and any other count gives GL_RGBA. The
            // internal format and the format are equal, as ES 2 requires.
            int format = getComponents() == 1 ? GLES20.GL_ALPHA : getComponents() == 3 ? GLES20.GL_RGB : GLES20.GL_RGBA;
            GLES20.glTexImage2D(target, 0, format, getWidth(), getHeight(), 0, format, getDataType(), data);
        }
        if (mipmaps) {
            requestMipmapsGeneration();
        }
        // Unbinding leaves later texture calls on target 0 instead of on this texture.
        GlApi.INSTANCE.bindTexture(target, 0);
        // The guard keeps re-creation after release or resize from registering the same texture
        // twice.
        if (!isRegistered()) {
            getTextureManager().registerTexture(this);
            setRegistered(true);
        }
        return true;
    }

    @Override
    public void check() {
        if (isDisposed()) {
            throw new IllegalStateException("Texture is disposed, name=" + getName());
        }
    }

    /** Frees the GL texture; the texture stays registered and can be created again. */
    @Override
    public void release() {
        // glDeleteTextures runs only for a loaded texture, but the id is reset to -1 in either
        // case.
        if (isLoaded()) {
            GLES20.glDeleteTextures(1, new int[]{getId()}, 0);
        }
        setId(-1);
    }

    @Override
    public void resize(int width, int height) {
        setWidth(width);
        setHeight(height);
        // When the texture is not on the GPU, only the stored size changes, and it takes effect at
        // the next createGLTexture.
        if (isLoaded()) {
            release();
            createGLTexture();
        }
    }

    @Override
    public int getMemoryConsumptionGPU() {
        // Example: 256x128 with 4 components gives 131072. A negative size counts as 0 and the
        // component count as at least 1.
        return Math.max(0, getWidth()) * Math.max(0, getHeight()) * Math.max(1, getComponents());
    }

    @Override
    protected void doDispose() {
        // Drops the pixel references and the BitmapManager entry, so the texture cannot be
        // uploaded again from the pixels it held.
        BitmapManager.remove(this);
        bitmap = null;
        data = null;
    }
}

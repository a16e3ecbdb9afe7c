// Stand-in for Android's GL thread (GLSurfaceView) under Robolectric, which runs no GL thread.
package standin.gl;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.View;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Calls the view's renderer from a thread of its own, as Android's GL thread does: surface created
 * once the view is laid out, surface changed with the view's size, then a frame on each
 * requestRender, or every 16 ms in continuous mode. Queued events run on that thread. A pause drops
 * the context, so the resume creates the surface again. A view drawing into a surface it is handed
 * (a live wallpaper's) is sized by the surfaceChanged its holder calls instead of by its layout.
 */
@Implements(GLSurfaceView.class)
public class ShadowGlSurfaceView extends ShadowSurfaceView {
    private static final long FRAME_MS = 16;
    /**
     * Answers 0 to every method with an int result and draws nothing, unlike Android's GL10, which
     * calls into the driver.
     */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
        (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
    private static final EGLConfig CONFIG = new EGLConfig() {
    };

    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private Handler handler;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean created;
    private boolean paused;
    private boolean framePosted;
    private int width;
    private int height;

    private final Runnable frame = () -> {
        framePosted = false;
        if (!created || paused) return;
        renderer.onDrawFrame(GL);
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            postFrame(FRAME_MS);
        }
    };

    private Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("GLThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /** The looper of the stand-in GL thread, for callers that wait for it to go idle. */
    public android.os.Looper getGlLooper() {
        return handler().getLooper();
    }

    /**
     * Takes a second renderer without a check, where Android throws IllegalStateException once
     * setRenderer has been called.
     */
    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        handler();
        view.addOnLayoutChangeListener((View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) -> surfaceSize(r - l, b - t));
        surfaceSize(view.getWidth(), view.getHeight());
    }

    private void surfaceSize(int w, int h) {
        if (w <= 0 || h <= 0 || (created && w == width && h == height)) return;
        width = w;
        height = h;
        handler().post(() -> {
            if (paused) return;
            if (!created) {
                created = true;
                renderer.onSurfaceCreated(GL, CONFIG);
            }
            renderer.onSurfaceChanged(GL, width, height);
            postFrame(0);
        });
    }

    private void postFrame(long delay) {
        if (framePosted) return;
        framePosted = true;
        handler().postDelayed(frame, delay);
    }

    /**
     * Any int is taken, where Android throws IllegalArgumentException for a mode other than
     * RENDERMODE_WHEN_DIRTY or RENDERMODE_CONTINUOUSLY.
     */
    @Implementation
    protected void setRenderMode(int mode) {
        renderMode = mode;
        if (mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY && created) {
            handler().post(() -> postFrame(0));
        }
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        handler().post(() -> postFrame(0));
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        handler().post(r);
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        surfaceSize(w, h);
    }

    /**
     * Returns at once, where Android's surfaceDestroyed waits until the GL thread has let the
     * surface go.
     */
    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        handler().post(() -> created = false);
    }

    @Implementation
    protected void onPause() {
        handler().post(() -> {
            paused = true;
            created = false;
        });
    }

    @Implementation
    protected void onResume() {
        handler().post(() -> {
            if (!paused) return;
            paused = false;
            if (renderer != null && width > 0) {
                created = true;
                renderer.onSurfaceCreated(GL, CONFIG);
                renderer.onSurfaceChanged(GL, width, height);
                postFrame(0);
            }
        });
    }
}

// Stand-in for the GL driver behind GLES20 under Robolectric: the ids, statuses and strings callers read.
package standin.gl;

import android.opengl.GLES20;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * New ids for textures, framebuffers, shaders and programs; every compile and link succeeds; the
 * context's strings and limits. Every other call does nothing.
 */
@Implements(GLES20.class)
public class ShadowGles20 {
    private static final AtomicInteger lastId = new AtomicInteger();

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) textures[offset + i] = lastId.incrementAndGet();
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        glGenTextures(n, framebuffers, offset);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return lastId.incrementAndGet();
    }

    @Implementation
    protected static int glCreateProgram() {
        return lastId.incrementAndGet();
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // Writes GL_TRUE (1) for every pname, so GL_INFO_LOG_LENGTH reads 1 although
        // glGetShaderInfoLog gives an empty log.
        params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0 stand-in";
            case GLES20.GL_SHADING_LANGUAGE_VERSION:
                return "OpenGL ES GLSL ES 1.00";
            case GLES20.GL_EXTENSIONS:
                return "";
            default:
                return "stand-in";
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        // Every other pname reads 0, below the minimums OpenGL ES 2.0 requires, such as 8 for
        // GL_MAX_VERTEX_ATTRIBS.
        params[offset] = pname == GLES20.GL_MAX_TEXTURE_SIZE ? 4096 : 0;
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "";
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return "";
    }
}

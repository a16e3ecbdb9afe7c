/*
 * Draws one rectangle through the top-cover shader. doInit loads the shader and fills a six-entry
 * index buffer for two triangles. setSize rebuilds the four corner vertices in a direct float
 * buffer, but only when the size actually changes. doRender returns early until that buffer
 * exists, so nothing is drawn until setSize is called with a size other than the default 200 x
 * 200. Each frame passes the matrix, a color, and the on-screen position and height to the shader.
 */
package app.render;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;

import rs.lib.mp.pixi.CustomDisplayObject;

// Draws a width x height quad; the shader gets the color, the screen position and the height.
public class TopCoverRenderable extends CustomDisplayObject {
	public int width = 200;
	public int height = 200;
	/**
	 * Holds x, y pairs for the corners in order (0,0), (w,0), (w,h), (0,h).
	 */
	private float[] vertices = new float[8];
	/**
	 * Two triangles, 0-1-2 and 0-2-3, share the diagonal from corner 0 to corner 2.
	 */
	private short[] indices = new short[3*2];
	private ShortBuffer indexBuffer;
	private FloatBuffer vertexBuffer;

	private void updateVertices() {
		vertices[0] = 0;
		vertices[1] = 0;
		vertices[2] = width;
		vertices[3] = 0;
		vertices[4] = width;
		vertices[5] = height;
		vertices[6] = 0;
		vertices[7] = height;

		ByteOrder byteOrder = ByteOrder.nativeOrder();
		if (vertexBuffer == null) {
			// The buffer is allocated once: 8 floats at 4 bytes each is 32 bytes. Later sizes
			// overwrite it in place, and position(0) lets GL read from the start.
			vertexBuffer = ByteBuffer.allocateDirect(4 * vertices.length).order(byteOrder).asFloatBuffer();
		}

		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}


	@Override
	public void doInit() {
		createProgramAndUpload();
		
		indices[0] = 0;
		indices[1] = 1;
		indices[2] = 2;

		indices[3] = 0;
		indices[4] = 2;
		indices[5] = 3;

		ByteOrder byteOrder = ByteOrder.nativeOrder();
		// 6 shorts at 2 bytes each is 12 bytes, in native order as GL expects. The put leaves the
		// position at 6, so doRender rewinds it before drawing.
		indexBuffer = ByteBuffer.allocateDirect(2 * indices.length).order(byteOrder).asShortBuffer();
		indexBuffer.position(0);
		indexBuffer.put(indices);
	}

	private void createProgramAndUpload() {
		shader = renderer.getShaderManager().load(renderer, "shaders/top_cover_renderable.glsl", Collections.emptySet());
	}

	@Override
	public void doRender(float[] matrix) {
		if (vertexBuffer == null) return;
		shader.use();

		shader.setUniformMatrix4fv("uMVMatrix", matrix, 1);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnableVertexAttribArray(0);
		// Attribute 0 reads two floats per vertex with an 8-byte stride.
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 2 * 4, vertexBuffer.position(0));

		float[] colorTransform = requestColorTransform();
		// Entries 4 to 6 of the color transform become RGB, and the object's alpha becomes A.
		shader.setUniform4fv("uColor", new float[]{colorTransform[4], colorTransform[5], colorTransform[6], getAlpha()}, 1);

		float[] t = getWorldTransform();
		float m02 = t[2];
		float m12 = t[5];

		// Flips y to a bottom-left origin. Example: stage height 1000 and world y 200 give 800.
		float m12y = getStage().getHeight() - m12;
		float h = height;
		shader.setUniform4fv("uData", new float[]{m02, m12y, h, 0}, 1);

		indexBuffer.position(0);
		// The capacity is 6, so both triangles are drawn.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		GLES20.glDisableVertexAttribArray(0);
	}

	public void setSize(int width, int height) {
		// An unchanged size returns early, so the vertex buffer is not rebuilt.
		if (this.width == width && this.height == height) {
			return;
		}
		this.width = width;
		this.height = height;
		updateVertices();
	}
}

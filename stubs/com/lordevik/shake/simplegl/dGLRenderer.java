/*
 * Plain stand-in for the sprite renderer of the GL helper library, which is not rebuilt. Controls
 * queue sprites on it during a frame; render(GL10) draws them in order as plain coloured quads
 * (GL10 vertex arrays, textured when a sprite has a texture) and empties the queue.
 */
package com.lordevik.shake.simplegl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class dGLRenderer {
	private final ArrayList<dGLSprite> queue = new ArrayList<dGLSprite>();
	private final FloatBuffer vertices = floats(8);
	private final FloatBuffer texCoords = floats(8);

	public dGLRenderer() {
		texCoords.put(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 }).position(0);
	}

	private static FloatBuffer floats(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/** Queues a rectangle for this frame; the sprite is returned so a texture can be set. */
	public dGLSprite add(float x, float y, float width, float height, float red, float green, float blue, float alpha) {
		dGLSprite sprite = new dGLSprite(x, y, width, height, red, green, blue, alpha);
		queue.add(sprite);
		return sprite;
	}

	public void render(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		for (dGLSprite s : queue) {
			vertices.clear();
			vertices.put(s.x).put(s.y).put(s.x + s.width).put(s.y)
				.put(s.x).put(s.y + s.height).put(s.x + s.width).put(s.y + s.height);
			vertices.position(0);
			gl.glColor4f(s.red, s.green, s.blue, s.alpha);
			if (s.texture != null) {
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, s.texture.id);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
			}
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			if (s.texture != null) {
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}
		}
		queue.clear();
	}
}

/*
 * Plain stand-in for the sprite of the GL helper library, which is not rebuilt: a coloured
 * rectangle (canvas coordinates), optionally textured, queued on a dGLRenderer for one frame.
 */
package com.lordevik.shake.simplegl;

public class dGLSprite {
	public float x, y, width, height;
	public float red, green, blue, alpha;
	public dGLTexture texture;

	public dGLSprite(float x, float y, float width, float height, float red, float green, float blue, float alpha) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}
}

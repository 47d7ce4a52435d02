/*
 * Plain stand-in for the texture of the GL helper library, which is not rebuilt: only the name
 * of a GL texture that a dGLSprite may be drawn with.
 */
package com.lordevik.shake.simplegl;

public class dGLTexture {
	public int id;
}

package com.lordevik.shake.simpleengine;

import com.lordevik.shake.simplegl.dGLRenderer;

/**
 * One on-screen part of the game. BSGameUI sets values before every call.
 */
public class BSGameControl {
	public BSGameValues values;

	/** Draws the control during play; musicTime is in seconds. */
	public void render(dGLRenderer renderer, double musicTime) {
	}

	/** Draws the control during the Ready countdown (mode 0, frame 120 down to 1). */
	public void render(dGLRenderer renderer, int mode, int frame) {
	}
}

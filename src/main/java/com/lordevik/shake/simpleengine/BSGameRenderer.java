package com.lordevik.shake.simpleengine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BSGameRenderer implements GLSurfaceView.Renderer {
	public BSGameUI mGameUI;
	public float _width, _height;

	// Starts paused: BSGameView.onResume, which runs on the activity's first resume too, unpauses.
	private boolean paused = true;

	public void togglePause() {
		paused = !paused;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		mGameUI.loadTextures(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Controls draw on a _width x _height canvas, y growing downwards.
		gl.glOrthof(0, _width, _height, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (paused)
			return;
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		mGameUI.render(gl);
	}
}

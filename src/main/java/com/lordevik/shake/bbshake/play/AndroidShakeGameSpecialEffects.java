package com.lordevik.shake.bbshake.play;

import com.lordevik.shake.simpleengine.BSGameControl;
import com.lordevik.shake.simplegl.dGLRenderer;

/**
 * Full-screen flashes: red after a miss (chkFail), white whenever values.startFlash is set (the
 * round's start and the booster steps).
 */
public class AndroidShakeGameSpecialEffects extends BSGameControl {
	private static final int FRAMES = 15;

	private int failStep = FRAMES;
	private int flashStep = FRAMES;

	public void chkFail() {
		failStep = 0;
	}

	@Override
	public void render(dGLRenderer r, double musicTime) {
		if (values.startFlash) {
			values.startFlash = false;
			flashStep = 0;
		}
		if (flashStep < FRAMES)
			r.add(0, 0, AndroidShakeGameActivity.WIDTH, AndroidShakeGameActivity.HEIGHT, 1, 1, 1, 0.5f * (1 - flashStep++ / (float) FRAMES));
		if (failStep < FRAMES)
			r.add(0, 0, AndroidShakeGameActivity.WIDTH, AndroidShakeGameActivity.HEIGHT, 1, 0, 0, 0.4f * (1 - failStep++ / (float) FRAMES));
	}
}

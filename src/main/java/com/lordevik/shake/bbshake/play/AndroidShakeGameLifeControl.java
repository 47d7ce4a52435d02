/*
 * Life bar drawn in both render modes; during play it also ends the round once life reaches 0 or
 * below.
 */
package com.lordevik.shake.bbshake.play;

import com.lordevik.shake.simpleengine.BSGameAction;
import com.lordevik.shake.simpleengine.BSGameControl;
import com.lordevik.shake.simplegl.dGLRenderer;

/**
 * The life gauge (a round starts with 120). Life at 0 ends the round as failed.
 */
public class AndroidShakeGameLifeControl extends BSGameControl {

	@Override
	public void render(dGLRenderer r, double musicTime) {
		draw(r);
		// This check repeats on each play render while life stays at or below 0.
		if (values.life <= 0)
			new BSGameAction().gameEnd();
	}

	@Override
	public void render(dGLRenderer r, int mode, int frame) {
		draw(r);
	}

	private void draw(dGLRenderer r) {
		// Life is clamped to 0..120; for example, 60 gives part 0.5, a 150-pixel bar coloured
		// (0.5, 0.5, 0).
		float part = Math.max(0, Math.min(values.life, 120)) / 120f;
		r.add(10, 10, 300, 8, 0.3f, 0.3f, 0.3f, 1);
		r.add(10, 10, 300 * part, 8, 1 - part, part, 0, 1);
	}
}

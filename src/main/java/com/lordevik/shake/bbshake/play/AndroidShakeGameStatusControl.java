package com.lordevik.shake.bbshake.play;

import com.lordevik.shake.simpleengine.BSGameAnimation;
import com.lordevik.shake.simpleengine.BSGameControl;
import com.lordevik.shake.simplegl.dGLRenderer;

/**
 * One small read-out per slot: the score and combo as seven-segment digits, the fever and booster
 * gauges, the last judgement (values.chkAni) and the Ready countdown.
 */
public class AndroidShakeGameStatusControl extends BSGameControl {
	public static final int SCORE = 0, COMBO = 1, FEVER = 2, BOOSTER = 3, JUDGE = 4, READY = 5;

	// Segments a to g of a digit as {x, y, width, height} in parts of the digit cell.
	private static final float[][] SEGMENTS = { { 0, 0, 1, 0.1f }, { 0.8f, 0, 0.2f, 0.5f },
		{ 0.8f, 0.5f, 0.2f, 0.5f }, { 0, 0.9f, 1, 0.1f }, { 0, 0.5f, 0.2f, 0.5f }, { 0, 0, 0.2f, 0.5f },
		{ 0, 0.45f, 1, 0.1f } };
	private static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
	// chkAni.position 1 great, 2 good, 3 bad, 4 miss.
	private static final float[][] JUDGE_COLORS = { { 0.2f, 0.6f, 1 }, { 0.2f, 1, 0.2f }, { 1, 0.8f, 0.2f }, { 1, 0.2f, 0.2f } };
	private static final int JUDGE_FRAMES = 30;

	private final int kind;

	public AndroidShakeGameStatusControl(int kind) {
		this.kind = kind;
	}

	@Override
	public void render(dGLRenderer r, double musicTime) {
		switch (kind) {
		case SCORE:
			drawNumber(r, values.score, 310, 24, 12, 20);
			break;
		case COMBO:
			if (values.combo > 1)
				drawNumber(r, values.combo, 185, 180, 16, 28);
			break;
		case FEVER:
			drawGauge(r, 444, values.fever / 495f, 1, 0.4f, 0.1f);
			break;
		case BOOSTER:
			drawGauge(r, 456, values.booster / 800f, 0.3f, 0.6f, 1);
			break;
		case JUDGE:
			BSGameAnimation ani = values.chkAni;
			if (ani != null && ani.curStep < JUDGE_FRAMES) {
				float[] c = JUDGE_COLORS[ani.position - 1];
				r.add(110, 230, 100, 24, c[0], c[1], c[2], 1 - ani.curStep++ / (float) JUDGE_FRAMES);
			}
			break;
		}
	}

	@Override
	public void render(dGLRenderer r, int mode, int frame) {
		if (kind == READY)
			drawNumber(r, (frame - 1) / 40 + 1, 178, 200, 30, 50);
	}

	// Draws n right-aligned at x, one w x h cell per digit.
	private static void drawNumber(dGLRenderer r, int n, float x, float y, float w, float h) {
		do {
			x -= w * 1.25f;
			int bits = DIGITS[n % 10];
			for (int s = 0; s < 7; s++)
				if ((bits >> s & 1) != 0)
					r.add(x + SEGMENTS[s][0] * w, y + SEGMENTS[s][1] * h, SEGMENTS[s][2] * w, SEGMENTS[s][3] * h, 1, 1, 1, 1);
			n /= 10;
		} while (n > 0);
	}

	private static void drawGauge(dGLRenderer r, float y, float part, float red, float green, float blue) {
		r.add(10, y, 300, 6, 0.3f, 0.3f, 0.3f, 1);
		r.add(10, y, 300 * Math.min(part, 1), 6, red, green, blue, 1);
	}
}

package com.lordevik.shake.bbshake.play;

import com.lordevik.shake.simpleengine.BSGameAction;
import com.lordevik.shake.simpleengine.BSGameAnimation;
import com.lordevik.shake.simpleengine.BSGameControl;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.simpleengine.BSGameTab;
import com.lordevik.shake.simplegl.dGLRenderer;

/**
 * The lanes: the notes of values.curTab fall onto the judgement line, touched lanes light up
 * (values.touchStep), and a note left untouched past the 0.25 s window counts as a miss.
 */
public class AndroidShakeGameControlNote extends BSGameControl {
	static final float LINE_Y = 400;
	// Fall speed at gameSpeed 1; gameSpeed (1, 2, 4 or 8) multiplies it.
	static final float PIXELS_PER_SECOND = 100;
	// With isHidden, notes disappear this far above the line.
	static final float HIDDEN_ZONE = 120;
	// Frames of the flash where a touch lands.
	static final int TOUCH_FRAMES = 10;

	private final BSGameAction action;

	public AndroidShakeGameControlNote(BSGameAction action) {
		this.action = action;
	}

	@Override
	public void render(dGLRenderer r, int mode, int frame) {
		drawLanes(r);
	}

	@Override
	public void render(dGLRenderer r, double musicTime) {
		BSGameOption opt = BSGameOption.bsGameOption;
		float speed = PIXELS_PER_SECOND * opt.gameSpeed;
		float laneWidth = AndroidShakeGameActivity.WIDTH / (float) AndroidShakeGameActivity.lanes;
		float bottom = opt.isHidden ? LINE_Y - HIDDEN_ZONE : AndroidShakeGameActivity.HEIGHT;

		drawLanes(r);
		for (BSGameTab.BSGameTabNotes sect : values.curTab.note) {
			// Sections are in time order: the rest are still above the screen.
			if ((sect.startTime - musicTime) * speed > LINE_Y)
				break;
			if (!inPlay(sect))
				continue;
			if (sect.noteStatus == 0 && sect.startTime < musicTime - 0.25
					&& opt.status == BSGameOption.GameStatus.Play) {
				sect.noteStatus = 3;
				action.calcFailScore();
			}
			// 0 waiting, 1 held; 2 done and 3 failed are not drawn.
			if (sect.noteStatus > 1)
				continue;
			for (BSGameTab.BSGameTabNotes.NoteStat stat : sect.mNoteStat) {
				float y1 = LINE_Y - (float) (stat.startTime - musicTime) * speed;
				float y0 = Math.min(LINE_Y - (float) (stat.endTime - musicTime) * speed, y1 - 8);
				y1 = Math.min(y1, bottom);
				if (y0 >= y1)
					continue;
				float x = (AndroidShakeGameActivity.column(stat.noteCount) - 1) * laneWidth;
				if (sect.noteType == 2)
					r.add(x + 2, y0, laneWidth - 4, y1 - y0, 1, 0.9f, 0.2f, sect.noteStatus == 1 ? 1 : 0.8f);
				else
					r.add(x + 2, y0, laneWidth - 4, y1 - y0, 0.3f, 0.9f, 1, 1);
			}
		}
	}

	// The judgement line and the touched lanes: lit while held (tag 1), flashing after a change.
	private void drawLanes(dGLRenderer r) {
		float laneWidth = AndroidShakeGameActivity.WIDTH / (float) AndroidShakeGameActivity.lanes;
		r.add(0, LINE_Y - 2, AndroidShakeGameActivity.WIDTH, 4, 1, 1, 1, 0.8f);
		synchronized (values.touchStep) {
			for (BSGameAnimation ani : values.touchStep.values()) {
				float x = (AndroidShakeGameActivity.column(ani.position) - 1) * laneWidth;
				if (ani.tag == 1)
					r.add(x, 0, laneWidth, LINE_Y, 1, 1, 1, 0.15f);
				if (ani.curStep < TOUCH_FRAMES)
					r.add(x, LINE_Y - 20, laneWidth, 40, 1, 1, 1, 1 - ani.curStep++ / (float) TOUCH_FRAMES);
			}
		}
	}

	// Short play (limitTime set) only uses the notes from startTime to limitTime.
	private static boolean inPlay(BSGameTab.BSGameTabNotes sect) {
		BSGameOption opt = BSGameOption.bsGameOption;
		return opt.limitTime <= -1.0f || (sect.startTime >= opt.startTime && sect.startTime <= opt.limitTime);
	}
}

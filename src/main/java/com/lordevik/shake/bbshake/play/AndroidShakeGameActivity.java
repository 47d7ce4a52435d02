package com.lordevik.shake.bbshake.play;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lordevik.shake.simpleengine.BSGameAction_Tap;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.simpleengine.BSGameSound;
import com.lordevik.shake.simpleengine.BSGameTab;
import com.lordevik.shake.simpleengine.BSGameUI;
import com.lordevik.shake.simpleengine.BSGameValues;
import com.lordevik.shake.simpleengine.BSGameView;

import java.util.HashMap;
import java.util.Stack;

/**
 * The game screen. The screen is split into one column per lane (lane positions 1 to lanes, the
 * highest position in the chart; mirror flips them); touches there are judged by BSGameAction_Tap
 * in both modes.
 */
public class AndroidShakeGameActivity extends Activity implements View.OnTouchListener {
	// The canvas the controls draw on.
	public static final int WIDTH = 320, HEIGHT = 480;

	public static Vibrator vibe;
	// Per pointer id: 0 (no lane), then every lane the pointer has moved onto; the top is current.
	public static HashMap<Integer, Stack<Integer>> touchPoint;
	// The running game screen, from which BSGameAction.gameEnd starts the result screen.
	public static AndroidShakeGameActivity activity;
	static int lanes;

	public BSGameUI gameUI;
	public BSGameView gameView;
	private BSGameAction_Tap action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		activity = this;
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		touchPoint = new HashMap<Integer, Stack<Integer>>();

		lanes = 1;
		for (BSGameTab.BSGameTabNotes sect : BSGameValues.bsGameValues.curTab.note)
			for (BSGameTab.BSGameTabNotes.NoteStat stat : sect.mNoteStat)
				lanes = Math.max(lanes, stat.noteCount);

		action = new BSGameAction_Tap(this);
		BSGameUI.mGameControls.clear();
		BSGameUI.mGameControls.add(new AndroidShakeGameControlNote(action));
		BSGameUI.mGameControls.add(new AndroidShakeGameLifeControl());
		for (int kind = AndroidShakeGameStatusControl.SCORE; kind <= AndroidShakeGameStatusControl.READY; kind++)
			BSGameUI.mGameControls.add(new AndroidShakeGameStatusControl(kind));
		// BSGameAction_Tap.calcFailScore takes the effects from index 8.
		BSGameUI.mGameControls.add(new AndroidShakeGameSpecialEffects());

		// Short play starts the song at play_start_time. BSGameUI starts it after the countdown.
		BSGameOption opt = BSGameOption.bsGameOption;
		if (opt.limitTime > -1.0f && opt.startTime > 0)
			BSGameSound.bsGameSound.mplayGameBGM.seekTo((int) (opt.startTime * 1000));

		gameUI = new BSGameUI();
		gameView = new BSGameView(this, gameUI, WIDTH, HEIGHT);
		gameView.setOnTouchListener(this);
		setContentView(gameView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		gameView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (activity == this)
			activity = null;
	}

	// Turns a column into a lane position and back: mirror flips them.
	static int column(int position) {
		return BSGameOption.bsGameOption.isMirror ? lanes + 1 - position : position;
	}

	private int position(float x) {
		int c = 1 + (int) (x * lanes / getResources().getDisplayMetrics().widthPixels);
		return column(Math.max(1, Math.min(lanes, c)));
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		int index = e.getActionIndex();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			int pointer = e.getPointerId(index);
			int pos = position(e.getX(index));
			Stack<Integer> lanesTouched = new Stack<Integer>();
			lanesTouched.push(0);
			lanesTouched.push(pos);
			touchPoint.put(pointer, lanesTouched);
			// A new touch gets a new touch animation (tag 1).
			BSGameValues.bsGameValues.touchStep.remove(pointer);
			action.setDrawTouchAni(pointer, pos, false);
			action.chkNoteTiming(pointer, pos, false);
			break;
		}
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < e.getPointerCount(); i++) {
				int pointer = e.getPointerId(i);
				int pos = position(e.getX(i));
				if (touchPoint.get(pointer) == null || action.chkNoteSnapPoint(pointer, pos))
					continue;
				touchPoint.get(pointer).push(pos);
				action.setDrawTouchAni(pointer, pos, false);
				action.chkNoteTiming(pointer, pos, true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL: {
			int pointer = e.getPointerId(index);
			Stack<Integer> lanesTouched = touchPoint.remove(pointer);
			if (lanesTouched != null) {
				action.chkNoteTiming(pointer, -lanesTouched.peek(), true);
				action.setDrawTouchAni(pointer, lanesTouched.peek(), true);
			}
			break;
		}
		}
		return true;
	}
}

package com.lordevik.shake.simpleengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lordevik.shake.bbshake.play.AndroidShakeGameActivity;
import com.lordevik.shake.bbshake.play.GameResultActivity;

public class BSGameAction {

	public BSGameAction() {
	}

	public BSGameAction(Context c) {
	}

	public void calcScore() {
	}

	public void calcFailScore() {
	}

	/**
	 * Ends the round once: the later calls (every frame of the fade-out, the music's completion)
	 * find the status no longer Play. The round counts as cleared while life is above 0.
	 */
	public void gameEnd() {
		synchronized (BSGameAction.class) {
			if (BSGameOption.bsGameOption.status != BSGameOption.GameStatus.Play)
				return;
			BSGameOption.bsGameOption.status = BSGameOption.GameStatus.End;
		}
		BSGameOption.bsGameOption.accomplish = BSGameValues.bsGameValues.life > 0 ? 1 : 0;
		BSGameValues.bsGameValues.maxCombo();

		final Activity game = AndroidShakeGameActivity.activity;
		if (game == null)
			return;
		game.runOnUiThread(new Runnable() {
			public void run() {
				game.startActivity(new Intent(game, GameResultActivity.class));
				game.finish();
			}
		});
	}
}

/*
 * Loading screen. onCreate marks the status as Loading and prepares the game values. It then fills
 * the song, option and card views from BSGameOption. A worker thread downloads the music and then
 * the chart into BSGameValues.bsGameValues.curTab, posting status texts to the UI thread. If that
 * succeeds, the sound is initialized on the UI thread and the game activity starts. Any failure
 * shows a toast and closes this screen.
 */
package com.lordevik.shake.bbshake.play;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.simpleengine.BSGameSound;
import com.lordevik.shake.simpleengine.BSGameValues;
import com.lordevik.shake.utils.DownloadUtils;
import com.lordevik.shake.utils.PLog;
import com.lordevik.shake.utils.iMageView;

import java.io.DataInputStream;
import java.io.IOException;

import org.json.JSONException;

/**
 * Shows the chosen song while its music and chart are fetched, then starts the game. Started with
 * BSGameOption.bsGameOption filled, or with extra ResultActivity=Retry to play the same song again.
 */
public class LoadingActivity extends Activity {
	private static final String TAG = "LoadingActivity";
	/**
	 * Indexed by difficulty - 1, so difficulty is expected to be 1 to 4.
	 */
	private static final int[] DIFFICULTY = { R.drawable.playlist_btn_easy, R.drawable.playlist_btn_normal,
		R.drawable.playlist_btn_hard, R.drawable.playlist_btn_extreme };
	// Indexed by the power of two of gameSpeed (1, 2, 4, 8).
	private static final int[] SPEED = { R.drawable.playlist_btn_x1, R.drawable.playlist_btn_x2,
		R.drawable.playlist_btn_x4, R.drawable.playlist_btn_x8 };

	private TextView mStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_loading);

		final BSGameOption opt = BSGameOption.bsGameOption;
		// AndroidShakeGameControlNote counts missed notes only while the status is Play, so none
		// are counted in this state.
		opt.status = BSGameOption.GameStatus.Loading;
		// BSGameSound.initialize keeps an existing player, so only a retry may keep it.
		if (!"Retry".equals(getIntent().getStringExtra("ResultActivity")) && BSGameSound.bsGameSound != null)
			BSGameSound.bsGameSound.destroy();
		// alloc runs before the thread below, which loads the chart into
		// BSGameValues.bsGameValues.curTab.
		BSGameValues.alloc();

		mStatus = (TextView) findViewById(R.id.shake_loading_txt_status);
		((ImageView) findViewById(R.id.loading_img_tapbg)).setImageResource(opt.select == 1 ? R.drawable.load_img_tap : R.drawable.load_img_wheel);
		((TextView) findViewById(R.id.shake_loading_txt_title)).setText(opt.songName);
		((ImageView) findViewById(R.id.shake_loading_img_difficulty)).setImageResource(DIFFICULTY[opt.difficulty - 1]);
		((ImageView) findViewById(R.id.shake_loading_img_speed)).setImageResource(SPEED[Integer.numberOfTrailingZeros(opt.gameSpeed)]);
		((ImageView) findViewById(R.id.shake_loading_img_mirror)).setImageResource(opt.isMirror ? R.drawable.playlist_btn_mirror_s : R.drawable.playlist_btn_mirror);
		((ImageView) findViewById(R.id.shake_loading_img_hidden)).setImageResource(opt.isHidden ? R.drawable.playlist_btn_hidden_s : R.drawable.playlist_btn_hidden);
		// The help texts of the loading screen are numbered by game mode.
		((TextView) findViewById(R.id.loading_txt_help)).setText(DataBaseHelper._DataBaseHelper.getDataFromHelpList("loading", opt.select));
		// A missing cover or card field skips the rest of this block and is only logged; the
		// download still goes ahead.
		try {
			((iMageView) findViewById(R.id.shake_loading_img_cover)).loadNetImage(opt.trackInfo.getString("cover"));
			// The card name and image are filled only when a card was chosen for this round.
			if (opt.mCardInfo != null) {
				((TextView) findViewById(R.id.shake_loading_txt_cardname)).setText(opt.mCardInfo.getJSONObject().getString("card_name"));
				((iMageView) findViewById(R.id.shake_loading_img_card)).loadNetImage(opt.mCardInfo.getJSONObject().getString("image"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Both downloads block, so they run here, off the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					setStatus(R.string.music_download);
					DownloadUtils.downloadSong(LoadingActivity.this, opt.musicPath);
					setStatus(R.string.note_download);
					DataInputStream in = new DataInputStream(new DownloadUtils(LoadingActivity.this).LoadData(opt.notePath));
					// A chart that loadFile rejects is turned into an exception, so it takes the
					// same failure path as a failed download.
					if (!BSGameValues.bsGameValues.curTab.loadFile(in))
						throw new IOException("not a chart: " + opt.notePath);
				} catch (Exception e) {
					// Every exception ends loading the same way: a connection toast, and this
					// screen finishes without starting the game.
					PLog.e(TAG, "loading failed : " + e);
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(LoadingActivity.this, R.string.fail_connect, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					// Returning here keeps the success runnable below from being posted.
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// The sound must exist before the game activity starts, since its onCreate
						// may seek BSGameSound.bsGameSound.mplayGameBGM for short play.
						BSGameSound.initialize();
						startActivity(new Intent(LoadingActivity.this, AndroidShakeGameActivity.class));
						// Finishing removes the loading screen, so leaving the game does not come
						// back to it.
						finish();
					}
				});
			}
		}.start();
	}

	/**
	 * Views may only be changed on the UI thread, so the worker thread's status texts are posted
	 * there.
	 */
	private void setStatus(final int text) {
		runOnUiThread(new Runnable() {
			public void run() {
				mStatus.setText(text);
			}
		});
	}
}

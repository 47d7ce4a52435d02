package com.lordevik.shake.play;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.play.AndroidShakeGameActivity;
import com.lordevik.shake.bbshake.play.GameResultActivity;
import com.lordevik.shake.bbshake.play.LoadingActivity;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.simpleengine.BSGameRenderer;
import com.lordevik.shake.simpleengine.BSGameSound;
import com.lordevik.shake.simpleengine.BSGameTab;
import com.lordevik.shake.simpleengine.BSGameValues;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

/**
 * A round as a player plays it, with the host's part done here: the system's activity lifecycle,
 * and the GL thread that never draws under Robolectric (a renderer fed a GL10 that does nothing).
 */
final class Round {
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> null);

	final RootActivity root;
	ActivityController<LoadingActivity> loading;
	ActivityController<AndroidShakeGameActivity> game;
	ActivityController<GameResultActivity> result;
	BSGameRenderer renderer;
	int lanes;

	Round(RootActivity root) {
		this.root = root;
	}

	/** The game's statics as a fresh install has them: the test JVM keeps them between tests. */
	static void reset() {
		BSGameOption.bsGameOption = null;
		BSGameSound.bsGameSound = null;
		BSGameValues.bsGameValues = null;
	}

	/**
	 * Launches the program on a new device (the server knows earlier tests' devices) and signs up
	 * the nickname; returns at the main menu.
	 */
	static RootActivity newPlayer(String nick) throws Exception {
		reset();
		return Players.newPlayer(nick);
	}

	/** Asks the game server directly (form post), as another device of the account would. */
	static JSONObject post(String page, String... pairs) throws Exception {
		return new JSONObject(Players.post(page, pairs));
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	static View row(RootActivity root, String title) throws Exception {
		assertTrue(Launcher.waitFor(() -> find(root.getWindow().getDecorView(), title) != null
				&& find(root.getWindow().getDecorView(), title).isShown()));
		View row = find(root.getWindow().getDecorView(), title);
		while (!row.hasOnClickListeners())
			row = (View) row.getParent();
		return row;
	}

	/** From the main menu to the song list. */
	static void songList(RootActivity root) throws Exception {
		root.findViewById(R.id.shake_iMgbtn_Play).performClick();
		row(root, "Morning Drive");
	}

	/** On the song list: taps the song's row and returns its detail dialog. */
	static Dialog detail(RootActivity root, String title) throws Exception {
		row(root, title).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** The activity started last for this class (the app's started intents are queued for the whole app). */
	static Intent started(Class<?> cls) {
		Intent found = null, next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (next.getComponent().getClassName().equals(cls.getName()))
				found = next;
		return found;
	}

	/** Presses a play button of the detail; the loading screen starts (root goes to the background). */
	Round press(Dialog detail, int button) {
		detail.findViewById(button).performClick();
		Intent intent = started(LoadingActivity.class);
		assertNotNull(intent);
		Instrumentation host = ShadowInstrumentation.getInstrumentation();
		host.callActivityOnPause(root);
		host.callActivityOnStop(root);
		return load(intent);
	}

	Round load(Intent intent) {
		loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup();
		return this;
	}

	/** Lets the loading screen finish and starts the game screen it asks for. */
	Round start() throws Exception {
		assertTrue(Launcher.waitFor(() -> loading.get().isFinishing()));
		Intent intent = started(AndroidShakeGameActivity.class);
		assertNotNull(intent);
		loading.pause();
		game = Robolectric.buildActivity(AndroidShakeGameActivity.class, intent).setup();
		loading.stop().destroy();
		renderer = new BSGameRenderer();
		renderer.mGameUI = game.get().gameUI;
		renderer.togglePause();
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, 320, 480);
		lanes = 1;
		for (BSGameTab.BSGameTabNotes sect : BSGameValues.bsGameValues.curTab.note)
			for (BSGameTab.BSGameTabNotes.NoteStat stat : sect.mNoteStat)
				lanes = Math.max(lanes, stat.noteCount);
		return this;
	}

	void frame(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		if (!game.get().isFinishing())
			renderer.onDrawFrame(GL);
	}

	/** Draws frames (at most 50 ms apart) until the music reaches the time, in seconds. */
	Round to(double time) {
		for (int i = 0; i < 5000 && !game.get().isFinishing(); i++) {
			long left = Math.round(time * 1000) - BSGameSound.bsGameSound.mplayGameBGM.getCurrentPosition();
			if (left <= 0 && BSGameSound.mCurrentMusicTime * 1000 >= Math.round(time * 1000) - 1)
				break;
			frame(Math.max(1, Math.min(50, left)));
		}
		return this;
	}

	/** A touch event on a screen column (1 = leftmost of the chart's lanes). */
	Round touch(int action, int column) {
		int width = game.get().getResources().getDisplayMetrics().widthPixels;
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, (column - 0.5f) * width / lanes, 200, 0);
		game.get().dispatchTouchEvent(e);
		e.recycle();
		return this;
	}

	/** Touches the column when the music is at the time. */
	Round tap(double time, int column) {
		return to(time).touch(MotionEvent.ACTION_DOWN, column).touch(MotionEvent.ACTION_UP, column);
	}

	/** Taps every tap note of the chart on time, in the column where it is drawn (mirror flips them). */
	Round hitAll() {
		for (BSGameTab.BSGameTabNotes sect : BSGameValues.bsGameValues.curTab.note) {
			int lane = sect.mNoteStat.get(0).noteCount;
			tap(sect.startTime, BSGameOption.bsGameOption.isMirror ? lanes + 1 - lane : lane);
		}
		return this;
	}

	/** From the song list: Morning Drive's short play with every note hit, up to the result screen. */
	static Round played(RootActivity root) throws Exception {
		Round round = new Round(root).press(detail(root, "Morning Drive"), R.id.btnImgSPlay).start().hitAll();
		round.end();
		return round;
	}

	/** Plays on without touching until the round ends, then opens the result screen as the system does. */
	GameResultActivity end() {
		for (int i = 0; i < 5000 && !game.get().isFinishing(); i++)
			frame(50);
		assertTrue(game.get().isFinishing());
		Intent intent = started(GameResultActivity.class);
		assertNotNull(intent);
		game.pause();
		result = Robolectric.buildActivity(GameResultActivity.class, intent).setup();
		game.stop().destroy();
		return result.get();
	}

	/** The result screen's retry: it finishes and the loading screen it started comes up. */
	Round retry() {
		Intent intent = started(LoadingActivity.class);
		assertNotNull(intent);
		result.pause();
		load(intent);
		result.stop().destroy();
		return this;
	}

	/** The system's part once the result screen has finished: the song list comes back to the front. */
	void back() throws Exception {
		result.pause();
		Instrumentation host = ShadowInstrumentation.getInstrumentation();
		host.callActivityOnRestart(root);
		host.callActivityOnStart(root);
		host.callActivityOnResume(root);
		result.stop().destroy();
		// RootActivity.onResume refreshes the account: its answer must not reach the next test.
		Launcher.settle(1000);
	}
}

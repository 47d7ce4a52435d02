/*
 * Plays the song Morning Drive from its detail dialog through the loading screen and the game
 * screen to the result screen. Round presses the play buttons and advances frames, and sends
 * touches at chosen music times and lanes. Between steps the tests read the engine singletons
 * BSGameValues.bsGameValues, BSGameOption.bsGameOption and BSGameSound for score, combo, life,
 * status and music time. The tests cover tap mode, a chart that fails to download, wheel mode with
 * mirror, a late start with long notes, and failing by life. GameResultTest reuses the text
 * helper, and Round.reset runs after every test.
 */
package com.lordevik.shake.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.play.AndroidShakeGameActivity;
import com.lordevik.shake.bbshake.play.GameResultActivity;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.simpleengine.BSGameOption.GameStatus;
import com.lordevik.shake.simpleengine.BSGameSound;
import com.lordevik.shake.simpleengine.BSGameValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Playing a song: from the song's detail through the loading and game screens to the result. */
@RunWith(RobolectricTestRunner.class)
public class PlaySongTest {
	// Morning Drive, tap mode, Easy: notes at 2.0 (lane 2), 4.0 (3), 7.5 (2), 9.5 (3), 11.5 (1), 15.0 (3), 17.0 (1).

	@After
	public void tearDown() {
		// Runs after every test, including failed ones, so round state from one test does not
		// reach the next.
		Round.reset();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void shortPlayFromDetailToResult() throws Exception {
		// A nanoTime suffix gives each run a new player name.
		RootActivity root = Round.newPlayer("play" + System.nanoTime() % 100000);
		Round.songList(root);
		Round round = new Round(root).press(Round.detail(root, "Morning Drive"), R.id.btnImgSPlay);
		assertEquals("Morning Drive", text(round.loading.get(), R.id.shake_loading_txt_title));
		assertEquals("Hit the notes when they reach the line.", text(round.loading.get(), R.id.loading_txt_help));
		round.start();
		assertEquals(7, BSGameValues.bsGameValues.curTab.note.size());

		// After 120 frames of 16 ms (1,920 ms) the game is still Ready with the music silent. The
		// next frame is the first one in Play.
		for (int f = 0; f < 120; f++)
			round.frame(16);
		assertEquals(GameStatus.Ready, BSGameOption.bsGameOption.status);
		assertFalse(BSGameSound.bsGameSound.mplayGameBGM.isPlaying());
		round.frame(16);
		assertEquals(GameStatus.Play, BSGameOption.bsGameOption.status);
		assertTrue(BSGameSound.bsGameSound.mplayGameBGM.isPlaying());

		BSGameValues v = BSGameValues.bsGameValues;
		// A tap exactly on the 2.0 note scores 150 and starts the combo.
		round.tap(2.0, 2);
		assertEquals(150, v.score);
		assertEquals(1, v.combo);
		// The 4.12 tap is 0.12 s late and scores 100, and the 7.7 tap is 0.2 s late and scores 50.
		// Together with 150 at 9.5 the total is 450.
		round.tap(4.12, 3).tap(7.7, 2).tap(9.5, 3);
		assertEquals(150 + 100 + 50 + 150, v.score);
		assertEquals(4, v.combo);
		// A touch in another lane is not judged: the note at 11.5 is missed.
		round.tap(11.5, 3).to(11.8);
		assertEquals(0, v.combo);
		assertEquals(1, v.countOfMiss);
		// One miss breaks the combo and leaves 111 life.
		assertEquals(111, v.life);
		round.tap(15.0, 3);

		// The note at 17.0 gets no tap, so the result shows 2 misses. The final score is 450 plus
		// 150 for the 15.0 note, which gives 600.
		GameResultActivity result = round.end();
		// Short play stops one second after play_end_time (30 s) and a fade-out, long before the song's 60 s.
		assertTrue(BSGameSound.mCurrentMusicTime > 31 && BSGameSound.mCurrentMusicTime < 35);
		assertEquals(102, v.life);
		assertEquals("3", text(result, R.id.gameresult_txt_Perfect));
		assertEquals("1", text(result, R.id.gameresult_txt_Great));
		assertEquals("1", text(result, R.id.gameresult_txt_Good));
		assertEquals("2", text(result, R.id.gameresult_txt_Miss));
		assertEquals("4", text(result, R.id.gameresult_txt_Maxcombo));
		assertEquals("600", text(result, R.id.gameresult_txt_score));
		assertEquals("Morning Drive", text(result, R.id.gameresult_txt_songname));
		// 4 of 7 notes great or good: under 85 %, so no bonus card.
		assertFalse(result.findViewById(R.id.gameresult_img_bonuscard1).isEnabled());
	}

	@Test
	public void loadingFailureStopsBeforeTheGame() throws Exception {
		RootActivity root = Round.newPlayer("miss" + System.nanoTime() % 100000);
		Round.songList(root);
		Dialog detail = Round.detail(root, "Morning Drive");
		// As for a chart the server no longer has.
		BSGameOption.bsGameOption.notePath = BSGameOption.bsGameOption.notePath.replace("S1_", "S9_");
		Round round = new Round(root).press(detail, R.id.btnImgSPlay);
		assertTrue(Launcher.waitFor(() -> round.loading.get().isFinishing()));
		assertEquals(root.getString(R.string.note_download), text(round.loading.get(), R.id.shake_loading_txt_status));
		assertEquals(root.getString(R.string.fail_connect), ShadowToast.getTextOfLatestToast());
		// The loading screen finishes on the note_download status with a fail_connect toast, and
		// the game activity is never started.
		assertEquals(null, Round.started(AndroidShakeGameActivity.class));
	}

	@Test
	public void wheelLongPlayWithMirrorEndsWithTheMusic() throws Exception {
		RootActivity root = Round.newPlayer("wheel" + System.nanoTime() % 100000);
		Round.songList(root);
		// Wheel mode, with mirror set in the option panel, which the mode button opens and closes.
		root.findViewById(R.id.btnShake).performClick();
		root.findViewById(R.id.shake_playlist_btn_mode).performClick();
		root.findViewById(R.id.btnMirror).performClick();
		root.findViewById(R.id.shake_playlist_btn_mode).performClick();
		Round round = new Round(root).press(Round.detail(root, "Morning Drive"), R.id.btnImgPlay).start();
		// Wheel chart, Easy: lanes 2, 4, 2, 4, 3, 1, 4 on four columns, mirrored: column = 5 - lane.
		assertEquals(4, round.lanes);
		// Mirrored, the 4.0 note (lane 4) is in column 1. The column-4 tap misses it and the
		// column-1 tap takes it.
		round.tap(2.0, 3).tap(4.0, 4).tap(4.0, 1);
		assertEquals(2, BSGameValues.bsGameValues.countOfGreat);
		// The mirrored columns for the rest are 3, 1, 2, 4, 1, so all seven notes are hit and the
		// combo reaches 7.
		round.tap(7.5, 3).tap(9.5, 1).tap(11.5, 2).tap(15.0, 4).tap(17.0, 1);
		assertEquals(7, BSGameValues.bsGameValues.combo);

		GameResultActivity result = round.end();
		// The long play runs until the music nearly ends past 59 s, and accomplish 1 marks the
		// round as cleared.
		assertTrue(BSGameSound.mCurrentMusicTime > 59);
		assertEquals(1, BSGameOption.bsGameOption.accomplish);
		assertEquals("7", text(result, R.id.gameresult_txt_Perfect));
		assertEquals("0", text(result, R.id.gameresult_txt_Miss));
	}

	@Test
	public void shortPlayFromStartTimeJudgesLongNotes() throws Exception {
		RootActivity root = Round.newPlayer("long" + System.nanoTime() % 100000);
		Round.songList(root);
		// Normal level uses a chart with long notes.
		root.findViewById(R.id.shake_playlist_btn_level).performClick();
		root.findViewById(R.id.btnNormal).performClick();
		Round round = new Round(root);
		Dialog detail = Round.detail(root, "Morning Drive");
		// As for a song whose play_start_time is 5.4: the notes at 2.0, 3.0, 4.0 and 5.0 are left out.
		BSGameOption.bsGameOption.startTime = 5.4f;
		round.press(detail, R.id.btnImgSPlay).start().to(0.1);
		// Play begins at the start time, not at 0.
		assertEquals(5.4, BSGameSound.mCurrentMusicTime, 0.06);

		// Long note 5.5-7.0 over lanes 2, 3, 2: held, slid and let go at its end.
		BSGameValues v = BSGameValues.bsGameValues;
		round.to(5.5).touch(MotionEvent.ACTION_DOWN, 2).to(6.0).touch(MotionEvent.ACTION_MOVE, 3)
				.to(6.5).touch(MotionEvent.ACTION_MOVE, 2).to(7.0).touch(MotionEvent.ACTION_UP, 2);
		// The long note is index 4 because indices 0 to 3 are the notes left out before 5.4. Held
		// to its end, its status is 2.
		assertEquals(2, v.curTab.note.get(4).noteStatus);
		assertEquals(1, v.countOfGreat);
		assertEquals(0, v.countOfMiss);

		// Notes at 7.5 to 11.5 missed; long note 12.0-13.5 (lane 3) let go too early.
		round.to(12.0).touch(MotionEvent.ACTION_DOWN, 3).to(12.6).touch(MotionEvent.ACTION_UP, 3);
		// Released early, the long note at index 10 gets status 3.
		assertEquals(3, v.curTab.note.get(10).noteStatus);
		assertEquals(2, v.countOfGreat);
		assertEquals(6, v.countOfMiss);
		// Notes before the start time are never judged and keep status 0.
		assertEquals(0, v.curTab.note.get(0).noteStatus);
	}

	@Test
	public void lifeAtZeroEndsTheRoundFailed() throws Exception {
		RootActivity root = Round.newPlayer("fail" + System.nanoTime() % 100000);
		Round.songList(root);
		root.findViewById(R.id.shake_playlist_btn_level).performClick();
		root.findViewById(R.id.btnExtreme).performClick();
		// On Extreme no touch is sent, so every note passes unhit until life runs out.
		Round round = new Round(root).press(Round.detail(root, "Morning Drive"), R.id.btnImgPlay).start();
		// Every miss takes 10 of the 120 life: the 12th note (9.5 s) ends the round.
		GameResultActivity result = round.end();
		assertEquals(12, BSGameValues.bsGameValues.countOfMiss);
		assertTrue(BSGameSound.mCurrentMusicTime < 10);
		// A failed round gets accomplish 0 and grade F, and no bonus card is offered.
		assertEquals(0, BSGameOption.bsGameOption.accomplish);
		assertEquals(R.drawable.img_grade_f, shadowOf(((ImageView) result.findViewById(R.id.gameresult_img_gamegrade)).getDrawable()).getCreatedFromResId());
		assertFalse(result.findViewById(R.id.gameresult_img_bonuscard1).isEnabled());
	}
}

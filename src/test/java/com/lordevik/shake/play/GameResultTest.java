/*
 * Checks the result screen that appears after a round played through the Round helper, under
 * Robolectric. Each test makes a new player, opens the song list and plays a round with
 * Round.played. It then reads round.result.get(), usually after Launcher.settle or
 * Launcher.waitFor has given background work time to fill the views. The tests cover score and
 * grade, the stored best score, bonus cards, a full deck, rank upload, the ways back out, and
 * sharing. They read the shared singletons BSGameOption.bsGameOption, StaticInfo.staticInfo and
 * DataBaseHelper._DataBaseHelper directly, so tearDown resets the round state after every test.
 */
package com.lordevik.shake.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.main.MainView;
import com.lordevik.shake.bbshake.play.GameResultActivity;
import com.lordevik.shake.bbshake.playlist.PlayList;
import com.lordevik.shake.bbshake.shop.StoreManager;
import com.lordevik.shake.bbshake.twitter.TwitterActivity;
import com.lordevik.shake.bbshake.twitter.TwitterWrite;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.simpleengine.BSGameSound;
import com.lordevik.shake.simpleengine.BSGameValues;
import com.lordevik.shake.utils.DownloadUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The result screen's jobs after a played round. */
@RunWith(RobolectricTestRunner.class)
public class GameResultTest {

	@After
	public void tearDown() {
		// An @After method runs even when the test fails, so the reset happens whatever the
		// outcome of the test.
		Round.reset();
	}

	/**
	 * Gives the resource id that Robolectric's shadow recorded for the drawable. bonusCardPicked
	 * expects -1 when the view holds a bitmap instead of a resource image.
	 */
	static int imageRes(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** The file the image view shows was downloaded from this address. */
	static boolean shows(View v, String url) {
		// The check is true only for a BitmapDrawable whose bitmap Robolectric recorded as loaded
		// from a path ending in DownloadUtils.convertMD5(url). String.valueOf turns a null path
		// into the text "null", so endsWith is never called on null.
		return ((ImageView) v).getDrawable() instanceof BitmapDrawable && String.valueOf(shadowOf(
				((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()).getCreatedFromPath()).endsWith(DownloadUtils.convertMD5(url));
	}

	/**
	 * The first round is clean: 7 perfect, no miss, combo 7, 1,050 points and grade S. The second
	 * round repeats the same taps with the drawn card in use, so only the multipliers change the
	 * score.
	 */
	@Test
	public void scoreAndGradeWithSpeedMirrorHiddenAndCard() throws Exception {
		RootActivity root = Round.newPlayer(Players.nick());
		Round.songList(root);
		Round round = Round.played(root);
		GameResultActivity result = round.result.get();
		Launcher.settle(3000);
		assertEquals("Morning Drive", PlaySongTest.text(result, R.id.gameresult_txt_songname));
		assertEquals("7", PlaySongTest.text(result, R.id.gameresult_txt_Perfect));
		assertEquals("0", PlaySongTest.text(result, R.id.gameresult_txt_Miss));
		assertEquals("7", PlaySongTest.text(result, R.id.gameresult_txt_Maxcombo));
		assertEquals("1,050", PlaySongTest.text(result, R.id.gameresult_txt_score));
		assertTrue(result.findViewById(R.id.gameresult_img_gamegrade).isShown());
		assertEquals(R.drawable.img_grade_s, imageRes(result.findViewById(R.id.gameresult_img_gamegrade)));

		// The round drew a card into the deck: the next one is played with it, at x8, mirrored and hidden.
		result.findViewById(R.id.gameresult_iMgbtn_playlist).performClick();
		round.back();
		root.findViewById(R.id.playlist_section).performClick();
		// getLatestDialog is read again on each poll because the deck dialog and its rows may not
		// exist yet when polling starts.
		assertTrue(Launcher.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tblMyDeck) != null
				&& ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.tblMyDeck)).getChildCount() > 0));
		Dialog deck = ShadowDialog.getLatestDialog();
		((ViewGroup) deck.findViewById(R.id.tblMyDeck)).getChildAt(0).performClick();
		deck.findViewById(R.id.shake_mydeck_btn_usecard).performClick();
		ViewGroup side = (ViewGroup) root.findViewById(R.id.shake_playlist_sidemenu);
		((ViewGroup) side.getChildAt(side.getChildCount() - 1)).getChildAt(0).performClick();
		// The mode button opens the option panel and the second press closes it. The three speed
		// taps are what the assertion below checks as gameSpeed 8.
		root.findViewById(R.id.shake_playlist_btn_mode).performClick();
		for (int i = 0; i < 3; i++)
			root.findViewById(R.id.btnGameSpeed).performClick();
		root.findViewById(R.id.btnMirror).performClick();
		root.findViewById(R.id.btnHidden).performClick();
		root.findViewById(R.id.shake_playlist_btn_mode).performClick();

		round = Round.played(root);
		// getCardScore is a string, so it is parsed here to give the factor applied last in the
		// expected score.
		float card = Float.parseFloat(BSGameOption.bsGameOption.mCardInfo.getCardScore());
		assertEquals(8, BSGameOption.bsGameOption.gameSpeed);
		assertEquals("7", PlaySongTest.text(round.result.get(), R.id.gameresult_txt_Perfect));
		Launcher.settle(3000);
		// Each product is cut to an int before the next factor is applied, so fractions are
		// dropped at every step and not once at the end. This has to match the screen digit for
		// digit.
		int score = (int) ((int) ((int) ((int) (1050 * 1.30) * 1.4) * 1.3) * card);
		assertEquals(StaticInfo.staticInfo.setTextComma(String.valueOf(score)), PlaySongTest.text(round.result.get(), R.id.gameresult_txt_score));
		// the gain shown is over the first round's best
		assertEquals(StaticInfo.staticInfo.setTextComma(String.valueOf(score - 1050)), PlaySongTest.text(round.result.get(), R.id.gameresult_txt_bonusscore));
	}

	@Test
	public void bestScoreIsSavedAndShownInTheSongList() throws Exception {
		RootActivity root = Round.newPlayer(Players.nick());
		Round.songList(root);
		// "NONE" in the row proves that no best score exists before the first round.
		assertTrue(Launcher.visibleTexts(Round.row(root, "Morning Drive")).contains("NONE"));
		Round round = Round.played(root);
		GameResultActivity result = round.result.get();
		Launcher.settle(2000);
		assertTrue(result.findViewById(R.id.gameresult_txt_bonusscore).isShown());
		assertEquals("1,050", PlaySongTest.text(result, R.id.gameresult_txt_bonusscore));
		// The value stored in the database equals the shown score, so the best score is saved as
		// well as displayed.
		assertEquals(1050, DataBaseHelper._DataBaseHelper.getDataFromResult(1, 1, "S1"));

		// the song list left open under the result screen shows it once the result closes
		result.findViewById(R.id.gameresult_iMgbtn_playlist).performClick();
		round.back();
		// Building the row can throw while the list refreshes. The catch turns that into a false
		// poll so waitFor keeps retrying.
		assertTrue(Launcher.waitFor(() -> {
			try {
				return Launcher.visibleTexts(Round.row(root, "Morning Drive")).contains("1,050");
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void bonusCardPicked() throws Exception {
		RootActivity root = Round.newPlayer(Players.nick());
		Round.songList(root);
		GameResultActivity result = Round.played(root).result.get();
		View card1 = result.findViewById(R.id.gameresult_img_bonuscard1), big = result.findViewById(R.id.gameresult_img_bigBonusCard);
		// The cards can be tapped only after the loading overlay hides. Until then they show the
		// card back image.
		assertTrue(Launcher.waitFor(() -> !result.findViewById(R.id.shake_gameresult_cardloading_progress_layout).isShown()));
		assertEquals(R.drawable.card_img_cardback, imageRes(card1));
		// The first of the three cards drawn is the one that joined the deck.
		JSONObject drawn = Round.post("mscard_mydeck_a.do", "accountuid", StaticInfo.staticInfo.AccountUID).getJSONArray("list").getJSONObject(0);

		card1.performClick();
		// Tapping a face-down card fills the big view with the drawn card's big_image. Tapping the
		// big view hides it again.
		assertTrue(Launcher.waitFor(() -> shows(big, drawn.optString("big_image"))));
		big.performClick();
		assertFalse(big.isShown());
		// After that, the tapped card shows the small image, and the third card also holds a
		// downloaded bitmap (resource id -1).
		assertTrue(Launcher.waitFor(() -> shows(card1, drawn.optString("image"))
				&& ((ImageView) result.findViewById(R.id.gameresult_img_bonuscard3)).getDrawable() instanceof BitmapDrawable
				&& imageRes(result.findViewById(R.id.gameresult_img_bonuscard3)) == -1));
	}

	/**
	 * Forty results posted straight to the server fill the deck before the round, so the round has
	 * no slot for a new card.
	 */
	@Test
	public void fullDeckOffersTheStore() throws Exception {
		RootActivity root = Round.newPlayer(Players.nick());
		// Forty cleared rounds reported from elsewhere fill the deck (40 cards).
		for (int i = 0; i < 40; i++)
			Round.post("mscard_result_a.do", "accountuid", StaticInfo.staticInfo.AccountUID, "failed", "1", "grade", "100");
		Round.songList(root);
		GameResultActivity result = Round.played(root).result.get();
		assertTrue(Launcher.waitFor(() -> result.findViewById(R.id.gameresult_iMgbtn_deckfull).isShown()));
		assertFalse(result.findViewById(R.id.gameresult_img_bonuscard1).isShown());

		result.findViewById(R.id.gameresult_iMgbtn_deckfull).performClick();
		// The deck-full button starts the store for a result, naming the deck package to buy.
		Intent store = shadowOf(result).getNextStartedActivityForResult().intent;
		assertEquals("com.lordevik.shake.bbshake.deckpkg1", store.getStringExtra("package_id"));
		// Under Robolectric billing is not supported, so StoreManager shows the
		// Not_Support_Billing toast and finishes at once.
		Activity manager = Robolectric.buildActivity(StoreManager.class, store).setup().get();
		assertEquals(result.getString(R.string.Not_Support_Billing), ShadowToast.getTextOfLatestToast());
		assertTrue(manager.isFinishing());
		// The store's result code and intent are handed back to the result screen, which must stay
		// open afterwards.
		shadowOf(result).receiveResult(store, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
		assertFalse(result.isFinishing());
	}

	@Test
	public void rankUploadedByButtonOrAutomaticallyAndListed() throws Exception {
		String nick = Players.nick();
		RootActivity root = Round.newPlayer(nick);
		Round.songList(root);
		Round round = Round.played(root);
		View update = round.result.get().findViewById(R.id.gameresult_iMgbtn_update);
		Launcher.settle(3000);
		// After three seconds the manual upload button is still enabled, since the upload option
		// is off for a new player.
		assertTrue(update.isEnabled());
		update.performClick();
		// A finished upload disables the button and swaps it to its done image, and a dialog
		// reports saved_to_server.
		assertTrue(Launcher.waitFor(() -> !update.isEnabled()));
		assertEquals(R.drawable.gameresult_btn_update_s, imageRes(update));
		Dialog saved = ShadowDialog.getLatestDialog();
		assertTrue(Launcher.visibleTexts(saved.getWindow().getDecorView()).contains(root.getString(R.string.saved_to_server)));

		// With the option on, the score goes up as the result opens, without the dialog.
		round.result.get().findViewById(R.id.btnGameResultBack).performClick();
		round.back();
		root.findViewById(R.id.shake_iMgbtn_Account).performClick();
		Launcher.settle(500);
		root.findViewById(R.id.account_t2_btn_option).performClick();
		Launcher.settle(500);
		// This toggles the automatic upload option. The two back presses leave the option and
		// account screens.
		root.findViewById(R.id.account_option_rup_togglebutton).performClick();
		root.onBackPressed();
		root.onBackPressed();
		Launcher.settle(500);
		Round.songList(root);
		round = Round.played(root);
		View auto = round.result.get().findViewById(R.id.gameresult_iMgbtn_update);
		assertTrue(Launcher.waitFor(() -> !auto.isEnabled()));
		assertEquals(R.drawable.gameresult_btn_update_s, imageRes(auto));
		// The automatic upload gives the same disabled button and done image as a manual tap, but
		// leaves no dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		round.result.get().findViewById(R.id.btnGameResultBack).performClick();
		round.back();
		root.findViewById(R.id.shake_iMgbtn_Rank).performClick();
		assertTrue(Launcher.waitFor(() -> root.findViewById(R.id.tblRankList) != null
				&& ((ListView) root.findViewById(R.id.tblRankList)).getAdapter() != null));
		ListView ranks = (ListView) root.findViewById(R.id.tblRankList);
		boolean listed = false;
		for (int i = 0; i < ranks.getAdapter().getCount(); i++) {
			// getView with a null convert view builds every row from the adapter, so rows scrolled
			// out of sight are checked too.
			View row = ranks.getAdapter().getView(i, null, ranks);
			// Using |= means listed stays true once any row shows both the nick and 1,050.
			listed |= Round.find(row, nick) != null && Round.find(row, "1,050") != null;
		}
		assertTrue(listed);
	}

	@Test
	public void retrySongListAndBack() throws Exception {
		RootActivity root = Round.newPlayer(Players.nick());
		Round.songList(root);
		Round round = Round.played(root);
		// Retry closes the result screen and passes "Retry" to the new loading screen as the
		// ResultActivity extra.
		round.result.get().findViewById(R.id.gameresult_iMgbtn_retry).performClick();
		assertTrue(round.result.get().isFinishing());
		round.retry();
		assertEquals("Retry", round.loading.get().getIntent().getStringExtra("ResultActivity"));
		round.start().to(0.5);
		// The new round starts over: all 7 notes loaded again, score 0, and music at about 0.5 s
		// after half a second of play.
		assertEquals(7, BSGameValues.bsGameValues.curTab.note.size());
		assertEquals(0, BSGameValues.bsGameValues.score);
		assertEquals(0.5, BSGameSound.mCurrentMusicTime, 0.06);

		round.end().findViewById(R.id.gameresult_iMgbtn_playlist).performClick();
		assertTrue(round.result.get().isFinishing());
		round.back();
		// The playlist button and the system back key both return to the song list.
		// btnGameResultBack goes to the main view instead.
		assertTrue(root.visibleFragment() instanceof PlayList);

		round = Round.played(root);
		round.result.get().onBackPressed();
		assertTrue(round.result.get().isFinishing());
		round.back();
		assertTrue(root.visibleFragment() instanceof PlayList);

		round = Round.played(root);
		round.result.get().findViewById(R.id.btnGameResultBack).performClick();
		assertTrue(round.result.get().isFinishing());
		round.back();
		assertTrue(root.visibleFragment() instanceof MainView);
	}

	@Test
	public void shareOnTwitterAndFacebook() throws Exception {
		RootActivity root = Round.newPlayer(Players.nick());
		Round.songList(root);
		GameResultActivity result = Round.played(root).result.get();
		Launcher.settle(3000);

		// No stored token: the sign-in dialog asks for a request token, which cannot be had here.
		result.findViewById(R.id.gameresult_iMgbtn_twitter).performClick();
		// With no stored token, the Twitter button opens the sign-in dialog. That dialog closes
		// itself when no request token can be obtained.
		Dialog signIn = ShadowDialog.getLatestDialog();
		assertTrue(signIn instanceof TwitterActivity && signIn.isShowing());
		assertTrue(Launcher.waitFor(() -> !signIn.isShowing()));

		// A token stored by an earlier sign-in: the post is written, sent and reported failed.
		com.lordevik.shake.utils.PreferenceManager.preferenceManager.setTwitterToken("token", "secret");
		result.findViewById(R.id.gameresult_iMgbtn_twitter).performClick();
		Dialog write = ShadowDialog.getLatestDialog();
		assertTrue(write instanceof TwitterWrite && write.isShowing());
		// The prefilled post quotes the raw score without a thousands comma.
		assertEquals("I just scored 1050 in BigBang SHAKE Android Game. #SHAKE http://short.example/game",
				((EditText) write.findViewById(R.id.edtWrite)).getText().toString());
		// Sending closes the write dialog at once. The failure is reported later as a toast, so
		// the test waits for it.
		write.findViewById(R.id.twitter_btn_twit).performClick();
		assertFalse(write.isShowing());
		assertTrue(Launcher.waitFor(() -> result.getString(R.string.There_was_an_error_while_sharing).equals(ShadowToast.getTextOfLatestToast())));

		// Facebook: the first tap signs in (the session is kept), the next opens the feed dialog.
		result.findViewById(R.id.gameresult_iMgbtn_facebook).performClick();
		// The first Facebook tap stores an access token in the result activity's private
		// preferences. The second tap must not close the screen.
		assertEquals("local-session-YOUR_FACEBOOK_APP_ID", result.getPreferences(Activity.MODE_PRIVATE).getString("access_token", null));
		result.findViewById(R.id.gameresult_iMgbtn_facebook).performClick();
		assertFalse(result.isFinishing());
	}
}

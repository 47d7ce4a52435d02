/*
 * Drives the account menu of a freshly signed-up player through Device taps and back keys, each of
 * which then drains the main looper. The tests cover renaming, flipping the five options while
 * checking both their images and their stored preferences, the tips page online and offline, and
 * linking the publisher account through its sign-in activity. OPTIONS and SAVED are parallel
 * tables: row i of one and getter i of the other describe the same option. Sound checks count the
 * effects played on the game's SoundPool, read through reflection.
 */
package com.lordevik.shake.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lordevik.api.LordevikApiActivity;
import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.account.AccountList;
import com.lordevik.shake.bbshake.account.AccountOption;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.bbshake.value.StaticValues;
import com.lordevik.shake.utils.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The account menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {

	/**
	 * Each row is {toggle button, on image, off image}, in the order BGM, effects, auto rank, game
	 * guide, vibration, matching SAVED index by index.
	 */
	private static final int[][] OPTIONS = {
		{R.id.account_option_bgm_togglebutton, R.id.shake_account_option_img_bgmon, R.id.shake_account_option_img_bgmoff},
		{R.id.account_option_efs_togglebutton, R.id.shake_account_option_img_efson, R.id.shake_account_option_img_efsoff},
		{R.id.account_option_rup_togglebutton, R.id.shake_account_option_img_rupon, R.id.shake_account_option_img_rupoff},
		{R.id.account_option_ggd_togglebutton, R.id.shake_account_option_img_ggdon, R.id.shake_account_option_img_ggdoff},
		{R.id.account_option_vbr_togglebutton, R.id.shake_account_option_img_vbron, R.id.shake_account_option_img_vbroff}};
	private static final BooleanSupplier[] SAVED = {
		() -> PreferenceManager.preferenceManager.getBGMPreference(),
		() -> PreferenceManager.preferenceManager.getEffectPreference(),
		() -> PreferenceManager.preferenceManager.getAutoRankPreference(),
		() -> PreferenceManager.preferenceManager.getGameGuidePreference(),
		() -> PreferenceManager.preferenceManager.getVibrationPreference()};

	/**
	 * Reads the SoundPool in StaticValues' private GameEffect field, then the shadow's list of
	 * played sounds; callers compare counts before and after a tap, so sounds played earlier do
	 * not matter.
	 */
	private static int effectsPlayed() {
		SoundPool pool = ReflectionHelpers.getField(StaticValues.staticValues, "GameEffect");
		List<?> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
		return played.size();
	}

	private static EditText field(RootActivity root) {
		return (EditText) root.findViewById(R.id.shake_account_changenickname_edit_nickname);
	}

	/**
	 * The on image alone gives the state; the assertion also requires the off image to be hidden
	 * exactly when the on image shows, so a screen showing both or neither fails.
	 */
	private static boolean shownOn(RootActivity root, int[] option) {
		boolean on = root.findViewById(option[1]).getVisibility() == View.VISIBLE;
		assertEquals(on, root.findViewById(option[2]).getVisibility() != View.VISIBLE);
		return on;
	}

	@Test
	public void changeNicknameStartsFromTheStoredOneAndStoresTheNewOne() throws Exception {
		String nick = Players.nick(), renamed = Players.nick();
		final RootActivity root = Players.newPlayer(nick);
		Device.tap(root.findViewById(R.id.shake_iMgbtn_Account));
		Device.tap(root.findViewById(R.id.account_t2_btn_change_nickname));
		// The edit box starts filled with the nickname given at sign-up.
		assertEquals(nick, field(root).getText().toString());
		field(root).setText(renamed);
		Device.tap(root.findViewById(R.id.shake_account_changenickname_btn_submit));
		// Waits for both the return to the account list and the new nickname in StaticInfo; after
		// that, the copy saved under "nick" in the sjshake preferences must match.
		assertTrue(Launcher.waitFor(() -> root.visibleFragment() instanceof AccountList && renamed.equals(StaticInfo.staticInfo.Nickname)));
		assertEquals(renamed, root.getSharedPreferences("sjshake", 0).getString("nick", ""));
		// with an account the back key leaves the nickname screen
		Device.tap(root.findViewById(R.id.account_t2_btn_change_nickname));
		assertEquals(renamed, field(root).getText().toString());
		// The back key leaves the nickname screen for the account list without submitting.
		Device.key(root, KeyEvent.KEYCODE_BACK);
		assertTrue(root.visibleFragment() instanceof AccountList);
	}

	@Test
	public void optionsShowAndSaveEachToggleAndTheSoundsObeyThem() throws Exception {
		RootActivity root = Players.newPlayer(Players.nick());
		int played = effectsPlayed();
		Device.tap(root.findViewById(R.id.shake_iMgbtn_Account));
		// With effects on, opening the account menu plays exactly one effect.
		assertEquals(played + 1, effectsPlayed());
		Device.tap(root.findViewById(R.id.account_t2_btn_option));
		boolean[] was = new boolean[OPTIONS.length];
		for (int i = 0; i < OPTIONS.length; i++) {
			was[i] = shownOn(root, OPTIONS[i]);
			assertEquals(was[i], SAVED[i].getAsBoolean());
			// Each tap must flip both the images and the saved preference at once, before the
			// screen is left.
			Device.tap(root.findViewById(OPTIONS[i][0]));
			assertEquals(!was[i], shownOn(root, OPTIONS[i]));
			assertEquals(!was[i], SAVED[i].getAsBoolean());
		}
		// Because both start on, the loop has turned BGM and effects off, which the end of this
		// test relies on.
		assertTrue("BGM and effects start on", was[0] && was[1]);
		Device.key(root, KeyEvent.KEYCODE_BACK);
		Device.tap(root.findViewById(R.id.account_t2_btn_option));
		// Reopening the option screen must show the flipped states, so they are read back rather
		// than kept from the last visit.
		assertTrue(root.visibleFragment() instanceof AccountOption);
		for (int i = 0; i < OPTIONS.length; i++)
			assertEquals(!was[i], shownOn(root, OPTIONS[i]));

		// Two backs leave the options and the account menu; Device.tap then asserts that the
		// account button is shown and enabled.
		Device.key(root, KeyEvent.KEYCODE_BACK);
		Device.key(root, KeyEvent.KEYCODE_BACK);
		played = effectsPlayed();
		Device.tap(root.findViewById(R.id.shake_iMgbtn_Account));
		// Effects are now off, so the same tap that played one sound above plays none.
		assertEquals(played, effectsPlayed());
		Device.laterStart();
		// BGM off outlasts a restart: the music is not playing after a later start.
		assertFalse(LaterStartTest.bgm().isPlaying());
	}

	@Test
	public void tipsShowTheWebPageOnlineAndTheNoConnectionAlertOffline() throws Exception {
		RootActivity root = Players.newPlayer(Players.nick());
		Device.tap(root.findViewById(R.id.shake_iMgbtn_Account));
		Device.tap(root.findViewById(R.id.account_t2_btn_tips));
		WebView web = (WebView) root.findViewById(R.id.shake_account_tips_web);
		// Online, the tips web view loads the info page with a getid parameter.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("ms_infopage_a.do?getid="));
		Device.key(root, KeyEvent.KEYCODE_BACK);

		Launcher.setOnline(false);
		Device.tap(root.findViewById(R.id.account_t2_btn_tips));
		// The view is looked up again because the tips screen was left and reopened; offline it
		// loads nothing and the no-connection alert shows instead.
		assertEquals(null, shadowOf((WebView) root.findViewById(R.id.shake_account_tips_web)).getLastLoadedUrl());
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(root.getString(R.string.NOConnection), Device.message(alert));
	}

	@Test
	public void linkingThePublisherAccountSyncsAndDisablesTheLogin() throws Exception {
		final RootActivity root = Players.newPlayer(Players.nick());
		Device.tap(root.findViewById(R.id.shake_iMgbtn_Account));
		TextView label = (TextView) root.findViewById(R.id.account_t2_txt_btn_login_txt);
		assertEquals(root.getString(R.string.lordevik), label.getText().toString());
		// with no account values the tap does nothing; values without the key start the sign-in below
		JSONObject values = StaticInfo.staticInfo.accountValues;
		// With accountValues null the tap must start no activity; the original object is put back
		// afterwards.
		StaticInfo.staticInfo.accountValues = null;
		Device.tap(root.findViewById(R.id.account_t2_btn_login));
		assertNull(shadowOf(root).getNextStartedActivityForResult());
		StaticInfo.staticInfo.accountValues = values;
		// Without the lordevik_uid key the tap starts the sign-in activity.
		values.remove("lordevik_uid");
		// answered "No" (positive_shop) first: the question closes and nothing is linked; then "Yes"
		for (int answer : new int[] {R.id.shake_customdialog_img_positive_shop, R.id.shake_customdialog_img_negative_shop}) {
			// Device.tap asserts the button is enabled, so the second pass also proves that the
			// first answer left it usable.
			Device.tap(root.findViewById(R.id.account_t2_btn_login));

			// the system's part: the sign-in screen covers the game, then its result comes back
			ShadowActivity.IntentForResult started = shadowOf(root).getNextStartedActivityForResult();
			assertEquals(LordevikApiActivity.class.getName(), started.intent.getComponent().getClassName());
			// Robolectric keeps the activity's controller in a private shadow field; through it
			// the game is paused and stopped as the system would do while the sign-in activity is
			// in front, then restarted and resumed around the result delivery.
			ActivityController<?> game = ReflectionHelpers.getField(shadowOf(root), "controller");
			game.pause().stop();
			// setup runs the sign-in activity through create, start and resume, after which its
			// result code and intent are handed back to the game.
			Activity signIn = Robolectric.buildActivity(LordevikApiActivity.class, started.intent).setup().get();
			game.restart();
			shadowOf(root).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
			game.resume();
			Launcher.settle(500);

			final Dialog sync = ShadowDialog.getLatestDialog();
			assertEquals(root.getString(R.string.lordevik_sync), Device.message(sync));
			Device.tap(sync.findViewById(answer));
			assertTrue(Launcher.waitFor(() -> !sync.isShowing()));
			// After the first answer, the server's account record, asked for directly, still has
			// an empty lordevik_uid.
			if (answer == R.id.shake_customdialog_img_positive_shop)
				assertEquals("", new JSONObject(Players.post("msaccount_android_ref.do", "accountuid",
						StaticInfo.staticInfo.AccountUID)).getString("lordevik_uid"));
		}
		// After the second pass the login button is disabled.
		assertFalse(root.findViewById(R.id.account_t2_btn_login).isEnabled());
		// (the label takes the name from the account values, which hold it from the next refresh on)

		RootActivity later = Device.laterStart();
		// After a restart the refreshed account values hold the linked id, and the label shows the
		// linked name.
		assertEquals("lordevik-demo", StaticInfo.staticInfo.accountValues.getString("lordevik_uid"));
		Device.tap(later.findViewById(R.id.shake_iMgbtn_Account));
		assertEquals("Demo User", ((TextView) later.findViewById(R.id.account_t2_txt_btn_login_txt)).getText().toString());
		assertFalse(later.findViewById(R.id.account_t2_btn_login).isEnabled());
	}
}

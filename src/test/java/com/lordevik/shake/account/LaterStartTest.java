/*
 * Tests a start with a saved account. Two helpers read private state by reflection: the main
 * menu's music player, and the push id the test server keeps in its account record. register sends
 * the push registration broadcast with an id and runs the app's receiver before returning. The
 * first test checks the main menu, its music, the push prompt and its effect on the server, the
 * play button's once-a-second change across a pause and resume, and that a repeat launch shows no
 * new prompt. The second shows that an offline start reads the saved account, and that the next
 * online start picks up a nickname changed on the server.
 */
package com.lordevik.shake.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.main.MainView;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.bbshake.value.StaticValues;
import com.lordevik.shake.playlist.Player;
import com.lordevik.shake.utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** A later start with the saved account. */
@RunWith(RobolectricTestRunner.class)
public class LaterStartTest {

	/**
	 * Reads the private "main_bgm" field, the player whose isPlaying the test checks.
	 */
	static MediaPlayer bgm() {
		return ReflectionHelpers.getField(StaticValues.staticValues, "main_bgm");
	}

	/** What the server keeps as this account's push id. */
	static String pushIdOnServer(String accountUid) {
		// The server keeps account records in a private map keyed by account uid.
		Map<String, Object> accounts = ReflectionHelpers.getField(Launcher.server, "accounts");
		// "auth" holds the push id the app sent; it is null while none was sent, as
		// PushReceiverTest relies on.
		return ReflectionHelpers.getField(accounts.get(accountUid), "auth");
	}

	static void register(String id) {
		// The category is the app's package, which routes the broadcast to the app's receiver.
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.lordevik.shake.bbshake");
		RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra("registration_id", id));
		// Idling the main looper runs the receiver before the caller goes on.
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void laterStartShowsMainMenuPlaysBgmAndAsksForPushOnce() throws Exception {
		String nick = Players.nick();
		Players.newPlayer(nick);
		// newPlayer leaves the new account's uid in StaticInfo, read here before the launch.
		String uid = StaticInfo.staticInfo.AccountUID, id = "reg-" + nick;
		// The id is registered before the launch so the start has an id to offer in the prompt.
		register(id);

		RootActivity root = Launcher.launch(true);
		assertTrue(root.visibleFragment() instanceof MainView);
		assertEquals(uid, StaticInfo.staticInfo.AccountUID);
		// the main menu's intro animations run (they stay on their views), and the BGM has started
		assertNotNull(root.findViewById(R.id.shake_imgView_Shake).getAnimation());
		assertTrue(bgm().isPlaying());

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(root.getString(R.string.push_message), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		Device.tap(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
		// Accepting sends the id to the server asynchronously, so the test waits until the server
		// record holds it.
		assertTrue(Launcher.waitFor(() -> id.equals(pushIdOnServer(uid))));
		assertEquals(id, PreferenceManager.preferenceManager.getC2dmSignature());
		assertEquals("1.1.0", PreferenceManager.preferenceManager.getVersionName());

		// paused and resumed (screen off and on), the play button still changes once a second
		Launcher.settle(5000);
		// Robolectric's own controller for this activity, taken by reflection, so pause and resume
		// go through the real lifecycle calls.
		ActivityController<?> system = ReflectionHelpers.getField(shadowOf(root), "controller");
		system.pause().resume();
		Launcher.settle(500);
		// Player.image gives the image shown on the play button; shown holds the previous sample
		// and changes counts the switches.
		int changes = 0, shown = Player.image(root.getWindow().getDecorView(), R.id.shake_iMgbtn_Play);
		// The loop steps 3 seconds of main-looper time in 10 ms steps; one change a second gives
		// exactly 3, and any other count fails the assert below.
		for (long end = SystemClock.uptimeMillis() + 3000; SystemClock.uptimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			int now = Player.image(root.getWindow().getDecorView(), R.id.shake_iMgbtn_Play);
			if (now != shown) changes++;
			shown = now;
		}
		assertEquals(3, changes);

		Launcher.launch(true);
		// With the same registration id, the repeat launch shows no new prompt: the latest alert
		// is still the first one.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineStartReadsTheSavedAccountInsteadOfRefreshing() throws Exception {
		String nick = Players.nick(), renamed = Players.nick();
		Players.newPlayer(nick);
		String uid = StaticInfo.staticInfo.AccountUID;
		// The nickname is changed on the server only, so just an online start can learn it.
		Players.post("msaccountnick.do", "accountuid", uid, "nick", renamed);

		// launch(false) starts offline, so the account values come from the saved file and still
		// hold the old nickname.
		RootActivity root = Launcher.launch(false);
		assertTrue(root.visibleFragment() instanceof MainView);
		assertEquals(uid, StaticInfo.staticInfo.AccountUID);
		assertEquals(nick, StaticInfo.staticInfo.accountValues.getString("nick"));

		Launcher.launch(true);
		// The refresh is asynchronous; optString keeps the check from throwing while the value is
		// missing.
		assertTrue(Launcher.waitFor(() -> renamed.equals(StaticInfo.staticInfo.accountValues.optString("nick"))));
	}
}

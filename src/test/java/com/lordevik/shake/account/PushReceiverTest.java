/*
 * Tests the push receiver: a registration id it keeps, when a start asks to send it, and how a
 * received message becomes a notification. sent broadcasts a received message, runs the receiver,
 * and returns the intent wrapped by the content PendingIntent of notification 0, that is what a
 * tap on it would start. message builds the JSON payload with a text, an icon on the test server,
 * an action and its target. The registration test shows that declining keeps the id locally
 * without sending it, that a repeat start with the same id does not ask again, and that a new id
 * makes the next start ask.
 */
package com.lordevik.shake.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The push receiver keeps the registration id and shows received messages. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	private static Intent sent(String message) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.lordevik.shake.bbshake");
		RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra("msg", message));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The checks read notification id 0, and the last assert shows that a later message takes
		// its place there.
		Notification notification = shadowOf(manager).getNotification(0);
		// The PendingIntent's saved intent is what the notification would start when tapped.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private static String message(String text, String action, String start) throws Exception {
		// The icon URL is the test server's base with "interface/" swapped for a files path, so
		// the icon comes from the test server.
		return new JSONObject().put("text", text).put("icon", Launcher.server.baseUrl().replace("interface/", "files/img/24x24/ff0000/push.png"))
				.put("action", action).put("action_start", start).toString();
	}

	@Test
	public void registrationIdIsKeptAndANewOneMakesTheNextStartAsk() throws Exception {
		String nick = Players.nick();
		Players.newPlayer(nick);
		// The id is registered before the launch so that start shows the prompt.
		LaterStartTest.register("first-" + nick);
		Launcher.launch(true);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Declining keeps the id on the device but sends nothing, so the server's record stays
		// null.
		Device.tap(prompt.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("first-" + nick, PreferenceManager.preferenceManager.getC2dmSignature());
		assertNull(LaterStartTest.pushIdOnServer(StaticInfo.staticInfo.AccountUID));

		Launcher.launch(true);
		// Same id, same latest alert: the second start asked nothing.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		LaterStartTest.register("second-" + nick);
		Launcher.launch(true);
		// A different id makes the next start show a new prompt.
		assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void receivedMessagePostsANotificationWithItsTextAndAction() throws Exception {
		RootActivity root = Launcher.launch(true);
		// A WEB action gives a view intent on the URL from action_start.
		Intent web = sent(message("New songs are in!", "WEB", "http://news.example/songs"));
		NotificationManager manager = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("New songs are in!", shadowOf(manager).getNotification(0).tickerText.toString());
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://news.example/songs", web.getDataString());

		// An APPLICATION action with an installed package opens that package, here the app itself.
		Intent app = sent(message("Open the game", "APPLICATION", root.getPackageName()));
		assertEquals(root.getPackageName(), app.getComponent().getPackageName());
		// For a package that is not installed the intent is the market details page of that
		// package.
		Intent market = sent(message("Try this game", "APPLICATION", "com.example.notinstalled"));
		assertEquals("market://details?id=com.example.notinstalled", market.getDataString());
		assertEquals("Try this game", shadowOf(manager).getNotification(0).tickerText.toString());
	}
}

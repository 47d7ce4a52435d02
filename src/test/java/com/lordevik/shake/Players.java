package com.lordevik.shake;

import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.EditText;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.main.MainView;
import com.lordevik.shake.bbshake.value.StaticInfo;

import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** What the tests' players do: start as a new player, and post to the server from another device. */
public final class Players {
	private Players() {
	}

	public static String nick() {
		return "p" + Long.toString(System.nanoTime(), 36);
	}

	/**
	 * First start on a device of its own (the server also finds accounts by device id, so a shared
	 * one would sign another test's account in): the nick is typed and sent, and the player is on
	 * the main menu once the account's refresh has brought its last_update.
	 */
	public static RootActivity newPlayer(final String nick) throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "d" + nick);
		final RootActivity root = Launcher.launch(true);
		((EditText) root.findViewById(R.id.shake_account_changenickname_edit_nickname)).setText(nick);
		root.findViewById(R.id.shake_account_changenickname_btn_submit).performClick();
		assertTrue(Launcher.waitFor(() -> root.visibleFragment() instanceof MainView
				&& nick.equals(StaticInfo.staticInfo.Nickname)
				&& StaticInfo.staticInfo.accountValues.has("last_update")));
		return root;
	}

	/** A form post to the server stand-in, as another device would send it; returns the reply. */
	public static String post(String page, String... pairs) throws Exception {
		Launcher.startServer();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(Launcher.server.baseUrl() + page).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}

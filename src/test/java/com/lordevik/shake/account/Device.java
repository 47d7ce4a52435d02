package com.lordevik.shake.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.main.MainView;
import com.lordevik.shake.bbshake.value.StaticInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** What a person and a device do in the start and account tests. */
final class Device {
	private Device() {
	}

	/**
	 * Gives the test a device of its own: the server also finds accounts by device ids, so an
	 * account another test made on a shared id would answer for this fresh install.
	 */
	static void fresh() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "d" + System.nanoTime());
	}

	static String nick() {
		return "n" + Long.toString(System.nanoTime(), 36);
	}

	/** First start on a new device: the nick is typed and sent; returns on the main menu. */
	static RootActivity withAccount(final String nick) throws Exception {
		fresh();
		final RootActivity root = Launcher.launch(true);
		((EditText) root.findViewById(R.id.shake_account_changenickname_edit_nickname)).setText(nick);
		tap(root.findViewById(R.id.shake_account_changenickname_btn_submit));
		assertTrue(Launcher.waitFor(() -> root.visibleFragment() instanceof MainView
				&& nick.equals(StaticInfo.staticInfo.Nickname)));
		return root;
	}

	/** A later start; a push prompt, if one comes, is answered with Cancel. */
	static RootActivity laterStart() throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		RootActivity root = Launcher.launch(true);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		if (prompt != before && prompt.isShowing()) tap(prompt.getButton(AlertDialog.BUTTON_NEGATIVE));
		return root;
	}

	static void tap(View v) {
		assertTrue("a person can tap it", v.isShown() && v.isEnabled());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void key(Activity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.shake_customdialog_txt_message)).getText().toString();
	}

	/** Posts a form to the game server, as another device or the server's own tools would. */
	static String post(String page, String... pairs) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Launcher.server.baseUrl() + page).openConnection();
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}

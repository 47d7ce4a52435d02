package com.lordevik.shake.playlist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.main.MainView;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.simpleengine.BSGameValues;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** A new user on the main menu, the song list's rows, and other players talking to the server. */
public final class Player {

	/**
	 * Launches a fresh install on a device of its own (the server, shared by the tests, knows earlier
	 * tests' devices and would sign them in again), names a new account and waits for the main menu.
	 */
	public static RootActivity newUserOnMainMenu() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, uniqueNick());
		final RootActivity root = Launcher.launch(true);
		((EditText) root.findViewById(R.id.shake_account_changenickname_edit_nickname)).setText(uniqueNick());
		root.findViewById(R.id.shake_account_changenickname_btn_submit).performClick();
		assertTrue(Launcher.waitFor(() -> root.visibleFragment() instanceof MainView));
		// the account refresh that follows the nickname brings last_update and release
		assertTrue(Launcher.waitFor(() -> StaticInfo.staticInfo.accountValues.has("last_update")));
		Launcher.settle(500);
		return root;
	}

	/** Taps Play on the main menu and waits for the song rows (row 0 is the header). */
	public static ListView openSongList(RootActivity root) throws Exception {
		root.findViewById(R.id.shake_iMgbtn_Play).performClick();
		Launcher.settle(100);
		final ListView list = (ListView) root.findViewById(R.id.tblPlayList);
		assertTrue(Launcher.waitFor(() -> list.getChildCount() > 3));
		return list;
	}

	/** A best score as the result screen records it after a round. */
	public static void recordScore(String song, int mode, int difficulty, int score) throws Exception {
		BSGameOption option = new BSGameOption();
		option.trackInfo = new JSONObject().put("songuid", song);
		option.select = mode;
		option.difficulty = difficulty;
		BSGameValues values = new BSGameValues();
		values.score = score;
		assertTrue(DataBaseHelper._DataBaseHelper.setDataFromResult(values, option));
	}

	/** The drawable resource an image view shows. */
	public static int image(View view, int id) {
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The colour in the middle of an image view's downloaded bitmap. */
	public static int pixel(View view, int id) {
		Bitmap b = ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String uniqueNick() {
		return "p" + Long.toString(System.nanoTime(), 36);
	}

	/** Another player's account on the server, named by its device id (which the server also takes for the account). */
	public static String otherPlayer() throws Exception {
		String nick = uniqueNick();
		post("msaccount_android.do", "nick", nick, "deviceuid", nick);
		return nick;
	}

	/** A form post to the server stand-in as another device would send it; returns the reply. */
	public static String post(String page, String... pairs) throws Exception {
		Launcher.startServer();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(Launcher.server.baseUrl() + page).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		in.transferTo(reply);
		in.close();
		return reply.toString("UTF-8");
	}
}

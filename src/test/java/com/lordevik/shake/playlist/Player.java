package com.lordevik.shake.playlist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.simpleengine.BSGameOption;
import com.lordevik.shake.simpleengine.BSGameValues;

import org.json.JSONObject;


/** A new user on the main menu, the song list's rows, and other players talking to the server. */
public final class Player {

	/**
	 * Launches a fresh install on a device of its own (the server, shared by the tests, knows earlier
	 * tests' devices and would sign them in again), names a new account and waits for the main menu.
	 */
	public static RootActivity newUserOnMainMenu() throws Exception {
		RootActivity root = Players.newPlayer(Players.nick());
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

	/** Another player's account on the server, named by its device id (which the server also takes for the account). */
	public static String otherPlayer() throws Exception {
		String nick = Players.nick();
		Players.post("msaccount_android.do", "nick", nick, "deviceuid", nick);
		return nick;
	}

}

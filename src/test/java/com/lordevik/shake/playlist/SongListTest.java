package com.lordevik.shake.playlist;

import static com.lordevik.shake.playlist.Player.image;
import static com.lordevik.shake.playlist.Player.pixel;
import static com.lordevik.shake.playlist.Player.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.AccountUtils;
import com.lordevik.shake.utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The song list from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SongListTest {

	@Test
	public void songListRowsModesSideMenuAndTip() throws Exception {
		RootActivity root = Player.newUserOnMainMenu();
		View screen = root.getWindow().getDecorView();
		Player.recordScore("S1", 1, 1, 1234567);
		ListView list = Player.openSongList(root);

		// rows: header first, then the catalogue's songs with their best score in tap mode, easy
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(list.getChildAt(0).findViewById(R.id.shake_playlist_btn_usecard) != null);
		View s1 = list.getChildAt(1), s2 = list.getChildAt(2), s3 = list.getChildAt(3);
		assertEquals("Morning Drive", text(s1, R.id.txtSongName));
		assertEquals("1:00", text(s1, R.id.txtSongTime));
		assertEquals("1,234,567", text(s1, R.id.txtHighScore));
		assertEquals("NONE", text(s2, R.id.txtHighScore));
		assertEquals(View.VISIBLE, s1.findViewById(R.id.img_hot).getVisibility());
		assertEquals(View.INVISIBLE, s1.findViewById(R.id.img_new).getVisibility());
		assertEquals(View.VISIBLE, s2.findViewById(R.id.img_new).getVisibility());
		// locks: a FREE short play is open, a LOCK one shut
		assertEquals(View.INVISIBLE, s2.findViewById(R.id.imgLock).getVisibility());
		assertEquals(View.VISIBLE, s3.findViewById(R.id.imgLock).getVisibility());
		assertTrue(Launcher.waitFor(() -> ((ImageView) s1.findViewById(R.id.imgCover)).getDrawable() != null));
		assertEquals(0x3366cc, pixel(s1, R.id.imgCover));

		// the back bar's mode buttons: tap is on; shake rebuilds the rows with shake scores
		assertFalse(root.findViewById(R.id.btnTap).isEnabled());
		assertEquals(R.drawable.playlist_txt_tap, image(screen, R.id.topImage));
		root.findViewById(R.id.btnShake).performClick();
		Launcher.settle(500);
		assertEquals(R.drawable.playlist_txt_shake, image(screen, R.id.topImage));
		// a disabled mode button shows its disable image, an enabled one its own
		assertEquals(R.drawable.playlist_btn_shake_s, image(screen, R.id.btnShake));
		assertEquals(R.drawable.playlist_btn_tap, image(screen, R.id.btnTap));
		assertEquals("NONE", text(list.getChildAt(1), R.id.txtHighScore));
		root.findViewById(R.id.btnTap).performClick();
		Launcher.settle(500);
		assertEquals("1,234,567", text(list.getChildAt(1), R.id.txtHighScore));

		// side menu: speed 1 -> 2 -> 4 -> 8, mirror and hidden on; kept only in memory until it closes
		root.findViewById(R.id.shake_playlist_btn_mode).performClick();
		assertEquals(View.VISIBLE, root.findViewById(R.id.playlist_sidemenu_select).getVisibility());
		for (int i = 0; i < 3; i++) root.findViewById(R.id.btnGameSpeed).performClick();
		root.findViewById(R.id.btnMirror).performClick();
		root.findViewById(R.id.btnHidden).performClick();
		assertEquals(R.drawable.playlist_btn_x8, image(screen, R.id.btnGameSpeed));
		assertEquals(1, PreferenceManager.preferenceManager.getSpeedPreference());
		root.findViewById(R.id.playlist_sidemenu_bg).performClick();
		assertEquals(View.GONE, root.findViewById(R.id.playlist_sidemenu_select).getVisibility());
		assertEquals(8, PreferenceManager.preferenceManager.getSpeedPreference());
		// difficulty: the current one flashes; picking Hard stops it and saves 3
		root.findViewById(R.id.shake_playlist_btn_level).performClick();
		ImageView easy = (ImageView) root.findViewById(R.id.shake_playlist_img_easy);
		assertTrue(((AnimationDrawable) easy.getBackground()).isRunning());
		root.findViewById(R.id.btnHard).performClick();
		assertEquals(null, easy.getBackground());
		assertEquals(R.drawable.playlist_btn_hard, image(screen, R.id.shake_playlist_btn_level));
		assertEquals(3, PreferenceManager.preferenceManager.getLevelPreference());

		// the next session reads the settings back, shows hard scores and the tip
		root = Launcher.launch(true);
		screen = root.getWindow().getDecorView();
		list = Player.openSongList(root);
		assertEquals(R.drawable.playlist_btn_x8, image(screen, R.id.btnGameSpeed));
		assertEquals(R.drawable.playlist_btn_mirror_s, image(screen, R.id.btnMirror));
		assertEquals(R.drawable.playlist_btn_hidden_s, image(screen, R.id.btnHidden));
		assertEquals(R.drawable.playlist_btn_hard, image(screen, R.id.shake_playlist_btn_level));
		assertEquals("NONE", text(list.getChildAt(1), R.id.txtHighScore));
		View tip = root.findViewById(R.id.layoutTip);
		assertTrue(tip.isShown());
		String help = text(screen, R.id.shake_playlist_txt_gameguide);
		assertTrue(help, help.startsWith("Tap a song") || help.startsWith("Open the side menu") || help.startsWith("Use a card"));
		root.findViewById(R.id.shake_playlist_btn_gameguide).performClick();
		assertTrue(tip.isShown());
		Launcher.settle(600);
		assertEquals(View.GONE, tip.getVisibility());
	}

	@Test
	public void songListComesFromStoredCopyUntilAccountChanges() throws Exception {
		final RootActivity root = Player.newUserOnMainMenu();
		Player.openSongList(root);
		long lastUpdate = StaticInfo.staticInfo.accountValues.getLong("last_update");
		HashMap<String, Object> stored = DataBaseHelper._DataBaseHelper.chkDataFromPlayList(0, null);
		assertEquals(lastUpdate, stored.get("lasttime"));
		assertTrue(stored.get("json").toString().contains("Last Encore"));
		root.findViewById(R.id.btnBack).performClick();
		Launcher.settle(500);

		// same last_update and release: the rows come from the copy, with nothing listening at the server's address
		System.setProperty("shake.server", "http://127.0.0.1:1/interface/");
		ListView list = Player.openSongList(root);
		assertEquals("Last Encore", text(list.getChildAt(3), R.id.txtSongName));
		root.findViewById(R.id.btnBack).performClick();
		Launcher.settle(500);

		// the Encore album coupon opens the third song and moves last_update; the account refresh of the
		// app's next resume brings it, and the list is asked again
		Launcher.startServer();
		Players.post("mscoupon_a.do", "accountuid", StaticInfo.staticInfo.AccountUID, "coupon", "SHAKEENCORE");
		AccountUtils.accountUtils.refreshAccount();
		assertTrue(Launcher.waitFor(() -> StaticInfo.staticInfo.accountValues.optLong("last_update") > lastUpdate));
		list = Player.openSongList(root);
		assertEquals(View.INVISIBLE, list.getChildAt(3).findViewById(R.id.imgLock).getVisibility());
		assertEquals(StaticInfo.staticInfo.accountValues.getLong("last_update"),
				DataBaseHelper._DataBaseHelper.chkDataFromPlayList(0, null).get("lasttime"));
	}
}

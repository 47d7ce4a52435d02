/*
 * Walks the about screen from a fresh player's main menu. It checks the address the web tab loads
 * as the event and page buttons switch it, the album tab's rows, and an album's track dialog. It
 * then adds rows to the track table through the app's own database helper and reopens the same
 * album to check a long track list. Web loads are read through Robolectric's WebView shadow, which
 * records the last loadUrl.
 */
package com.lordevik.shake.about;

import static com.lordevik.shake.playlist.Player.image;
import static com.lordevik.shake.playlist.Player.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.about.AboutAlbum;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.playlist.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The about screen's tabs and an album's tracks. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutTabsAndAlbumTracks() throws Exception {
		// A fresh account is used, so the event address below must carry this account's uid.
		RootActivity root = Player.newUserOnMainMenu();
		View screen = root.getWindow().getDecorView();
		root.findViewById(R.id.shake_iMgbtn_Bigbang).performClick();
		Launcher.settle(1000);
		FrameLayout tabs = (FrameLayout) root.findViewById(R.id.tabContent);
		WebView web = null;
		// The tab content holds more than the web view; the scan keeps the last WebView child, and
		// every later address check reads that view's shadow.
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (tabs.getChildAt(i) instanceof WebView) web = (WebView) tabs.getChildAt(i);
		assertEquals("http://www.facebook.com/ExamplePage", shadowOf(web).getLastLoadedUrl());

		root.findViewById(R.id.shake_about_btn_event).performClick();
		assertEquals(R.drawable.about_btn_event_s, image(screen, R.id.shake_about_btn_event));
		// The match ends the uid with '&', so a uid of 12 does not pass against an address holding
		// getid=123&; the address must also use https.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("ms_event.do?getid=" + StaticInfo.staticInfo.AccountUID + "&"));
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://"));
		root.findViewById(R.id.shake_about_btn_fbook).performClick();
		assertEquals("http://www.facebook.com/ExamplePage", shadowOf(web).getLastLoadedUrl());

		// the album tab: albums newest first, each with its cover drawable
		root.findViewById(R.id.shake_about_btn_album).performClick();
		Launcher.settle(300);
		// Leaving the web tabs detaches the WebView from the tab content, so its parent is null.
		assertEquals(null, web.getParent());
		ListView albums = (ListView) root.findViewById(R.id.tblAlbumList);
		// Three albums are listed; row 0 carries cover 03 and row 2 cover 01.
		assertEquals(3, albums.getAdapter().getCount());
		View first = albums.getChildAt(0);
		assertEquals("Echoes", text(first, R.id.txtSongName));
		assertEquals("2012.02.29", text(first, R.id.txtSongTime));
		assertEquals(R.drawable.bb_img_cover_03, image(first, R.id.imgCover));
		assertEquals(R.drawable.bb_img_cover_01, image(albums.getChildAt(2), R.id.imgCover));

		// tapping an album lists its tracks with their numbers
		albums.getChildAt(1).performClick();
		Launcher.settle(300);
		// getLatestDialog returns the dialog created last, here the detail opened by the tap on
		// the second row.
		Dialog album = ShadowDialog.getLatestDialog();
		assertTrue(album instanceof AboutAlbum && album.isShowing());
		View dialog = album.getWindow().getDecorView();
		assertEquals("Night Drive", text(dialog, R.id.about_albumlist_info_dialog_item_title));
		assertEquals("2011.02.24", text(dialog, R.id.about_albumlist_info_dialog_detail_line1));
		assertEquals(R.drawable.bb_img_cover_02, image(dialog, R.id.about_albumlist_btn_item_picture));
		ListView tracks = (ListView) album.findViewById(R.id.about_info_detail_item_list);
		// Night Drive starts with four tracks; the fourth row's number is drawn with the
		// track-number-4 image.
		assertEquals(4, tracks.getAdapter().getCount());
		assertEquals("Intro", text(tracks.getChildAt(0), R.id.shake_account_shop_dialog_cell_txt_title));
		assertEquals("Last Exit", text(tracks.getChildAt(3), R.id.shake_account_shop_dialog_cell_txt_title));
		assertEquals(R.drawable.purchase_txt_tracknum4, image(tracks.getChildAt(3), R.id.shake_account_shop_dialog_cell_img_num));
		album.findViewById(R.id.about_albumlist_info_dialog_btn_back).performClick();
		assertTrue(!album.isShowing());

		// an album of 21 tracks: the 21st shows its title, with no track number image (there are 20)
		DataBaseHelper db = DataBaseHelper._DataBaseHelper;
		// Tracks 5 through 21 are 17 rows on top of the album's 4, giving the 21 counted below;
		// each insert binds the track number and the title.
		db.openDataBase();
		for (int track = 5; track <= 21; track++)
			db.mDataBase.execSQL("insert into track_db values ('BBN', 'Night Drive', ?, ?, '3:00')", new Object[] {track, "Track " + track});
		db.mDataBase.close();
		albums.getChildAt(1).performClick();
		Launcher.settle(300);
		tracks = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.about_info_detail_item_list);
		assertEquals(21, tracks.getAdapter().getCount());
		// The row is built through the adapter because a ListView lays out only the rows that fit,
		// so row 20 may have no child view.
		View last = tracks.getAdapter().getView(20, null, tracks);
		assertEquals("Track 21", text(last, R.id.shake_account_shop_dialog_cell_txt_title));
		assertEquals(null, ((ImageView) last.findViewById(R.id.shake_account_shop_dialog_cell_img_num)).getDrawable());
	}
}

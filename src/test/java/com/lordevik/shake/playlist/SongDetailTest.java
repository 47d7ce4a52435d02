/*
 * Checks, for a new account, a song's detail dialog and where its play buttons lead. The one test
 * first posts a comment to the server and reads back the server's total, so the detail's comment
 * count can be compared with it. It then opens the song list, taps rows through tapRow and reads
 * each launch from root's queue of started activities. Last, it edits the stored copy of the song
 * list so the first song has no start or end time, and reopens the list.
 */
package com.lordevik.shake.playlist;

import static com.lordevik.shake.playlist.Player.pixel;
import static com.lordevik.shake.playlist.Player.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.play.LoadingActivity;
import com.lordevik.shake.bbshake.playlist.Detail;
import com.lordevik.shake.bbshake.playlist.MiniShop;
import com.lordevik.shake.bbshake.value.DataBaseHelper;
import com.lordevik.shake.simpleengine.BSGameOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** A song's detail from the song list, and where its play buttons lead. */
@RunWith(RobolectricTestRunner.class)
public class SongDetailTest {

	/**
	 * Waits for the looper to settle before and after the click, so the row's listener and any
	 * dialog it opens have run. It returns the newest dialog, which can be a Detail or a MiniShop.
	 * Row 0 is the header, so songs start at 1.
	 */
	static Dialog tapRow(ListView list, int row) throws Exception {
		Launcher.settle(300);
		list.getChildAt(row).performClick();
		Launcher.settle(300);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void detailShowsSongAndPlaysFollowLocks() throws Exception {
		Players.post("ms_comment_write.do", "deviceuid", Player.otherPlayer(), "trackuid", "S1", "text", "정말 좋아요");
		// The server's own count for S1 in Korean, taken after the new comment. The expected text
		// therefore also counts comments that earlier tests left on the shared server.
		String total = new JSONObject(Players.post("ms_comment_view.do", "trackuid", "S1", "start_no", "0", "query_language", "ko"))
				.getString("total_count");
		RootActivity root = Player.newUserOnMainMenu();
		ListView list = Player.openSongList(root);
		// Drops the launches queued while reaching the song list, so the next
		// getNextStartedActivity returns the launch the detail makes.
		shadowOf(root).clearNextStartedActivities();

		final Dialog detail = tapRow(list, 1);
		assertTrue(detail instanceof Detail && detail.isShowing());
		View screen = detail.getWindow().getDecorView();
		assertEquals("Morning Drive", text(screen, R.id.txtTitle));
		assertEquals("An easy warm-up at a steady beat.", text(screen, R.id.txtDesc));
		assertTrue(Launcher.waitFor(() -> text(detail.getWindow().getDecorView(), R.id.shake_playlist_detail_txt_cmtnum).equals("- " + total + " comments")));
		assertTrue(Launcher.waitFor(() -> ((ImageView) detail.findViewById(R.id.imgCover_Detail)).getDrawable() != null));
		// pixel masks off alpha, so only the RGB of the cover's middle pixel is compared.
		assertEquals(0x3366cc, pixel(screen, R.id.imgCover_Detail));

		// an open long play goes to the loading screen with the song's tap-mode easy notes
		detail.findViewById(R.id.btnImgPlay).performClick();
		Intent started = shadowOf(root).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(BSGameOption.bsGameOption.notePath.endsWith("/S1_TAB_EASY.bin"));
		assertFalse(detail.isShowing());

		// the second song's long play needs an A card: without one it opens the mini shop, the short play starts
		Dialog neon = tapRow(list, 2);
		neon.findViewById(R.id.btnImgPlay).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof MiniShop);
		// A null here means the long play started no activity while the mini shop was shown.
		assertEquals(null, shadowOf(root).getNextStartedActivity());
		ShadowDialog.getLatestDialog().dismiss();
		neon.findViewById(R.id.btnImgSPlay).performClick();
		assertEquals(LoadingActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
		assertEquals(30f, BSGameOption.bsGameOption.limitTime, 0f);

		// a locked row opens the mini shop instead of the detail
		assertTrue(tapRow(list, 3) instanceof MiniShop);
		ShadowDialog.getLatestDialog().dismiss();

		// a song listed without start and end times opens, and its short play starts from the top, unlimited
		root.findViewById(R.id.btnBack).performClick();
		Launcher.settle(500);
		// Reads the stored copy with 0 and null, as SongListTest does. The edited JSON is then
		// passed back under the same lasttime, so the list reopened below is built with blank play
		// times.
		HashMap<String, Object> stored = DataBaseHelper._DataBaseHelper.chkDataFromPlayList(0, null);
		JSONObject songs = new JSONObject(stored.get("json").toString());
		songs.getJSONArray("list").getJSONObject(0).put("play_start_time", "").put("play_end_time", "");
		DataBaseHelper._DataBaseHelper.chkDataFromPlayList((Long) stored.get("lasttime"), songs.toString());
		list = Player.openSongList(root);
		Dialog bare = tapRow(list, 1);
		assertTrue(bare instanceof Detail && bare.isShowing());
		bare.findViewById(R.id.btnImgSPlay).performClick();
		assertEquals(LoadingActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
		assertEquals(-1f, BSGameOption.bsGameOption.startTime, 0f);
		assertEquals(-1f, BSGameOption.bsGameOption.limitTime, 0f);
	}
}

package com.lordevik.shake.playlist;

import static com.lordevik.shake.playlist.Player.image;
import static com.lordevik.shake.playlist.Player.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.iTableView2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The comments of a track, opened from its detail. */
@RunWith(RobolectricTestRunner.class)
public class CommentListTest {

	/** Opens the first song's comments from its detail, with the first page loaded. */
	public static Dialog openComments(RootActivity root) throws Exception {
		ListView songs = Player.openSongList(root);
		songs.getChildAt(1).performClick();
		Launcher.settle(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnImgCmt).performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Launcher.waitFor(() -> !comments(dialog).isEmpty()));
		Launcher.settle(100);
		return dialog;
	}

	/** Taps a button of the dialog and waits until the comments change to what the condition wants. */
	static void tapAndWait(Dialog dialog, int button, Predicate<List<String>> until) throws Exception {
		dialog.findViewById(button).performClick();
		assertTrue(Launcher.waitFor(() -> until.test(comments(dialog))));
		Launcher.settle(100);
	}

	/** The comment texts the list holds, top first. */
	public static List<String> comments(Dialog dialog) {
		ListAdapter adapter = ((iTableView2) dialog.findViewById(R.id.tblCommentList)).getRefreshableView().getAdapter();
		if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) texts.add(((JSONObject) adapter.getItem(i)).optString("comment"));
		return texts;
	}

	/** A finger pulling the list down by dy pixels and letting go. */
	public static void pull(iTableView2 table, int dy, boolean release) {
		long t = SystemClock.uptimeMillis();
		table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 40, 0));
		table.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 40 + dy / 4, 0));
		table.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 40 + dy, 0));
		if (release) table.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 40 + dy, 0));
	}

	static void write(Dialog dialog, String text, Predicate<List<String>> until) throws Exception {
		dialog.findViewById(R.id.btnImgCmtWrite).performClick();
		((EditText) dialog.findViewById(R.id.shake_playlist_comment_write_edit_comment)).setText(text);
		tapAndWait(dialog, R.id.shake_playlist_commeent_write_btn_send, until);
	}

	@Test
	public void commentsByLanguagePagedRefreshedAndWritten() throws Exception {
		String other = Player.otherPlayer();
		for (int i = 0; i < 25; i++)
			Players.post("ms_comment_write.do", "deviceuid", other, "trackuid", "S1", "text", other + " 노래 " + i);
		Players.post("ms_comment_write.do", "deviceuid", other, "trackuid", "S1", "text", other + " in English");
		RootActivity root = Player.newUserOnMainMenu();
		final Dialog dialog = openComments(root);
		View screen = dialog.getWindow().getDecorView();

		// Korean first: the newest 20, with More below
		List<String> page = comments(dialog);
		assertEquals(20, page.size());
		assertEquals(other + " 노래 24", page.get(0));
		assertEquals(other + " 노래 5", page.get(19));
		assertEquals(other + " 노래 24", text(screen, R.id.txtCmtContent));

		// English and back
		tapAndWait(dialog, R.id.btnImgCmtLang, c -> !c.isEmpty());
		assertEquals(R.drawable.comment_btn_eng, image(screen, R.id.btnImgCmtLang));
		assertEquals(other + " in English", comments(dialog).get(0));
		assertTrue(!comments(dialog).contains(other + " 노래 24"));
		tapAndWait(dialog, R.id.btnImgCmtLang, c -> !c.isEmpty());
		assertEquals(page, comments(dialog));
		// two switches before a page comes: only the last language's page shows
		dialog.findViewById(R.id.btnImgCmtLang).performClick();
		tapAndWait(dialog, R.id.btnImgCmtLang, c -> !c.isEmpty());
		Launcher.settle(1000);
		assertEquals(page, comments(dialog));

		// More adds the next 20 below
		tapAndWait(dialog, R.id.shake_playlist_comment_btn_more, c -> c.size() > 20);
		List<String> more = comments(dialog);
		assertEquals(page, more.subList(0, 20));
		assertEquals(other + " 노래 4", more.get(20));

		// pulling the list down starts again at 0
		pull((iTableView2) dialog.findViewById(R.id.tblCommentList), 400, true);
		assertTrue(Launcher.waitFor(() -> !comments(dialog).isEmpty()));
		assertEquals(page, comments(dialog));

		// a written comment shows at the top (a second tap on Write keeps its one box open); the
		// server's EMPTY and TOOSHORT messages show in the error dialog
		dialog.findViewById(R.id.btnImgCmtWrite).performClick();
		write(dialog, "새로운 댓글 " + other, c -> c.contains("새로운 댓글 " + other));
		assertEquals("새로운 댓글 " + other, comments(dialog).get(0));
		assertEquals(StaticInfo.staticInfo.Nickname, text(screen, R.id.txtNickname));
		write(dialog, "  ", c -> ShadowDialog.getLatestDialog() != dialog);
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals("Please enter a comment.", text(error.getWindow().getDecorView(), R.id.shake_customdialog_txt_message));
		error.dismiss();
		final Dialog shared = error;
		write(dialog, "a", c -> shared.isShowing());
		assertEquals("A comment needs at least 2 characters.", text(error.getWindow().getDecorView(), R.id.shake_customdialog_txt_message));
	}
}

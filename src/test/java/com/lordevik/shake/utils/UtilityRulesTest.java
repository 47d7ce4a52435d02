package com.lordevik.shake.utils;

import static com.lordevik.shake.playlist.CommentListTest.comments;
import static com.lordevik.shake.playlist.CommentListTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.playlist.CommentListTest;
import com.lordevik.shake.playlist.Player;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Issue 5's pull-to-refresh rules on the comment list where the program uses them, and issue 3's failed post. */
@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

	@Test
	public void pullPastHeaderRefreshesAndCompletionHidesHeader() throws Exception {
		Players.post("ms_comment_write.do", "deviceuid", Player.otherPlayer(), "trackuid", "S1", "text", "당겨 보세요");
		RootActivity root = Player.newUserOnMainMenu();
		final Dialog dialog = CommentListTest.openComments(root);
		iTableView2 table = (iTableView2) dialog.findViewById(R.id.tblCommentList);
		TextView label = (TextView) dialog.findViewById(R.id.pull_to_refresh_text);
		int header = -table.getPaddingTop();
		assertTrue(header > 0);
		List<String> shown = comments(dialog);
		assertTrue(shown.contains("당겨 보세요"));

		// a pull short of the header's height springs back without refreshing
		pull(table, header, false);
		assertEquals(-header / 2, table.getPaddingTop(), 1);
		assertEquals(root.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
		pull(table, header, true);
		assertEquals(-header, table.getPaddingTop());
		assertEquals(shown, comments(dialog));

		// past the header: release, refreshing with the header in full view, and the listener starts over
		pull(table, 3 * header, false);
		assertEquals(root.getString(R.string.pull_to_refresh_release_label), label.getText().toString());
		pull(table, 3 * header, true);
		assertEquals(0, table.getPaddingTop());
		assertEquals(root.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.pull_to_refresh_progress).getVisibility());
		assertTrue(comments(dialog).isEmpty());

		// onRefreshComplete, once the reload is under way, hides the header again
		assertTrue(Launcher.waitFor(() -> !comments(dialog).isEmpty()));
		assertEquals(-header, table.getPaddingTop());
		assertEquals(root.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
		assertEquals(shown, comments(dialog));
	}

	@Test
	public void postWhereNothingListensReachesFailHandler() throws Exception {
		Launcher.launch(true);
		System.setProperty("shake.server", "http://127.0.0.1:1/interface/");
		final List<Bundle> ok = new ArrayList<Bundle>(), failed = new ArrayList<Bundle>();
		MultipartPostHelper post = new MultipartPostHelper();
		post.tag = "probe";
		post.ResponseHandler(new Handler() {
			public void handleMessage(Message m) { ok.add(m.getData()); }
		}, new Handler() {
			public void handleMessage(Message m) { failed.add(m.getData()); }
		});
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("mscode", "BBN"));
		post.send("msaccountdaterank.do", pairs);
		assertTrue(Launcher.waitFor(() -> !failed.isEmpty()));
		assertEquals("probe", failed.get(0).getString("tag"));
		assertTrue(failed.get(0).getString("RESULT").length() > 0);
		assertTrue(ok.isEmpty());
	}
}

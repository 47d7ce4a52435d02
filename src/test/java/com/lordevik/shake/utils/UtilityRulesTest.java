/*
 * Checks pull-to-refresh on the comment list dialog, a multipart post to a server that does not
 * answer, and the rules of the Animation, AutoResizeRelativeLayout and DeviceUtils helpers. The
 * pull test measures the header by the list's negative top padding. It then watches that padding,
 * the label text and the shown comments through a short pull, a long pull and the reload. The
 * other tests each build one helper directly on a bare activity or the application context and
 * check a computed value or an end state.
 */
package com.lordevik.shake.utils;

import static com.lordevik.shake.playlist.CommentListTest.comments;
import static com.lordevik.shake.playlist.CommentListTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The pull-to-refresh rules on the comment list where the program uses them, a failed
 * post, and the rules of the animation, layout and device helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

	@Test
	public void pullPastHeaderRefreshesAndCompletionHidesHeader() throws Exception {
		// Another player's comment gives the list known content to compare before and after the
		// reload.
		Players.post("ms_comment_write.do", "deviceuid", Player.otherPlayer(), "trackuid", "S1", "text", "당겨 보세요");
		RootActivity root = Player.newUserOnMainMenu();
		final Dialog dialog = CommentListTest.openComments(root);
		iTableView2 table = (iTableView2) dialog.findViewById(R.id.tblCommentList);
		TextView label = (TextView) dialog.findViewById(R.id.pull_to_refresh_text);
		// The header is hidden by a negative top padding equal to its height, so negating the
		// padding gives that height.
		int header = -table.getPaddingTop();
		assertTrue(header > 0);
		List<String> shown = comments(dialog);
		assertTrue(shown.contains("당겨 보세요"));

		// a pull short of the header's height springs back without refreshing
		pull(table, header, false);
		// A pull as long as the header moves the list half as far: the padding becomes -header/2,
		// within one pixel for rounding.
		assertEquals(-header / 2, table.getPaddingTop(), 1);
		assertEquals(root.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
		pull(table, header, true);
		// Released short of the threshold, the padding returns to -header and no reload happens.
		assertEquals(-header, table.getPaddingTop());
		assertEquals(shown, comments(dialog));

		// past the header: release, refreshing with the header in full view, and the listener starts over
		pull(table, 3 * header, false);
		assertEquals(root.getString(R.string.pull_to_refresh_release_label), label.getText().toString());
		// Released past the header, the padding is 0, so the header is in full view.
		pull(table, 3 * header, true);
		assertEquals(0, table.getPaddingTop());
		assertEquals(root.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.pull_to_refresh_progress).getVisibility());
		// The old comments are cleared while the reload runs.
		assertTrue(comments(dialog).isEmpty());

		// onRefreshComplete, once the reload is under way, hides the header again
		assertTrue(Launcher.waitFor(() -> !comments(dialog).isEmpty()));
		// Completion puts the padding back to -header and the label back to the pull text.
		assertEquals(-header, table.getPaddingTop());
		assertEquals(root.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
		assertEquals(shown, comments(dialog));
	}

	@Test
	public void postWhereNothingListensReachesFailHandler() throws Exception {
		Launcher.launch(true);
		// Port 1 on the local host, so the connection fails.
		System.setProperty("shake.server", "http://127.0.0.1:1/interface/");
		final List<Bundle> ok = new ArrayList<Bundle>(), failed = new ArrayList<Bundle>();
		MultipartPostHelper post = new MultipartPostHelper();
		post.tag = "probe";
		// The first handler records successes and the second failures, each keeping the message's
		// data bundle.
		post.ResponseHandler(new Handler() {
			public void handleMessage(Message m) { ok.add(m.getData()); }
		}, new Handler() {
			public void handleMessage(Message m) { failed.add(m.getData()); }
		});
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("mscode", "BBN"));
		post.send("msaccountdaterank.do", pairs);
		assertTrue(Launcher.waitFor(() -> !failed.isEmpty()));
		// The fail message carries the post's tag and a non-empty RESULT text.
		assertEquals("probe", failed.get(0).getString("tag"));
		assertTrue(failed.get(0).getString("RESULT").length() > 0);
		assertTrue(ok.isEmpty());
	}

	@Test
	public void animationRotatesToItsEndAngleAndInvalidateStopsARestartedLoop() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		View view = new View(activity);
		Animation turn = new Animation(activity);
		// The end angle comes first and the start second: the RotateAnimation built goes from 30
		// to 90 degrees.
		turn.setRotate(90, 30);
		turn.start(view);
		RotateAnimation rotate = (RotateAnimation) ((AnimationSet) view.getAnimation()).getAnimations().get(0);
		// The angles are private fields of RotateAnimation, so they are read by reflection.
		assertEquals(30f, (float) ReflectionHelpers.getField(rotate, "mFromDegrees"), 0f);
		assertEquals(90f, (float) ReflectionHelpers.getField(rotate, "mToDegrees"), 0f);

		// a looping animation started twice stops for good once invalidated
		Animation blink = new Animation(activity);
		// A 100 ms loop, started twice to check that a second start leaves no loop running after
		// invalidation.
		blink.setLooping(100);
		blink.start(view);
		blink.start(view);
		blink.AnimationInvalidate();
		view.clearAnimation();
		// Idles for five loop lengths; a restarted loop would have put an animation back on the
		// view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(view.getAnimation());
	}

	@Test
	public void autoResizeMovesOnlyItsOwnChildrenBelowTheTopBand() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Built with an empty attribute set from Robolectric.
		AutoResizeRelativeLayout screen = new AutoResizeRelativeLayout(context, Robolectric.buildAttributeSet().build());
		RelativeLayout group = new RelativeLayout(context);
		View inner = new View(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(20, 20);
		lp.topMargin = 20;
		group.addView(inner, lp);
		lp = new RelativeLayout.LayoutParams(100, 100);
		lp.topMargin = 10;
		screen.addView(group, lp);
		screen.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
		screen.layout(0, 0, 320, 600);
		// 320 wide, the 480-high picture centred in 600 leaves a band of 60 above it
		assertEquals(70, group.getTop());
		// The inner view is a child of the group rather than of the layout, so its top stays at
		// its own margin of 20.
		assertEquals(20, inner.getTop());
	}

	@Test
	public void externalSizesReadExternalStorage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// External storage is marked mounted before its sizes are read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 256 blocks of 4 kB make a MB
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 256 * 10, 256 * 5, 256 * 4);
		ShadowStatFs.registerStats(context.getCacheDir(), 256 * 30, 256 * 20, 256 * 10);
		// The counts are total, free and available blocks, so 256 × 500 blocks make 500 MB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256 * 500, 256 * 300, 256 * 200);
		ShadowStatFs.registerStats(context.getExternalCacheDir(), 256 * 70, 256 * 60, 256 * 50);
		DeviceUtils device = new DeviceUtils();
		assertEquals(500, device.getMemorySize(DeviceUtils.Directory.ExternalTotal));
		// ExternalFree gives 200, the third count, so it reads available blocks rather than free
		// blocks.
		assertEquals(200, device.getMemorySize(DeviceUtils.Directory.ExternalFree));
		// The external cache directory's total, 70 MB, is used rather than the internal cache's
		// 30.
		assertEquals(70, device.ExternalCacheTotalMemory());
	}
}

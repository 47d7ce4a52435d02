/*
 * Tests moving between screens with a saved account, started through Device.laterStart so a push
 * prompt is cancelled first. Inner is a minimal inner view, an empty layout, that a test pushes
 * over a screen to see how Back treats it. titled checks the image in the top bar, and innerViews
 * counts what the innerView container holds. The tests open each main button's screen and return,
 * pop inner views and screens with the Back key and the top bar's Back, and check that Back is
 * ignored on the nickname screen of a device with no account.
 */
package com.lordevik.shake.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.about.About;
import com.lordevik.shake.bbshake.account.AccountCNickname;
import com.lordevik.shake.bbshake.account.AccountList;
import com.lordevik.shake.bbshake.account.AccountOption;
import com.lordevik.shake.bbshake.cardlist.CardMenu;
import com.lordevik.shake.bbshake.main.MainView;
import com.lordevik.shake.bbshake.playlist.PlayList;
import com.lordevik.shake.bbshake.rank.Ranklist;
import com.lordevik.shake.bbshake.shop.Shop;
import com.lordevik.shake.utils.BaseFragment;
import com.lordevik.shake.utils.BaseInnerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Moving between the screens. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/** An inner view, as a screen would open one over itself. */
	public static class Inner extends BaseInnerFragment {
		/**
		 * The screen fragment the inner view opens over.
		 */
		public Inner(BaseFragment root) {
			super(root);
		}

		@Override
		public View onCreateInnerView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// An empty layout is enough: only its presence in the innerView container is checked.
			return new RelativeLayout(inflater.getContext());
		}
	}

	private static boolean titled(RootActivity root, int title) {
		ImageView top = (ImageView) root.mainBack.view.findViewById(R.id.topImage);
		// getDrawable returns a new Drawable on each call, so the images are compared through
		// their shared constant state; an empty top image never matches.
		return top.getDrawable() != null
				&& top.getDrawable().getConstantState() == root.getResources().getDrawable(title).getConstantState();
	}

	private static int innerViews(RootActivity root) {
		return ((ViewGroup) root.findViewById(R.id.innerView)).getChildCount();
	}

	@Test
	public void eachMainButtonOpensItsScreenWithItsTitleAndTheBackButtonReturns() throws Exception {
		Players.newPlayer(Players.nick());
		RootActivity root = Device.laterStart();
		// Each row is a main button id, the screen class it opens and its title image; Play and
		// Rank expect the same title image.
		Object[][] screens = {
			{R.id.shake_iMgbtn_Play, PlayList.class, R.drawable.playlist_txt_tap},
			{R.id.shake_iMgbtn_Account, AccountList.class, R.drawable.account_txt_account},
			{R.id.shake_iMgbtn_Rank, Ranklist.class, R.drawable.playlist_txt_tap},
			{R.id.shake_iMgbtn_Bigbang, About.class, R.drawable.about_txt_musician},
			{R.id.shake_iMgbtn_Shop, Shop.class, R.drawable.account_txt_shop},
			{R.id.shake_iMgbtn_Card, CardMenu.class, R.drawable.card_txt_card}};
		for (Object[] screen : screens) {
			Device.tap(root.findViewById((Integer) screen[0]));
			// The settle lets the screen transition finish before the checks.
			Launcher.settle(1500);
			assertEquals(screen[1], root.visibleFragment().getClass());
			assertTrue(root.mainBack.isVisible());
			assertTrue(screen[1] + " title", titled(root, (Integer) screen[2]));
			Device.tap(root.mainBack.btnBack);
			Launcher.settle(500);
			assertTrue(root.visibleFragment() instanceof MainView);
			assertFalse(root.mainBack.isVisible());
		}
	}

	@Test
	public void backPopsInnerViewsFirstThenScreensAndLeavesAtTheRoot() throws Exception {
		Players.newPlayer(Players.nick());
		RootActivity root = Device.laterStart();
		Device.tap(root.findViewById(R.id.shake_iMgbtn_Account));
		Device.tap(root.findViewById(R.id.account_t2_btn_option));
		// The inner view goes over AccountOption, the screen the option button opened.
		root.pushInnerView(new Inner(root.visibleFragment()));
		Launcher.settle(500);
		assertEquals(1, innerViews(root));

		// The Back key removes the inner view first and leaves AccountOption on screen.
		Device.key(root, KeyEvent.KEYCODE_BACK);
		Launcher.settle(500);
		assertEquals(0, innerViews(root));
		assertTrue(root.visibleFragment() instanceof AccountOption);
		root.pushInnerView(new Inner(root.visibleFragment()));
		Launcher.settle(500);
		// The top bar's Back with an inner view open removes the inner view and its screen in one
		// tap, going back to AccountList.
		Device.tap(root.mainBack.btnBack);
		Launcher.settle(500);
		assertEquals(0, innerViews(root));
		assertTrue(root.visibleFragment() instanceof AccountList);
		assertTrue(titled(root, R.drawable.account_txt_account));

		// Back from AccountList returns to the main menu without finishing; Back on the main menu
		// finishes the activity, moves the task back and kills the process.
		Device.key(root, KeyEvent.KEYCODE_BACK);
		assertTrue(root.visibleFragment() instanceof MainView);
		assertFalse(root.isFinishing());
		Device.key(root, KeyEvent.KEYCODE_BACK);
		assertTrue(root.isFinishing());
		assertTrue(shadowOf(root).isTaskMovedToBack());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void backKeyIsIgnoredOnTheNicknameScreenWithoutAccount() throws Exception {
		// A fresh device id means no account, so the launch lands on the nickname screen.
		Device.fresh();
		RootActivity root = Launcher.launch(true);
		Device.key(root, KeyEvent.KEYCODE_BACK);
		Launcher.settle(500);
		assertTrue(root.visibleFragment() instanceof AccountCNickname);
		assertTrue(root.findViewById(R.id.shake_account_changenickname_edit_nickname).isShown());
		assertFalse(root.isFinishing());
	}
}

/*
 * Drives the first start of a device with no account through Robolectric: a fresh device id, a
 * launch, then nicknames sent to the nickname screen until the server accepts one. refused types a
 * nickname, sends it with Enter or Submit, waits for the error dialog, closes it and returns its
 * text, after checking that the screen is still the nickname screen. The first test goes through
 * the empty, short and taken cases, then a good nickname that reaches the main menu and is written
 * to both the preferences and the account file. The second test points the server address at a
 * closed port so the submission fails, then restores the test server in a finally block.
 */
package com.lordevik.shake.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.Players;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.account.AccountCNickname;
import com.lordevik.shake.bbshake.main.MainView;
import com.lordevik.shake.bbshake.value.StaticInfo;
import com.lordevik.shake.utils.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first start asks for a nickname until the server takes one. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	/** Sends the nickname with the Enter key, or with the Submit button (a person can tap it again after an error). */
	private static String refused(RootActivity root, EditText field, String nick, boolean submit) throws Exception {
		field.setText(nick);
		// With submit false, Enter goes to the field as a down and up pair, as a hardware key
		// would send it.
		if (submit)
			Device.tap(root.findViewById(R.id.shake_account_changenickname_btn_submit));
		else {
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		}
		// The answer comes back asynchronously, so the test waits until some dialog is on screen
		// before reading it.
		assertTrue(Launcher.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Dialog error = ShadowDialog.getLatestDialog();
		String text = Device.message(error);
		// Tapping the check closes the error; the asserts after it show that an error leaves the
		// person on the nickname screen.
		Device.tap(error.findViewById(R.id.shake_customdialog_img_positive_check));
		assertFalse(error.isShowing());
		assertTrue(root.visibleFragment() instanceof AccountCNickname);
		return text;
	}

	@Test
	public void nicknameScreenShowsTheServersRefusalsThenCreatesTheAccount() throws Exception {
		// The taken nickname is registered under another device's ids, so the server knows it but
		// the fresh device below matches no account.
		String taken = Players.nick(), nick = Players.nick();
		Players.post("msaccount_android.do", "nick", taken, "accountuid", "N", "deviceuid", "other" + taken, "uniqueuid", "other" + taken);
		// The new device id must be set before the launch, or an account from another test could
		// be found by device id.
		Device.fresh();
		final RootActivity root = Launcher.launch(true);
		assertTrue(root.visibleFragment() instanceof AccountCNickname);
		assertEquals("Not Found Account File", ShadowToast.getTextOfLatestToast());
		EditText field = (EditText) root.findViewById(R.id.shake_account_changenickname_edit_nickname);

		// Empty is sent with Enter, the others with Submit, so Submit has to stay usable after
		// each error.
		assertEquals("Please enter a nickname.", refused(root, field, "", false));
		assertEquals("A nickname needs at least 3 characters.", refused(root, field, "ab", true));
		assertEquals("The nickname \"" + taken + "\" is already in use.", refused(root, field, taken, true));

		// Only the key-up half of Enter is sent here, and the wait below shows that it alone
		// submits the nickname.
		field.setText(nick);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(Launcher.waitFor(() -> root.visibleFragment() instanceof MainView && nick.equals(StaticInfo.staticInfo.Nickname)));
		// The nickname is kept in the "sjshake" preferences under "nick".
		assertEquals(nick, root.getSharedPreferences("sjshake", 0).getString("nick", ""));
		// the top bar's Back button, hidden on the nickname screen, shows on the screens after it
		Device.tap(root.findViewById(R.id.shake_iMgbtn_Play));
		// The settle lets the screen change finish before the top bar's Back is tapped.
		Launcher.settle(1500);
		Device.tap(root.mainBack.btnBack);
		assertTrue(Launcher.waitFor(() -> root.visibleFragment() instanceof MainView));
		// init runs before loadAccountFile, so the values checked next are the ones read back from
		// the saved account file.
		StaticInfo.staticInfo.init();
		assertTrue(AccountUtils.accountUtils.loadAccountFile());
		assertEquals(nick, StaticInfo.staticInfo.accountValues.getString("nick"));
		assertTrue(StaticInfo.staticInfo.referenceUniqueId.length() > 0);
	}

	@Test
	public void nicknameWithoutServerShowsNoConnectionAndAllowsAnotherTry() throws Exception {
		Device.fresh();
		final RootActivity root = Launcher.launch(true);
		((EditText) root.findViewById(R.id.shake_account_changenickname_edit_nickname)).setText(Players.nick());
		// Nothing listens on port 1 of the loopback address, so the submission cannot connect; it
		// is set after the launch so only the submission is affected.
		System.setProperty("shake.server", "http://127.0.0.1:1/interface/");
		try {
			Device.tap(root.findViewById(R.id.shake_account_changenickname_btn_submit));
			assertTrue(Launcher.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		} finally {
			// The finally brings the test server back even when the wait fails, so later tests do
			// not inherit the closed address.
			Launcher.startServer();
		}
		assertEquals(root.getString(R.string.NOConnection), Device.message(ShadowDialog.getLatestDialog()));
		assertTrue(root.visibleFragment() instanceof AccountCNickname);
		// Submit stays enabled after the connection error, so the person can try again.
		assertTrue(root.findViewById(R.id.shake_account_changenickname_btn_submit).isEnabled());
	}
}

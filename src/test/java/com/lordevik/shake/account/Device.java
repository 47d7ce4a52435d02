package com.lordevik.shake.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lordevik.shake.Launcher;
import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** What a person and a device do in the start and account tests. */
final class Device {
	private Device() {
	}

	/**
	 * Gives the test a device of its own: the server also finds accounts by device ids, so an
	 * account another test made on a shared id would answer for this fresh install.
	 */
	static void fresh() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "d" + System.nanoTime());
	}

	/** A later start; a push prompt, if one comes, is answered with Cancel. */
	static RootActivity laterStart() throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		RootActivity root = Launcher.launch(true);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		if (prompt != before && prompt.isShowing()) tap(prompt.getButton(AlertDialog.BUTTON_NEGATIVE));
		return root;
	}

	static void tap(View v) {
		assertTrue("a person can tap it", v.isShown() && v.isEnabled());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void key(Activity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.shake_customdialog_txt_message)).getText().toString();
	}

}

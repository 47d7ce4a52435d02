package com.lordevik.shake;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.lordevik.shake.bbshake.R;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.bbshake.account.AccountCNickname;
import com.lordevik.shake.bbshake.main.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start, as the README's start command runs it: a fresh install reaches the nickname
 * screen; once the user has made an account there, the next start reaches the main menu. Each
 * screen is written as a screenshot under target/ and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgramTest {

	@Test
	public void start() throws Exception {
		RootActivity first = Launcher.launch(true);
		show(first, "target/screen-first-start.png");
		assertTrue(first.visibleFragment() instanceof AccountCNickname);

		((EditText) first.findViewById(R.id.shake_account_changenickname_edit_nickname)).setText("player" + System.nanoTime() % 100000);
		first.findViewById(R.id.shake_account_changenickname_btn_submit).performClick();
		Launcher.waitFor(() -> first.visibleFragment() instanceof MainView);
		first.finish();

		RootActivity next = Launcher.launch(true);
		show(next, "target/screen.png");
		assertTrue(next.visibleFragment() instanceof MainView);
	}

	private static void show(RootActivity root, String path) throws Exception {
		File shot = new File(path);
		Launcher.screenshot(root, shot);
		System.out.println("Screen: " + root.visibleFragment().getClass().getSimpleName() + " (" + shot + ")");
		for (String text : Launcher.visibleTexts(root.getWindow().getDecorView())) System.out.println("  " + text);
	}
}

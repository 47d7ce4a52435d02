package com.lordevik.shake;

import static org.junit.Assert.assertTrue;

import com.lordevik.shake.bbshake.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** The program's start: `mvn -B test -Dtest=StartProgramTest` runs it, as the README says. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgramTest {

	@Test
	public void start() throws Exception {
		RootActivity root = Launcher.launch(true);
		File shot = new File("target/screen.png");
		Launcher.screenshot(root, shot);
		List<String> texts = Launcher.visibleTexts(root.getWindow().getDecorView());
		System.out.println("Screen: " + root.visibleFragment().getClass().getSimpleName() + " (" + shot + ")");
		for (String text : texts) System.out.println("  " + text);
		assertTrue(shot.length() > 0);
	}
}

package com.lordevik.shake;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordevik.shake.bbshake.IntroActivity;
import com.lordevik.shake.bbshake.RootActivity;
import com.lordevik.shake.server.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The program's host under Robolectric: it does what the device and the system do for the app and
 * no more. It starts the game server's stand-in and points the app at it, reports a network and
 * media info as a device would, launches RootActivity and plays the system's part for its
 * startActivityForResult of the intro.
 */
public final class Launcher {

	public static GameServer server;
	private static Application installed;

	public static void startServer() throws Exception {
		if (server == null) {
			server = GameServer.start();
		}
		System.setProperty("shake.server", server.baseUrl());
	}

	/** Reports a connected Wi-Fi network, or none at all. */
	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(online ? wifi : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
	}

	/** Starts the program from its launcher activity and ends its intro, as the system would. */
	public static RootActivity launch(boolean online) throws Exception {
		startServer();
		// Native graphics load their JNI constants with the first bitmap; on one of the app's image
		// threads that can abort the JVM, so the first one is made here on the main thread.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		Application app = RuntimeEnvironment.getApplication();
		if (app != installed) {
			// A new test is a new install: the app's database folder, which lies outside
			// Robolectric's per-test folders, starts empty.
			installed = app;
			File databases = new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/databases");
			for (File file : databases.listFiles()) file.delete();
		}
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		setOnline(online);
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class).setup();
		RootActivity root = controller.get();
		Intent introIntent = shadowOf(root).getNextStartedActivityForResult().intent;
		controller.pause().stop();
		Activity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
		settle(7000);
		controller.restart();
		shadowOf(root).receiveResult(introIntent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
		controller.resume();
		settle(1000);
		return root;
	}

	/** Lets the clock run for the given time while worker threads (server calls, downloads) finish. */
	public static void settle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the clock until the condition holds, at most 10 s of real time. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return condition.getAsBoolean();
	}

	private static void clearDisappearing(View view) {
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clearDisappearing(((ViewGroup) view).getChildAt(i));
		}
	}

	/** The texts a person sees on the activity's screen. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (!view.isShown()) return texts;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) texts.add(shown.toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/**
	 * Draws the screen into a PNG file (Robolectric's native graphics). Robolectric runs the view
	 * animations of removed screens without drawing, which leaves them among the disappearing
	 * children that only a drawn frame clears, so they are cleared first.
	 */
	public static void screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		clearDisappearing(decor);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}

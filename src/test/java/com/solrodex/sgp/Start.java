package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.solrodex.sgp.common.SgpResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.IdentityHashMap;

import gsserver.GsServer;

/**
 * The app's start on its host, Robolectric: does what a device does and no more. It sets the device
 * state Robolectric leaves unset, starts the game server stand-in unless one answers, launches the
 * manifest's launcher activity, then starts each activity the app starts while running the main
 * looper. Screens and dialogs are printed, with the app's log, until the top screen shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private static GsServer server;
	/**
	 * Keyed by identity, so each dialog instance is printed once however often it stays shown.
	 */
	private final IdentityHashMap<Dialog, Boolean> shown = new IdentityHashMap<>();
	public ActivityController<? extends Activity> front;

	/** The device state a phone has and Robolectric leaves unset; the game server stand-in. */
	public static Application device() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A fixed ANDROID_ID keeps the hashed device id the same on every run, so tests can seed
		// the server's device record by it.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		if (server == null && !answers(new SgpResource(app).getResourceString("GS_URL"))) {
			Uri url = Uri.parse(new SgpResource(app).getResourceString("GS_URL"));
			server = GsServer.start(url.getPort());
		}
		return app;
	}

	public static GsServer server() {
		return server;
	}

	private static boolean answers(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Any response code, even an error, counts as answering. The 500 ms limit keeps the
			// probe short when nothing listens.
			c.setConnectTimeout(500);
			c.getResponseCode();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Starts an activity as the device would and brings it to the front. */
	public Activity open(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent);
			// As on a device, the old screen pauses before the new one is set up, and stops only
			// after the new one resumes.
			if (front != null && !front.get().isFinishing()) {
				front.pause();
			}
			next.setup();
			if (front != null) {
				// A finishing screen is destroyed. Any other screen is only stopped.
				if (front.get().isFinishing()) front.pause().stop().destroy(); else front.stop();
			}
			front = next;
			System.out.println("SCREEN " + cls.getSimpleName());
			return next.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Launches the manifest's MAIN/LAUNCHER activity, as the device's launcher does. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Runs the device for up to the given time: the main looper, started activities, dialogs. */
	public Activity run(long millis, Class<?> until) {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Each turn advances the looper clock by 100 ms, so posted delays run at about 100 ms
			// per turn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(app).getNextStartedActivity();
			// Intents without a component are skipped, because open needs a class name.
			if (next != null && next.getComponent() != null) {
				open(next);
			}
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// put returns null only the first time a dialog is seen.
				if (d.isShowing() && shown.put(d, true) == null) {
					System.out.println("DIALOG " + (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : d));
				}
			}
			if (front != null) {
				play(front.get().getWindow().getDecorView());
			}
			// This returns only after a turn that started nothing, so a screen opened this turn
			// gets another turn to move on.
			if (front != null && until.isInstance(front.get()) && next == null) {
				return front.get();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// On interrupt, this stops and returns whatever screen is in front.
				break;
			}
		}
		return front == null ? null : front.get();
	}

	/** The device's media part: a movie that was started plays to its end. */
	private static void play(View view) {
		if (view instanceof VideoView) {
			ShadowVideoView video = shadowOf((VideoView) view);
			// Only a started video with a listener is completed. The listener is given null, so it
			// must not use its argument.
			if (video.getCurrentVideoState() == ShadowVideoView.START && video.getOnCompletionListener() != null) {
				video.getOnCompletionListener().onCompletion(null);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				play(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		device();
		launch();
		Activity shown = run(30000, com.solrodex.sgp.activity.SgpTopActivity.class);
		System.out.println(shown instanceof com.solrodex.sgp.activity.SgpTopActivity
				? "The top screen shows." : "The top screen did not show.");
	}
}

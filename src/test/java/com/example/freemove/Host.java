/*
 * Test helpers around StudyActivity under Robolectric. serve starts a local TrainingServer and
 * points the JVM's http proxy at it, so URLConnection requests to plain http hosts reach it.
 * launch seeds the sex and mtoken preferences, sets media lengths from relax.wav and builds the
 * activity. waitFor, dialog, find and show then let a test advance time, reach views in the top
 * dialog or on the screen, and read what is visible as text.
 */
package com.example.freemove;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import server.TrainingServer;

import static org.robolectric.Shadows.shadowOf;

/* The host's part, for StudyStart and the tests: the server replacement behind the JVM's proxy, what the
 * rest of the app leaves (preferences, the Intent), the media player's lengths, and time passing. */
class Host {
	static TrainingServer serve() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back.
		TrainingServer server = new TrainingServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	static Intent intent(String typ) {
		return new Intent(RuntimeEnvironment.getApplication(), StudyActivity.class).putExtra("typ", typ);
	}

	static ActivityController<StudyActivity> launch(Intent intent, String sex) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("sex", Context.MODE_PRIVATE).edit().putString("sex", sex).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("mtoken", Context.MODE_PRIVATE).edit().putString("mtoken", "t1").commit();
		AudioFileFormat wav = AudioSystem.getAudioFileFormat(new File("src/main/assets/relax.wav"));
		// Length is frames divided by frames per second. For example, 88200 frames at 44100 per
		// second gives 2000 ms. Multiplying as long before dividing keeps the milliseconds and
		// avoids int overflow.
		int ms = (int) (wav.getFrameLength() * 1000L / (long) wav.getFormat().getFrameRate());
		// ShadowMediaPlayer reports this duration for every data source, with no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
		// setup drives the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(StudyActivity.class, intent).setup();
	}

	/* Lets time run, in real and in the main looper's time, until done or the seconds are up. */
	static boolean waitFor(BooleanSupplier done, double seconds) throws InterruptedException {
		// Each round advances the main looper's clock 50 ms and sleeps 50 ms, so background
		// requests also get real time and looper time roughly tracks real time. The condition is
		// checked once more after the loop, so it still counts if it turns true in the last round.
		for (long end = System.nanoTime() + (long) (seconds * 1e9); !done.getAsBoolean() && System.nanoTime() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}

	/* The dialog on top, or null. */
	static Dialog dialog() {
		Dialog top = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Of the dialogs still showing, the last one in shown order is taken as the one on
			// top.
			top = d.isShowing() ? d : top;
		}
		return top;
	}

	/* A view by its id name, in the dialog on top or else on the screen. */
	static View find(Activity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		// The dialog is searched first, so an id present in both resolves to the dialog's view.
		View view = dialog() == null ? null : dialog().findViewById(id);
		return view != null ? view : activity.findViewById(id);
	}

	static String show(Activity activity) {
		StringBuilder out = new StringBuilder(activity.isFinishing() ? "screen closed" : "screen:");
		texts(activity.getWindow().getDecorView(), out);
		if (dialog() != null) {
			texts(dialog().getWindow().getDecorView(), out.append("\ndialog:"));
		}
		// The latest toast stays in the output until ShadowToast.reset, so it may come from an
		// earlier step.
		return out.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast()).toString();
	}

	private static void texts(View view, StringBuilder out) {
		// An invisible or gone view hides its whole subtree from the output.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews, so they appear as their label, such as " [Submit]"; a disabled
		// one reads " [Submit (off)]".
		if (view instanceof TextView) {
			out.append(" [").append(((TextView) view).getText()).append(view.isEnabled() ? "]" : " (off)]");
		} else if (view instanceof ProgressBar && view.getId() != View.NO_ID) {
			out.append(" [progress ").append(((ProgressBar) view).getProgress()).append('/')
					.append(((ProgressBar) view).getMax()).append(']');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}

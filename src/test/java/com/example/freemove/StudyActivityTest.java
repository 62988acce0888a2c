/*
 * Robolectric tests of StudyActivity, each against a fresh TrainingServer that reloads its data,
 * so sessions done, new plans and deletions never carry over between tests. A test opens the
 * screen through Host.launch and waits in real and looper time for server replies. It taps views
 * by id name, then checks texts, the dialog on top, toasts, saved files and the server's status
 * for plans. open closes any previous screen first, so tests that open several screens don't see
 * the earlier screen's timers, dialogs or toasts.
 */
package com.example.freemove;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import comm.HttpType;

import helper.HttpHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import server.TrainingServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StudyActivityTest {
	private TrainingServer server;
	private ActivityController<StudyActivity> controller;
	private StudyActivity activity;

	@Before
	public void serve() throws Exception {
		server = Host.serve();
	}

	@After
	public void stop() {
		close();
		server.stop();
	}

	/* The screen goes, with its windows and toasts. */
	private void close() {
		// An activity already destroyed, as after screenKeptOn's own close, is not driven through
		// destroy again.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		// Dismissing makes isShowing false, so Host.dialog stops finding them; the shown-dialog
		// record itself keeps them.
		ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
		// Clears the toast record so show does not report a toast from the previous screen.
		ShadowToast.reset();
	}

	private void open(Intent intent, String sex) throws Exception {
		close();
		controller = Host.launch(intent, sex);
		activity = controller.get();
	}

	/* A plan opened as the rest of the app opens it, its first exercise shown. */
	private void plan(int planid, String plantyp, Integer classid) throws Exception {
		Intent intent = Host.intent("plan").putExtra("planid", planid).putExtra("plantyp", plantyp);
		open(classid == null ? intent : intent.putExtra("classid", classid), "M");
		// Waiting for tv_part to fill waits for the plan reply and the first exercise.
		assertTrue(Host.waitFor(() -> !text(R.id.tv_part).isEmpty(), 10));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shows(String what, double seconds) throws InterruptedException {
		return Host.waitFor(() -> Host.show(activity).contains(what), seconds);
	}

	private void tap(String name) {
		Host.find(activity, name).performClick();
	}

	private String visit() {
		// Reads the page of the last row, taken as the latest visit that CommHelper.insert_visit
		// logged.
		Cursor c = activity.openOrCreateDatabase("freemove.db", Context.MODE_PRIVATE, null).rawQuery("SELECT page FROM visit", null);
		c.moveToLast();
		return c.getString(0);
	}

	private int status(String api, int planid) throws Exception {
		// Asks the server directly, through the same proxy. Status is 0 when the plan, or else the
		// class, exists and 1 otherwise.
		return new JSONObject(HttpHelper.request("http://www.sample-host.example/api/phone/" + api,
				Map.of("planid", planid), HttpType.Get)).getInt("status");
	}

	/* Runs a one-exercise plan to its periodic test, which lists the tests, and sends the score entered in the first row. */
	private void sendScore(int planid, String tests, String score) throws Exception {
		plan(planid, "0", 2);
		tap("bt_start");
		// The dialog text must show the test names, each followed by an empty score box, then the
		// Submit button.
		assertTrue(shows(tests + " [Submit]", 8));
		// getView returns the adapter's kept row for position 0, so the score set on it is the one
		// getScore sums.
		ListView list = (ListView) Host.find(activity, "list");
		((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.score)).setText(score);
		tap("bt_conf");
		assertTrue(shows("dialog: [Periodic test]", 5));
	}

	@Test
	public void planLoads() throws Exception {
		plan(1, "0", 2);
		// Opening a plan logs a todaypg visit.
		assertEquals("todaypg", visit());
		assertEquals("Jump with arms over the head", text(R.id.tv_body));
		assertEquals("0 min 5 s", text(R.id.tv_time));
		assertEquals("3 groups", text(R.id.tv_group));
		assertEquals(3, ((ProgressBar) activity.findViewById(R.id.progress)).getMax());
		assertEquals("2", text(R.id.backtimer));
		assertNull(Host.dialog());
		// The animation is saved under stepic on external storage and must match the served file
		// byte for byte.
		File saved = new File(Environment.getExternalStorageDirectory(), "stepic/blue.gif");
		assertArrayEquals(Files.readAllBytes(new File("stubs/blue.gif").toPath()), Files.readAllBytes(saved.toPath()));
		BitmapDrawable frame = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.gif1)).getDrawable();
		// The pixel is read from the bitmap that GifView sets as its fallback first frame.
		assertEquals(0xFF1E88E5, frame.getBitmap().getPixel(0, 0));
	}

	@Test
	public void sceneLoads() throws Exception {
		// Type qzjs loads the scene's exercises with no plan id and logs a scenepg visit.
		open(Host.intent("qzjs"), "M");
		assertTrue(Host.waitFor(() -> text(R.id.tv_part).equals("Neck rolls"), 10));
		assertEquals("scenepg", visit());
		assertEquals("1 groups", text(R.id.tv_group));
	}

	@Test
	public void trainingRuns() throws Exception {
		// Opened without classid and with sex F, so the running start button shows the women's
		// drawable.
		open(Host.intent("plan").putExtra("planid", 1).putExtra("plantyp", "0"), "F");
		assertTrue(Host.waitFor(() -> !text(R.id.tv_part).isEmpty(), 10));
		tap("bt_start");
		// Start disables itself while an exercise runs.
		assertFalse(activity.findViewById(R.id.bt_start).isEnabled());
		assertEquals(R.drawable.women_stop, shadowOf(activity.findViewById(R.id.bt_start).getBackground()).getCreatedFromResId());
		// The countdown shows whole seconds and steps from 2 to 1 within 3 seconds.
		assertTrue(Host.waitFor(() -> text(R.id.backtimer).equals("1"), 3));
		// rest after the 2 s countdown, plan type "0": 2 s; the next exercise is shown
		assertTrue(Host.waitFor(() -> Host.dialog() != null, 4));
		assertEquals("2", ((TextView) Host.find(activity, "down")).getText().toString());
		assertEquals("Stretch", text(R.id.tv_part));
		ProgressBar progress = activity.findViewById(R.id.progress);
		// Progress counts finished exercises: 1 of 3 after the first.
		assertEquals(1, progress.getProgress());
		// the music exercise plays its 2 s asset to the end, then rests 2 s
		assertTrue(Host.waitFor(() -> progress.getProgress() == 2, 8));
		assertEquals("2", ((TextView) Host.find(activity, "down")).getText().toString());
		assertEquals("Squats", text(R.id.tv_part));
	}

	@Test
	public void restIsHalvedForPlanType1() throws Exception {
		plan(1, "1", 2);
		tap("bt_start");
		assertTrue(Host.waitFor(() -> Host.dialog() != null, 5));
		// With plantyp "1", the rest dialog starts at 1 instead of the 2 seen for type "0".
		assertEquals("1", ((TextView) Host.find(activity, "down")).getText().toString());
	}

	@Test
	public void periodicTestBelowRebuildsPlan() throws Exception {
		sendScore(2, "[Push-ups] [] [Squats] []", "5");
		// One second is enough here, since the result dialog is already showing.
		assertTrue(shows("below", 1));
		tap("bt_conf");
		assertTrue(Host.waitFor(activity::isFinishing, 5));
		// Status 1 means plan 2 was deleted. Status 0 for plan 7 means the easier plan was created
		// under the next free id.
		assertEquals(1, status("get_plan_by_planid", 2));
		assertEquals(0, status("get_plan_by_planid", 7));
	}

	@Test
	public void periodicTestScoreBranches() throws Exception {
		// Plan 2 is run three times on the same server, and each run counts one more session done.
		sendScore(2, "[Push-ups] [] [Squats] []", "30"); // within the standard: strength 0
		assertTrue(shows("fits this plan", 1));
		tap("bt_conf");
		// Confirming a fitting result closes the screen.
		assertTrue(activity.isFinishing());
		sendScore(2, "[Push-ups] [] [Squats] []", "50"); // above, with a harder class
		assertTrue(shows("above", 1));
		// bt_close turns down the harder class and leaves the screen.
		tap("bt_close");
		assertTrue(activity.isFinishing());
		// Turning it down leaves plan 2 in place.
		assertEquals(0, status("get_plan_by_planid", 2));
		sendScore(5, "[Pull-ups] []", "70"); // above, with no harder class
		assertTrue(shows("fits this plan", 1));
	}

	@Test
	public void planEndedEarly() throws Exception {
		// A plan past its end date with sessions still owed makes the server answer finished "0",
		// so the screen offers Test again.
		plan(3, "0", 1);
		tap("bt_start");
		assertTrue(shows("[Test again]", 8));
		tap("bt_testagain");
		assertTrue(Host.waitFor(activity::isFinishing, 5));
		// The retest made a new plan, found under id 7.
		assertEquals(0, status("get_plan_by_planid", 7));
		plan(3, "0", null); // no classid: the new plan is refused
		tap("bt_start");
		assertTrue(shows("[Test again]", 8));
		tap("bt_testagain");
		// Without a classid the server makes no plan, and the app shows this toast.
		assertTrue(shows("toast: The new plan could not be made", 5));
		// No plan 8 exists afterwards.
		assertEquals(1, status("get_plan_by_planid", 8));
		// Exit plan still closes the screen after the failure.
		tap("bt_exitplan");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dailyAdvice() throws Exception {
		open(Host.intent("qzjs"), "M");
		assertTrue(Host.waitFor(() -> !text(R.id.tv_part).isEmpty(), 10));
		tap("bt_start");
		// A scene session ends with advice and no tests.
		assertTrue(shows("dialog: [Daily advice] [Drink water after training.]", 8));
		tap("bt_conf");
		assertTrue(activity.isFinishing());
		plan(6, "0", 2); // not the last session: no tests
		tap("bt_start");
		// The server hands out its advice list in turn, so the second session gets the next entry.
		assertTrue(shows("dialog: [Daily advice] [Sleep eight hours tonight.]", 8));
	}

	@Test
	public void exitStopsTimers() throws Exception {
		plan(1, "0", 2);
		tap("bt_start");
		assertTrue(Host.waitFor(() -> text(R.id.backtimer).equals("1"), 3));
		tap("ll_exit");
		assertTrue(activity.isFinishing());
		// If the timers still ran, 1.5 s would pass the count of 1 and bring up the rest dialog.
		Host.waitFor(() -> false, 1.5);
		assertEquals("1", text(R.id.backtimer));
		assertNull(Host.dialog());
	}

	@Test
	public void screenKeptOn() throws Exception {
		plan(1, "0", 2);
		// A wake lock is held while the screen is open and released when it is destroyed.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		close();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void animationOutsideItsFolderIsNeitherSavedNorShown() throws Exception {
		plan(5, "0", 2);
		assertEquals("Plank", text(R.id.tv_part));
		// The plan's animation name points outside stepic with "..". Nothing may be written there
		// or inside the folder, and no frame is shown.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "stepic/../../red.gif").exists());
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "stepic").list().length);
		assertNull(((ImageView) activity.findViewById(R.id.gif1)).getDrawable());
	}

	@Test
	public void serverDown() throws Exception {
		server.stop();
		open(Host.intent("plan").putExtra("planid", 1), "M");
		// There is no condition here, so this waits the full second for the failed request.
		Host.waitFor(() -> false, 1);
		assertEquals("", text(R.id.tv_part));
		assertEquals("Network error, please try again", ShadowToast.getTextOfLatestToast());
		// A new server is needed after stop, and it starts from the saved data again.
		server = Host.serve();
		open(Host.intent("qzjs"), "M");
		assertTrue(Host.waitFor(() -> !text(R.id.tv_part).isEmpty(), 10));
		// Stopped after the exercises loaded, so only the end-of-session request fails and the
		// screen stays open.
		server.stop();
		tap("bt_start");
		assertTrue(shows("toast: Network error", 8));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void missingPlanOrExercises() throws Exception {
		open(Host.intent("plan").putExtra("planid", 4), "M");
		// The plan exists but has no exercises, so the start button stays disabled and no dialog
		// opens.
		assertTrue(shows("toast: This plan has no exercises", 5));
		assertFalse(activity.findViewById(R.id.bt_start).isEnabled());
		assertNull(Host.dialog());
		// No planid extra at all.
		open(Host.intent("plan"), "M");
		assertTrue(shows("toast: The plan does not exist", 1));
		open(Host.intent("plan").putExtra("planid", 9), "M"); // a plan the server doesn't know
		assertTrue(shows("toast: The plan does not exist", 5));
		assertFalse(activity.findViewById(R.id.bt_start).isEnabled());
		assertNull(Host.dialog());
	}
}

/*
 * Helpers that tests call in a fixed order. reset comes before a run: it prepares storage, media
 * playback and the media provider, removes every registered camera and clears the static camera
 * lists. startMain then builds MainActivity. tab, startedBy and addCamera drive its screens the
 * way a user would. idle and waitFor pump the main looper by hand in 20 ms steps of real time, so
 * that other threads can make progress between passes.
 */
package com.p2p.viewcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.tutk.IOTC.StandInCamera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as its host does: MainActivity with the real tab host, and the stand-in cameras. */
public class TestHost {

	/**
	 * Needed between runs because DeviceListActivity's lists and autoAdd flag are static and
	 * outlive any activity; without this a previous run's cameras would still be listed.
	 */
	public static void reset() {
		// the host's part: mounted storage, a playable capture sound, and gallery rows by _data (which a
		// targetSdk 22 app may insert and Robolectric's fake media provider refuses) kept as plain records
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		StandInCamera.removeAll();
		// Iterates over a copy of CameraList, and each camera is disconnected before the list is
		// cleared, so its session is closed.
		for (MyCamera camera : new ArrayList<MyCamera>(DeviceListActivity.CameraList))
			camera.disconnect();
		DeviceListActivity.CameraList.clear();
		DeviceListActivity.DeviceList.clear();
		DeviceListActivity.autoAddList.clear();
		DeviceListActivity.autoAdd = false;
	}

	public static ActivityController<MainActivity> startMain() {
		// setup() drives the activity through create, start, resume and visible; idle(0) then runs
		// the tasks those steps posted.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(0);
		return controller;
	}

	/**
	 * The do-while always makes at least one pass. For example, idle(0) does one idle, one 20 ms
	 * sleep and the final idle after the loop.
	 */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls for up to 10 seconds, pumping the looper before each check so work posted there is
	 * seen; on timeout, fail throws an AssertionError naming what.
	 */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * The cast is unchecked, so a wrong T only fails with ClassCastException where the caller uses
	 * the result.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(MainActivity main, int index) {
		main.setCurrentTab(index);
		idle(0);
		return (T) main.getCurrentActivity();
	}

	/**
	 * Consumes the next start intent Robolectric recorded and checks its target class; Robolectric
	 * does not launch started activities, so this builds one from the intent. fail throws, so a
	 * null intent never reaches getComponent.
	 */
	public static <T extends Activity> T startedBy(Activity from, Class<T> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			fail(from.getClass().getSimpleName() + " started nothing");
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(0);
		return activity;
	}

	public static MyCamera addCamera(MainActivity main, String name, String uid, String user, String pwd) {
		Activity devices = tab(main, 0);
		ListView list = find(devices.getWindow().getDecorView(), ListView.class).get(0);
		int last = list.getAdapter().getCount() - 1;
		// Clicks the last row of the first ListView in the devices tab; that click must open an
		// AlertDialog with at least four text fields, or the cast or get below fails.
		list.performItemClick(list.getAdapter().getView(last, null, list), last, list.getAdapter().getItemId(last));
		idle(0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		List<EditText> fields = find(dialog.getWindow().getDecorView(), EditText.class);
		String[] values = { name, uid, user, pwd };
		// The fields are filled in view-tree order as name, UID, user and password.
		for (int i = 0; i < values.length; i++)
			fields.get(i).setText(values[i]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A one-element array lets the lambda store its result; if several cameras match, the last
		// one in CameraList wins.
		final MyCamera[] added = new MyCamera[1];
		waitFor("camera " + uid + " connected", () -> {
			for (MyCamera camera : DeviceListActivity.CameraList)
				if (camera.getUID().equals(uid) && camera.isSessionConnected())
					added[0] = camera;
			return added[0] != null;
		});
		return added[0];
	}

	/**
	 * Searches depth-first with the root before its children, and children in index order, so the
	 * list follows the layout's order; it is empty when nothing matches.
	 */
	public static <T extends View> List<T> find(View root, Class<T> cls) {
		List<T> found = new ArrayList<T>();
		if (cls.isInstance(root))
			found.add(cls.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(find(((ViewGroup) root).getChildAt(i), cls));
		return found;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of throwing, so polling loops go on while later
			// blocking calls still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}
}

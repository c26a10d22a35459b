/*
 * Drives the Devices tab of MainActivity under Robolectric, against cameras registered with
 * StandInCamera. Cameras are added through TestHost.addCamera or through the add dialog. The tests
 * then read the list rows, the static DeviceListActivity.DeviceList and CameraList, the device
 * table in p2pviewcam.db and the broadcasts sent. Connection results arrive asynchronously, so
 * waitStatus polls the Status string of a DeviceList entry until it matches a string resource.
 * setUp calls TestHost.reset before each test. restart calls it again partway through, so the
 * device must come back from the saved table alone.
 */
package com.p2p.viewcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.StandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Devices tab: add, restart, remove, tap; the channel picker; MyCamera's 809/8191 rules. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	private Application app;

	@Before
	public void setUp() {
		TestHost.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Registers the camera and sets its info mark. In add, UIDB is registered without the mark and
	 * ends with invaliddevice status and bIsValid false, so the mark is what makes a device valid
	 * here.
	 */
	private static StandInCamera valid(String uid, int channels) {
		StandInCamera cam = StandInCamera.register(uid, "admin", "pw", channels, 0);
		cam.setDeviceInfoMark((byte) 90, (byte) 87);
		return cam;
	}

	private static ListView list(MainActivity main) {
		// Gets the device list of tab 0. Its last row is the add entry: fill clicks it, and after
		// a removal the adapter still counts that one row.
		return TestHost.find(TestHost.tab(main, 0).getWindow().getDecorView(), ListView.class).get(0);
	}

	/**
	 * Joins the text of each TextView in a freshly built row, each followed by '|'. A connected
	 * device therefore reads as name|uid|status|...
	 */
	private static String row(ListView list, int pos) {
		StringBuilder s = new StringBuilder();
		for (TextView t : TestHost.find(list.getAdapter().getView(pos, null, list), TextView.class))
			s.append(t.getText()).append('|');
		return s.toString();
	}

	private static void click(ListView list, int pos) {
		// Passes a newly built row view and the adapter's item id, then idles the main looper so
		// the click's effects are in place when this returns.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
		TestHost.idle(0);
	}

	// the add dialog, filled and confirmed, without waiting for a connection
	private static void fill(MainActivity main, String... values) {
		ListView list = list(main);
		click(list, list.getAdapter().getCount() - 1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		List<EditText> fields = TestHost.find(dialog.getWindow().getDecorView(), EditText.class);
		// The add dialog must hold exactly four text fields. Callers pass name, UID, user and
		// password in that order.
		assertEquals(4, fields.size());
		for (int i = 0; i < 4; i++)
			fields.get(i).setText(values[i]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle(0);
	}

	private List<String> saved() {
		List<String> uids = new ArrayList<String>();
		// Reads the saved UIDs from the SQLite file itself, ordered by _id, that is in the order
		// they were saved. The in-memory lists play no part in this.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("p2pviewcam.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT dev_uid FROM device ORDER BY _id", null);
		while (c.moveToNext())
			uids.add(c.getString(0));
		c.close();
		db.close();
		return uids;
	}

	private void waitStatus(int index, int res) {
		String want = app.getString(res);
		// Compares with the resolved string, because Status holds the displayed text and not a
		// resource id.
		TestHost.waitFor(want, () -> want.equals(DeviceListActivity.DeviceList.get(index).Status));
	}

	@Test
	public void add() {
		StandInCamera good = valid("UIDA", 2);
		StandInCamera.register("UIDB", "admin", "pw", 1, 0);
		MainActivity main = TestHost.startMain().get();
		MyCamera a = TestHost.addCamera(main, "Front", "UIDA", "admin", "pw");
		waitStatus(0, R.string.connstus_connected);
		// A valid camera that has connected has received exactly one request each of types 808 and
		// 816.
		TestHost.waitFor("808 and 816", () -> good.getRequests(808).size() == 1 && good.getRequests(816).size() == 1);
		assertTrue(a.bIsValid);
		assertTrue(row(list(main), 0).startsWith("Front|UIDA|" + app.getString(R.string.connstus_connected)));
		assertEquals(List.of("UIDA"), saved());

		// An empty UID is refused with the all-fields toast, and a UID already in the list is
		// refused as a duplicate. Neither attempt adds an entry, so one device remains.
		fill(main, "Back", "", "admin", "pw");
		assertEquals(app.getString(R.string.tips_all_field_can_not_empty), ShadowToast.getTextOfLatestToast());
		fill(main, "Back", "UIDA", "admin", "pw");
		assertEquals(app.getString(R.string.tips_add_camera_duplicated), ShadowToast.getTextOfLatestToast());
		assertEquals(1, DeviceListActivity.DeviceList.size());

		// The next three devices fail in different ways but are all kept. No info mark gives
		// invaliddevice, an unregistered UID gives connstus_unknown_device, and a wrong password
		// gives connstus_wrong_password. All four UIDs stay in the table in the order they were
		// added.
		MyCamera b = TestHost.addCamera(main, "Unmarked", "UIDB", "admin", "pw");
		waitStatus(1, R.string.invaliddevice);
		assertFalse(b.bIsValid);
		fill(main, "Nobody", "UIDX", "admin", "pw");
		waitStatus(2, R.string.connstus_unknown_device);
		StandInCamera.register("UIDC", "admin", "pw", 1, 0);
		TestHost.addCamera(main, "Wrong", "UIDC", "admin", "bad");
		waitStatus(3, R.string.connstus_wrong_password);
		assertEquals(List.of("UIDA", "UIDB", "UIDX", "UIDC"), saved());
	}

	@Test
	public void restart() {
		valid("UIDA", 1);
		TestHost.addCamera(TestHost.startMain().get(), "Front", "UIDA", "admin", "pw");
		TestHost.reset(); // the process ends: lists gone, the camera powered off and on again
		// UIDA is registered afresh after the reset. The saved row alone must rebuild the list
		// entry, connect again and send 816 once, with CameraList holding one camera.
		StandInCamera cam = valid("UIDA", 1);
		MainActivity main = TestHost.startMain().get();
		waitStatus(0, R.string.connstus_connected);
		TestHost.waitFor("816", () -> cam.getRequests(816).size() == 1);
		assertTrue(row(list(main), 0).startsWith("Front|UIDA|"));
		assertEquals(1, DeviceListActivity.CameraList.size());
	}

	@Test
	public void remove() {
		valid("UIDA", 1);
		MainActivity main = TestHost.startMain().get();
		MyCamera a = TestHost.addCamera(main, "Front", "UIDA", "admin", "pw");
		ListView list = list(main);
		// A long press on row 0 opens a confirm dialog. Confirming disconnects the camera, empties
		// both static lists and the table, leaves only the add row, and broadcasts stopcamera with
		// the removed UID.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor("disconnected", () -> !a.isSessionConnected());
		assertEquals(0, DeviceListActivity.DeviceList.size());
		assertEquals(0, DeviceListActivity.CameraList.size());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(List.of(), saved());
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.p2pviewcam.stopcamera", sent.getAction());
		assertEquals("UIDA", sent.getStringExtra("uid"));
	}

	@Test
	public void tap() {
		valid("UIDA", 2);
		MainActivity main = TestHost.startMain().get();
		MyCamera a = TestHost.addCamera(main, "Front", "UIDA", "admin", "pw");
		// Waits until the 809 reply has given MyCamera two supported streams before tapping the
		// row.
		TestHost.waitFor("809", () -> a.getSupportedStream().length == 2);
		click(list(main), 0);
		// The tap switches to tab 1. The live view clears autoAdd and holds one autoAddList item
		// per channel, 0 and 1, each bound to this camera.
		assertEquals(1, main.getTabHost().getCurrentTab());
		// autoAdd was set: the live view took it and built its pages
		assertFalse(DeviceListActivity.autoAdd);
		assertEquals(View.VISIBLE, main.getCurrentActivity().findViewById(R.id.realplay_viewpager).getVisibility());
		assertEquals(2, DeviceListActivity.autoAddList.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(a, DeviceListActivity.autoAddList.get(i).camera);
			assertEquals(i, DeviceListActivity.autoAddList.get(i).GetChannel());
		}
	}

	@Test
	public void select() {
		valid("UIDA", 2);
		MyCamera a = TestHost.addCamera(TestHost.startMain().get(), "Front", "UIDA", "admin", "pw");
		TestHost.waitFor("809", () -> a.getSupportedStream().length == 2);
		// view_number 3 goes in with the intent and must come back unchanged in the result.
		Activity select = Robolectric.buildActivity(DeviceSelectActivity.class,
				new Intent(app, DeviceSelectActivity.class).putExtra("view_number", 3)).setup().get();
		ListView list = TestHost.find(select.getWindow().getDecorView(), ListView.class).get(0);
		// The picker starts with one row per camera. Clicking that row adds one row per channel, 3
		// rows for two channels, and clicking it again collapses them. After expanding once more,
		// row 2 is channel 1, which is returned with the camera's UID and UUID.
		assertEquals(1, list.getAdapter().getCount());
		click(list, 0);
		assertEquals(3, list.getAdapter().getCount());
		click(list, 0);
		assertEquals(1, list.getAdapter().getCount());
		click(list, 0);
		click(list, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		Intent result = shadowOf(select).getResultIntent();
		assertEquals("UIDA", result.getStringExtra("dev_uid"));
		assertEquals(a.getUUID(), result.getStringExtra("dev_uuid"));
		assertEquals(1, result.getIntExtra("camera_channel", -1));
		assertEquals(3, result.getIntExtra("view_number", -1));
	}

	@Test
	public void cameraRules() {
		valid("UIDA", 2);
		MyCamera a = TestHost.addCamera(TestHost.startMain().get(), "Front", "UIDA", "admin", "pw");
		TestHost.waitFor("809", () -> a.getSupportedStream().length == 2);
		// An 809 reply of 4 + 8 bytes whose byte 0 claims 9 streams. The parsed list has length 1,
		// so the count is limited by the bytes present, not by the number claimed.
		byte[] streams = new byte[4 + 8];
		streams[0] = 9; // claims 9 streams, holds 1
		a.receiveIOCtrlData(a, 0, 809, streams);
		assertEquals(1, a.getSupportedStream().length);

		// Only byte 12, the event type, changes between the four 8191 events. The sequence 1, 1,
		// 4, 1 must leave getEventCount at 2.
		byte[] event = new byte[16];
		for (int type : new int[] { 1, 1, 4, 1 }) {
			event[12] = (byte) type;
			a.receiveIOCtrlData(a, 0, 8191, event);
		}
		assertEquals(2, a.getEventCount());
	}
}

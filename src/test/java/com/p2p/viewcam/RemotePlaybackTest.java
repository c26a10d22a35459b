/*
 * Runs remote playback against a StandInCamera registered under a fixed UID with recordings added
 * per test. It covers calendar month searches and day marks, channel selection, day file lists
 * that are split, sorted, filtered and coloured by type, playback controls and the commands they
 * send, a device GMT offset shifting times, and a refused start. Screens are reached through the
 * playback tab via open(), asynchronous results are polled with TestHost.waitFor, and the camera's
 * recorded requests are read by type.
 */
package com.p2p.viewcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.StandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemotePlaybackTest {
	private static final String UID = "RPLAYBACKCAM00000001";
	/**
	 * Recording types are single bits, and rec passes exactly one per recording.
	 */
	private static final int GENERAL = 1, MANUAL = 2, ALARM = 4, MOTION = 8;
	private StandInCamera cam;
	private MainActivity main;
	private ActivityController<RemotePlaybackActivity> shown; // the last screen open() started

	@Before
	public void setUp() {
		TestHost.reset();
		ShadowToast.reset();
		RemotePlaybackActivity.mChannel = 0; // as onDestroy does; earlier tests' screens are never destroyed
	}

	/**
	 * The gmt argument sets the camera's offset. With 2, a 09:00 device recording is listed at
	 * 11:00 in the gmtOffset test.
	 */
	private void register(int gmt) {
		cam = StandInCamera.register(UID, "admin", "123456", 2, gmt);
		cam.setDeviceInfoMark((byte) 90, (byte) 87);
	}

	/**
	 * months is an offset from the current month, so 0 is this month, 1 the next and -1 the
	 * previous. The day is set to 1 before the shift, then the date and time are set outright, so
	 * at(-1, 3, 6, 0, 0) is 06:00:00 on the 3rd of last month.
	 */
	private static Calendar at(int months, int day, int h, int m, int s) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, months);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day, h, m, s);
		return c;
	}

	/**
	 * A recording starts at second 0 of h:m and lasts the given seconds, so 70 * 60 from 9:00 ends
	 * at 10:10.
	 */
	private void rec(int ch, int type, int months, int day, int h, int m, int seconds) {
		Calendar start = at(months, day, h, m, 0), end = (Calendar) start.clone();
		end.add(Calendar.SECOND, seconds);
		cam.addRecording(ch, type, start, end);
	}

	// playback tab -> entry (0 remote, 1 event) -> calendar with the first camera's month searched
	private RemotePlaybackActivity open(int entry) {
		// The main screen and camera are created on the first call only. Later calls in the same
		// test reuse them, so the camera is added once.
		if (main == null) {
			main = TestHost.startMain().get();
			TestHost.addCamera(main, "Cam", UID, "admin", "123456");
		}
		PlaybackActivity pb = TestHost.tab(main, 2);
		ListView list = pb.mPlaybackList;
		list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
		// The next started intent must target RemotePlaybackActivity. It is built by hand and kept
		// in shown, so a test can later destroy that screen.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RemotePlaybackActivity.class.getName(), started.getComponent().getClassName());
		RemotePlaybackActivity a = (shown = Robolectric.buildActivity(RemotePlaybackActivity.class, started).setup()).get();
		waitMonth(a.mRemotePlayback, 0);
		return a;
	}

	/**
	 * Waits until the calendar's record info holds the target month (1-based) and year and no
	 * progress dialog is open. It then requires a view showing the month as four-digit year, dash,
	 * two-digit month.
	 */
	private static void waitMonth(RemotePlayback rp, int months) {
		Calendar c = at(months, 1, 0, 0, 0);
		int month = c.get(Calendar.MONTH) + 1;
		TestHost.waitFor("month " + month, () -> rp.mCalendarView.mRecordTimeInfo.nMonth == month
				&& rp.mCalendarView.mRecordTimeInfo.nYear == c.get(Calendar.YEAR) && rp.mProgressDialog == null);
		text(rp, String.format("%04d-%02d", c.get(Calendar.YEAR), month));
	}

	/**
	 * Returns the first TextView under root whose text equals s, and fails the test if none does.
	 */
	private static TextView text(View root, String s) {
		for (TextView t : TestHost.find(root, TextView.class))
			if (s.contentEquals(t.getText()))
				return t;
		fail("no view shows " + s);
		return null;
	}

	/**
	 * Sets bit d-1 for each day d shown bold in the calendar. Days 10 and 20 give 1 << 9 | 1 <<
	 * 19.
	 */
	private static int marks(RemotePlayback rp) {
		int bits = 0;
		for (int d = 1; d <= 31; d++)
			for (TextView t : TestHost.find(rp.mCalendarView, TextView.class))
				if (String.valueOf(d).contentEquals(t.getText()) && t.getTypeface() != null && t.getTypeface().isBold())
					bits |= 1 << (d - 1);
		return bits;
	}

	// taps a day and Next; returns the rows "time:colour" once the list is complete. The device's last
	// packet comes late: the list view must know by then each row its adapter has, or its layout throws.
	private static List<String> dayList(RemotePlaybackActivity a, int day, int count) {
		RemotePlayback rp = a.mRemotePlayback;
		text(rp.mCalendarView, String.valueOf(day)).performClick();
		assertTrue(rp.mBtnNext.isEnabled());
		Semaphore last = new Semaphore(0), go = new Semaphore(0);
		// The listener holds the thread delivering the type 8200 packet whose byte 9 is 1 for up
		// to five seconds. This lets the test inspect the list while that packet is held back.
		IRegisterIOTCListener late = new IRegisterIOTCListener() {
			public void receiveIOCtrlData(Camera c, int ch, int type, byte[] data) {
				if (type == 8200 && data[9] == 1) {
					last.release();
					try {
						go.tryAcquire(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
			}
			public void receiveFrameData(Camera c, int ch, Bitmap b) {}
			public void receiveOriginalFrameData(Camera c, int ch, byte[] h, int hl, byte[] d, int dl) {}
			public void receiveRGBData(Camera c, int ch, byte[] d, int w, int h, int i, int s) {}
			public void receiveSessionInfo(Camera c, int code) {}
			public void receiveChannelInfo(Camera c, int ch, int code) {}
		};
		MyCamera camera = rp.mCamera;
		camera.registerIOTCListener(late);
		rp.mBtnNext.performClick();
		RemoteFileList fl = a.mRemoteFileList;
		ListView list = (ListView) fl.findViewById(R.id.filelist);
		// Once that packet is held, the list view's row count must already equal its adapter's.
		// After the check, go lets the packet through and the listener is removed.
		TestHost.waitFor("last packet", () -> last.availablePermits() > 0);
		TestHost.idle(0);
		assertEquals("rows the list view knows", list.getAdapter().getCount(), list.getCount());
		go.release();
		camera.unregisterIOTCListener(late);
		// The list is complete once the progress dialog is gone and the adapter holds exactly
		// count rows. A count of 0 waits for an empty list.
		TestHost.waitFor("day list", () -> fl.mProgressDialog == null && list.getAdapter().getCount() == count);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
			// Each row becomes the title text, a colon and the hex text colour, for example
			// "07:00:00-07:05:00:ff4dac41".
			rows.add(t.getText() + ":" + Integer.toHexString(t.getCurrentTextColor()));
		}
		return rows;
	}

	/**
	 * Reads the little-endian int at offset 4 of every type 794 request, in the order the camera
	 * recorded them.
	 */
	private List<Integer> commands() {
		List<Integer> l = new ArrayList<Integer>();
		for (byte[] r : cam.getRequests(794))
			l.add(Packet.byteArrayToInt_Little(r, 4));
		return l;
	}

	@Test
	public void calendarMarksMonthsAndChannels() {
		// Channel 0 has days 10 and 20 this month, day 5 next month and day 3 last month. The
		// channel 1 recording on day 15 stays unmarked until the second channel is chosen.
		register(0);
		rec(0, GENERAL, 0, 10, 9, 0, 60);
		rec(0, MOTION, 0, 20, 9, 0, 60);
		rec(0, GENERAL, 1, 5, 6, 0, 60);
		rec(0, GENERAL, -1, 3, 6, 0, 60);
		rec(1, ALARM, 0, 15, 6, 0, 60);
		RemotePlaybackActivity a = open(0);
		RemotePlayback rp = a.mRemotePlayback;
		assertEquals(1 << 9 | 1 << 19, marks(rp));
		assertEquals("Cam-CH01", rp.mtvSelect.getText().toString());
		byte[] req = cam.getRequests(8197).get(0);
		// The first month search carries Calendar.MONTH, which is zero-based, in byte 6.
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), req[6]);

		text(rp, ">").performClick();
		waitMonth(rp, 1);
		assertEquals(1 << 4, marks(rp));
		text(rp, "<").performClick();
		waitMonth(rp, 0);
		text(rp, "<").performClick();
		waitMonth(rp, -1);
		assertEquals(1 << 2, marks(rp));
		text(rp, ">").performClick();
		waitMonth(rp, 0);

		// Day 11 has no recording, so Next stays disabled until a marked day such as 10 is tapped.
		text(rp.mCalendarView, "11").performClick();
		assertFalse(rp.mBtnNext.isEnabled());
		text(rp.mCalendarView, "10").performClick();
		assertTrue(rp.mBtnNext.isEnabled());

		// the select button: camera row, then its second channel
		rp.mBtnSelect.performClick();
		// Row 0 picks the camera and row 2 its second channel. The selection result is then handed
		// back to the playback screen by hand.
		DeviceSelectActivity sel = TestHost.startedBy(a, DeviceSelectActivity.class);
		ListView list = sel.getListView();
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 0);
		shadowOf(a).receiveResult(sel.getIntent(), shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		TestHost.waitFor("channel 2 searched", () -> marks(rp) == 1 << 14 && rp.mProgressDialog == null);
		assertEquals("Cam-CH02", rp.mtvSelect.getText().toString());

		// back leaves on channel 2; a screen opened before the old one is gone searches channel 2 alone
		ActivityController<RemotePlaybackActivity> left = shown;
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		// Requests sent before the new screen opened are skipped. Every later month search must
		// carry channel value 1 at offset 0, which is the zero-based second channel.
		int asked = cam.getRequests(8197).size();
		RemotePlayback next = open(1).mRemotePlayback;
		assertEquals("Cam-CH02", next.mtvSelect.getText().toString());
		assertEquals(1 << 14, marks(next));
		for (byte[] r : cam.getRequests(8197).subList(asked, cam.getRequests(8197).size()))
			assertEquals(1, Packet.byteArrayToInt_Little(r, 0));
		// once destroyed, the screen left by back hears no more of the camera
		left.pause().stop().destroy();
		text(next, ">").performClick();
		waitMonth(next, 1);
		// The old screen must keep day 15 marked after the new screen moves on to next month's
		// search.
		assertEquals(1 << 14, marks(rp));
	}

	@Test
	public void dayListsSplitSortedAndFiltered() {
		register(0);
		rec(0, GENERAL, 0, 10, 9, 0, 70 * 60);
		rec(0, MOTION, 0, 10, 9, 40, 60);
		rec(0, ALARM, 0, 10, 12, 0, 30);
		rec(0, MANUAL, 0, 10, 7, 0, 300);
		rec(0, MOTION, 0, 10, 8, 0, 60);
		rec(0, GENERAL, 0, 20, 6, 0, 60);
		RemotePlaybackActivity a = open(0);
		String black = "ff000000", green = "ff4dac41", red = "ffff0000", yellow = "fffeeaac";
		// five recordings come in two packets; the 70 minutes become 30 + 30 + 10, sorted by start
		assertEquals(Arrays.asList("07:00:00-07:05:00:" + green, "08:00:00-08:01:00:" + yellow,
				"09:00:00-09:30:00:" + black, "09:30:00-10:00:00:" + black, "09:40:00-09:41:00:" + yellow,
				"10:00:00-10:10:00:" + black, "12:00:00-12:00:30:" + red), dayList(a, 10, 7));
		a.mRemoteFileList.mbtnCancel.performClick();
		a.mRemotePlayback.mBtnCancel.performClick();

		// The event entry keeps only motion and alarm rows and drops the general and manual ones.
		a = open(1);
		assertEquals(Arrays.asList("08:00:00-08:01:00:" + yellow, "09:40:00-09:41:00:" + yellow,
				"12:00:00-12:00:30:" + red), dayList(a, 10, 3));
		a.mRemoteFileList.mbtnCancel.performClick();
		// Day 20 holds only a general recording, so the event list is empty and a toast asks to
		// try another channel.
		dayList(a, 20, 0);
		assertEquals(a.getString(R.string.retryanotherchannel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playRecording() {
		register(0);
		rec(0, MOTION, 0, 10, 8, 0, 60);
		RemotePlaybackActivity a = open(0);
		dayList(a, 10, 1);
		ListView list = (ListView) a.mRemoteFileList.findViewById(R.id.filelist);
		list.performItemClick(null, 0, 0);
		RemoteFilePlayActivity p = TestHost.startedBy(a, RemoteFilePlayActivity.class);
		// The speed label shows the end time, and the seek bar spans the recording's 60 seconds.
		assertEquals("08:01:00", p.mtvSpeed.getText().toString());
		assertEquals(60, p.mSeekBar.getMax());
		SeekBar bar = p.mSeekBar;
		TestHost.waitFor("frames", () -> bar.getProgress() >= 2 && p.mProgressDialog == null);
		assertTrue(p.mtvTime.getText().toString().startsWith("08:00:"));
		// The monitor is drawn into a bitmap. A centre colour sum above 40 shows a frame was
		// rendered rather than black.
		Bitmap shot = Bitmap.createBitmap(p.mSingleMonitor.getWidth(), p.mSingleMonitor.getHeight(),
				Bitmap.Config.ARGB_8888);
		p.mSingleMonitor.draw(new Canvas(shot));
		int px = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
		assertTrue(Color.red(px) + Color.green(px) + Color.blue(px) > 40);

		// After pausing, progress must not move during 500 ms. A second click on the same button
		// resumes playback.
		p.mImgPlay.performClick();
		TestHost.idle(300);
		int paused = bar.getProgress();
		TestHost.idle(500);
		assertEquals(paused, bar.getProgress());
		p.mImgPlay.performClick();
		TestHost.waitFor("resumed", () -> bar.getProgress() > paused);

		// Seeking to 40 must resume near 08:00:4x. The fourth type 794 request carries 6 and 1 at
		// offsets 4 and 8.
		SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(bar);
		bar.setProgress(40);
		seek.onStopTrackingTouch(bar);
		TestHost.waitFor("seeked", () -> bar.getProgress() > 40 && p.mtvTime.getText().toString().startsWith("08:00:4"));
		byte[] req = cam.getRequests(794).get(3);
		assertEquals(Arrays.asList(6, 1), Arrays.asList(Packet.byteArrayToInt_Little(req, 4), Packet.byteArrayToInt_Little(req, 8)));

		p.mImgSound.performClick();
		assertTrue(p.mbMute);
		p.mImgSound.performClick();
		assertFalse(p.mbMute);
		p.mImgCapture.performClick();
		File[] shots = new File(Environment.getExternalStorageDirectory(), "zview/Snapshot").listFiles();
		assertEquals(1, shots.length);
		assertNotNull(BitmapFactory.decodeFile(shots[0].getPath()));

		// Playback runs to the end, where the end dialog appears with progress at the bar's
		// maximum of 60.
		TestHost.waitFor("end dialog", () -> p.mAlertDialog != null);
		assertEquals(p.getString(R.string.tips_play_record_end), shadowOf(p.mAlertDialog).getMessage().toString());
		assertEquals(60, bar.getProgress());
		p.mImgStop.performClick();
		assertEquals("00:00:00", p.mtvTime.getText().toString());
		TestHost.idle(300);

		// Playing again restarts from 08:00:0x. The stop broadcast must then reset the time label.
		p.mImgPlay.performClick();
		TestHost.waitFor("playing again", () -> p.mtvTime.getText().toString().startsWith("08:00:0"));
		p.sendBroadcast(new Intent("com.p2pviewcam.stopremoteplayback"));
		TestHost.idle(300);
		assertEquals("00:00:00", p.mtvTime.getText().toString());
		// The full command sequence of the run is checked in send order, taken from offset 4 of
		// each type 794 request.
		assertEquals(Arrays.asList(16, 0, 0, 6, 1, 16, 1), commands());
	}

	@Test
	public void gmtOffsetShiftsTimesAndEmptyListEnds() {
		// With an offset of 2, device day 10 at 09:00 lists locally at 11:00 and device day 11 at
		// 23:00 marks day 11. The search for local day 10 must start at device day 9, 22:00, which
		// is local midnight minus two hours.
		register(2);
		rec(0, GENERAL, 0, 10, 9, 0, 30);
		rec(0, GENERAL, 0, 11, 23, 0, 60);
		RemotePlaybackActivity a = open(0);
		assertEquals(1 << 9 | 1 << 10, marks(a.mRemotePlayback));
		assertEquals(Arrays.asList("11:00:00-11:00:30:ff000000"), dayList(a, 10, 1));
		AVIOCTRLDEFs.STimeDay from = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(cam.getRequests(8199).get(0), 4, 12));
		assertEquals(Arrays.asList(9, 22), Arrays.asList((int) from.day, (int) from.hour));

		ListView list = (ListView) a.mRemoteFileList.findViewById(R.id.filelist);
		list.performItemClick(null, 0, 0);
		RemoteFilePlayActivity p = TestHost.startedBy(a, RemoteFilePlayActivity.class);
		// The play screen also shows shifted times: the end label is 11:00:30 and playback starts
		// at 11:00:0x.
		assertEquals("11:00:30", p.mtvSpeed.getText().toString());
		TestHost.waitFor("shifted time", () -> p.mtvTime.getText().toString().startsWith("11:00:0"));
		TestHost.waitFor("end dialog", () -> p.mAlertDialog != null);
		p.mImgStop.performClick();

		// day 11 is marked in device time but its local day holds nothing: one packet, count 0, endflag 1
		a.mRemoteFileList.mbtnCancel.performClick();
		dayList(a, 11, 0);
		assertEquals(a.getString(R.string.retryanotherchannel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedStartSaysFailed() {
		// No recording is added to the camera, and the start request is expected to be refused.
		// When the progress dialog closes, the failed-playback toast must be the latest toast.
		register(0);
		main = TestHost.startMain().get();
		MyCamera camera = TestHost.addCamera(main, "Cam", UID, "admin", "123456");
		Intent intent = new Intent(main, RemoteFilePlayActivity.class);
		intent.putExtra("dev_uuid", camera.getUUID());
		intent.putExtra("camera_channel", 0);
		intent.putExtra("view_acc", "admin");
		intent.putExtra("view_pwd", "123456");
		intent.putExtra("starttime", AVIOCTRLDEFs.STimeDay.parseContent(2024, 5, 6, 0, 8, 0, 0));
		intent.putExtra("endtime", AVIOCTRLDEFs.STimeDay.parseContent(2024, 5, 6, 0, 8, 10, 0));
		main.startActivity(intent);
		RemoteFilePlayActivity p = TestHost.startedBy(main, RemoteFilePlayActivity.class);
		TestHost.waitFor("refused", () -> p.mProgressDialog == null);
		assertEquals(p.getString(R.string.tips_play_record_failed), ShadowToast.getTextOfLatestToast());
	}
}

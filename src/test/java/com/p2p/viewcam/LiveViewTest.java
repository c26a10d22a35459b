/*
 * Tests RealPlayActivity, the live view on tab 1, against a camera that start registers, adds and
 * waits for. A view gets a channel in one of two ways. The tap-and-pick path touches an empty
 * VideoView, answers DeviceSelectActivity and passes its result to onActivityResult. The direct
 * path calls setUpPlayState. waitFrame treats a view as ready once it has a bitmap, mPlay is set
 * and mBusy is clear. The tests check VideoView fields, MyCamera channel use, private arrays of
 * Camera read by reflection, files under zview on external storage, and pixels the views draw.
 * Toolbar buttons, broadcasts and page swipes all end in assertStopped: no camera, no bitmap, not
 * playing.
 */
package com.p2p.viewcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.StandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private static final String UID = "LIVE0000000000000001";
	private ActivityController<MainActivity> host;
	private MainActivity main;
	private StandInCamera standIn;
	private MyCamera cam;

	@Before
	public void setUp() {
		TestHost.reset();
	}

	/**
	 * Returns tab 1 once MyCamera reports the given number of streams and the camera has received
	 * at least one 816 request. It then idles 100 ms so pending main-thread work settles.
	 */
	private RealPlayActivity start(int channels) {
		standIn = StandInCamera.register(UID, "admin", "pw", channels, 0);
		standIn.setDeviceInfoMark((byte) 90, (byte) 87);
		host = TestHost.startMain();
		main = host.get();
		cam = TestHost.addCamera(main, "Live", UID, "admin", "pw");
		TestHost.waitFor("channels", () -> cam.getSupportedStream().length == channels && standIn.getRequests(816).size() > 0);
		TestHost.idle(100);
		return TestHost.tab(main, 1);
	}

	private static void touch(View v, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// Events start at the view's centre. An offset adds one move halfway there, so (0, 0) is a
		// tap and (-100, 0) is a 100 px swipe left over 100 ms.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dx != 0 || dy != 0)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		TestHost.idle(0);
	}

	// tap an empty view, pick channel ch of the camera in DeviceSelectActivity, hand its answer back
	private void pick(RealPlayActivity rp, int view, int ch) {
		touch(rp.mVideoContainer.GetMonitor(view), 0, 0);
		DeviceSelectActivity sel = TestHost.startedBy(rp, DeviceSelectActivity.class);
		assertEquals(view, sel.getIntent().getIntExtra("view_number", -1));
		ListView lv = sel.getListView();
		// Row 0 is the camera, and clicking it expands the channel rows, so row 1 + ch is channel
		// ch. A valid pick finishes the picker.
		for (int pos : new int[] { 0, 1 + ch })
			lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		assertTrue(sel.isFinishing());
		// Robolectric does not route the picker's result back to its caller, so the result code
		// and intent are passed to onActivityResult directly.
		rp.onActivityResult(0, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
	}

	private void play(RealPlayActivity rp, int view, int ch) {
		// Skips the picker: starts channel ch in the given view and waits for its first frame.
		rp.setUpPlayState(UID, cam.getUUID(), ch, view);
		waitFrame(rp.mVideoContainer, view);
	}

	private static void waitFrame(VideoContainer vc, int view) {
		// mBusy is checked as well, because a view can be playing while still waiting for a frame,
		// as the held channel in the first test shows.
		TestHost.waitFor("frame in view " + view, () -> vc.GetMonitor(view).mBitmap != null && vc.GetMonitor(view).mPlay
				&& !vc.GetMonitor(view).mBusy);
	}

	private static int pixel(View v, int x, int y) {
		// Renders the view into an offscreen ARGB bitmap, so the check reads what is actually
		// drawn rather than the view's fields.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	private static void assertStopped(VideoView v) {
		TestHost.idle(0);
		assertNull(v.mCamera);
		assertNull(v.mBitmap);
		assertFalse(v.mPlay);
	}

	private static String text(RealPlayActivity rp) {
		TestHost.idle(0);
		return rp.mtvInfo.getText().toString();
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static boolean flag(Camera c, String name, int ch) throws Exception {
		// Reads one channel's entry from a private boolean[] field of Camera, such as mListening
		// or mMute.
		return ((boolean[]) field(Camera.class, name).get(c))[ch];
	}

	private static File[] files(String dir) {
		// listFiles returns null for a folder that does not exist yet. An empty array is used
		// instead, so counts start at 0.
		File[] l = new File(Environment.getExternalStorageDirectory(), "zview/" + dir).listFiles();
		return l == null ? new File[0] : l;
	}

	@Test
	public void tapPicksAndPlays_duplicate_stop_stopAll() {
		RealPlayActivity rp = start(4);
		VideoContainer vc = rp.mVideoContainer;
		VideoView v0 = vc.GetMonitor(0);
		cam.updateChannelStreamIndex(1, 9); // hold back the frames of channel 1 for a while
		pick(rp, 0, 1);
		TestHost.idle(300);
		// While channel 1 is held back, the picked view shows busy with no bitmap. Restoring index
		// 0 lets its first frame through.
		assertTrue(v0.mBusy);
		assertNull(v0.mBitmap);
		cam.updateChannelStreamIndex(1, 0);
		waitFrame(vc, 0);
		assertEquals(rp.getString(R.string.startvideo), text(rp));
		assertTrue(cam.IsChannelUsed(1));
		// Checks a pixel below the centre for strong blue and little red, which shows the decoded
		// frame is drawn and the view is not blank.
		int px = pixel(v0, v0.getWidth() / 2, v0.getHeight() * 5 / 8);
		assertTrue(Integer.toHexString(px), Color.blue(px) > 150 && Color.red(px) < 80);

		// Channel 1 is already playing in view 0, so picking it for view 1 shows taskexists and
		// leaves view 1 empty. The tap still moves focus to view 1.
		pick(rp, 1, 1);
		assertEquals(rp.getString(R.string.taskexists), ShadowToast.getTextOfLatestToast());
		assertNull(vc.GetMonitor(1).mCamera);
		assertEquals(1, vc.GetFocusChannel());

		touch(v0, 0, 0); // focuses a playing view, starts nothing
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(0, vc.GetFocusChannel());
		// Stop acts on the focused view 0, clears it and releases channel 1 on the camera.
		rp.findViewById(R.id.realplay_toolbar_stop).performClick();
		assertStopped(v0);
		assertFalse(cam.IsChannelUsed(1));
		assertEquals(rp.getString(R.string.stopvideo), text(rp));

		play(rp, 0, 0);
		play(rp, 2, 2);
		play(rp, 2, 3); // another channel in a playing view
		// Replacing channel 2 with 3 in view 2 releases channel 2 on the camera.
		assertEquals(3, vc.GetMonitor(2).mChannel);
		assertFalse(cam.IsChannelUsed(2));
		// Stop all clears every playing view, here views 0 and 2.
		rp.findViewById(R.id.realplay_toolbar_stopall).performClick();
		assertStopped(v0);
		assertStopped(vc.GetMonitor(2));
	}

	@Test
	public void snapshotRecordAndSound() throws Exception {
		RealPlayActivity rp = start(2);
		VideoContainer vc = rp.mVideoContainer;
		play(rp, 0, 0);
		play(rp, 1, 1);

		// Capture writes one snapshot, named with _CH01 and 320 px wide, and inserts its absolute
		// path into MediaStore as the image DATA.
		rp.findViewById(R.id.realplay_toolbar_capture).performClick();
		TestHost.idle(0);
		File[] shots = files("Snapshot");
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().endsWith("_CH01.jpg"));
		assertEquals(320, BitmapFactory.decodeFile(shots[0].getPath()).getWidth());
		assertEquals(shots[0].getAbsolutePath(), shadowOf(rp.getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString(MediaStore.Images.Media.DATA));
		assertEquals(rp.getString(R.string.tips_snapshot_ok), ShadowToast.getTextOfLatestToast());

		// Recording marks view 0 with mRec and draws a red mark at (16, 16). It writes a non-empty
		// file, whose name ends in _CH01 for channel 0.
		View rec = rp.findViewById(R.id.realplay_toolbar_record);
		rec.performClick();
		TestHost.waitFor("record mark", () -> vc.GetMonitor(0).mRec && files("record").length == 1 && files("record")[0].length() > 0);
		assertEquals(Color.RED, pixel(vc.GetMonitor(0), 16, 16));
		TestHost.idle(300);
		rec.performClick();
		TestHost.idle(0);
		assertFalse(vc.GetMonitor(0).mRec);
		assertEquals(rp.getString(R.string.stoprecord), text(rp));
		File file = files("record")[0];
		assertTrue(file.getName().endsWith("_CH01.264"));
		// The first record's header has byte 2 set to 1, the key-frame flag that
		// recordingStartsAtKeyFrame depends on.
		List<byte[][]> records = records(Files.readAllBytes(file.toPath()));
		assertTrue(records.size() > 1);
		assertEquals(1, records.get(0)[0][2]);

		View sound = rp.findViewById(R.id.realplay_toolbar_sound);
		// The first press turns listening on and mute off for channel 0, and mutes channel 1. The
		// second press turns listening off for both.
		sound.performClick();
		assertTrue(flag(cam, "mListening", 0));
		assertFalse(flag(cam, "mMute", 0));
		assertFalse(flag(cam, "mListening", 1));
		assertTrue(flag(cam, "mMute", 1));
		sound.performClick();
		assertFalse(flag(cam, "mListening", 0));
		assertFalse(flag(cam, "mListening", 1));

		host.pause().stop().destroy(); // leaving the app stops the views and lets go of the camera
		// Destroying the activity frees both channels and removes it from Camera's private
		// mListeners list.
		assertFalse(cam.IsChannelUsed(0) || cam.IsChannelUsed(1));
		assertFalse(((List<?>) field(Camera.class, "mListeners").get(cam)).contains(rp));
	}

	// the record layout: "TUTKH264", int length (LE) = 16 + payload, 16-byte header, payload; nothing else
	private static List<byte[][]> records(byte[] b) {
		List<byte[][]> l = new ArrayList<byte[][]>();
		int at = 0;
		while (at < b.length) {
			assertEquals("TUTKH264", new String(b, at, 8));
			// Little-endian int from bytes 8 to 11. For example, bytes 19, 0, 0, 0 give 19: a
			// 16-byte header plus a 3-byte payload.
			int len = (b[at + 8] & 0xFF) | (b[at + 9] & 0xFF) << 8 | (b[at + 10] & 0xFF) << 16 | (b[at + 11] & 0xFF) << 24;
			// Each entry is {header, payload}. The header is the 16 bytes after the length, and
			// the payload runs to record start + 12 + len.
			l.add(new byte[][] { Arrays.copyOfRange(b, at + 12, at + 28), Arrays.copyOfRange(b, at + 28, at + 12 + len) });
			at += 12 + len;
		}
		// Requiring the walk to end exactly at the file length rejects a partial record or extra
		// bytes at the end.
		assertEquals(b.length, at);
		return l;
	}

	@Test
	public void recordingStartsAtKeyFrame() throws Exception {
		RealPlayActivity rp = start(1);
		play(rp, 0, 0);
		cam.updateChannelStreamIndex(0, 9); // no more frames from the camera: only ours below
		TestHost.idle(300);
		rp.findViewById(R.id.realplay_toolbar_record).performClick();
		byte[] head = new byte[16], payload = { 1, 2, 3 };
		// The first frame is not a key frame (byte 2 is 0) and is dropped, so the file stays
		// empty. The key frame starts the file. The following non-key frame is kept with the
		// length given, 2, so its payload is {1, 2}.
		rp.receiveOriginalFrameData(cam, 0, head, 16, payload, 3);
		assertEquals(0, files("record")[0].length());
		head[2] = 1;
		rp.receiveOriginalFrameData(cam, 0, head, 16, payload, 3);
		head[2] = 0;
		rp.receiveOriginalFrameData(cam, 0, head, 16, payload, 2);
		rp.findViewById(R.id.realplay_toolbar_record).performClick();
		List<byte[][]> records = records(Files.readAllBytes(files("record")[0].toPath()));
		assertEquals(2, records.size());
		assertEquals(1, records.get(0)[0][2]);
		assertArrayEquals(payload, records.get(0)[1]);
		assertArrayEquals(new byte[] { 1, 2 }, records.get(1)[1]);
	}

	@Test
	public void ptzSwipe() {
		RealPlayActivity rp = start(1);
		play(rp, 0, 0);
		VideoView v0 = rp.mVideoContainer.GetMonitor(0);
		View ptz = rp.findViewById(R.id.realplay_toolbar_ptz);
		ptz.performClick();
		// In PTZ mode, a 100 px swipe left sends one 4097 request with first byte 3 and shows
		// ptzleft.
		touch(v0, -100, 0);
		TestHost.waitFor("ptz left", () -> standIn.getRequests(4097).size() == 1);
		assertEquals(3, standIn.getRequests(4097).get(0)[0]);
		assertEquals(rp.getString(R.string.ptzleft), text(rp));
		// Time is driven by the main looper. After 1.4 s no second request has gone out. After
		// another 100 ms a second 4097 request with first byte 0 follows, so the move lasts 1.5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		TestHost.idle(200);
		assertEquals(1, standIn.getRequests(4097).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestHost.waitFor("ptz stop", () -> standIn.getRequests(4097).size() == 2);
		assertEquals(0, standIn.getRequests(4097).get(1)[0]);

		// A second press on ptz leaves PTZ mode, so a swipe down sends nothing, even after 1.6 s.
		ptz.performClick();
		touch(v0, 0, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		TestHost.idle(300);
		assertEquals(2, standIn.getRequests(4097).size());
	}

	// a finger swipe across the pager, then the screen drawn frame by frame, as a device does, until the pager settles
	private void swipe(MyViewPager pager, int dx) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the page's spinner goes, swiping is unlocked
		long t = SystemClock.uptimeMillis();
		// The finger starts half a swipe before the centre, so the gesture is centred. Five moves
		// follow 20 ms apart, with the lift at 100 ms.
		float x = pager.getWidth() / 2f - dx / 2f, y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
		View screen = main.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the whole screen every 16 ms of looper time, 60 times (about 1 s), drives the
		// pager's settle animation the way display frames would.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(new Canvas(frame));
		}
		TestHost.idle(0);
	}

	private static boolean dotSelected(RealPlayActivity rp, int page) {
		View dot = ((ViewGroup) rp.findViewById(R.id.dots_linearlayout)).getChildAt(page);
		// A dot counts as selected when its background was created from icon_dot_selected.
		return shadowOf(dot.getBackground()).getCreatedFromResId() == R.drawable.icon_dot_selected;
	}

	@Test
	public void autoPlayPages() {
		start(6);
		ListView list = TestHost.find(TestHost.tab(main, 0).getWindow().getDecorView(), ListView.class).get(0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		TestHost.idle(0);
		RealPlayActivity rp = (RealPlayActivity) main.getCurrentActivity();
		MyViewPager pager = (MyViewPager) rp.findViewById(R.id.realplay_viewpager);
		// Six channels give two pages and two dots: four views on page 0 and the rest on page 1.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((ViewGroup) rp.findViewById(R.id.dots_linearlayout)).getChildCount());
		VideoContainer p0 = rp.mVideoContainer;
		for (int i = 0; i < 4; i++)
			waitFrame(p0, i);
		// Swiping to page 1 gives a new VideoContainer that plays channels 4 and 5 and leaves its
		// third view empty. Page 0's views stop and channels 0 to 3 are freed.
		swipe(pager, -pager.getWidth() * 2 / 3);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(dotSelected(rp, 1) && !dotSelected(rp, 0));
		VideoContainer p1 = rp.mVideoContainer;
		assertTrue(p1 != p0);
		for (int i = 0; i < 2; i++) {
			waitFrame(p1, i);
			assertEquals(4 + i, p1.GetMonitor(i).mChannel);
		}
		assertNull(p1.GetMonitor(2).mCamera);
		for (int i = 0; i < 4; i++) {
			assertNull(p0.GetMonitor(i).mCamera);
			assertFalse(cam.IsChannelUsed(i));
		}

		// Swiping back reuses the first container, plays channels 0 to 3 again and stops page 1's
		// views.
		swipe(pager, pager.getWidth() * 2 / 3);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(rp.mVideoContainer == p0);
		for (int i = 0; i < 4; i++) {
			waitFrame(p0, i);
			assertEquals(i, p0.GetMonitor(i).mChannel);
		}
		for (int i = 0; i < 2; i++)
			assertNull(p1.GetMonitor(i).mCamera);
		assertFalse(cam.IsChannelUsed(4));
	}

	@Test
	public void pageCountFor4_5_8() {
		start(8);
		// Each case is {items in autoAddList, pages expected, dots expected}. Four items fit one
		// page and show no dots. Five and eight need two pages with two dots.
		int[][] cases = { { 4, 1, 0 }, { 5, 2, 2 }, { 8, 2, 2 } };
		for (int[] c : cases) {
			DeviceListActivity.autoAddList.clear();
			for (int ch = 0; ch < c[0]; ch++) {
				DeviceSelectListItem item = new DeviceSelectListItem(String.valueOf(ch), "ch", "", true, false, UID, 1, false);
				item.setCamera(cam);
				item.SetChannel(ch);
				DeviceListActivity.autoAddList.add(item);
			}
			DeviceListActivity.autoAdd = true;
			// Leaving tab 1 and returning makes the live view read autoAdd again and rebuild its
			// pager from the new list.
			TestHost.tab(main, 0);
			RealPlayActivity rp = TestHost.tab(main, 1);
			assertEquals(c[1], ((MyViewPager) rp.findViewById(R.id.realplay_viewpager)).getAdapter().getCount());
			assertEquals(c[2], ((ViewGroup) rp.findViewById(R.id.dots_linearlayout)).getChildCount());
		}
	}

	@Test
	public void broadcastsStopMatchingViews() {
		RealPlayActivity rp = start(3);
		VideoContainer vc = rp.mVideoContainer;
		for (int i = 0; i < 3; i++)
			play(rp, i, i);
		// stoprealplay stops only the view matching both uid and channel. stopcamera stops every
		// view of that uid. stopallrealplay stops all views.
		rp.sendBroadcast(new Intent("com.p2pviewcam.stoprealplay").putExtra("uid", UID).putExtra("channel", 1));
		assertStopped(vc.GetMonitor(1));
		assertNotNull(vc.GetMonitor(0).mCamera);
		rp.sendBroadcast(new Intent("com.p2pviewcam.stopcamera").putExtra("uid", UID));
		assertStopped(vc.GetMonitor(0));
		assertStopped(vc.GetMonitor(2));
		play(rp, 3, 0);
		rp.sendBroadcast(new Intent("com.p2pviewcam.stopallrealplay"));
		assertStopped(vc.GetMonitor(3));

		// a camera goes away: all its views stop, the focused view of a camera still connected plays on
		StandInCamera.register("LIVE0000000000000002", "admin", "pw", 1, 0).setDeviceInfoMark((byte) 90, (byte) 87);
		MyCamera yard = TestHost.addCamera(main, "Yard", "LIVE0000000000000002", "admin", "pw");
		assertTrue(rp == TestHost.tab(main, 1));
		play(rp, 0, 0);
		play(rp, 1, 1);
		// View 3 plays the second camera and is then focused by a tap. Removing the first camera's
		// registration drops its session.
		rp.setUpPlayState(yard.getUID(), yard.getUUID(), 0, 3);
		waitFrame(vc, 3);
		touch(vc.GetMonitor(3), 0, 0);
		standIn.remove();
		TestHost.waitFor("session lost", () -> !cam.isSessionConnected());
		TestHost.idle(300);
		// Only the first camera's views stop. The focused view of the camera still connected keeps
		// playing.
		assertTrue(vc.GetMonitor(3).mPlay && vc.GetMonitor(3).mCamera == yard);
		assertStopped(vc.GetMonitor(0));
		assertStopped(vc.GetMonitor(1));
	}
}

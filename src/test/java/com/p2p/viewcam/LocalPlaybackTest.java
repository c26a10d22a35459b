/*
 * Covers local recordings. record writes .264 files in the layout RealPlayActivity uses. The tests
 * open them through the Playback tab's LocalFileListActivity, through LocalPlaybackActivity and
 * through RecordActivity. The file list is checked for its row text and for edit mode, which
 * selects, inverts and deletes files behind confirm dialogs. Playback is followed through the
 * progress text and seek bar, which count whole seconds, and through pause, rate, sound, capture,
 * stop and a seek made by dragging the bar. setUp creates zview/record on external storage, the
 * folder openList shows.
 */
package com.p2p.viewcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocalPlaybackTest {
	private File mRecord;

	@Before
	public void setUp() {
		TestHost.reset();
		mRecord = new File(Environment.getExternalStorageDirectory(), "zview/record");
		mRecord.mkdirs();
	}

	/** A recording as RealPlayActivity writes it: n MJPEG frames 100 ms apart, a key frame every keyEvery. */
	public static File record(File f, int n, int keyEvery) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap bmp = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < n; i++) {
			// Alpha 0xFF, blue 0xC0, green 0 and the frame index in red: frame 10 is 0xFF0A00C0.
			// Red stays below 0x60 for up to 96 frames.
			bmp.eraseColor(0xFF0000C0 | i << 16);
			ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
			// 28 bytes: the 8-byte magic, the little-endian length 16 + JPEG size, then a 16-byte
			// header. The header holds a short 0x4F, the key flag, a zero byte, a zero long and
			// the time i * 100 in ms.
			ByteBuffer b = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
			b.put("TUTKH264".getBytes()).putInt(16 + jpg.size()).putShort((short) 0x4F);
			// The flag is 1 when i is a multiple of keyEvery. With n 61 and keyEvery 10, frames 0,
			// 10, …, 60 are key frames, at 0 s to 6 s.
			b.put((byte) (i % keyEvery == 0 ? 1 : 0)).put((byte) 0).putLong(0).putInt(i * 100);
			out.write(b.array());
			jpg.writeTo(out);
		}
		out.close();
		return f;
	}

	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A finger down on the bar's start, moved to frac of its track and lifted; returns the ms the lift took. */
	private static long drag(SeekBar bar, float frac) {
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		// Window coordinates are sent to the root view. x starts at the left end of the track
		// inside the padding, so frac 0.5 lands mid-track.
		float x = at[0] + bar.getPaddingLeft(), y = at[1] + bar.getHeight() / 2f;
		float to = x + frac * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		View root = bar.getRootView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
		// Only the dispatch of the lift is timed, converted from nanoseconds to ms. The result
		// shows how long the UI thread spent handling the release.
		long lift = System.nanoTime();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
		return (System.nanoTime() - lift) / 1000000;
	}

	private static LocalFileListActivity openList(MainActivity main) {
		// The Playback tab is tab 2, and item 2 of its list opens LocalFileListActivity.
		PlaybackActivity playback = TestHost.tab(main, 2);
		playback.mPlaybackList.performItemClick(null, 2, 0);
		return TestHost.startedBy(playback, LocalFileListActivity.class);
	}

	@Test
	public void listsRecordFolderFromPlaybackTab() throws Exception {
		MainActivity main = TestHost.startMain().get();
		LocalFileListActivity list = openList(main);
		assertEquals(0, ((ListView) list.findViewById(R.id.lstLocalFileList)).getAdapter().getCount());
		list.finish();

		File a = record(new File(mRecord, "REC_20240102_080000_CH01.264"), 5, 1);
		record(new File(mRecord, "REC_20240101_080000_CH01.264"), 3, 1);
		// File a gets a fixed modified time, so the info column can be compared exactly. The size
		// column must start with length / 1000.
		a.setLastModified(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 08:00:05").getTime());
		ListView lv = (ListView) openList(main).findViewById(R.id.lstLocalFileList);
		assertEquals(2, lv.getAdapter().getCount());
		View r = row(lv, 1);
		assertEquals("REC_20240102_080000_CH01.264", text(r, R.id.localplaybackitem_text));
		assertEquals("2024-01-02 08:00:05", text(r, R.id.localplaybackitem_info));
		assertTrue(text(r, R.id.localplaybackitem_size).startsWith(a.length() / 1000 + ""));
		assertEquals("REC_20240101_080000_CH01.264", text(row(lv, 0), R.id.localplaybackitem_text));
	}

	@Test
	public void editSelectInverseDelete() throws Exception {
		File[] f = new File[3];
		for (int i = 0; i < 3; i++)
			f[i] = record(new File(mRecord, "REC_2024010" + (i + 1) + "_080000_CH01.264"), 2, 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalFileListActivity.class);
		LocalFileListActivity act = Robolectric.buildActivity(LocalFileListActivity.class,
				intent.putExtra("record_path", mRecord.getPath())).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.lstLocalFileList);
		// Delete checkboxes stay hidden until edit is pressed, which also shows the edit toolbar.
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.localplaybackitem_delete).getVisibility());
		act.findViewById(R.id.localfile_title_edit).performClick();
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.localplaybackitem_delete).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.edittoolbar).getVisibility());

		// Delete with nothing checked shows pleaseselectfile. Confirming it removes no row.
		act.findViewById(R.id.localfile_title_delete).performClick();
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(act.getString(R.string.pleaseselectfile), shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle(0);
		assertEquals(3, lv.getAdapter().getCount());

		// Checking row 0 and then inverting leaves rows 1 and 2 checked. Delete then removes those
		// two files and keeps the first, and select all checks the remaining row.
		row(lv, 0).findViewById(R.id.localplaybackitem_delete).performClick();
		act.findViewById(R.id.inverse).performClick();
		boolean[] want = { false, true, true };
		for (int i = 0; i < 3; i++)
			assertEquals(want[i], ((CheckBox) row(lv, i).findViewById(R.id.localplaybackitem_delete)).isChecked());
		act.findViewById(R.id.localfile_title_delete).performClick();
		dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(act.getString(R.string.confirm_delete), shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle(0);
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(f[0].exists());
		assertFalse(f[1].exists() || f[2].exists());
		act.findViewById(R.id.selectall).performClick();
		assertTrue(((CheckBox) row(lv, 0).findViewById(R.id.localplaybackitem_delete)).isChecked());
	}

	@Test
	public void playsFileThroughNativePlayer() throws Exception {
		// 6 s: 61 frames 100 ms apart, a key frame each second
		record(new File(mRecord, "REC_20240101_080000_CH01.264"), 61, 10);
		MainActivity main = TestHost.startMain().get();
		LocalFileListActivity list = openList(main);
		ListView lv = (ListView) list.findViewById(R.id.lstLocalFileList);
		lv.performItemClick(row(lv, 0), 0, 0);
		final LocalPlaybackActivity play = TestHost.startedBy(list, LocalPlaybackActivity.class);
		final TextView time = (TextView) play.findViewById(R.id.local_playback_progress_text);
		final SeekBar bar = (SeekBar) play.findViewById(R.id.local_playback_progressbar);
		// The last frame is at 6000 ms, so the bar's max is 6 and position 00:01 is progress 1.
		TestHost.waitFor("position 00:01", () -> time.getText().toString().equals("00:01"));
		assertEquals(6, bar.getMax());
		assertEquals(1, bar.getProgress());
		View monitor = play.findViewById(R.id.local_playback_video);
		Bitmap shown = Bitmap.createBitmap(monitor.getWidth(), monitor.getHeight(), Bitmap.Config.ARGB_8888);
		monitor.draw(new android.graphics.Canvas(shown));
		int px = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// Green below 16 and red or blue above 0xA0 show that a decoded frame is drawn, not an
		// empty view.
		assertTrue(Integer.toHexString(px), (px >> 8 & 0xFF) < 16 && Math.max(px >> 16 & 0xFF, px & 0xFF) > 0xA0);

		// pause holds the position, resume goes on
		play.findViewById(R.id.local_playback_controlbar_play).performClick();
		// The 300 ms idle lets a position already posted arrive, so the value held is final.
		TestHost.idle(300);
		String held = time.getText().toString();
		TestHost.idle(1200);
		assertEquals(held, time.getText().toString());
		play.findViewById(R.id.local_playback_controlbar_play).performClick();
		TestHost.waitFor("resumed", () -> !time.getText().toString().equals(held));

		TextView rate = (TextView) play.findViewById(R.id.local_playback_playrate_text);
		// The rates seen are -2X, 1X and 2X in order. Fast from 1X gives 2X, two slows reach -2X,
		// and one fast returns to 1X.
		play.findViewById(R.id.local_playback_controlbar_fast).performClick();
		assertEquals("2X", rate.getText().toString());
		play.findViewById(R.id.local_playback_controlbar_slow).performClick();
		play.findViewById(R.id.local_playback_controlbar_slow).performClick();
		assertEquals("-2X", rate.getText().toString());
		play.findViewById(R.id.local_playback_controlbar_fast).performClick();
		assertEquals("1X", rate.getText().toString());
		// Pressing the sound button swaps its image to the soundclose drawable.
		play.findViewById(R.id.local_playback_controlbar_soundopen).performClick();
		assertEquals(R.drawable.local_playback_controlbar_soundclose,
				shadowOf(((android.widget.ImageView) play.findViewById(R.id.local_playback_controlbar_soundopen)).getDrawable()).getCreatedFromResId());

		// The snapshot is the current 32 × 24 frame at full size. Its centre has blue above 0xA0
		// and red below 0x60, as every frame record writes.
		play.findViewById(R.id.local_playback_controlbar_capture).performClick();
		assertEquals(play.getString(R.string.tips_snapshot_ok), ShadowToast.getTextOfLatestToast());
		File[] shots = new File(Environment.getExternalStorageDirectory(), "zview/Snapshot").listFiles();
		assertEquals(1, shots.length);
		Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
		px = shot.getPixel(16, 12);
		assertTrue(Integer.toHexString(px), shot.getWidth() == 32 && (px & 0xFF) > 0xA0 && (px >> 16 & 0xFF) < 0x60);

		play.findViewById(R.id.local_playback_controlbar_play).performClick();
		TestHost.idle(300); // paused: no position is on its way when stop is pressed
		play.findViewById(R.id.local_playback_controlbar_stop).performClick();
		// After stop, the position text is reset to 00:00.
		assertFalse(play.mbPlay);
		TestHost.idle(300);
		assertEquals("00:00", time.getText().toString());

		// play again, drag to 50% (3 s): the screen does not freeze, the thumb follows once the seek settled
		play.findViewById(R.id.local_playback_controlbar_play).performClick();
		long took = drag(bar, 0.5f);
		// With max 6, half the track is progress 3, shown as 00:03 once the seek has finished.
		assertTrue("lifting the finger took " + took + " ms", took < 300);
		assertEquals(3, bar.getProgress());
		TestHost.waitFor("position 00:03", () -> time.getText().toString().equals("00:03"));
		// After 500 ms of looper time the thumb moves past 3, so the bar follows playback again
		// after the seek.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TestHost.waitFor("thumb follows", () -> bar.getProgress() > 3);
		// At the end of the file, playback stops on its own and both text and bar return to 0.
		TestHost.waitFor("end", () -> !play.mbPlay);
		assertEquals("00:00", time.getText().toString());
		assertEquals(0, bar.getProgress());

		// a recording shorter than a second has length 0: dragging its bar seeks nothing
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalPlaybackActivity.class);
		// Five frames end at 400 ms, which gives a length of 0 whole seconds.
		File shortRec = record(new File(mRecord, "REC_20240102_080000_CH01.264"), 5, 1);
		LocalPlaybackActivity brief = Robolectric.buildActivity(LocalPlaybackActivity.class,
				intent.putExtra("file_path", shortRec.getPath())).setup().get();
		SeekBar briefBar = (SeekBar) brief.findViewById(R.id.local_playback_progressbar);
		TestHost.waitFor("length 0", () -> briefBar.getMax() == 0);
		// Playback still reaches its end on its own after the drag.
		drag(briefBar, 0.5f);
		TestHost.waitFor("short end", () -> !brief.mbPlay);
	}

	@Test
	public void recordActivityOpensDeviceFolder() throws Exception {
		// Both cameras are added, but only the first has a folder of recordings named by its UID.
		StandInCamera.register("RECCAM0000000001", "admin", "123456", 1, 0);
		StandInCamera.register("RECCAM0000000002", "admin", "123456", 1, 0);
		MainActivity main = TestHost.startMain().get();
		TestHost.addCamera(main, "Door", "RECCAM0000000001", "admin", "123456");
		TestHost.addCamera(main, "Yard", "RECCAM0000000002", "admin", "123456");
		File dir = new File(Environment.getExternalStorageDirectory(), "uvisioncctv/record/RECCAM0000000001");
		record(new File(dir, "REC_20240101_080000_CH01.264"), 2, 1);
		RecordActivity rec = Robolectric.buildActivity(RecordActivity.class).setup().get();
		ListView lv = (ListView) rec.findViewById(R.id.lstCameraList);
		// One row per camera, with its name as title and its UID as info.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Door", text(row(lv, 0), R.id.title));
		assertEquals("RECCAM0000000002", text(row(lv, 1), R.id.info));
		// A camera without a recordings folder gives the tips_no_snapshot_found toast. The one
		// with a folder opens LocalFileListActivity listing its file.
		lv.performItemClick(null, 1, 1);
		assertEquals(rec.getString(R.string.tips_no_snapshot_found), ShadowToast.getTextOfLatestToast());
		lv.performItemClick(null, 0, 0);
		ListView files = (ListView) TestHost.startedBy(rec, LocalFileListActivity.class).findViewById(R.id.lstLocalFileList);
		assertEquals(1, files.getAdapter().getCount());
		assertEquals("REC_20240101_080000_CH01.264", text(row(files, 0), R.id.localplaybackitem_text));
	}

	@Test
	public void liveRecordingPlaysHere() throws Exception {
		StandInCamera.register("RECCAM0000000003", "admin", "123456", 1, 0).setDeviceInfoMark((byte) 90, (byte) 87);
		MainActivity main = TestHost.startMain().get();
		MyCamera cam = TestHost.addCamera(main, "Live", "RECCAM0000000003", "admin", "123456");
		TestHost.waitFor("channels", () -> cam.getSupportedStream().length == 1);
		ListView devices = TestHost.find(TestHost.tab(main, 0).getWindow().getDecorView(), ListView.class).get(0);
		devices.performItemClick(row(devices, 0), 0, 0);
		TestHost.idle(0);
		final RealPlayActivity rp = (RealPlayActivity) main.getCurrentActivity();
		TestHost.waitFor("live frame", () -> rp.mVideoContainer.GetMonitor(0).mBitmap != null);
		rp.findViewById(R.id.realplay_toolbar_record).performClick();
		// About 2.6 s of recording gives a file at least 2 seconds long, so it passes 00:01 before
		// playback ends.
		TestHost.idle(2600);
		rp.findViewById(R.id.realplay_toolbar_record).performClick();

		LocalFileListActivity list = openList(main);
		ListView lv = (ListView) list.findViewById(R.id.lstLocalFileList);
		assertTrue(text(row(lv, 0), R.id.localplaybackitem_text).endsWith("_CH01.264"));
		lv.performItemClick(row(lv, 0), 0, 0);
		final LocalPlaybackActivity play = TestHost.startedBy(list, LocalPlaybackActivity.class);
		final TextView time = (TextView) play.findViewById(R.id.local_playback_progress_text);
		TestHost.waitFor("position 00:01", () -> time.getText().toString().equals("00:01"));
		assertTrue(((SeekBar) play.findViewById(R.id.local_playback_progressbar)).getMax() >= 2);
		TestHost.waitFor("end", () -> !play.mbPlay);
		assertEquals("00:00", time.getText().toString());
	}
}

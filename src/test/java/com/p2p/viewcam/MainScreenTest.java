/*
 * Drives the main screen in Robolectric across three tests. The first covers tab highlighting,
 * per-tab orientation, the tab bar hiding in landscape, event-type labels, and the alert and exit
 * dialogs. The second covers the four playback entries, the intents they carry and the thumbnail
 * grid built from files the test writes to external storage. The third covers the More tab's
 * about, help and language pages, where a stored language changes the app locale once
 * MyApp.onCreate runs again.
 */
package com.p2p.viewcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.guide.GuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * IMAGE, TEXT, NORMAL and PRESSED are parallel arrays indexed by tab 0 to 3, and
	 * assertSelected depends on that shared order.
	 */
	private static final int[] IMAGE = { R.id.maintoolbar_device_image, R.id.maintoolbar_liveview_image,
			R.id.maintoolbar_playback_image, R.id.maintoolbar_more_image };
	private static final int[] TEXT = { R.id.maintoolbar_device_text, R.id.maintoolbar_liveview_text,
			R.id.maintoolbar_playback_text, R.id.maintoolbar_more_text };
	private static final int[] NORMAL = { R.drawable.tab_device_normal, R.drawable.tab_liveview_normal,
			R.drawable.tab_playback_normal, R.drawable.tab_more_normal };
	private static final int[] PRESSED = { R.drawable.tab_device_pressed, R.drawable.tab_liveview_pressed,
			R.drawable.tab_playback_pressed, R.drawable.tab_more_pressed };

	@Before
	public void setUp() {
		TestHost.reset();
	}

	@Test
	public void tabsRotationBackAndAlerts() {
		ActivityController<MainActivity> controller = TestHost.startMain();
		MainActivity main = controller.get();
		// Tab 0 starts selected. Tabs 0 and 2 request portrait, while tab 1 leaves orientation
		// unspecified.
		assertSelected(main, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		TestHost.tab(main, 1);
		assertSelected(main, 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
		TestHost.tab(main, 2);
		assertSelected(main, 2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

		// The current configuration is copied so only the orientation differs, and after the
		// change the tab widget must be GONE.
		Configuration land = new Configuration(main.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		assertEquals(View.GONE, main.getTabWidget().getVisibility());

		// codes and labels are parallel, so code 0x10 must give the label at index 7. The codes
		// jump from 6 to 0x10, so the mapping is not a contiguous range.
		int[] codes = { 0, 1, 2, 3, 4, 5, 6, 0x10, 0x11 };
		int[] labels = { R.string.evttype_fulltime_recording, R.string.evttype_motion_detection,
				R.string.evttype_video_lost, R.string.evttype_io_alarm, R.string.evttype_motion_pass,
				R.string.evttype_video_resume, R.string.evttype_io_alarm_pass, R.string.evttype_expt_reboot,
				R.string.evttype_sd_fault };
		for (int i = 0; i < codes.length; i++)
			assertEquals(main.getString(labels[i]), MainActivity.getEventType(main, codes[i], false));
		// With the last argument true, code 0 yields the all-events label instead of the full-time
		// recording label.
		assertEquals(main.getString(R.string.evttype_all), MainActivity.getEventType(main, 0, true));
		MainActivity.showAlert(main, "Title", "Message", "OK");
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals("Message", shadowOf(alert).getMessage().toString());

		// Only a key-down is sent here. The latest dialog must then be the exit confirmation,
		// replacing the alert shown above as the newest dialog.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestHost.idle(0);
		AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(main.getString(R.string.confirm_exit), shadowOf(exit).getMessage().toString());
	}

	@Test
	public void playbackEntriesOpenTheirScreens() throws Exception {
		MainActivity main = TestHost.startMain().get();
		PlaybackActivity playback = TestHost.tab(main, 2);
		// There are four playback entries. Entries 0 and 1 open remote playback with mode 0 and 1,
		// entry 2 opens the local list with the record path, and entry 3 opens thumbnails with the
		// Snapshot path, all under zview in external storage.
		assertEquals(4, playback.mPlaybackList.getAdapter().getCount());
		String zview = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zview/";
		assertEquals(0, open(playback, 0, RemotePlaybackActivity.class).getIntent().getIntExtra("mode", -1));
		assertEquals(1, open(playback, 1, RemotePlaybackActivity.class).getIntent().getIntExtra("mode", -1));
		assertEquals(zview + "record/",
				open(playback, 2, LocalFileListActivity.class).getIntent().getStringExtra("record_path"));

		PhotoThumbnailsActivity photos = open(playback, 3, PhotoThumbnailsActivity.class);
		assertEquals(zview + "Snapshot/", photos.getIntent().getStringExtra("path"));
		// No Snapshot directory exists yet, so the thumbnail screen must show its no-photos text.
		assertEquals(View.VISIBLE, photos.findViewById(R.id.txtNoPhotos).getVisibility());

		// Two 64x48 red JPEGs and one text file are written. A grid count of 2 then asserts that
		// notes.txt is not listed.
		File dir = new File(zview + "Snapshot");
		dir.mkdirs();
		Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		for (String name : new String[] { "REC_1.jpg", "REC_2.jpg" })
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				red.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		new File(dir, "notes.txt").createNewFile();
		// The screen is reopened so it reads the directory again with the new files present.
		photos = open(playback, 3, PhotoThumbnailsActivity.class);
		GridView grid = (GridView) photos.findViewById(R.id.gridview);
		assertEquals(View.GONE, photos.findViewById(R.id.txtNoPhotos).getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		ImageView thumb = (ImageView) grid.getAdapter().getView(1, null, grid);
		int pixel = centre(((BitmapDrawable) thumb.getDrawable()).getBitmap());
		// The bounds of red above 200 and green below 60 allow for JPEG compression moving the
		// centre pixel away from pure red.
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
	}

	@Test
	public void moreAboutHelpAndLanguage() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		MoreActivity more = TestHost.tab(TestHost.startMain().get(), 3);
		more.mAboutLayout.performClick();
		// The about page fields are checked as literal strings.
		assertEquals("示例相机 v1.0", text(more, R.id.about_version_text));
		assertEquals("03-55501234", text(more, R.id.about_AVAPIs_text));
		assertEquals("2016-06-14", text(more, R.id.about_date_text));
		// The about title button returns to the More page, so the about text view is gone and the
		// help row is present again.
		more.findViewById(R.id.about_title_button_more).performClick();
		assertNull(more.findViewById(R.id.about_version_text));
		assertNotNull(more.findViewById(R.id.help_clickview));

		more.mHelpLayout.performClick();
		// Help opens GuideActivity, and its close button must finish it.
		GuideActivity guide = TestHost.startedBy(more, GuideActivity.class);
		guide.findViewById(R.id.btnClose).performClick();
		assertTrue(guide.isFinishing());

		more.mSystemLayout.performClick();
		// Choosing spinner item 1 must store language 1 under "language" in the "P2PViewCam"
		// preferences. waitFor polls until the value appears, and only then is onCreate rerun so
		// it reads the stored value.
		more.mSpinner.setSelection(1);
		SharedPreferences prefs = app.getSharedPreferences("P2PViewCam", 0);
		TestHost.waitFor("language saved", () -> prefs.getInt("language", -1) == 1);
		app.onCreate();
		assertEquals(Locale.SIMPLIFIED_CHINESE, app.getResources().getConfiguration().locale);
		// A fresh main screen must restore spinner position 1 and show localized text in three
		// places. These are the toolbar device label, the guide title (the second child of the
		// close button's parent) and the first child of the system row.
		MainActivity main = TestHost.startMain().get();
		MoreActivity again = TestHost.tab(main, 3);
		assertEquals(1, again.mSpinner.getSelectedItemPosition());
		again.mHelpLayout.performClick();
		View back = TestHost.startedBy(again, GuideActivity.class).findViewById(R.id.btnClose);
		TextView title = (TextView) ((ViewGroup) back.getParent()).getChildAt(1);
		TextView system = (TextView) again.mSystemLayout.getChildAt(0);
		assertEquals("设备 帮助 系统", text(main, R.id.maintoolbar_device_text) + " " + title.getText() + " " + system.getText());
		// The application is terminated at the end of this test, after its onCreate was called a
		// second time.
		app.onTerminate();
	}

	/**
	 * For each tab, compares the centre pixel of the drawable decoded from resources with the
	 * image view's bitmap. The selected tab's text must be argb(200, 231, 108, 18), and every
	 * other tab's text must be white.
	 */
	private static void assertSelected(MainActivity main, int selected) {
		for (int i = 0; i < 4; i++) {
			ImageView image = (ImageView) main.findViewById(IMAGE[i]);
			Bitmap expected = BitmapFactory.decodeResource(main.getResources(), i == selected ? PRESSED[i] : NORMAL[i]);
			assertEquals(centre(expected), centre(((BitmapDrawable) image.getDrawable()).getBitmap()));
			int colour = i == selected ? Color.argb(200, 231, 108, 18) : Color.WHITE;
			assertEquals(colour, ((TextView) main.findViewById(TEXT[i])).getCurrentTextColor());
		}
	}

	/**
	 * Clicks the row view at the given position, using the position as id too, then returns the
	 * activity of class cls that the playback screen started.
	 */
	private static <T extends Activity> T open(PlaybackActivity playback, int position, Class<T> cls) {
		ListView list = playback.mPlaybackList;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return TestHost.startedBy(playback, cls);
	}

	/**
	 * Uses integer halves of the size, so a 64x48 bitmap is sampled at (32, 24).
	 */
	private static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

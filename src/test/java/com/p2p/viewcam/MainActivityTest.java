/*
 * Starts the tabbed main screen and checks that its four tabs each host the expected activity,
 * with the main screen as parent. It then sends a full back press and expects exactly one dialog,
 * with neither the main screen nor the current tab finishing.
 */
package com.p2p.viewcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		TestHost.reset();
	}

	@Test
	public void tabsStartTheirActivities() {
		MainActivity main = TestHost.startMain().get();
		assertEquals(4, main.getTabWidget().getTabCount());
		Class<?>[] expected = { DeviceListActivity.class, RealPlayActivity.class, PlaybackActivity.class, MoreActivity.class };
		// Tabs are walked from last to first. The parent check applies to whichever activity is
		// current after TestHost.tab has selected index i.
		for (int i = expected.length - 1; i >= 0; i--) {
			assertEquals(expected[i], TestHost.tab(main, i).getClass());
			assertSame(main, main.getCurrentActivity().getParent());
		}

		// the back key asks once and leaves the screen open
		View screen = main.getWindow().getDecorView();
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestHost.idle(0);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(main.isFinishing() || main.getCurrentActivity().isFinishing());
	}
}

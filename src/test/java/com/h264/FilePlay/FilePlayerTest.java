/*
 * Tests FilePlayer's handle API directly, without any activity. The first test checks that a
 * missing or empty file gets no positive handle and that start, seek and close on handle 0 return
 * negative values. The second test plays a file made by LocalPlaybackTest.record through open,
 * start, pause, seek, resume, stop and close on one handle. It follows playback through the
 * positions the callback reports with type 2.
 */
package com.h264.FilePlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.p2p.viewcam.LocalPlaybackTest;
import com.p2p.viewcam.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FilePlayerTest {

	@Test
	public void missingOrEmptyFileGivesNoHandle() throws Exception {
		FilePlayer player = new FilePlayer();
		File empty = new File(RuntimeEnvironment.getApplication().getFilesDir(), "empty.264");
		empty.createNewFile();
		assertTrue(player.AVOpenFileDecoder("/no/such.264".getBytes()) <= 0);
		assertTrue(player.AVOpenFileDecoder(empty.getPath().getBytes()) <= 0);
		assertTrue(player.AVStartFilePlay(0) < 0);
		assertTrue(player.AVFileSeekPos(0, 50) < 0);
		assertTrue(player.AVCloseFileDecoder(0) < 0);
	}

	@Test
	public void seekLandsOnKeyFrameAndPauseHolds() throws Exception {
		// 60 frames 100 ms apart, key frames at 0 s and 3 s: 90% (5.3 s) lands on the key frame at 3 s
		File f = LocalPlaybackTest.record(new File(RuntimeEnvironment.getApplication().getFilesDir(), "k.264"), 60, 30);
		// The playback callback adds positions while the test reads and clears the list, so a
		// concurrent list is used.
		final List<Integer> pos = new CopyOnWriteArrayList<Integer>();
		FilePlayer player = new FilePlayer();
		player.SetFilePlaybackInterface((u, img, w, h, type, val) -> {
			if (type == 2)
				pos.add(val);
		});
		int h = player.AVOpenFileDecoder(f.getPath().getBytes());
		assertTrue(h > 0);
		player.AVStartFilePlay(h);
		TestHost.waitFor("first frame", () -> !pos.isEmpty());
		player.AVFilePause(h, 1);
		// The 200 ms wait lets a position already on its way arrive before the list is cleared.
		// Any position in the next 800 ms would then come from a player that ignored the pause.
		Thread.sleep(200);
		pos.clear();
		Thread.sleep(800);
		assertTrue("paused player went on: " + pos, pos.isEmpty());
		player.AVFileSeekPos(h, 90);
		player.AVFilePause(h, 0);
		TestHost.waitFor("frame after seek", () -> !pos.isEmpty());
		assertEquals(3, (int) pos.get(0));
		player.AVStopFilePlay(h);
		player.AVCloseFileDecoder(h);
	}
}

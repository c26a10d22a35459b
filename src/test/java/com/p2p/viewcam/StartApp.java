/*
 * Registers one StandInCamera with four channels and a GMT offset of 8 hours, starts MainActivity
 * through TestHost, lays the window out at 480 by 800, draws it into a bitmap of that size and
 * writes it as a PNG.
 */
package com.p2p.viewcam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tutk.IOTC.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/** The start command (README): runs MainActivity in Robolectric beside one stand-in camera and saves the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The camera is only registered here; the app reaches it through its UID and credentials,
		// so they are printed for whoever drives the screen.
		StandInCamera.register("STANDIN0000000001", "admin", "123456", 4, 8);
		System.out.println("Stand-in camera: UID STANDIN0000000001, user admin, password 123456");
		MainActivity main = TestHost.startMain().get();
		View screen = main.getWindow().getDecorView();
		// Measure and layout use exactly the bitmap's 480 by 800, so the drawn view tree fills the
		// bitmap with nothing cut off.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path comes from -Dscreenshot and defaults to target/start.png, relative to the
		// working directory; FileOutputStream throws if the parent folder does not exist.
		String path = System.getProperty("screenshot", "target/start.png");
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + path);
	}
}

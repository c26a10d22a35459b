/*
 * Keeps the latest playback frame in one bitmap that WriteIn fills from RGBA bytes and onDraw
 * scales into the view. WriteIn, ClearDraw and onDraw all lock on the view, so a frame is never
 * drawn while it is being replaced.
 */
package com.p2p.viewcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * Shows one playback picture at a time; frames are RGBA bytes (w*h*4) written from any thread.
 */
public class SingleMonitor extends View {

	private Bitmap mBitmap;
	private final Rect mRect = new Rect();

	public SingleMonitor(Context context) {
		super(context);
	}

	public SingleMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void WriteIn(byte[] rgba, int w, int h) {
		// Empty or short input is ignored; the array must hold at least w*h*4 bytes, one per RGBA
		// channel.
		if (rgba == null || w <= 0 || h <= 0 || rgba.length < w * h * 4)
			return;
		synchronized (this) {
			// The bitmap is reused as long as the frame size stays the same.
			if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h)
				mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba, 0, w * h * 4));
		}
		postInvalidate();
	}

	public void ClearDraw() {
		synchronized (this) {
			mBitmap = null;
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (this) {
			if (mBitmap == null)
				return;
			// fit the picture into the view, keeping its aspect
			int vw = getWidth(), vh = getHeight();
			int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
			// Example: an 800x600 view with a 1280x720 frame compares 576000 against 768000, so
			// the width fills the view, h is 450, and the frame is drawn from y 75 to 525.
			if (vw * bh > vh * bw) {
				int w = vh * bw / bh;
				mRect.set((vw - w) / 2, 0, (vw + w) / 2, vh);
			} else {
				int h = vw * bh / bw;
				mRect.set(0, (vh - h) / 2, vw, (vh + h) / 2);
			}
			canvas.drawBitmap(mBitmap, null, mRect, null);
		}
	}
}

/*
 * Listens to one camera channel at a time: attachCamera registers the view, receiveFrameData keeps
 * the latest bitmap for the matching camera and channel, and deattachCamera unregisters and clears
 * it. The camera, channel and bitmap fields are volatile because frames arrive off the UI thread.
 * mPlay, mBusy, mRec and mFocused are set by VideoContainer and drawn in onDraw.
 */
package com.p2p.viewcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

/**
 * One monitor of a VideoContainer: draws the frames of the attached camera channel, with the
 * focus frame, the record mark and the busy spinner over them.
 */
public class VideoView extends View implements IRegisterIOTCListener {
	volatile MyCamera mCamera;
	volatile int mChannel;
	volatile Bitmap mBitmap;
	boolean mPlay, mBusy, mRec, mFocused;
	private GestureListener mGestureListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private RectF mRect = new RectF();

	public VideoView(Context context) {
		super(context);
	}

	public void setGestureListener(GestureListener listener) {
		mGestureListener = listener;
	}

	public void attachCamera(MyCamera camera, int ch) {
		// The channel is written before the camera, so a frame callback that sees the new camera
		// also sees its channel.
		mChannel = ch;
		mCamera = camera;
		camera.registerIOTCListener(this);
	}

	public void deattachCamera() {
		MyCamera camera = mCamera;
		// The field is cleared before unregistering, so a frame delivered in between fails the
		// camera test in receiveFrameData.
		mCamera = null;
		if(camera != null)
			camera.unregisterIOTCListener(this);
		mBitmap = null;
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(mGestureListener != null)
			mGestureListener.onGestureEvent(ev);
		// Consuming every event keeps the ACTION_UP coming, which VideoContainer needs to tell
		// taps from swipes.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		canvas.drawColor(Color.BLACK);
		Bitmap bmp = mBitmap;
		if(bmp != null) {
			// Example: a 640x360 frame in a 320x240 view scales by 0.5 and is drawn 320x180
			// starting at y 30.
			float scale = Math.min(w / (float) bmp.getWidth(), h / (float) bmp.getHeight());
			float dw = bmp.getWidth() * scale, dh = bmp.getHeight() * scale;
			mRect.set((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
			canvas.drawBitmap(bmp, null, mRect, mPaint);
		}
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mFocused ? 4 : 1);
		mPaint.setColor(mFocused ? Color.GREEN : Color.DKGRAY);
		canvas.drawRect(0, 0, w, h, mPaint);
		if(mRec) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.RED);
			canvas.drawCircle(16, 16, 8, mPaint);
		}
		if(mBusy) {
			float r = Math.min(w, h) / 8f;
			mPaint.setStrokeWidth(4);
			mPaint.setColor(Color.WHITE);
			mRect.set(w / 2f - r, h / 2f - r, w / 2f + r, h / 2f + r);
			// The start angle advances one degree every 3 ms, a full turn about every 1.08 s; the
			// delayed invalidate redraws every 50 ms while mBusy stays true.
			canvas.drawArc(mRect, (SystemClock.uptimeMillis() / 3) % 360, 270, false, mPaint);
			postInvalidateDelayed(50);
		}
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		if(camera == mCamera && avChannel == mChannel) {
			mBitmap = bmp;
			// a frame that raced deattachCamera is not kept
			if(mCamera != camera)
				mBitmap = null;
			postInvalidate();
		}
	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] rgba, int w, int h, int streamIndex, int pts) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}
}

// Replacement of the camera vendor SDK's Camera, written from the app's callers: a session per camera (found by
// UID), channels, IOCTRL routing, MJPEG decoding; every callback comes on this camera's own worker thread.
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Camera {
	public static final int DEFAULT_AV_CHANNEL = 0;

	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_DISCONNECTED = 3;
	public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
	public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
	public static final int CONNECTION_STATE_CONNECT_FAILED = 6;

	private static final int MAX_CHANNELS = 32;
	private static final int SHOW_NONE = 0, SHOW_BITMAP = 1, SHOW_RGB = 2;

	private final CopyOnWriteArrayList<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private final ThreadPoolExecutor mWorker;
	private volatile StandInCamera.Session mSession;
	private final boolean[] mStarted = new boolean[MAX_CHANNELS];
	private final long[] mServiceType = new long[MAX_CHANNELS];
	private final int[] mShow = new int[MAX_CHANNELS];
	private final int[] mStreamIndex = new int[MAX_CHANNELS];
	private final boolean[] mListening = new boolean[MAX_CHANNELS];
	private final boolean[] mMute = new boolean[MAX_CHANNELS];
	private final Bitmap[] mLastFrame = new Bitmap[MAX_CHANNELS];

	private interface Call {
		void on(IRegisterIOTCListener l);
	}

	public Camera() {
		mWorker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
			Thread t = new Thread(r, "IOTC-camera");
			t.setDaemon(true);
			return t;
		});
		mWorker.allowCoreThreadTimeOut(true);
		Arrays.fill(mServiceType, -1);
	}

	private void each(Call c) {
		for (IRegisterIOTCListener l : mListeners)
			c.on(l);
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		mListeners.addIfAbsent(listener);
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		mListeners.remove(listener);
	}

	public void connect(String uid) {
		doConnect(uid);
	}

	public void connect(String uid, String pwd) {
		doConnect(uid);
	}

	private void doConnect(String uid) {
		mWorker.execute(() -> {
			if (mSession != null)
				return;
			each(l -> l.receiveSessionInfo(this, CONNECTION_STATE_CONNECTING));
			StandInCamera device = StandInCamera.find(uid);
			mSession = device == null ? null : device.open(this);
			int code = mSession == null ? CONNECTION_STATE_UNKNOWN_DEVICE : CONNECTION_STATE_CONNECTED;
			each(l -> l.receiveSessionInfo(this, code));
		});
	}

	public void disconnect() {
		mWorker.execute(() -> {
			StandInCamera.Session s = mSession;
			mSession = null;
			if (s != null)
				s.close();
			reset();
		});
	}

	// the stand-in camera dropped the session (it was removed)
	void sessionLost(StandInCamera.Session s) {
		mWorker.execute(() -> {
			if (mSession != s)
				return;
			mSession = null;
			reset();
			each(l -> l.receiveSessionInfo(this, CONNECTION_STATE_DISCONNECTED));
		});
	}

	private synchronized void reset() {
		Arrays.fill(mStarted, false);
		Arrays.fill(mServiceType, -1);
		Arrays.fill(mShow, SHOW_NONE);
		Arrays.fill(mLastFrame, null);
	}

	public void start(int avChannel, String account, String password) {
		mWorker.execute(() -> {
			StandInCamera.Session s = mSession;
			if (s == null || isChannelConnected(avChannel))
				return;
			int code = s.start(avChannel, account, password);
			synchronized (this) {
				mStarted[avChannel] = code == CONNECTION_STATE_CONNECTED;
				if (mStarted[avChannel])
					mServiceType[avChannel] = StandInCamera.SERVICE_TYPE;
			}
			each(l -> l.receiveChannelInfo(this, avChannel, code));
		});
	}

	public void stop(int avChannel) {
		mWorker.execute(() -> {
			StandInCamera.Session s = mSession;
			if (s != null)
				s.stop(avChannel);
			synchronized (this) {
				mStarted[avChannel] = false;
				mServiceType[avChannel] = -1;
				mShow[avChannel] = SHOW_NONE;
				mLastFrame[avChannel] = null;
			}
		});
	}

	public void startShow(int avChannel) {
		show(avChannel, SHOW_BITMAP);
	}

	public void startShow2(int avChannel) {
		show(avChannel, SHOW_RGB);
	}

	public void stopShow(int avChannel) {
		show(avChannel, SHOW_NONE);
	}

	private void show(int avChannel, int mode) {
		mWorker.execute(() -> {
			StandInCamera.Session s = mSession;
			if (s == null || (mode != SHOW_NONE && !isChannelConnected(avChannel)))
				return;
			synchronized (this) {
				mShow[avChannel] = mode;
			}
			s.show(avChannel, mode != SHOW_NONE);
		});
	}

	public synchronized void startListening(int avChannel) {
		mListening[avChannel] = true;
	}

	public synchronized void stopListening(int avChannel) {
		mListening[avChannel] = false;
	}

	public synchronized void SetMute(int avChannel, boolean mute) {
		mMute[avChannel] = mute;
	}

	public synchronized Bitmap Snapshot(int avChannel) {
		Bitmap b = mLastFrame[avChannel];
		return b == null ? null : b.copy(Bitmap.Config.ARGB_8888, false);
	}

	public boolean isSessionConnected() {
		return mSession != null;
	}

	public synchronized boolean isChannelConnected(int avChannel) {
		return mSession != null && mStarted[avChannel];
	}

	public synchronized long getChannelServiceType(int avChannel) {
		return mServiceType[avChannel];
	}

	public synchronized void updateChannelStreamIndex(int avChannel, int streamIndex) {
		mStreamIndex[avChannel] = streamIndex;
	}

	public void sendIOCtrl(int avChannel, int type, byte[] data) {
		mWorker.execute(() -> {
			StandInCamera.Session s = mSession;
			if (s != null && isChannelConnected(avChannel))
				s.ioctrl(avChannel, type, data);
		});
	}

	// from the stand-in camera: an IOCTRL reply
	void deviceIOCtrl(int avChannel, int type, byte[] data) {
		mWorker.execute(() -> {
			if (mSession != null)
				each(l -> l.receiveIOCtrlData(this, avChannel, type, data));
		});
	}

	// from the stand-in camera: a frame, 16-byte header (stream index in byte 4) and MJPEG payload
	void deviceFrame(int avChannel, byte[] head, byte[] data) {
		mWorker.execute(() -> {
			int mode, index;
			synchronized (this) {
				mode = mShow[avChannel];
				index = mStreamIndex[avChannel];
			}
			if (mSession == null || mode == SHOW_NONE || (head[4] & 0xFF) != index)
				return;
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bmp == null)
				return;
			synchronized (this) {
				mLastFrame[avChannel] = bmp;
			}
			if (mode == SHOW_BITMAP) {
				each(l -> l.receiveOriginalFrameData(this, avChannel, head, head.length, data, data.length));
				each(l -> l.receiveFrameData(this, avChannel, bmp));
				return;
			}
			int w = bmp.getWidth(), h = bmp.getHeight();
			int[] px = new int[w * h];
			bmp.getPixels(px, 0, w, 0, 0, w, h);
			byte[] rgba = new byte[px.length * 4];
			for (int i = 0; i < px.length; i++) {
				rgba[4 * i] = (byte) (px[i] >> 16);
				rgba[4 * i + 1] = (byte) (px[i] >> 8);
				rgba[4 * i + 2] = (byte) px[i];
				rgba[4 * i + 3] = (byte) (px[i] >>> 24);
			}
			int pts = (int) ((Packet.byteArrayToInt_Little(head, 12) & 0xFFFFFFFFL) / 1000);
			each(l -> l.receiveRGBData(this, avChannel, rgba, w, h, index, pts));
		});
	}
}

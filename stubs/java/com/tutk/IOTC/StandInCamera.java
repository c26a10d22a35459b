// Stand-in for a physical camera device (not part of the app, not the vendor SDK): an in-process camera that the
// SDK replacement (Camera) reaches by UID. It answers the IOCTRL requests the app sends (808, 816, 928, 8197, 8199,
// 794; 4097 is kept) and streams drawn MJPEG frames, live per channel and from its recordings on playback channels.
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

public class StandInCamera {
	// service type bits (a set bit = not supported): no audio, Wi-Fi, event/record settings, SD format, flip,
	// environment mode, video quality, day/night
	static final long SERVICE_TYPE = 1 | 2 | 32 | 64 | 128 | 256 | 512 | 1024 | 8192 | 32768;
	private static final int[] COLORS = { 0xFF2E7D32, 0xFF1565C0, 0xFFC62828, 0xFFEF6C00, 0xFF6A1B9A, 0xFF00838F };
	private static final Map<String, StandInCamera> sCameras = new HashMap<String, StandInCamera>();

	private final String mUID, mAccount, mPassword;
	private final int mChannels, mGmtDiff;
	private final List<Rec> mRecordings = new ArrayList<Rec>();
	private final Map<Integer, List<byte[]>> mRequests = new HashMap<Integer, List<byte[]>>();
	private final List<Session> mSessions = new ArrayList<Session>();
	private byte mMark48, mMark49;

	private static final class Rec {
		int channel, type;
		long start, end; // device time, seconds (fields read as UTC)
	}

	private StandInCamera(String uid, String account, String password, int channels, int gmtDiffHours) {
		mUID = uid;
		mAccount = account;
		mPassword = password;
		mChannels = channels;
		mGmtDiff = gmtDiffHours;
	}

	public static StandInCamera register(String uid, String account, String password, int channels, int gmtDiffHours) {
		StandInCamera cam = new StandInCamera(uid, account, password, channels, gmtDiffHours);
		synchronized (sCameras) {
			sCameras.put(uid, cam);
		}
		return cam;
	}

	public static void removeAll() {
		List<StandInCamera> all;
		synchronized (sCameras) {
			all = new ArrayList<StandInCamera>(sCameras.values());
			sCameras.clear();
		}
		for (StandInCamera cam : all)
			cam.dropSessions();
	}

	// this camera goes away: its sessions end as lost
	public void remove() {
		synchronized (sCameras) {
			sCameras.remove(mUID, this);
		}
		dropSessions();
	}

	private void dropSessions() {
		List<Session> sessions;
		synchronized (this) {
			sessions = new ArrayList<Session>(mSessions);
		}
		for (Session s : sessions) {
			s.close();
			s.mCam.sessionLost(s);
		}
	}

	static StandInCamera find(String uid) {
		synchronized (sCameras) {
			return sCameras.get(uid);
		}
	}

	public synchronized void addRecording(int channel, int type, Calendar start, Calendar end) {
		Rec r = new Rec();
		r.channel = channel;
		r.type = type;
		r.start = secs(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH),
				start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), start.get(Calendar.SECOND));
		r.end = secs(end.get(Calendar.YEAR), end.get(Calendar.MONTH) + 1, end.get(Calendar.DAY_OF_MONTH),
				end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), end.get(Calendar.SECOND));
		mRecordings.add(r);
	}

	public synchronized List<byte[]> getRequests(int type) {
		List<byte[]> l = mRequests.get(type);
		return l == null ? new ArrayList<byte[]>() : new ArrayList<byte[]>(l);
	}

	public synchronized void setDeviceInfoMark(byte b48, byte b49) {
		mMark48 = b48;
		mMark49 = b49;
	}

	synchronized Session open(Camera cam) {
		Session s = new Session(cam);
		mSessions.add(s);
		return s;
	}

	private synchronized void record(int type, byte[] data) {
		List<byte[]> l = mRequests.get(type);
		if (l == null)
			mRequests.put(type, l = new ArrayList<byte[]>());
		l.add(data.clone());
	}

	private synchronized List<Rec> recordings(int channel, long from, long to) {
		List<Rec> l = new ArrayList<Rec>();
		for (Rec r : mRecordings)
			if (r.channel == channel && r.start <= to && r.end >= from)
				l.add(r);
		l.sort((a, b) -> Long.compare(a.start, b.start));
		return l;
	}

	private static Calendar utc(long secs) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(secs * 1000);
		return c;
	}

	private static long secs(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = utc(0);
		c.set(year, month - 1, day, hour, minute, second);
		return c.getTimeInMillis() / 1000;
	}

	private static long secs(byte[] data, int at) {
		AVIOCTRLDEFs.STimeDay t = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(data, at, at + 8));
		return secs(t.year, t.month, t.day, t.hour, t.minute, t.second);
	}

	private static byte[] timeDay(long secs) {
		Calendar c = utc(secs);
		return AVIOCTRLDEFs.STimeDay.parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK) - 1, c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	private static void putText(byte[] b, int at, String s) {
		byte[] t = s.getBytes();
		System.arraycopy(t, 0, b, at, t.length);
	}

	private static final class Play {
		int channel, pch, index;
		long cur, end;
		boolean paused;
	}

	// one connection from a Camera; frames come from a daemon thread that runs only while something streams
	final class Session {
		final Camera mCam;
		private boolean mOpen = true;
		private Thread mThread;
		private final TreeSet<Integer> mAuthed = new TreeSet<Integer>(), mWanted = new TreeSet<Integer>();
		private final Map<Integer, Play> mPlays = new HashMap<Integer, Play>(); // by camera channel
		private final long mT0 = System.currentTimeMillis();
		private Bitmap mBmp;
		private Canvas mCanvas;
		private Paint mPaint;
		private int mFrame;

		Session(Camera cam) {
			mCam = cam;
		}

		void close() {
			synchronized (this) {
				mOpen = false;
				mPlays.clear();
			}
			synchronized (StandInCamera.this) {
				mSessions.remove(this);
			}
		}

		synchronized int start(int ch, String account, String password) {
			if (!mAccount.equals(account) || !mPassword.equals(password))
				return Camera.CONNECTION_STATE_WRONG_PASSWORD;
			if (ch >= mChannels && playOn(ch) == null)
				return Camera.CONNECTION_STATE_CONNECT_FAILED;
			mAuthed.add(ch);
			kick();
			return Camera.CONNECTION_STATE_CONNECTED;
		}

		synchronized void stop(int ch) {
			mAuthed.remove(ch);
			mWanted.remove(ch);
		}

		synchronized void show(int ch, boolean on) {
			if (on)
				mWanted.add(ch);
			else
				mWanted.remove(ch);
			kick();
		}

		synchronized void ioctrl(int ch, int type, byte[] data) {
			record(type, data);
			if (type == 808) {
				byte[] r = new byte[4 + 8 * mChannels];
				Packet.putInt(r, 0, mChannels);
				for (int i = 0; i < mChannels; i++) {
					Packet.putShort(r, 4 + 8 * i, i);
					Packet.putShort(r, 6 + 8 * i, i);
				}
				reply(ch, 809, r);
			} else if (type == 816) {
				byte[] r = new byte[56];
				putText(r, 0, "StandInCamera");
				putText(r, 16, "StandIn");
				Packet.putInt(r, 32, 0x01000000);
				Packet.putInt(r, 36, mChannels);
				Packet.putInt(r, 40, 1024);
				Packet.putInt(r, 44, 512);
				synchronized (StandInCamera.this) {
					r[48] = mMark48;
					r[49] = mMark49;
				}
				reply(ch, 817, r);
			} else if (type == 928) {
				byte[] r = new byte[268];
				Packet.putInt(r, 0, r.length);
				Packet.putInt(r, 4, 1);
				Packet.putInt(r, 8, mGmtDiff);
				putText(r, 12, String.format("GMT%+03d:00", mGmtDiff));
				reply(ch, 929, r);
			} else if (type == 8197) {
				int camCh = Packet.byteArrayToInt_Little(data, 0);
				int year = (data[4] & 0xFF) | (data[5] & 0xFF) << 8, month = ((data[6] & 0xFF) | (data[7] & 0xFF) << 8) + 1;
				long from = secs(year, month, 1, 0, 0, 0), to = secs(year, month + 1, 1, 0, 0, 0) - 1;
				int bits = 0;
				for (Rec rec : recordings(camCh, from, to))
					for (long d = Math.max(rec.start, from) / 86400; d <= Math.min(rec.end, to) / 86400; d++)
						bits |= 1 << (utc(d * 86400).get(Calendar.DAY_OF_MONTH) - 1);
				byte[] r = new byte[8];
				Packet.putInt(r, 0, camCh);
				Packet.putInt(r, 4, bits);
				reply(ch, 8198, r);
			} else if (type == 8199) {
				int camCh = Packet.byteArrayToInt_Little(data, 0);
				List<Rec> recs = recordings(camCh, secs(data, 4), secs(data, 12));
				int packets = Math.max(1, (recs.size() + 2) / 3);
				for (int p = 0; p < packets; p++) {
					int count = Math.min(3, recs.size() - 3 * p);
					byte[] r = new byte[12 + 24 * count];
					Packet.putInt(r, 0, camCh);
					Packet.putInt(r, 4, recs.size());
					r[8] = (byte) p;
					r[9] = (byte) (p == packets - 1 ? 1 : 0);
					r[10] = (byte) count;
					for (int i = 0; i < count; i++) {
						Rec rec = recs.get(3 * p + i);
						System.arraycopy(timeDay(rec.start), 0, r, 12 + 24 * i, 8);
						System.arraycopy(timeDay(rec.end), 0, r, 20 + 24 * i, 8);
						Packet.putInt(r, 28 + 24 * i, rec.type);
					}
					reply(ch, 8200, r);
				}
			} else if (type == 794) {
				playRecord(ch, data);
			}
		}

		private void playRecord(int ch, byte[] data) {
			int camCh = Packet.byteArrayToInt_Little(data, 0);
			int command = Packet.byteArrayToInt_Little(data, 4), param = Packet.byteArrayToInt_Little(data, 8);
			Play p = mPlays.get(camCh);
			int result = 0;
			if (command == 16) {
				long start = secs(data, 12);
				Calendar c = utc(start);
				c.set(Calendar.DAY_OF_MONTH, data[20]);
				c.set(Calendar.HOUR_OF_DAY, data[21]);
				c.set(Calendar.MINUTE, data[22]);
				c.set(Calendar.SECOND, data[23]);
				if (c.getTimeInMillis() / 1000 < start)
					c.add(Calendar.MONTH, 1);
				long end = c.getTimeInMillis() / 1000;
				List<Rec> recs = recordings(camCh, start, end);
				int pch = Math.max(1, mChannels);
				while (pch < 32 && playOn(pch) != null)
					pch++;
				if (recs.isEmpty() || pch >= 32) {
					result = -1;
				} else {
					p = new Play();
					p.channel = camCh;
					p.pch = pch;
					p.index = param;
					p.cur = Math.max(start, recs.get(0).start);
					p.end = Math.min(end, recs.get(0).end);
					mPlays.put(camCh, p);
					result = pch;
				}
			} else if (p == null) {
				result = -1;
			} else if (command == 0) {
				p.paused = !p.paused;
			} else if (command == 1) {
				mPlays.remove(camCh);
			} else if (command == 6) {
				p.cur = secs(data, 12);
				p.index = param;
			}
			byte[] r = new byte[8];
			Packet.putInt(r, 0, command);
			Packet.putInt(r, 4, result);
			reply(ch, 795, r);
			kick();
		}

		private Play playOn(int pch) {
			for (Play p : mPlays.values())
				if (p.pch == pch)
					return p;
			return null;
		}

		private void reply(int ch, int type, byte[] data) {
			if (mOpen)
				mCam.deviceIOCtrl(ch, type, data);
		}

		private boolean streams(int ch) {
			if (!mAuthed.contains(ch))
				return false;
			if (ch < mChannels)
				return true;
			Play p = playOn(ch);
			return p != null && !p.paused && p.cur <= p.end;
		}

		private boolean streaming() {
			for (int ch : mWanted)
				if (streams(ch))
					return true;
			return false;
		}

		private void kick() {
			if (mThread == null && mOpen && streaming()) {
				mThread = new Thread(this::run, "StandInCamera-" + mUID);
				mThread.setDaemon(true);
				mThread.start();
			}
		}

		private void run() {
			long next = System.currentTimeMillis();
			while (true) {
				synchronized (this) {
					if (!mOpen || !streaming()) {
						mThread = null;
						return;
					}
					tick();
				}
				next += 100;
				try {
					Thread.sleep(Math.max(10, next - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		private void tick() {
			mFrame++;
			for (int ch : mWanted) {
				if (!streams(ch))
					continue;
				if (ch < mChannels) {
					send(ch, 0, System.currentTimeMillis() - mT0, draw(COLORS[ch % COLORS.length], 0xFFFFFFFF, mFrame));
				} else {
					Play p = playOn(ch);
					send(ch, p.index, (p.cur % 86400) * 1000, draw(0xFF202020, COLORS[p.channel % COLORS.length], (int) p.cur));
					p.cur++;
				}
			}
		}

		private byte[] draw(int background, int foreground, int step) {
			if (mBmp == null) {
				mBmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mBmp);
				mPaint = new Paint();
			}
			mCanvas.drawColor(background);
			mPaint.setColor(foreground);
			mCanvas.drawCircle(40 + (step * 8) % 240, 120, 30, mPaint);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			mBmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
			return out.toByteArray();
		}

		private void send(int ch, int index, long timestamp, byte[] jpeg) {
			byte[] head = new byte[16];
			Packet.putShort(head, 0, 0x4F);
			head[2] = 1;
			head[3] = (byte) ch;
			head[4] = (byte) index;
			Packet.putInt(head, 12, (int) timestamp);
			mCam.deviceFrame(ch, head, jpeg);
		}
	}
}

/*
 * Extends the camera base class with a stored name, UID and account credentials, and registers
 * itself as its own listener so it sees control replies. Three message types change its state.
 * Type 809 replaces the stored stream list and starts a channel for each stream. Type 8191 counts
 * motion events. Type 817 sets the validity flag from two payload bytes. The capability queries
 * each test one bit of the channel service type, and a cleared bit means the feature is supported.
 */
package com.p2p.viewcam;

import android.graphics.Bitmap;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MyCamera extends Camera implements IRegisterIOTCListener {

	private String mName;
	private String mUID;
	private String mAcc;
	private String mPwd;

	public boolean bIsValid = true;

	/**
	 * Has 32 slots. A channel index outside 0 to 31 in setChannelUsed or IsChannelUsed throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean[] channels = new boolean[32];
	public int LastAudioMode;

	private int mEventCount = 0;
	public long mTickCount = 0;
	private boolean bIsMotionDetected;

	/**
	 * Generated randomly per instance, not derived from the UID, so two objects for the same
	 * device get different ids.
	 */
	private UUID mUUID = UUID.randomUUID();

	/**
	 * Wrapped in synchronizedList so that each single add, get or clear call is atomic.
	 */
	private List<AVIOCTRLDEFs.SStreamDef> mStreamDefs = Collections.synchronizedList(new ArrayList<AVIOCTRLDEFs.SStreamDef>());

	public MyCamera(String name, String uid, String acc, String pwd) {
		mName = name;
		mUID = uid;
		mAcc = acc;
		mPwd = pwd;
		// Registering itself is what routes this camera's control replies into receiveIOCtrlData
		// below.
		registerIOTCListener(this);
	}

	public void connect(String uid) {
		super.connect(uid);
		mUID = uid;
	}

	public void connect(String uid, String pwd) {
		super.connect(uid, pwd);
		mUID = uid;
	}

	public void disconnect() {
		super.disconnect();
		// Clearing here keeps streams from an earlier session from being reported after a
		// reconnect.
		mStreamDefs.clear();
	}

	public String getUUID() {
		return mUUID.toString();
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getUID() {
		return mUID;
	}

	public String getAccount() {
		return mAcc;
	}

	public void setAccount(String acc) {
		mAcc = acc;
	}

	public String getPassword() {
		return mPwd;
	}

	public void setPassword(String pwd) {
		mPwd = pwd;
	}

	public void resetEventCount() {
		mEventCount = 0;
	}

	public int getEventCount() {
		return mEventCount;
	}

	public boolean isValid() {
		return bIsValid;
	}

	public void setChannelUsed(int nChannel, boolean bUsed) {
		channels[nChannel] = bUsed;
	}

	public boolean IsChannelUsed(int nChannel) {
		return channels[nChannel];
	}

	// 获取设备支持的码流列表
	public AVIOCTRLDEFs.SStreamDef[] getSupportedStream() {
		// Returns a copy, so callers can't modify the stored list through the result.
		AVIOCTRLDEFs.SStreamDef[] result = new AVIOCTRLDEFs.SStreamDef[mStreamDefs.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = mStreamDefs.get(i);
		return result;
	}

	public boolean getAudioInSupported(int avChannel) {
		// The test is inverted: a set bit means the feature is not supported. For example, a
		// service type of 5 (bits 1 and 4 set) makes audio-in and pan-tilt report false and
		// audio-out report true.
		return (getChannelServiceType(avChannel) & 1) == 0;
	}

	public boolean getAudioOutSupported(int avChannel) {
		return (getChannelServiceType(avChannel) & 2) == 0;
	}

	public boolean getPanTiltSupported(int avChannel) {
		return (getChannelServiceType(avChannel) & 4) == 0;
	}

	public boolean getEventListSupported(int avChannel) {
		return (getChannelServiceType(avChannel) & 8) == 0;
	}

	public boolean getPlaybackSupported(int avChannel) {
		return (getChannelServiceType(avChannel) & 16) == 0;
	}

	public boolean getWiFiSettingSupported(int avChannel) {
		return (getChannelServiceType(avChannel) & 32) == 0;
	}

	public boolean getEventSettingSupported(int avChannel) {
		return (getChannelServiceType(avChannel) & 64) == 0;
	}

	public boolean getRecordSettingSupported(int avChannel) {
		return (getChannelServiceType(avChannel) & 128) == 0;
	}

	public boolean getSDCardFormatSupported(int avChannel) {
		return (getChannelServiceType(avChannel) & 256) == 0;
	}

	public boolean getVideoFlipSupported(int avChannel) {
		return (getChannelServiceType(avChannel) & 512) == 0;
	}

	public boolean getEnvironmentModeSupported(int avChannel) {
		return (getChannelServiceType(avChannel) & 1024) == 0;
	}

	// 判断设备是否支持多码流
	public boolean getMultiStreamSupported(int avChannel) {
		return (getChannelServiceType(avChannel) & 2048) == 0;
	}

	public int getAudioOutEncodingFormat(int avChannel) {
		// Returns 141 when bit 4096 is clear and 139 when it is set.
		return (getChannelServiceType(avChannel) & 4096L) == 0 ? 
				141 : 
					139;
	}

	public boolean getVideoQualitySettingSupport(int avChannel) {
		return (getChannelServiceType(avChannel) & 8192) == 0;
	}

	public boolean getDeviceInfoSupport(int avChannel) {
		return (getChannelServiceType(avChannel) & 16384) == 0;
	}

	public boolean getDayorNightSupport(int avChannel) {
		return (getChannelServiceType(avChannel) & 32768) == 0;
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		if (avIOCtrlMsgType == 809) {
			mStreamDefs.clear();
			// The payload is a 4-byte little-endian count followed by 8-byte records. The count is
			// capped at the number of records that actually fit. For example, a 36-byte payload
			// holds (36 - 4) / 8 = 4 records, so a claimed count of 10 becomes 4.
			int num = Packet.byteArrayToInt_Little(data, 0);
			int maxNum = (data.length - 4) / 8;
			if (num > maxNum)
				num = maxNum;
			// Streams are stored and started only for channel 0 when multi-stream is supported.
			// Otherwise the list stays empty because it was cleared above.
			if (avChannel == 0 && getMultiStreamSupported(0)) {
				for (int i = 0; i < num; i++) {
					byte[] buf = new byte[8];
					System.arraycopy(data, i * 8 + 4, buf, 0, 8);
					AVIOCTRLDEFs.SStreamDef streamDef = new AVIOCTRLDEFs.SStreamDef(buf);
					mStreamDefs.add(streamDef);
					// Each stream's channel is started with this camera's stored account and
					// password.
					camera.start(streamDef.channel, mAcc, mPwd);
				}
			}
		} else if (avIOCtrlMsgType == 8191) {
			// The event type is a little-endian int at byte offset 12 of the payload.
			int evtType = Packet.byteArrayToInt_Little(data, 12);
			if (evtType == 1) {
				// Counts only the change from not-detected to detected. Repeated type 1 events
				// with no type 4 in between add just one.
				if (!bIsMotionDetected)
					++mEventCount;
				bIsMotionDetected = true;
			} else if (evtType == 4) {
				bIsMotionDetected = false;
			}
		} else if (avIOCtrlMsgType == 817) {
			// Reads bytes at offsets 48 and 49, so the payload must be at least 50 bytes long. A
			// shorter one throws ArrayIndexOutOfBoundsException.
			if (data[48] == (byte) 90 && data[49] == (byte) 87) {
				bIsValid = true;
			} else {
				bIsValid = false;
			}
		}
	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] data, int typeSize, byte[] infoData, int sizeOfInfoData) {

	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] data, int width, int height, int type, int size) {
	}
	
}

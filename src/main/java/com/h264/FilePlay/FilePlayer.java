/*
 * Wraps a native file player: the native methods open and close a decoder and control play, stop,
 * seek, mute, speed, pause and snapshot, each taking an int index. For frame types I, P or none,
 * FileDisplayOneFrame hands the shared mPixels buffer and the frame size to the listener
 * registered through SetFilePlaybackInterface. Video and audio frame types are dropped.
 */
package com.h264.FilePlay;

import android.util.Log;

public class FilePlayer {
	
	private static final String TAG = "FilePlayer";
	
	/* 无帧类型 */
	private final int FRAMETYPE_NONE = 0;
	/* I 帧 */
	private final int FRAMETYPE_I = 1;
	/* P 帧 */
	private final int FRAMETYPE_P = 2;
	/* 视频帧 */
	private final int FRAMETYPE_VIDEO = 3;
	/* 音频帧 */
	private final int FRAMETYPE_A = 4;
	
	/* 画面数据 */
	public byte[] mPixels;
    /* 音频播放数据 */
    public byte[] mAudio = new byte[4096];
    
    /* 播放回调 */
    public FilePlaybackInterface fc = null;
	
	/* 加载库 */
	static {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("FilePlayer");
    }
	
	/*
	 * 初始化视频解码
	 */
	public native int AVOpenFileDecoder(byte[] data);
	
	/*
	 * 关闭解码
	 */
	public native int AVCloseFileDecoder(int nIndex);
	
	/*
	 * 开始播放
	 */
	public native int AVStartFilePlay(int nIndex);
	
	/*
	 * 停止播放
	 */
	public native int AVStopFilePlay(int nIndex);
	
	/*
	 * 播放跳转
	 */
	public native int AVFileSeekPos(int nIndex, int nTimes);
	
	/*
	 * 设置视频是否声音
	 */
	public native int AVFileSetMute(int nIndex, int nSet);
	
	/*
	 * 设置播放速度
	 */
	public native int AVFileSetSpeed(int nIndex, int nTimes);
	
	/*
	 * 播放暂停
	 */
	public native int AVFilePause(int nIndex, int nTimes);
	
	/*
	 * 拍照
	 */
	public native int AVFileCapture(int nIndex, String sPath);
	
	/*
	 * 显示一帧
	 */
	public void FileDisplayOneFrame(int nUserData, int nFrameType, int pFrame, int nLen, int nWidth, int nHeight, int nType, int nValues) {	
		Log.v(TAG, "nType =" + nType + " nValues = " + nValues);
	    // Only frame types 1, 2 and 0 reach the listener; types 3 and 4 fall through with no
	    // effect.
	    if((nFrameType == FRAMETYPE_I) || (nFrameType == FRAMETYPE_P) || (nFrameType == FRAMETYPE_NONE))
	    {
	    	if (fc != null)
	    	{
	    		// The user data passed on is always 0, and the image is mPixels rather than
	    		// pFrame, so mPixels must already hold the frame when this runs.
	    		fc.FilePlaybackCallback(0, mPixels, nWidth, nHeight, nType, nValues);
	    	}
	   
	    }
	}
	
	/*
	 * 播放回调
	 */
	public void SetFilePlaybackInterface(FilePlaybackInterface FilePlayback)
	{
		// Passing null turns frame delivery off, since FileDisplayOneFrame checks fc before
		// calling it.
		fc = FilePlayback;
	}
}

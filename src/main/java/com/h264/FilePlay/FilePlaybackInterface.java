/*
 * Receives each decoded frame's image buffer, its size and two extra integers.
 */
package com.h264.FilePlay;

public interface FilePlaybackInterface {
	
	/*
	 * 播放回调 
	 */
	public void FilePlaybackCallback(int userData, byte[] abImg, int nWidth, int nHeight, int nType, int nValues);// 播放处理函数

}

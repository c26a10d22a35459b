/*
 * Holds the start time, end time and a type value for one remote file entry.
 */
package com.p2p.viewcam;

import com.tutk.IOTC.AVIOCTRLDEFs;

public class RemoteFileInfo {
	private static final String TAG = "RemoteFileInfo";

	public AVIOCTRLDEFs.STimeDay starttime;
	public AVIOCTRLDEFs.STimeDay endtime;
	public int type;
	
	
}

package com.p2p.viewcam;

/** skeleton */
public class DeviceInfo {
	public String UID;
	public String UUID;
	public String NickName;
	public String Status;
	public String View_Account;
	public String View_Password;
	public int ChannelIndex;
}

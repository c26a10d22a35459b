package com.p2p.viewcam;

/**
 * One device of the devices tab; UUID is that of its MyCamera.
 */
public class DeviceInfo {
	public String UID;
	public String UUID;
	public String NickName;
	public String Status;
	public String View_Account;
	public String View_Password;
	public int ChannelIndex;

	/**
	 * The arguments come as uuid, nickname, uid, which is not the field order.
	 */
	public DeviceInfo(String uuid, String nickName, String uid, String acc, String pwd, String status, int channelIndex) {
		UUID = uuid;
		NickName = nickName;
		UID = uid;
		View_Account = acc;
		View_Password = pwd;
		Status = status;
		ChannelIndex = channelIndex;
	}
}

/*
 * Holds one row of a two-level list of cameras and their channels: an id, title, detail text,
 * parent id, level and expanded flag. The camera object and the channel number are attached after
 * construction through setCamera and SetChannel.
 */
package com.p2p.viewcam;

/**
 * A row of the camera/channel tree: a camera (level 0) or one of its channels (level 1).
 */
public class DeviceSelectListItem {
	public MyCamera camera;

	private String mId;
	private String mTitle;
	private String mDetail;
	private boolean mHasParent;
	private boolean mHasChild;
	private String mParent;
	private int mLevel;
	private boolean mExpanded;
	/**
	 * Stays 0 until SetChannel is called.
	 */
	private int mChannel;

	public DeviceSelectListItem(String id, String title, String detail, boolean hasParent, boolean hasChild, String parent, int level, boolean expanded) {
		mId = id;
		mTitle = title;
		mDetail = detail;
		mHasParent = hasParent;
		mHasChild = hasChild;
		// For a channel row, parent is the camera UID, as ShowCamera builds it.
		mParent = parent;
		mLevel = level;
		mExpanded = expanded;
	}

	public void setCamera(MyCamera cam) {
		camera = cam;
	}

	public void SetChannel(int channel) {
		mChannel = channel;
	}

	public int GetChannel() {
		return mChannel;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDetail() {
		return mDetail;
	}

	public String getParent() {
		return mParent;
	}

	public boolean isHasChild() {
		return mHasChild;
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public void setExpanded(boolean expanded) {
		mExpanded = expanded;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		mLevel = level;
	}
}

package com.p2p.viewcam;

/** skeleton */
public class DeviceSelectListItem {
	public MyCamera camera;

	public DeviceSelectListItem(String id, String title, String detail, boolean hasParent, boolean hasChild, String parent, int level, boolean expanded) {
	}

	public void setCamera(MyCamera camera) { this.camera = camera; }
	public void SetChannel(int channel) { }
	public int GetChannel() { return 0; }
	public String getId() { return null; }
	public String getTitle() { return null; }
	public String getDetail() { return null; }
	public String getParent() { return null; }
	public boolean isHasChild() { return false; }
	public boolean isExpanded() { return false; }
	public void setExpanded(boolean expanded) { }
	public int getLevel() { return 0; }
	public void setLevel(int level) { }
}

package com.p2p.viewcam;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** skeleton */
public class DeviceListActivity extends Activity {
	public static List<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();
	public static List<DeviceSelectListItem> autoAddList = new ArrayList<DeviceSelectListItem>();
	public static boolean autoAdd = false;
}

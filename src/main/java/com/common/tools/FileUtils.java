package com.common.tools;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** skeleton */
public class FileUtils {
	public FileUtils(Context context) { }
	public int getCount() { return 0; }
	public Map<String, Object> getAt(int index) { return new HashMap<String, Object>(); }
	public void setCheckState(int index, boolean checked) { }
	public void SelectAll() { }
	public void Inverse() { }
	public int getSelCount() { return 0; }
	public void deleteSelectItems() { }
}

/*
 * Builds an in-memory list of the regular files in the folder named by the calling activity's
 * record_path extra, sorted by name. Each file gets one map holding its filename, modification
 * time, formatted size, absolute path and a select flag stored as the string "true" or "false".
 * The other methods read and flip those flags by row index and delete the flagged files.
 */
package com.common.tools;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The files of the folder named by the activity's extra record_path, sorted by name, with a select flag per row.
 */
public class FileUtils {

	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	public FileUtils(Context context) {
		// The context must be an Activity, since the folder comes from its intent; a missing extra
		// or an unlistable folder leaves the list empty.
		String path = ((Activity) context).getIntent().getStringExtra("record_path");
		File[] files = path == null ? null : new File(path).listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (File f : files) {
			if (!f.isFile())
				continue;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("filename", f.getName());
			map.put("info", sdf.format(new Date(f.lastModified())));
			map.put("size", Formatter.formatFileSize(context, f.length()));
			map.put("path", f.getAbsolutePath());
			map.put("select", "false");
			mData.add(map);
		}
	}

	public int getCount() {
		return mData.size();
	}

	public Map<String, Object> getAt(int i) {
		return mData.get(i);
	}

	public void setCheckState(int i, boolean b) {
		mData.get(i).put("select", String.valueOf(b));
	}

	public void SelectAll() {
		for (Map<String, Object> map : mData)
			map.put("select", "true");
	}

	public void Inverse() {
		for (Map<String, Object> map : mData)
			map.put("select", String.valueOf(!"true".equals(map.get("select"))));
	}

	public int getSelCount() {
		int n = 0;
		for (Map<String, Object> map : mData)
			if ("true".equals(map.get("select")))
				n++;
		return n;
	}

	/* 删除选中的文件 */
	public void deleteSelectItems() {
		// Walks from the end so removing row i does not shift the rows that are still to be
		// checked.
		for (int i = mData.size() - 1; i >= 0; i--) {
			if ("true".equals(mData.get(i).get("select"))) {
				new File(mData.get(i).get("path").toString()).delete();
				mData.remove(i);
			}
		}
	}
}

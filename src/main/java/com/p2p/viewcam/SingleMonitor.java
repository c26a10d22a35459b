package com.p2p.viewcam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** skeleton */
public class SingleMonitor extends View {
	public SingleMonitor(Context context, AttributeSet attrs) { super(context, attrs); }
	public void WriteIn(byte[] rgba, int width, int height) { }
	public void ClearDraw() { }
}

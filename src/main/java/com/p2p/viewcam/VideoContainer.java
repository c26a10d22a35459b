package com.p2p.viewcam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/** skeleton */
public class VideoContainer extends ViewGroup {
	public VideoContainer(Context context, AttributeSet attrs) { super(context, attrs); }
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) { }
	public void SetActivity(RealPlayActivity activity) { }
	public void LoadViews() { }
	public void SetInitMode(int mode) { }
	public void setViewPager(MyViewPager viewPager) { }
	public VideoView GetMonitor(int index) { return null; }
	public int GetFocusChannel() { return 0; }
	public void SetPlayState(int index, boolean playing) { }
	public void SetBusyState(int index, boolean busy) { }
	public void SetRecState(int index, boolean recording) { }
	public void SetPtzState(boolean ptz) { }
}

/*
 * Owns four VideoView monitors built by LoadViews and lays them out in a square grid of
 * sqrt(mMode) columns, hiding the extra ones. Touch events from each monitor come back through a
 * GestureListener tagged with that monitor's index. mFocus marks the focused monitor; a tap moves
 * it, and a tap on an idle monitor starts DeviceSelectActivity from the RealPlayActivity given to
 * SetActivity. Play, busy and record flags are posted to the main looper before they reach a
 * monitor.
 */
package com.p2p.viewcam;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * The live-view grid: four VideoView monitors (2x2 in mode 4). A tap focuses a view and, when it
 * plays nothing, asks DeviceSelectActivity what to play there; with PTZ on, a swipe on the
 * focused view moves the camera.
 */
public class VideoContainer extends ViewGroup {
	private RealPlayActivity mActivity;
	private MyViewPager mViewPager;
	private VideoView[] mMonitors = new VideoView[4];
	private int mMode = 4;
	private int mFocus = 0;
	private boolean mbPtz = false;
	private float mDownX, mDownY;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public VideoContainer(Context context) {
		super(context);
	}

	public VideoContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// A page's container becomes the activity's current one before its page starts to play.
	public void SetActivity(RealPlayActivity activity) {
		mActivity = activity;
		activity.mVideoContainer = this;
	}

	public void setViewPager(MyViewPager viewPager) {
		mViewPager = viewPager;
	}

	public void LoadViews() {
		removeAllViews();
		for(int i=0;i<4;i++) {
			final int n = i;
			mMonitors[i] = new VideoView(getContext());
			mMonitors[i].setGestureListener(new GestureListener() {
				@Override
				public void onGestureEvent(MotionEvent ev) {
					OnGesture(n, ev);
				}
			});
			addView(mMonitors[i]);
		}
		// mFocus survives a reload, so the same index is focused again.
		mMonitors[mFocus].mFocused = true;
	}

	public void SetInitMode(int mode) {
		mMode = mode;
		requestLayout();
	}

	public VideoView GetMonitor(int i) {
		return mMonitors[i];
	}

	public int GetFocusChannel() {
		return mFocus;
	}

	public void SetPtzState(boolean bPtz) {
		mbPtz = bPtz;
		// With PTZ on, the pager stops scrolling so horizontal swipes reach the monitors.
		if(mViewPager != null)
			mViewPager.setScrollable(!bPtz);
	}

	// The three state setters below are called from RealPlayActivity's worker thread too.
	public void SetPlayState(final int i, final boolean b) {
		// Posting to the main looper keeps the flag change and the invalidate on the UI thread
		// whatever thread calls; i must be 0 to 3, and LoadViews must have run.
		mHandler.post(new Runnable() {
			public void run() {
				mMonitors[i].mPlay = b;
				mMonitors[i].invalidate();
			}
		});
	}

	public void SetBusyState(final int i, final boolean b) {
		mHandler.post(new Runnable() {
			public void run() {
				mMonitors[i].mBusy = b;
				mMonitors[i].invalidate();
			}
		});
	}

	public void SetRecState(final int i, final boolean b) {
		mHandler.post(new Runnable() {
			public void run() {
				mMonitors[i].mRec = b;
				mMonitors[i].invalidate();
			}
		});
	}

	private void OnGesture(int n, MotionEvent ev) {
		if(ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		} else if(ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// Movement within the touch slop on both axes counts as a tap.
			if(Math.abs(dx) <= slop && Math.abs(dy) <= slop)
				OnTap(n);
			else if(mbPtz && n == mFocus) {
				// The larger axis picks the command: a left swipe sends 3, right 6, up 1 and down
				// 2, passed to PtzControl together with 8 and 0.
				int cmd = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 3 : 6) : (dy < 0 ? 1 : 2);
				mActivity.PtzControl(n, cmd, 8, 0);
			}
		}
	}

	private void OnTap(int n) {
		mMonitors[mFocus].mFocused = false;
		mMonitors[mFocus].invalidate();
		mFocus = n;
		mMonitors[n].mFocused = true;
		mMonitors[n].invalidate();
		// Only an idle monitor opens the picker, with its index as "view_number" and request code
		// 0.
		if(!mMonitors[n].mPlay) {
			Intent intent = new Intent(mActivity, DeviceSelectActivity.class);
			intent.putExtra("view_number", n);
			mActivity.startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// The height is three quarters of the width unless the parent's spec limits it; for
		// example, 1080 wide gives 810, and mode 4 then gives cells of 540 by 405.
		int h = resolveSize(w * 3 / 4, heightMeasureSpec);
		setMeasuredDimension(w, h);
		int cols = (int) Math.sqrt(mMode);
		for(int i=0;i<getChildCount();i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w / cols, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h / cols, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cols = (int) Math.sqrt(mMode);
		int w = (r - l) / cols, h = (b - t) / cols;
		for(int i=0;i<getChildCount();i++) {
			// Example in mode 4: child 3 lands in column 1, row 1. Children past mMode get an
			// empty rectangle, so mode 1 shows only child 0.
			if(i < mMode)
				getChildAt(i).layout(i % cols * w, i / cols * h, i % cols * w + w, i / cols * h + h);
			else
				getChildAt(i).layout(0, 0, 0, 0);
		}
	}
}

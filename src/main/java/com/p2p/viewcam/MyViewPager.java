/*
 * A ViewPager whose swiping can be turned off with setScrollable. While it is off, the pager
 * neither takes touches away from its children nor pages in response to them.
 */
package com.p2p.viewcam;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {

	private boolean mAllowScroll = true;

	public MyViewPager(Context context) {
		super(context);

	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		try {
			// While scrolling is disabled, returns true to consume the touch without paging. An
			// IllegalArgumentException from the base handling is caught and logged, and the method
			// then returns false.
			return mAllowScroll ? super.onTouchEvent(ev) : true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false while disabled leaves every touch to the child views.
		return mAllowScroll ? super.onInterceptTouchEvent(ev) : false;
	}

	public boolean ismAllowScroll() {
		return mAllowScroll;
	}

	public void setScrollable(boolean allowScroll) {
		this.mAllowScroll = allowScroll;
	}

}

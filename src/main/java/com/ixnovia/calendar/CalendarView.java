/*
 * Draws a month grid as a vertical stack: a header row with previous and next buttons around a
 * year-month title, a row of week-day names, and six rows of seven day cells. The buttons and the
 * day cells share one click listener, which either moves the shown month or records the selected
 * date, then redraws through updateCalendar and reports to the optional UpdateCalendarInterface.
 * Recording marks come from mRecordTimeInfo, which is read again on each redraw.
 */
package com.ixnovia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p2p.viewcam.R;

import java.util.Calendar;

/**
 * Month calendar: title with previous/next month, week day names, and the days; days with
 * recordings (mRecordTimeInfo) are marked, a tapped day is selected. Months are 1-based.
 */
public class CalendarView extends LinearLayout {

	/**
	 * Marks for one month: bit n-1 of nDayBits set means day n has recordings, counted only while
	 * nYear and nMonth match the shown month.
	 */
	public static class RecordTimeInfo {
		public int nYear;
		public int nMonth;
		public int nDayBits;
	}

	public RecordTimeInfo mRecordTimeInfo = new RecordTimeInfo();

	private UpdateCalendarInterface mUpdateCalendarInterface;
	private TextView mtvTitle;
	private Button mBtnPrev;
	private final TextView[] mDays = new TextView[42];
	private int mYear, mMonth;
	private int mSelYear, mSelMonth, mSelDay;

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the two header arrows are Buttons and the day cells are plain TextViews, so
			// this test tells a month step from a day tap.
			if (v instanceof Button) {
				mMonth += (v == mBtnPrev) ? -1 : 1;
				// Example: stepping back from January (1) gives 0, which wraps to December of the
				// previous year.
				if (mMonth < 1) {
					mMonth = 12;
					mYear--;
				} else if (mMonth > 12) {
					mMonth = 1;
					mYear++;
				}
				updateCalendar();
				if (mUpdateCalendarInterface != null)
					mUpdateCalendarInterface.UpdateCalendar(mYear, mMonth);
				return;
			}
			// Cells outside the shown month carry tag 0, so taps on them are ignored.
			int day = (Integer) v.getTag();
			if (day == 0)
				return;
			mSelYear = mYear;
			mSelMonth = mMonth;
			mSelDay = day;
			updateCalendar();
			if (mUpdateCalendarInterface != null)
				mUpdateCalendarInterface.SelectDay(mYear, mMonth, day, isMarked(day));
		}
	};

	public CalendarView(Context context) {
		super(context);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so one is added here and subtracted again in
		// updateCalendar.
		mMonth = c.get(Calendar.MONTH) + 1;

		LinearLayout head = new LinearLayout(context);
		mBtnPrev = new Button(context);
		mBtnPrev.setText("<");
		mBtnPrev.setOnClickListener(mOnClickListener);
		Button next = new Button(context);
		next.setText(">");
		next.setOnClickListener(mOnClickListener);
		mtvTitle = new TextView(context);
		mtvTitle.setGravity(Gravity.CENTER);
		mtvTitle.setTextColor(Color.WHITE);
		mtvTitle.setTextSize(18);
		head.addView(mBtnPrev);
		head.addView(mtvTitle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		head.addView(next);
		addView(head);

		int[] names = { R.string.Sun, R.string.Mon, R.string.Tue, R.string.Wed,
				R.string.Thu, R.string.Fri, R.string.Sat };
		LinearLayout row = null;
		// Indices -7 to -1 build the week-day name row and 0 to 41 build the day cells; a new row
		// starts every seven views, which gives seven rows.
		for (int i = -7; i < 42; i++) {
			if ((i + 7) % 7 == 0) {
				row = new LinearLayout(context);
				addView(row);
			}
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(0, 12, 0, 12);
			if (i < 0) {
				tv.setText(names[i + 7]);
				tv.setTextColor(Color.LTGRAY);
			} else {
				mDays[i] = tv;
				tv.setOnClickListener(mOnClickListener);
			}
			row.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		updateCalendar();
	}

	public void SetUpdateCalendarInterface(UpdateCalendarInterface updateCalendar) {
		mUpdateCalendarInterface = updateCalendar;
	}

	private boolean isMarked(int day) {
		return mRecordTimeInfo.nYear == mYear && mRecordTimeInfo.nMonth == mMonth
				&& ((mRecordTimeInfo.nDayBits >> (day - 1)) & 1) != 0;
	}

	public void updateCalendar() {
		mtvTitle.setText(String.format("%04d-%02d", mYear, mMonth));
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(mYear, mMonth - 1, 1);
		// Offset of the 1st from the Sunday column: for a month starting on Wednesday, DAY_OF_WEEK
		// is 4, so first is 3 and cell 3 shows day 1. Forty-two cells fit any month, since at most
		// six leading blanks plus 31 days is 37.
		int first = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int count = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < mDays.length; i++) {
			int day = i - first + 1;
			boolean in = day >= 1 && day <= count;
			TextView tv = mDays[i];
			tv.setTag(in ? day : 0);
			tv.setText(in ? String.valueOf(day) : "");
			boolean marked = in && isMarked(day);
			tv.setTextColor(marked ? Color.rgb(0xff, 0x52, 0x52) : Color.WHITE);
			tv.setTypeface(null, marked ? Typeface.BOLD : Typeface.NORMAL);
			// The highlight shows only while the selected year and month are the ones on screen.
			boolean sel = in && day == mSelDay && mMonth == mSelMonth && mYear == mSelYear;
			tv.setBackgroundColor(sel ? Color.rgb(0x15, 0x65, 0xc0) : Color.TRANSPARENT);
		}
	}
}

package com.ixnovia.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** skeleton */
public class CalendarView extends LinearLayout {
	public static class RecordTimeInfo {
		public int nYear;
		public int nMonth;
		public int nDayBits;
	}

	public RecordTimeInfo mRecordTimeInfo = new RecordTimeInfo();

	public CalendarView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void updateCalendar() { }
	public void SetUpdateCalendarInterface(UpdateCalendarInterface updateCalendar) { }
}

/*
 * Calendar callbacks: one to query a month, one when a day is selected or cleared.
 */
package com.ixnovia.calendar;

public interface UpdateCalendarInterface {
	
	/*
	 * 查询月历 
	 */
	public void UpdateCalendar(int year, int month);
	
	/*
	 * 选择某天 
	 */
	public void SelectDay(int year, int month, int day, boolean bSelect);

}

/*
 * A SimpleTimeZone tied to one year that also keeps its own copy of its DST start and end rule, so
 * it can turn that rule into concrete dates for that year. The rule constructors hand the rule
 * both to the superclass, which drives offsets and inDaylightTime, and to setRules for the copy.
 * The no-rule constructor leaves the copy at zeros. getDSTType uses the superclass rules to tell
 * whether a date in DST still lies on the expected day of month.
 */
package com.melsalix.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

public class MySimpleTimeZone extends SimpleTimeZone {

	private static final long serialVersionUID = 1L;
	public	static final int NOT_EXIST = 	-0x1;
	public 	static final int OVERLAP = 		-0x2;
	
	private int year;
	
	/**
	 * Copies of the rule fields, filled only by setRules; the superclass keeps its own private
	 * ones.
	 */
	private int startMonth;	
	private int startDay;
	private int startDayOfWeek;
	private int startTime;
	
	private int endMonth;
	private int endDay;
	private int endDayOfWeek;
	private int endTime;
	
	public MySimpleTimeZone(int year, int rawOffset, String ID) {
		super(rawOffset, ID);
		this.setYear(year);
	}

	public MySimpleTimeZone(int year, int rawOffset, String ID,
		int startMonth,
		int startDay, int startDayOfWeek, int startTime, 
		int endMonth, 
		int endDay, int endDayOfWeek, int endTime, 
		int dstSavings) {
		
		super(
			rawOffset, ID, 
			startMonth,
			startDay,  startDayOfWeek,  startTime,		
			endMonth,		
			endDay,  endDayOfWeek,  endTime, 
			dstSavings);
		
		this.setRules(startMonth, startDay, startDayOfWeek, startTime, endMonth,
				endDay, endDayOfWeek, endTime);


		this.setYear(year);
	}

	public MySimpleTimeZone(int year, int rawOffset, String ID,
			int startMonth, 
			int startDay, int startDayOfWeek, int startTime, 
			int startTimeMode, 
			int endMonth, 
			int endDay, int endDayOfWeek, int endTime,
			int endTimeMode,
			int dstSavings) {
		
		super(
			rawOffset, ID, 
			startMonth,
			startDay,  startDayOfWeek,  startTime,
			startTimeMode, 
			endMonth,		
			endDay,  endDayOfWeek,  endTime, 
			endTimeMode,
			dstSavings);
		
		this.setRules(startMonth, startDay, startDayOfWeek, startTime, endMonth,
				endDay, endDayOfWeek, endTime);
	
		this.setYear(year);
	}
	
	private void setRules(
			int startMonth, 
			int startDay, int startDayOfWeek, int startTime, 
			int endMonth, 
			int endDay, int endDayOfWeek, int endTime) {
		this.startMonth = startMonth;
		this.startDay = startDay;
		this.startDayOfWeek = startDayOfWeek;
		this.startTime = startTime;
		this.endMonth = endMonth;
		this.endDay = endDay;
		this.endDayOfWeek = endDayOfWeek;
		this.endTime = endTime;
	}
		
	/**
	 * Builds midnight of startDay in startMonth of the stored year in the JVM default zone, not in
	 * this zone, then adds startTime. For example, month 2, day 10 and 7200000 give March 10 at
	 * 02:00.
	 */
	public Date getDstStartDate() {
		GregorianCalendar gc = new GregorianCalendar(this.getYear(), startMonth, startDay);	
		gc.add(Calendar.MILLISECOND, startTime);
		return gc.getTime();			
	}
	
	public Date getDstEndDate() {
		GregorianCalendar gc = new GregorianCalendar(this.getYear(), endMonth, endDay);
		gc.add(Calendar.MILLISECOND, endTime);
		return gc.getTime();						
	}
	
	/**
	 * Time of day in milliseconds at which DST starts, as passed to the constructor; it is not a
	 * full date.
	 */
	public long getDstStartTime() {
		return startTime;
	}
	
	public long getDstEndTime() {
		return endTime;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}	
	
	/**
	 * Returns NOT_EXIST when date falls in DST and its day of month in this zone differs from day,
	 * and 0 otherwise. Outside DST, or for a zone without DST, the result is 0.
	 */
	public int getDSTType(Date date, int day) {
		int type = 0;
		
		if(useDaylightTime() && inDaylightTime(date)) {
			Calendar cal = Calendar.getInstance(this);
			cal.setTime(date);
			if(cal.get(Calendar.DAY_OF_MONTH) != day) {
				type = NOT_EXIST;
			}
		}
		return type;
	}


}

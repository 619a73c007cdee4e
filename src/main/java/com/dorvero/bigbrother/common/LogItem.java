/*
 * Builds one display-ready log entry from a sequence number, a millisecond timestamp and a
 * dot-separated raw record. The timestamp is formatted in the time zone of the calendar
 * ITX.mytzman supplies, the record is split into four fields, and LogMapperForIPX or LogMapper
 * turns them into a channel and message text.
 */
package com.dorvero.bigbrother.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogItem {
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	private int no;
	private long milliseconds;
	private String dateTime;
	
	private String ch;
	private String logData;
	
	public LogItem(int no, long milliseconds, String rawLog) {
		this.no = no;
		this.milliseconds = milliseconds;
		
		// Time to datetimestring
		Calendar calendar = ITX.mytzman.getCalendar(milliseconds);
		calendar.setTimeInMillis(milliseconds);
		// The formatter takes the calendar's zone, so dateTime shows that zone's wall-clock time
		// instead of the JVM default zone's.
		sdf.setTimeZone(calendar.getTimeZone());
		this.dateTime = sdf.format(calendar.getTime());
		
		// raw log data format: 1.2.3.4
		String[] result    = null;
		String rawCode     = null;
		String rawCh       = null;
		String rawSubCode  = null;
		String rawLogData  = null;
		
		if (rawLog != null) {
			result = rawLog.split("\\.", 4);
			if (result.length == 4) {
				rawCode     = result[0];
				rawCh       = result[1];
				rawSubCode  = result[2];
				rawLogData  = result[3];
			}
		}
		
		// The model string picks the mapper; either one receives the fields even when they are
		// null.
		if (ITX.infoModel.contains("IPX")) {
			LogMapperForIPX logMapper = new LogMapperForIPX(rawCode, rawCh, rawSubCode, rawLogData);
			this.ch      = logMapper.getCh();
			this.logData = logMapper.getLogData();
		} else {
			LogMapper logMapper = new LogMapper(rawCode, rawCh, rawSubCode, rawLogData);
			this.ch      = logMapper.getCh();
			this.logData = logMapper.getLogData();
		}
	}

	public int getNo() {
		return no;
	}

	public long getMilliseconds() {
		return milliseconds;
	}

	public String getCh() {
		return ch;
	}

	public String getDateTime() {
		return dateTime;
	}
	
	public String getLogData() {
		return logData;
	}
	
}

/*
 * Holds a list of per-year time zones built from a key/value map and picks the one that matches an
 * instant's year. The map constructor runs parseDst, which reads tz_idx, tz_name and count, then
 * turns every key starting with data into a MySimpleTimeZone with or without a DST rule. Lookups
 * by instant or by year scan that list in insertion order, and getTimezone falls back to a
 * zero-offset zone. getCalendar and isDateAmongDST build on that lookup, and the object moves
 * between Android components as a Parcelable, with the list written as one serialized value.
 */
package com.melsalix.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class MyTimeZoneManager implements Parcelable {
	private int 	tzIdx;
	private String 	tzName;
	private int 	count;
	private int		offset;
	/**
	 * Entries follow the map's key iteration order; when two entries share a year, lookups return
	 * the first.
	 */
	ArrayList<MySimpleTimeZone> tzarr = new ArrayList<MySimpleTimeZone>();

	
	public MyTimeZoneManager(Map<String, String> map) {
		super();
		parseDst(map);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order tzIdx, tzName, count, list must match the reads in the Parcel constructor;
	 * offset is not carried.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeInt(this.tzIdx);
		dest.writeString(this.tzName);
		dest.writeInt(this.count);
		dest.writeSerializable(this.tzarr);
	}

	public static final Parcelable.Creator<MyTimeZoneManager> CREATOR = new Parcelable.Creator<MyTimeZoneManager>() {
		public MyTimeZoneManager createFromParcel(Parcel in) {
			return new MyTimeZoneManager(in);
		};

		public MyTimeZoneManager[] newArray(int size) {
			return new MyTimeZoneManager[size];
		};
	};
	
	public MyTimeZoneManager(Parcel in) {
		super();
		tzIdx 	= in.readInt();
		tzName  = in.readString();
		count 	= in.readInt();
		// Unchecked cast that assumes the serialized value is the list written by writeToParcel.
		tzarr 	= (ArrayList<MySimpleTimeZone>) in.readSerializable();
	}

	public MyTimeZoneManager() {
		super();
	}
	
	/**
	 * Converts H:M:S or H:M to milliseconds; for example 02:30 gives (2*3600+30*60)*1000 =
	 * 9000000. A single field yields 0, and any unparsable number yields -1.
	 */
	private int str2ms(String str) {
		String[] retval = str.split(":");
		int time = 0;
		try {
			if(retval.length > 2) {
				time = Integer.parseInt(retval[0]) * 3600;
				time += Integer.parseInt(retval[1]) * 60;
				time += Integer.parseInt(retval[2]);
			} else if (retval.length == 2) {
				time = Integer.parseInt(retval[0]) * 3600;
				time += Integer.parseInt(retval[1]) * 60;			
			}
			time *= 1000;
		} catch (Exception e) {
			return(-1);
		}
		return(time);
	}		
	
	private void parseTZ(String tz_name, String tz_offset) {		
		tz_name.length();
	}
	
	private void parseDSTtime(String dst_time) {
		String [] slist = null;
		String [] sdate = null;
		String [] edate = null;
		Calendar cal2 = null;
		
		String sep = ",";
		slist = dst_time.split(sep);
		
		
		sep = "\\/";
		sdate = slist[0].split(sep);
		edate = slist[1].split(sep);		

		cal2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal2.set(cal2.DAY_OF_YEAR, Integer.parseInt(sdate[0].substring(2)));
		cal2.add(cal2.MILLISECOND, str2ms(sdate[1]));
		
		cal2.get(cal2.MONTH);
		cal2.get(cal2.DAY_OF_MONTH);
		cal2.get(cal2.MILLISECOND);

		cal2.set(cal2.DAY_OF_YEAR, Integer.parseInt(edate[0].substring(2)));
		cal2.add(cal2.HOUR, Integer.parseInt(edate[1].substring(2)));
		
		cal2.get(cal2.MONTH);
		cal2.get(cal2.DAY_OF_MONTH);
		cal2.get(cal2.MILLISECOND);
		
	}

	/**
	 * Nothing is parsed when count is 0, and a missing tz_idx or count makes parseInt throw. A
	 * data value with five comma-separated fields is read as year,std,dst,start,end for a DST
	 * entry; any other field count is read as year,std.
	 */
	private void parseDst(Map<String, String> map) {
		this.tzIdx 		= Integer.parseInt(map.get("tz_idx"));
		this.tzName 	= map.get("tz_name");
		this.count 		= Integer.parseInt(map.get("count"));	
		Iterator<String> iterator = map.keySet().iterator();
		String key;		
		
		MySimpleTimeZone tz = null;
		
		if(this.count == 0) {
			return;
		}

		while(iterator.hasNext()) {
			key = iterator.next();
			if(key.startsWith("data")) {
				try {
					String str = URLDecoder.decode(map.get(key), "UTF-8");					
					String[] p = str.split(",");					
					
					int year = Integer.parseInt(p[0]);					
					if (p.length == 5) {// DST
						// parse 'std tz'
						int idx = p[1].length() - 8;
						// The offset is the last eight characters as HH:MM:SS, with its sign just
						// before them, and the sign is inverted. For example, EST+05:00:00 gives
						// idx 4, sign '+', 18000000, hence -18000000, and the name EST.
						boolean neg = (p[1].charAt(idx-1) == '-');
						int i = str2ms(p[1].substring(idx));
						int std_tz = neg ? i : -i;
						
						// parse 'dst tz'
						int dstIdx = p[2].length() - 8;
						neg = (p[2].charAt(dstIdx-1) == '-');
						i = str2ms(p[2].substring(dstIdx));
						int dst_tz = neg ? i : -i;
						
						// DST savings is the difference of the two offsets; for example
						// EDT+04:00:00 gives -14400000, minus -18000000, which is 3600000.
						int ms = dst_tz - std_tz;
						
						this.tzName = p[1].substring(0, idx-1);
						
						String [] sdate = null;
						String [] edate = null;
						Calendar cal2 = null;
						int i_std_tz2, i_dst_tz2;
						String sep = "\\/";
						sdate = p[3].split(sep);
						edate = p[4].split(sep);		

						cal2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						cal2.set(cal2.YEAR, year);
						// Dates look like "xxNNN/H:M[:S]"; the first two characters are skipped
						// and NNN is a day of year, resolved in GMT against the entry's year.
						cal2.set(cal2.DAY_OF_YEAR, Integer.parseInt(sdate[0].substring(2)));
						// Only month and day come from the calendar; the time of day after the
						// slash is converted separately by str2ms.
						i_std_tz2 = str2ms(sdate[1]);
						int startMonth = cal2.get(cal2.MONTH);
						int startDay   = cal2.get(cal2.DAY_OF_MONTH);

						cal2.set(cal2.DAY_OF_YEAR, Integer.parseInt(edate[0].substring(2)));
						i_dst_tz2 = str2ms(edate[1]);
						int endDay   = cal2.get(cal2.DAY_OF_MONTH);
						int endMonth = cal2.get(cal2.MONTH);
						// A dayOfWeek of 0 makes SimpleTimeZone treat startDay and endDay as exact
						// days of the month.
						tz = new MySimpleTimeZone(
								year, std_tz, this.tzName,
								
								startMonth, 
								startDay,   0, i_std_tz2,
								endMonth,
								endDay,   0, i_dst_tz2,
								ms);
					} else {// NO DST
						int idx = p[1].length() - 8;
						boolean neg = (p[1].charAt(idx-1) == '-');
						int i = str2ms(p[1].substring(idx));
						int rawOffset = neg ? i : -i;						
						
						this.tzName = p[1].substring(0, idx-1);
						
						this.tzarr.add(new MySimpleTimeZone(year, rawOffset, this.tzName));						
						// The continue matters because tz may still hold an earlier DST entry,
						// which the add below would store a second time.
						continue;
					}
					if(tz != null)
						this.tzarr.add(tz);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private int getoffsetFromName (String tzFormat) {
		String arr[] = tzFormat.split(" ");
		if(arr.length == 2) {
			boolean neg = (arr[0].charAt(3) == '-');
			int i = str2ms(arr[0].substring(4));
			return (neg ? i : -i);
		} else {
			return 0;
		}
	}
	
	/**
	 * Unlike getTimezone, this returns null when no entry has the year. With count 0 it returns a
	 * zero-offset zone of year 0.
	 */
	public MySimpleTimeZone getTimezoneByYear(int year) {
		if(this.count == 0) {
			return new MySimpleTimeZone(0, 0, this.tzName);
		}		

		for(MySimpleTimeZone tz : this.tzarr) {
			if(tz.getYear() == year) {
				return tz;
			}
		}
		return null;
	}	
	
	/**
	 * The year is taken in GMT, so an instant near New Year picks the entry for its GMT year. A
	 * null name defaults to EST. With count 0 or no matching year, the result has offset 0 under
	 * that name, whatever the name says.
	 */
	public MySimpleTimeZone getTimezone(long ms) {
		if(this.tzName == null)
			this.tzName = "EST";

		if(this.count == 0) {
			return new MySimpleTimeZone(0, 0, this.tzName);
		}
		
		Iterator<MySimpleTimeZone> it = this.tzarr.iterator();
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(ms);
		int yr = cal.get(cal.YEAR);
		while(it.hasNext()) {
			MySimpleTimeZone tz = it.next();
			if(tz.getYear() == yr) {
				return tz;
			}
		}
		
		return new MySimpleTimeZone(0, 0, this.tzName);
	}
	
	public Calendar getCalendar(long ms) {
		Calendar c;
		
		MySimpleTimeZone tz = this.getTimezone(ms);

		if(tz.inDaylightTime(new Date(ms))) {
			tz.getDSTSavings();
		}
		
		// The calendar carries the chosen zone, so its fields read as local time for ms.
		c = Calendar.getInstance(tz);
		c.setTimeInMillis(ms);		
		return c;
	}
	
	/**
	 * Local midnight of the day that contains ms, in the zone chosen for ms.
	 */
	private long getStartofDay(long ms) {
		Calendar cal = Calendar.getInstance(getTimezone(ms));	
		cal.setTimeInMillis(ms);
		cal.set(cal.get(Calendar.YEAR), 
				cal.get(Calendar.MONTH), 
				cal.get(Calendar.DAY_OF_MONTH), 
				0, 
				0, 
				0);
		return cal.getTimeInMillis();
	}
	
	/**
	 * True when the DST status at local start of day differs from the status 24 hours later, that
	 * is, when a transition happens within that span.
	 */
	public boolean isDateAmongDST(long ms) {
		MySimpleTimeZone tz = this.getTimezone(ms);
		
		long st = getStartofDay(ms);
		Date today = new Date(st);	
		Date tomorrow = new Date(st + MS_IN_A_DAY);
		if (tz.inDaylightTime(today) != tz.inDaylightTime(tomorrow)) {
			// and today is daylight time but tomorrow is standard time
			// or vice versa
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 86400000 fits in int arithmetic before it is widened to long.
	 */
	final static long MS_IN_A_DAY = 24 * 60 * 60 * 1000;	
}

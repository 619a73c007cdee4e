/*
 * Turns one raw device log record (an event type code, an input value, a description sub-code and
 * a user name) into a readable English sentence, all inside the constructor. The constructor walks
 * an if-else chain on the event type. Many branches then choose a phrase by the sub-code, either
 * inline or through private helpers that map the sub-code to a fixed string. Where the input is a
 * zero-based channel number, it is turned into one-based text and kept for getCh, while getLogData
 * returns the sentence. Codes with no matching branch leave the sentence null.
 */
package com.dorvero.bigbrother.common;

import java.util.HashMap;

/**
 * Both fields are written only by the constructor and only read afterwards through the getters, so
 * an instance does not change once built.
 */
public class LogMapperForIPX {
	
	/**
	 * One-based channel number as text, set only by events 14 to 18, 23, 24 and 30; it stays null
	 * for every other event and whenever the input is not all digits.
	 */
	private String ch = null;
	/**
	 * The finished message; it stays null for a null or unlisted event type (26, 27 and anything
	 * above 30 have no branch) and for any sub-code a branch does not list.
	 */
	private String logData = null;
	
	/**
	 * The meaning of input and userName depends on the event: input may be a channel, a storage
	 * code, an address or a free value, and for event 30 userName carries the VCA code instead of
	 * a user.
	 */
	public LogMapperForIPX(String eventType, String input, String desc, String userName) {
		HashMap<String, String> vcaMap;
		StringBuilder vcaStr;
		String tempVCA;
		int tempCh;
		
		// Only eventType is null-checked here; the branches below call equals on desc or input, so
		// those must be non-null whenever the branch reads them.
		if(eventType == null) {
			logData = null;
		}else if (eventType.equals("0")) {
			logData = "System start";
		}else if (eventType.equals("1")) {
			logData = "System shutdown";
		}else if (eventType.equals("2")) {
			logData = "Abnormal shutdown is detected";
		}else if (eventType.equals("3")) {
			logData = "System is recovered during start up";
		}else if (eventType.equals("4")) {
			logData = "The system time is changed by " + userName;
		}else if (eventType.equals("5")) {
			logData = "The system firmware is upgraded by " + userName;
		}else if (eventType.equals("6")) {
			logData = "Disks are formatted by " + userName;
		}else if (eventType.equals("7")) {
			logData = "Disk check is performed by " + userName;
		}else if (eventType.equals("8")) {
			// The helper's label already ends in a colon and space, so desc "1" with user "admin"
			// gives "LOCAL LOG ON : SEARCH :  opened by admin"; an unlisted desc puts the word
			// null in the text instead of failing.
			logData = "LOCAL LOG ON : " + getLogOnOffLog(desc) + " opened by " + userName;
		}else if (eventType.equals("9")) {
			logData = "LOCAL LOG OFF : " + getLogOnOffLog(desc)  + " closed by " + userName;
		}else if (eventType.equals("10")) {
			logData = "REMOTE LOG ON : " + getLogOnOffLog(desc) + " log on from " + userName;
		}else if (eventType.equals("11")) {
			logData = "REMOTE LOG OFF : " + getLogOnOffLog(desc) + " log off from "+ userName;
		}else if (eventType.equals("12")) {
			// The helper returns a prefix and the user name is appended here; for an unlisted desc
			// the helper returns null and the message begins with the word null.
			logData = getRecordSetupChangeLog(desc) + userName;
		}else if (eventType.equals("13")) {
			//System Setup Changed
			logData = getSystemSetupChangeLog(desc, userName);
		}else if (eventType.equals("14")) {
			// The input is parsed here without the isNumeric guard used by later events, so a
			// non-digit or out-of-range input throws NumberFormatException out of the constructor;
			// input "0" becomes channel "1".
			if (desc.equals("1")) {
				ch = Integer.toString(Integer.valueOf(input) +1);
				logData = "An Alarm signal is detected on " + ch;
			}else if (desc.equals("0")) {
				ch = Integer.toString(Integer.valueOf(input) +1);
				logData = "An Alarm signal " + ch + " is returned to nomal state";
			}
		}else if (eventType.equals("15")) {
			// With the guard, input "3" gives ch "4", but "-1" or "cam" fails the digit test and
			// ch stays null, so the message shows null. An all-digit value larger than the int
			// range passes the test yet still makes Integer.valueOf throw.
			if(isNumeric(input)){
				ch = Integer.toString(Integer.valueOf(input) +1);
			}
			if (desc.equals("1")) {
				logData = "A motion event is detected on " + ch;
			}else if (desc.equals("0")) {
				logData = "A motion event of " + ch + " is returned to normal state ";
			}
		}else if (eventType.equals("16")) {
			if(isNumeric(input)){
				ch = Integer.toString(Integer.valueOf(input) +1);
			}
			logData = "A video-loss is detected on " + ch;
		}else if (eventType.equals("17")) {
			if(isNumeric(input)){
				ch = Integer.toString(Integer.valueOf(input) +1);
			}
			logData = "A video-in of " + ch + " is returned to normal state";
		}else if (eventType.equals("18")) {
			if(isNumeric(input)) {
				ch = Integer.toString(Integer.valueOf(input) +1);
			}
			// Sub-codes 0, 1 and 2 select the tamper kind; any other value leaves logData null
			// even though ch has been set.
			if (desc.equals("0")) {
				logData = " Tamper Detected " + ch + " : REDIRECTION";
			}else if (desc.equals("1")) {
				logData = " Tamper Detected " + ch + " : BLOCKAGE";
			}else if (desc.equals("2")) {
				logData = " Tamper Detected " + ch + " : DEFOCUSING";
			}
		}else if (eventType.equals("19")) {
			// Storage codes "0" and "1" are replaced by INTERNAL or EXTERNAL; any other input is
			// shown as given. Only the local parameter is reassigned.
			if (input.equals("0")) {
				input = "INTERNAL";
			}else if (input.equals("1")) {
				input = "EXTERNAL";
			}
			
			if (desc.equals("0")) {
				logData = "S.M.A.R.T. warning is detected on " + input;
			}else if (desc.equals("1")) {
				logData = "S.M.A.R.T. WARNING : " + input + " STORAGE"; 
			}
		}else if (eventType.equals("20")) {
			if (input.equals("0")) {
				input = "INTERNAL";
			}else if (input.equals("1")) {
				input = "EXTERNAL";
			}
			
			// Sub-codes 0 and 6 to 9 describe the whole system and ignore the translated input.
			if (desc.equals("0")) {
				logData = "No Disk";
			}else if (desc.equals("1")) {
				logData = "New HDD disk is added in " + input;
			}else if (desc.equals("2")) {
				logData = "New HDD disk is added in " + input;
			}else if (desc.equals("3")) {
				logData = "I/O interfaces occured an error in " + input;
			}else if (desc.equals("4")) {
				logData = "HDD UNC error is detected in " + input;
			}else if (desc.equals("5")) {
				logData = "HDD UNC error is recovered in " + input;
			}else if (desc.equals("6")) {
				logData = "Storage space is exhausted";
			}else if (desc.equals("7")) {
				logData = "Disk write mode is changed to Limit mode";
			}else if (desc.equals("8")) {
				logData = "Disk write mode is changed to Overwrite mode";
			}else if (desc.equals("9")) {
				logData = "Disk write mode is changed to the Write once mode";
			}
		}else if (eventType.equals("21")) {
			if (input.equals("0")) {
				input = "INTERNAL";
			}else if (input.equals("1")) {
				input = "EXTERNAL";
			}
			
			// Here the message uses the translated input, so storage codes 0 and 1 are shown as
			// INTERNAL or EXTERNAL.
			logData = "The " + input + " disk is full";
		}else if (eventType.equals("22")) {
			if (input.equals("0")) {
				input = "INTERNAL";
			}else if (input.equals("1")) {
				input = "EXTERNAL";
			}
			
			logData = "Overwriting is started in " + input;
		}else if (eventType.equals("23")) {
			if(isNumeric(input)){
				ch = Integer.toString(Integer.valueOf(input) +1);
			}
			// Example: input "1" and desc "2" give ch "2" and the message "Camera 2 starts motion
			// recording"; event 24 builds the same text with "stops".
			logData = getRecordLog(desc, ch, true);
		}else if (eventType.equals("24")) {
			if(isNumeric(input)){
				ch = Integer.toString(Integer.valueOf(input) +1);
			}
			logData = getRecordLog(desc, ch, false);
		}else if (eventType.equals("25")) {
			// Here input is shown unchanged with no channel offset, and its role changes with the
			// sub-code: a recipient, a user, a reading, a range or a port.
			if (desc.equals("0")) {
				logData = "An email is sent to " + input;
			}else if (desc.equals("1")) {
				logData = "Burning is started(" + input + ")";
			}else if (desc.equals("2")) {
				logData = "Burning is stopped(" + input + ")";
			}else if (desc.equals("3")) {
				logData = "Restoring to factory default is performed by " + input;
			}else if (desc.equals("4")) {
				logData = "The system data are saved by " + input;
			}else if (desc.equals("5")) {
				logData = "The system data are loaded by " + input;
			}else if (desc.equals("6")) {
				logData = "No video input is detected on " + input;
			}else if (desc.equals("7")) {
				logData = "Failure in CPU fan";
			}else if (desc.equals("8")) {
				logData = "Current RPM of CPU fan : " + input;
			}else if (desc.equals("9")) {
				logData = "Failure in system fan";
			}else if (desc.equals("10")) {
				logData = "Current RPM of system fan : " + input;
			}else if (desc.equals("11")) {
				logData = "Problem with CPU termperature";
			}else if (desc.equals("12")) {
				logData = "Current CPU temperature : " + input;
			}else if (desc.equals("13")) {
				logData = "Problem with system temperature";
			}else if (desc.equals("14")) {
				logData = "Current system termperature: " + input;
			}else if (desc.equals("15")) {
				logData = "RTC battery fail";
			}else if (desc.equals("16")) {
				logData = "Fail to synchronize the system time with NTP server";
			}else if (desc.equals("17")) {
				logData = "System time is synchronized with NTP server";
			}else if (desc.equals("18")) {
				logData = input + " is failed to log on to system";
			}else if (desc.equals("19")) {
				logData = "All windows are automatically closed by auto-logout";
			}else if (desc.equals("20")) {
				logData = "The system timezone is changed to " + input;
			}else if (desc.equals("21")) {
				logData = "The system language is changed to " + input;
			}else if (desc.equals("22")) {
				logData = "The data is reserved(" + input + ")";
			}else if (desc.equals("23")) {
				logData = "The reserved data is removed.(" + input + ")";
			}else if (desc.equals("24")) {
				logData = "POE FAIL.(" + input + ")";
			}else if (desc.equals("25")) {
				// Sub-code 25 yields an empty message, not null, so it can be told apart from an
				// unlisted sub-code.
				logData = "";
			}else if (desc.equals("26")) {
				logData = "Erased range : (" + input + ")";
			}
		}else if (eventType.equals("28")) {
			// Network and camera link events show input exactly as received, with no plus one,
			// unlike the channel events above.
			if (desc.equals("0")) {
				logData = "The WAN port is connected";
			}else if (desc.equals("1")) {
				logData = "The WAN port is disconnected";
			}else if (desc.equals("2")) {
				logData = "The LAN port is connected";
			}else if (desc.equals("3")) {
				logData = "The LAN port is disconnected";
			}else if (desc.equals("4")) {
				logData = "Camera " + input + " is linked";
			}else if (desc.equals("5")) {
				logData = "The camera " + input + " is unlinked";
			}else if (desc.equals("6")) {
				logData = "Camera connection " + input + " is time-out";
			}else if (desc.equals("7")) {
				logData = "Unknown device is detected in port " + input;
			}else if (desc.equals("8")) {
				logData = "IP address " + input + " conflicted";
			}else if (desc.equals("9")) {
				logData = "IP address is changed to " + input;
			}else if (desc.equals("10")) {
				logData = "The IP address " + input + " is allocated from DHCP server";
			}else if (desc.equals("11")) {
				logData = "The IP address " + input + " is reallocated from DHCP server";
			}else if (desc.equals("12")) {
				logData = "Fail to get an IP address from DHCP server";
			}else if (desc.equals("13")) {
				logData = "Detected network attack";
			}else if (desc.equals("14")) {
				logData = "Detected DNS error";
			}else if (desc.equals("15")) {
				logData = "Detected gateway error";
			}else if (desc.equals("16")) {
				logData = "Fail to update DDNS information";
			}else if (desc.equals("17")) {
				logData = "Detected WAN connection failure";
			}else if (desc.equals("18")) {
				logData = "Fail to send e-mail transmission";
			}else if (desc.equals("19")) {
				logData = "Fail to get time from NTP server";
			}else if (desc.equals("20")) {
				logData = "The remote user " + input + " failed to log on";
			}
		}else if (eventType.equals("29")) {
			// IP camera status events follow the same pattern, with input printed as given after
			// the phrase picked by the sub-code.
			if (desc.equals("0")) {
				logData = "IP camera device is ready on " + input;
			}else if (desc.equals("1")) {
				logData = "IP camera device is disconnected from " + input;
			}else if (desc.equals("2")) {
				logData = "Reset IP camera " + input;
			}else if (desc.equals("3")) {
				logData = "Unknown devices is detected on " + input;
			}else if (desc.equals("4")) {
				logData = "IP camera connection is failed on " + input;
			}else if (desc.equals("5")) {
				logData = "IP camera logon is failed on " + input;
			}else if (desc.equals("6")) {
				logData = "IP camera configuration is failed on " + input;
			}else if (desc.equals("7")) {
				logData = "Unsupported camera is detected on " + input;
			}else if (desc.equals("8")) {
				logData = "No response from IP camera " + input;
			}else if (desc.equals("9")) {
				logData = "No marked RTP packet " + input;
			}else if (desc.equals("10")) {
				logData = "RTSP sync corrupted on " + input;
			}else if (desc.equals("11")) {
				logData = "Temporal memory shortage " + input;
			}else if (desc.equals("12")) {
				logData = "Temporal cmem shortage " + input;
			}else if (desc.equals("13")) {
				logData = "Incompensable from system time " + input;
			}else if (desc.equals("14")) {
				logData = "Abnormal timestamp is detected " + input;
			}else if (desc.equals("15")) {
				logData = "Packet loss " + input;
			}else if (desc.equals("16")) {
				logData = "Frame loss " + input;
			}
		}else if (eventType.equals("30")) {
			// No isNumeric guard applies, so input must be decimal digits that fit an int, or
			// NumberFormatException escapes. The message uses tempCh, and ch holds the same
			// one-based value for getCh.
			tempCh = Integer.parseInt(input);
			tempCh++;
			ch = Integer.toString(Integer.valueOf(input) +1);
			// The lookup map is rebuilt on each event-30 construction and is discarded afterwards.
			vcaMap = new HashMap<String, String>();
			vcaStr = new StringBuilder();
			// Keys are single-bit values, but lookup is an exact string match, so a combined code
			// such as "3" is not split into its bits and resolves to the fallback text.
			vcaMap.put("1","VCA Positive direction");
			vcaMap.put("2","VCA Negative direction");
			vcaMap.put("16","VCA Enter");
			vcaMap.put("32","VCA Exit");
			vcaMap.put("64","VCA Stopped");
			vcaMap.put("128","VCA Abandoned");
			vcaMap.put("256","VCA Removed Removed");
			vcaMap.put("512","VCA Loitering");
			vcaMap.put("1024","VCA Fall");
			vcaMap.put("16384","VCA Counter");
			vcaMap.put("32768","VCA Camera tamper");
			vcaMap.put("default","VCA etc");
			
			// unknown VCA codes fall back to the "default" entry
			vcaStr.append("VCA").append(" : A").append("VCA").append(" event on camera#").append(tempCh).append(" : ");
			// Example: input "2" and userName "512" produce "VCA : AVCA event on camera#3 : VCA
			// Loitering"; a null userName also misses the map and takes the fallback.
			tempVCA = vcaMap.get(userName);
			if(tempVCA == null) {
				tempVCA = vcaMap.get("default");
			}
			vcaStr.append(tempVCA);
			
			logData = vcaStr.toString();
		}
	}

	/**
	 * Returns null for events that do not set a channel, or when the input failed the digit check.
	 */
	public String getCh() {
		return ch;
	}

	/**
	 * Null means the event type or sub-code matched no branch; an empty string is returned only
	 * for event 25, sub-code 25.
	 */
	public String getLogData() {
		return logData;
	}
	
	// if the String is number type, return ture. 문자이면 false를 리턴한다 
	private boolean isNumeric(String str) {
		// Starts true and becomes false at the first non-digit, so "007" passes while "12a" and
		// "-5" do not. Null and empty strings are rejected before the loop.
		boolean isNumber = true;
		int len;

		if (str == null || str.equals("")) {
			return false;
		}

		len = str.length();

		for (int i=0; i<len; i++) {
			if (Character.isDigit(str.charAt(i)) == false) {
				isNumber = false;
				break;
			}
		}

		return isNumber;
	}
	
	/**
	 * Maps sub-codes 0 to 4 to the screen area being opened or closed, each ending in a colon and
	 * space; null or any other value returns null, and the caller concatenates that into its text.
	 */
	private String getLogOnOffLog(String desc) {
		String log = null;
		
		if (desc != null) {
			if (desc.equals("0")) {
				log = "LIVE DISPLAY : ";
			}else if (desc.equals("1")) {
				log = "SEARCH : ";
			}else if (desc.equals("2")) {
				log = "ARCHIVING : ";
			}else if (desc.equals("3")) {
				log = "SYSTEM SETUP : "; 
			}else if (desc.equals("4")) {
				log = "RECORD SETUP : ";
			}
		}
		return log;
	}

	/**
	 * Returns only a prefix for the caller to append the user name to, so codes 18 and 19 end in a
	 * colon and space rather than "by". The listed codes are 0, 7 and 14 to 23, and every other
	 * value returns null.
	 */
	private String getRecordSetupChangeLog(String desc) {
		String log = null;
		
		if (desc != null) {
			if (desc.equals("0")) {
				log = "RECORD SETUP CHANGED : Record mode is changed by ";
			}else if (desc.equals("7")) {
				log = "RECORD SETUP CHANGED : The parameter of panic record is changed by ";
			}else if (desc.equals("14")) {
				log = "RECORD SETUP CHANGED : The parameter of continuous record is changed by ";
			}else if (desc.equals("15")) {
				log = "RECORD SETUP CHANGED : The schedule of continuous record is changed by ";
			}else if (desc.equals("16")) {
				log = "RECORD SETUP CHANGED : The parameter of alarm record is changed by ";
			}else if (desc.equals("17")) {
				log = "RECORD SETUP CHANGED : The schedule of alarm record is changed by ";
			}else if (desc.equals("18")) {
				log = "RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD PARAMETER : ";
			}else if (desc.equals("19")) {
				log = "RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD SCHEDULE : ";
			}else if (desc.equals("20")) {
				log = "RECORD SETUP CHANGED : The parameter of motion record is changed by ";
			}else if (desc.equals("21")) {
				log = "RECORD SETUP CHANGED : The schedule of motion record is changed by ";
			}else if (desc.equals("22")) {
				log = "RECORD SETUP CHANGED : The parameter of network streaming is changed by ";
			}else if (desc.equals("23")) {
				log = "RECORD SETUP CHANGED : The schedule of network streaming is changed by ";
			}
		}
		return log;
	}

	/**
	 * Builds the full sentence including the user name. Codes 8, 11, 12, 14, 23, 30 and 45, like
	 * any value above 49, return null. Codes 48 and 49 omit the SYSTEM SETUP CHANGED prefix.
	 */
	private String getSystemSetupChangeLog(String desc, String userName) {
		String log = null;
		
		if (desc != null) {
			if (desc.equals("0")) {
				log = "SYSTEM SETUP CHANGED : The camera title is changed by " + userName;
			}else if (desc.equals("1")) {
				log = "SYSTEM SETUP CHANGED : CAMERA COLOR  : " + userName;
			}else if (desc.equals("2")) {
				log = "SYSTEM SETUP CHANGED : CAMERA PTZ : " + userName;
			}else if (desc.equals("3")) {
				log = "SYSTEM SETUP CHANGED : CAMERA OSD : " + userName;
			}else if (desc.equals("4")) {
				log = "SYSTEM SETUP CHANGED : The alarm sensor configuration is changed by " + userName;
			}else if (desc.equals("5")) {
				log = "SYSTEM SETUP CHANGED : The video-loss event configuration is changed by " + userName;
			}else if (desc.equals("6")) {
				log = "SYSTEM SETUP CHANGED : The motion event configuration is changed by " + userName;
			}else if (desc.equals("7")) {
				log = "SYSTEM SETUP CHANGED : STORAGE EVENT : " + userName;
			}else if (desc.equals("9")) {
				log = "SYSTEM SETUP CHANGED : EVENT ACTION ALRAM OUT : " + userName;
			}else if (desc.equals("10")) {
				log = "SYSTEM SETUP CHANGED : EVENT ACTION E-MAIL NOTIFICATION : " + userName;
			}else if (desc.equals("13")) {
				log = "SYSTEM SETUP CHANGED : EVENT ACTION BUZZER : " + userName;
			}else if (desc.equals("15")) {
				log = "SYSTEM SETUP CHANGED : DISLAY MAIN DISPLAY : " + userName;
			}else if (desc.equals("16")) {
				log = "SYSTEM SETUP CHANGED : DISPLAY SPOT1# : " + userName;
			}else if (desc.equals("17")) {
				log = "SYSTEM SETUP CHANGED : DISPLAY SPOT2# : " + userName;
			}else if (desc.equals("18")) {
				log = "SYSTEM SETUP CHANGED : DISPLAY SPOT3# : " + userName;
			}else if (desc.equals("19")) {
				log = "SYSTEM SETUP CHANGED : DISPLAY SPOT4# : " + userName;
			}else if (desc.equals("20")) {
				log = "SYSTEM SETUP CHANGED : The audio configuration is changed by " + userName;
			}else if (desc.equals("21")) {
				log = "SYSTEM SETUP CHANGED : The user data is changed by " + userName;
			}else if (desc.equals("22")) {
				log = "SYSTEM SETUP CHANGED : The user group data is changed by " + userName;
			}else if (desc.equals("24")) {
				log = "SYSTEM SETUP CHANGED : The email configuration is changed by " + userName;
			}else if (desc.equals("25")) {
				log = "SYSTEM SETUP CHANGED : " +userName +" opened the system information";
			}else if (desc.equals("26")) {
				log = "SYSTEM SETUP CHANGED : The date/time configuration is changed by " + userName;
			}else if (desc.equals("27")) {
				log = "SYSTEM SETUP CHANGED : " +userName +" opened the information of the disk";
			}else if (desc.equals("28")) {
				log = "SYSTEM SETUP CHANGED : The covert configuration is changed by " + userName;
			}else if (desc.equals("29")) {
				log = "SYSTEM SETUP CHANGED : The motion detecting configuration is changed by " + userName;
			}else if (desc.equals("31")) {
				log = "SYSTEM SETUP CHANGED : The system management configuration is changed by " + userName;
			}else if (desc.equals("32")) {
				log = "SYSTEM SETUP CHANGED : CAMERA AUDIO MAPPING : " + userName;
			}else if (desc.equals("33")) {
				log = "SYSTEM SETUP CHANGED : The OSD configuration is changed by " + userName;
			}else if (desc.equals("34")) {
				log = "SYSTEM SETUP CHANGED : The monitor configuration is changed by " + userName;
			}else if (desc.equals("35")) {
				log = "SYSTEM SETUP CHANGED : The buzzer configuration is changed by " + userName;
			}else if (desc.equals("36")) {
				log = "SYSTEM SETUP CHANGED : The control device configuration is changed by " + userName;
			}else if (desc.equals("37")) {
				log = "SYSTEM SETUP CHANGED : The configuration for auto-logout is changed by " + userName;
			}else if (desc.equals("38")) {
				log = "SYSTEM SETUP CHANGED : The IP configuration is changed by " + userName;
			}else if (desc.equals("39")) {
				log = "SYSTEM SETUP CHANGED : The DDNS configuration is changed by " + userName;
			}else if (desc.equals("40")) {
				log = "SYSTEM SETUP CHANGED : The camera image configuration is changed by " + userName;
			}else if (desc.equals("41")) {
				log = "SYSTEM SETUP CHANGED : The display sequence configuration is changed by " + userName;
			}else if (desc.equals("42")) {
				log = "SYSTEM SETUP CHANGED : The text-in device configuration is changed by " + userName;
			}else if (desc.equals("43")) {
				log = "SYSTEM SETUP CHANGED : The S.M.A.R.T. configuration is changed by " + userName;
			}else if (desc.equals("44")) {
				log = "SYSTEM SETUP CHANGED : The S.M.A.R.T. configuration is changed by " + userName;
			}else if (desc.equals("46")) {
				log = "SYSTEM SETUP CHANGED : The event configuration for notifying is changed by " + userName;
			}else if (desc.equals("47")) {
				log = "SYSTEM SETUP CHANGED : The alarm out configuration is changed by " + userName;
			}else if (desc.equals("48")) {
				log = " The live layout configuration is changed by" + userName;
			}else if (desc.equals("49")) {
				log = " The tamper configuration is changed by " + userName;
			}
		}
		return log;
	}

	/**
	 * The ch parameter shadows the field and is used only in the text, so a null value prints as
	 * null. The flag chooses "starts" or "stops", and code 3 returns a fixed phrase that uses
	 * neither the channel nor the direction.
	 */
	private String getRecordLog(String desc, String ch, boolean isRecording) {
		String ing = "starts";
		
		if (!isRecording) {
			ing = "stops";
		}
		String log = null;
		if (desc != null) {
			if (desc.equals("0")) {
				log = "Camera " + ch + " " + ing + " continuous recording";
			}else if (desc.equals("1")) {
				log = "Camera " + ch + " " + ing + " alarm recording";
			}else if (desc.equals("2")) {
				log = "Camera " + ch + " " + ing + " motion recording";
			}else if (desc.equals("3")) {
				log = "U.EVT. RECORDING ";
			}else if (desc.equals("4")) {
				log = "Camera " + ch + " " + ing + " panic recording";
			}
		}
		return log;
	}
}

/*
 * Turns the four fields of a raw log record (code, channel, sub-code, data) into readable text,
 * all inside the constructor. The code picks a branch, and many branches use the sub-code,
 * directly or through the private lookup helpers, to choose a phrase. Branches that need a camera
 * or sensor number shift the channel from zero-based to one-based, and only those branches write
 * the ch field that getCh returns. A null code or a code with no branch leaves the message null,
 * as do unmatched sub-codes in codes 15, 25, 28 and 29. Callers read both results through the
 * getters after construction.
 */
package com.dorvero.bigbrother.common;

import java.util.HashMap;

public class LogMapper {

	/**
	 * Stays null unless a branch converts a channel number; the constructor's ch parameter shadows
	 * this field, so plain ch means the raw value.
	 */
	private String ch = null;
	private String logData = null;
	/**
	 * Written only by code 15, to hold the ON or OFF word.
	 */
	private String onOff;
	
	public String getCh() {
		return this.ch;
	}
	
	public String getLogData() {
		return this.logData;
	}
	
	/**
	 * All four arguments may be null when the raw record lacked four dot-separated fields; the
	 * null-code test comes first, so such records end with a null message and channel.
	 */
	public LogMapper(String code,
			         String ch,
			         String subCode, 
			         String data) {
		
		// Codes 0 to 3 give fixed texts and 4 to 7 append the data as received. Codes 8 to 11 join
		// a log on/off prefix, an area label from getLogOnOffLog and the data, so code 8, sub-code
		// 1, data "user1" gives "LOCAL LOG ON : SEARCH : user1". Codes 12 and 13 put a
		// setup-change header chosen by sub-code before the data.
		if (code == null) {
			this.logData = null;
		} else if (code.equals("0")) { this.logData = "SYSTEM STARTED";
		} else if (code.equals("1")) { this.logData = "SYSTEM SHUTDOWN";
		} else if (code.equals("2")) { this.logData = "ABNORMAL SHUTDOWN DETECTED";
		} else if (code.equals("3")) { this.logData = "SYSTEM RECOVERED";
		} else if (code.equals("4")) { this.logData = "SYSTEM DATE&TIME CHANGED : "    + data;
		} else if (code.equals("5")) { this.logData = "FIRMWARE UPGRADE START : "       + data;
		} else if (code.equals("6")) { this.logData = "FORMAT DISKS : "                 + data;
		} else if (code.equals("7")) { this.logData = "CHECK DISK : "                   + data;
		} else if (code.equals("8")) { this.logData = "LOCAL LOG ON : "                 + getLogOnOffLog(subCode) + data;
		} else if (code.equals("9")) { this.logData = "LOCAL LOG OFF : "                + getLogOnOffLog(subCode) + data;
		} else if (code.equals("10")) { this.logData = "REMOTE LOG ON : "               + getLogOnOffLog(subCode) + data;
		} else if (code.equals("11")) { this.logData = "REMOTE LOG OFF : "              + getLogOnOffLog(subCode) + data;
		} else if (code.equals("12")) { this.logData = getRecordSetupChangeLog(subCode) + data;
		} else if (code.equals("13")) { this.logData = getSystemSetupChangeLog(subCode) + data;
		} else if (code.equals("14")) { 
			// Sub-codes 1 and 0 become ON and OFF; any other sub-code appears in the text as it
			// came.
			if( subCode.equals("1")) {
				subCode = "ON";
			} else if ( subCode.equals("0")) {
				subCode = "OFF";
			}
			
			// No digit check comes first here, so a non-numeric channel makes Integer.valueOf
			// throw NumberFormatException out of the constructor. Sub-code 1 with channel "2"
			// gives "SENSOR ON : 3".
			this.ch = Integer.toString(Integer.valueOf(ch)+1);
			this.logData =  "SENSOR "+subCode+" : "+this.ch;
		} else if (code.equals("15")) { 
			
			// mapping
			if (isNumeric(ch)) {
				// A channel of "0" becomes "1". A channel with non-digits leaves this.ch null. A
				// digit string beyond int range passes isNumeric but still throws
				// NumberFormatException.
				this.ch = Integer.toString(Integer.valueOf(ch)+1);
			}
			if( subCode.equals("1")) {
				onOff = "ON";
			} else if ( subCode.equals("0")) {
				onOff = "OFF";
			}
			
			// Sub-code 1 with channel "2" gives "MOTION DETECTION 3 : ON"; sub-code 0 gives the
			// return-to-normal text; any other sub-code leaves the message null.
			if( subCode.equals("1") ) {
				this.logData =   "MOTION DETECTION "+this.ch+" : "+onOff;
			} else if( subCode.equals("0") ) {
				this.logData =   "A motion event of "+this.ch+" is returned to normal state ";
			}
			
		} else if (code.equals("16")) { 
			// Same one-based shift as code 15; the sub-code plays no part in this message.
			if (isNumeric(ch)) {
				this.ch = Integer.toString(Integer.valueOf(ch)+1);
			}
			
			this.logData =   "A video-loss is detected on "+this.ch;
		} else if (code.equals("17")) { 
			if( subCode.equals("0")) {
			} else if ( subCode.equals("1")) {
			}
			// The channel is shifted as above, and the message is the same whatever the sub-code.
			if (isNumeric(ch)) {
				this.ch = Integer.toString(Integer.valueOf(ch)+1);
			}
			
			this.logData =   "A video-in of "+this.ch+" is returned to normal state";
		} else if (code.equals("19")) {
			// Codes 19 to 22 rewrite only the local argument: "0" reads INTERNAL and "1" reads
			// EXTERNAL, and any other value is shown raw. For example, code 21 with channel "2"
			// gives "DISK FULL : 2 STORAGE". this.ch stays null.
			if (ch.equals("0")) {
				ch = "INTERNAL";
			} else if(ch.equals("1")) {
				ch = "EXTERNAL";
			}
			
			this.logData = "S.M.A.R.T. WARNING : " + ch + " STORAGE";
		} else if (code.equals("20")) { 
			if (ch.equals("0")) {
				ch = "INTERNAL";
			} else if(ch.equals("1")) {
				ch = "EXTERNAL";
			}
			
			this.logData = "HDD OVER TEMPERATURE : " + ch + " STORAGE";
		} else if (code.equals("21")) { 
			if (ch.equals("0")) {
				ch = "INTERNAL";
			} else if(ch.equals("1")) {
				ch = "EXTERNAL";
			}
			
			this.logData = "DISK FULL : " + ch + " STORAGE";
		} else if (code.equals("22")) { 
			if (ch.equals("0")) {
				ch = "INTERNAL";
			} else if(ch.equals("1")) {
				ch = "EXTERNAL";
			}
			
			this.logData = "OVERWRITE START : " + ch + " STORAGE";
		} else if (code.equals("23")) { 
			if (isNumeric(ch)) {
				this.ch = Integer.toString(Integer.valueOf(ch)+1);
			}
			
			// The recording type comes from getRecordLog: code 23, sub-code 2, channel "0" gives
			// "MOTION RECORDING ON : 1". Code 24 builds the same text with OFF.
			this.logData = getRecordLog(subCode) + "ON : " + this.ch; 
		} else if (code.equals("24")) { 
			if (isNumeric(ch)) {
				this.ch = Integer.toString(Integer.valueOf(ch)+1);
			}
			
			this.logData = getRecordLog(subCode) + "OFF : " + this.ch; 
		} else if (code.equals("25")) { 
			// These system events are keyed by sub-code. Here the channel field carries the
			// varying value (a name, a reading or a range) and is shown unshifted; an unlisted
			// sub-code leaves the message null.
			if (subCode.equals("0")) {
				this.logData = "An email is sent to " + data;
			} else if(subCode.equals("1")) {
				this.logData = "Burning is started(" + ch + ")";
			} else if(subCode.equals("2")) {
				this.logData = "Burning is stopped(" + ch + ")";
			} else if(subCode.equals("3")) {
				this.logData = "Restoring to factory default is performed by " + ch;
			} else if(subCode.equals("4")) {
				this.logData = "The system data are saved by " + ch;
			} else if(subCode.equals("5")) {
				this.logData = "The system data are loaded by " + ch;
			} else if(subCode.equals("6")) {
				this.logData = "No video input is detected on " + ch;
			} else if(subCode.equals("7")) {
				this.logData = "Failure in CPU fan";
			} else if(subCode.equals("8")) {
				this.logData = "Current RPM of CPU fan : " + ch;
			} else if(subCode.equals("9")) {
				this.logData = "Failure in system fan";
			} else if(subCode.equals("10")) {
				this.logData = "Current RPM of system fan : " + ch;
			} else if(subCode.equals("11")) {
				this.logData = "Problem with CPU termperature";
			} else if(subCode.equals("12")) {
				this.logData = "Current CPU temperature : " + ch;
			} else if(subCode.equals("13")) {
				this.logData = "Problem with system temperature";
			} else if(subCode.equals("14")) {
				this.logData = "Current system termperature: " + ch;
			} else if(subCode.equals("15")) {
				this.logData = "RTC battery fail";
			} else if(subCode.equals("16")) {
				this.logData = "Fail to synchronize the system time with NTP server";
			} else if(subCode.equals("17")) {
				this.logData = "System time is synchronized with NTP server";
			} else if(subCode.equals("18")) {
				this.logData = ch + " is failed to log on to system";
			} else if(subCode.equals("19")) {
				this.logData = "All windows are automatically closed by auto-logout";
			} else if(subCode.equals("20")) {
				this.logData = "The system timezone is changed to "+ch;
			} else if(subCode.equals("21")) {
				this.logData = "The system language is changed to " +ch;
			} else if(subCode.equals("22")) {
				this.logData = "The data is reserved(" + ch + ")";
			} else if(subCode.equals("23")) {
				this.logData = "The reserved data is removed.(" + ch + ")";
			} else if(subCode.equals("24")) {
				this.logData = "POE FAIL.(" + ch + ")";
			} else if(subCode.equals("25")) {
				this.logData = "";
			} else if(subCode.equals("26")) {
				this.logData = "Erased range : (" + ch + ")";
			}
		} else if (code.equals("28")) { 
			// These network events are keyed by sub-code. The channel field carries the camera,
			// port or address text unshifted, and sub-codes outside 0 to 20 leave the message
			// null.
			if (subCode.equals("0")) {
				this.logData = "The WAN port is connected";
			} else if(subCode.equals("1")) {
				this.logData = "The WAN port is disconnected";
			} else if(subCode.equals("2")) {
				this.logData = "The LAN port is connected";
			} else if(subCode.equals("3")) {
				this.logData = "The LAN port is disconnected";
			} else if(subCode.equals("4")) {
				this.logData = "Camera " + ch +" is linked";
			} else if(subCode.equals("5")) {
				this.logData = "The camera " + ch + " is unlinked";
			} else if(subCode.equals("6")) {
				this.logData = "Camera connection " + ch + " is time-out";
			} else if(subCode.equals("7")) {
				this.logData = "Unknown device is detected in port " + ch;
			} else if(subCode.equals("8")) {
				this.logData = "IP address "+ch+" conflicted";
			} else if(subCode.equals("9")) {
				this.logData = "IP address is changed to "+ch;
			} else if(subCode.equals("10")) {
				this.logData = "The IP address "+ch+" is allocated from DHCP server";
			} else if(subCode.equals("11")) {
				this.logData = "The IP address "+ch+" is reallocated from DHCP server";
			} else if(subCode.equals("12")) {
				this.logData = "Fail to get an IP address from DHCP server";
			} else if(subCode.equals("13")) {
				this.logData = "Detected network attack";
			} else if(subCode.equals("14")) {
				this.logData = "Detected DNS error";
			} else if(subCode.equals("15")) {
				this.logData = "Detected gateway error";
			} else if(subCode.equals("16")) {
				this.logData = "Fail to update DDNS information";
			} else if(subCode.equals("17")) {
				this.logData = "Detected WAN connection failure";
			} else if(subCode.equals("18")) {
				this.logData = "Fail to send e-mail transmission";
			} else if(subCode.equals("19")) {
				this.logData = "Fail to get time from NTP server";
			} else if(subCode.equals("20")) {
				this.logData = "The remote user " + ch + " failed to log on";
			}
		} else if (code.equals("29")) { 
			// These IP camera events are keyed by sub-code and name the raw channel value without
			// the one-based shift. Sub-codes outside 0 to 16 leave the message null.
			if (subCode.equals("0")) {
				this.logData = "IP camera device is ready on " + ch;
			} else if(subCode.equals("1")) {
				this.logData = "IP camera device is disconnected from " + ch;
			} else if(subCode.equals("2")) {
				this.logData = "Reset IP camera " + ch;
			} else if(subCode.equals("3")) {
				this.logData = "Unknown devices is detected on " + ch;
			} else if(subCode.equals("4")) {
				this.logData = "IP camera connection is failed on " + ch;
			} else if(subCode.equals("5")) {
				this.logData = "IP camera logon is failed on " + ch;
			} else if(subCode.equals("6")) {
				this.logData = "IP camera configuration is failed on " + ch;
			} else if(subCode.equals("7")) {
				this.logData = "Unsupported camera is detected on " + ch;
			} else if(subCode.equals("8")) {
				this.logData = "No response from IP camera " + ch;
			} else if(subCode.equals("9")) {
				this.logData = "No marked RTP packet " + ch;
			} else if(subCode.equals("10")) {
				this.logData = "RTSP sync corrupted on " + ch;
			} else if(subCode.equals("11")) {
				this.logData = "Temporal memory shortage " + ch;
			} else if(subCode.equals("12")) {
				this.logData = "Temporal cmem shortage " + ch;
			} else if(subCode.equals("13")) {
				this.logData = "Incompensable from system time " + ch;
			} else if(subCode.equals("14")) {
				this.logData = "Abnormal timestamp is detected " + ch;
			} else if(subCode.equals("15")) {
				this.logData = "Packet loss " + ch;
			} else if(subCode.equals("16")) {
				this.logData = "Frame loss " + ch;
			}
		} else if (code.equals("30")) { 
			
			// Both camera and this.ch hold the channel plus one. A non-numeric channel throws
			// NumberFormatException before any text is built.
			int camera = Integer.parseInt(ch) + 1;
			
			this.ch = Integer.toString(Integer.valueOf(ch)+1);	
	        HashMap items = new HashMap();
	        StringBuilder sb = new StringBuilder();
	        
	        // Each key is a power of two written in decimal. The data field must equal a key
	        // exactly, so a value such as "3" gets the default text.
	        items.put("1", "VCA Positive direction");
	        items.put("2", "VCA Negative direction");
	        items.put("16", "VCA Enter");
	        items.put("32", "VCA Exit");
	        items.put("64", "VCA Stopped");
	        items.put("128", "VCA Abandoned");
	        items.put("256", "VCA Removed Removed");
	        items.put("512", "VCA Loitering");
	        items.put("1024", "VCA Fall");
	        items.put("16384", "VCA Counter");
	        items.put("32768", "VCA Camera tamper");
	        items.put("default", "VCA etc");
	        
	        // Builds up single string for log data
	        sb.append("VCA")
	          .append(" : A")
	          .append("VCA")
	          .append(" event on camera#")
	          .append(camera)
	          .append(" : ");
	         
	        // Channel "0" with data "16" gives "VCA : AVCA event on camera#1 : VCA Enter". A null
	        // data also matches no key and gets "VCA etc".
	        String s = (String) items.get(data);
	        if (s == null) { // IF not specific definition
	            s = (String) items.get("default");
	        }
	        
	        sb.append(s);
	         
	        // Copy to log
	        logData = sb.toString();
			
			
		} else {
			// Codes with no branch, such as 18, 26 and 27, end here with no message and a null
			// channel.
			logData = null;
		}
	}
	
	/**
	 * True only for a non-empty string in which every char passes Character.isDigit. The
	 * constructor uses it to decide whether to shift a channel number.
	 */
	private boolean isNumeric(String _str) {
		boolean result = false;
		if(_str == null) return result;
		if("".equals(_str)) return result;
		
		long length = _str.length();
		result = true;
		for(long i=0; i<length; i++) {
			if(!Character.isDigit(_str.charAt((int)i))) {
				result = false;
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Area label for codes 8 to 11. Each label ends in " : " so the data follows it, and a null or
	 * unlisted sub-code returns null.
	 */
	private String getLogOnOffLog(String _subCode) {
		String result = null;
		
	    if (_subCode != null) {
	    	if (_subCode.equals("0")) {
	    		result = "LIVE DISPLAY : " ;
	    	} else if (_subCode.equals("1")) {
	    		result = "SEARCH : " ;
	    	} else if (_subCode.equals("2")) {
	    		result = "ARCHIVING : " ;
	    	} else if (_subCode.equals("3")) {
	    		result = "SYSTEM SETUP : " ;
	    	} else if (_subCode.equals("4")) {
	    		result = "RECORD SETUP : " ;
	    	}
	    }
	    return result;
	}
	
	/**
	 * Header for code 12. Sub-codes are sparse, with 1 to 6 and 8 to 13 absent, and any absent or
	 * null one returns null.
	 */
	private String getRecordSetupChangeLog(String _subCode) {
		String result = null;
		
	    if (_subCode != null) {
	    	if (_subCode.equals("0")) { 
	    		result = "RECORD SETUP CHANGED : RECORD MODE : "; 
	    	} else if (_subCode.equals("7")) { 
	    		result = "RECORD SETUP CHANGED : PANIC RECORD PARAMETER : "; 
	    	} else if (_subCode.equals("14")) { 
	    		result = "RECORD SETUP CHANGED : CONTINUOUS RECORD PARAMETER : "; 
	    	} else if (_subCode.equals("15")) { 
	    		result = "RECORD SETUP CHANGED : CONTINUOUS RECORD SCHEDULE : "; 
	    	} else if (_subCode.equals("16")) { 
	    		result = "RECORD SETUP CHANGED : ALARM RECORD PARAMETER : "; 
	    	} else if (_subCode.equals("17")) { 
	    		result = "RECORD SETUP CHANGED : ALARM RECORD SCHEDULE : "; 
	    	} else if (_subCode.equals("18")) { 
	    		result = "RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD PARAMETER : "; 
	    	} else if (_subCode.equals("19")) { 
	    		result = "RECORD SETUP CHANGED : CONTINUOUS/MOTION RECORD SCHEDULE : "; 
	    	} else if (_subCode.equals("20")) { 
	    		result = "RECORD SETUP CHANGED : MOTION RECORD PARAMETER : "; 
	    	} else if (_subCode.equals("21")) { 
	    		result = "RECORD SETUP CHANGED : MOTION RECORD SCHEDULE : "; 
	    	} else if (_subCode.equals("22")) { 
	    		result = "RECORD SETUP CHANGED : NETWORK STREAMING PARAMETER : "; 
	    	} else if (_subCode.equals("23")) { 
	    		result = "RECORD SETUP CHANGED : NETWORK STREAMING SCHEDULE : "; 
	    	}
	    }
	    return result;
	}
	
	/**
	 * Header for code 13. Gaps such as 5, 6, 8, 11, 12, 14, 23, 30 and 31 return null, as does a
	 * null sub-code.
	 */
	private String getSystemSetupChangeLog(String _subCode) {
		String result = null;
		
	    if (_subCode != null) {
	    	if (_subCode.equals("0")) { 
	    		result = "SYSTEM SETUP CHANGED : CAMERA TITLE : "; 
	    	} else if (_subCode.equals("1")) { 
	    		result = "SYSTEM SETUP CHANGED : CAMERA COLOR  : "; 
	    	} else if (_subCode.equals("2")) { 
	    		result = "SYSTEM SETUP CHANGED : CAMERA PTZ : "; 
	    	} else if (_subCode.equals("3")) { 
	    		result = "SYSTEM SETUP CHANGED : CAMERA OSD : "; 
	    	} else if (_subCode.equals("4")) { 
	    		result = "SYSTEM SETUP CHANGED : SENSOR EVENT : "; 
	    	} else if (_subCode.equals("7")) { 
	    		result = "SYSTEM SETUP CHANGED : STORAGE EVENT : "; 
	    	} else if (_subCode.equals("9")) { 
	    		result = "SYSTEM SETUP CHANGED : EVENT ACTION ALRAM OUT : "; 
	    	} else if (_subCode.equals("10")) { 
	    		result = "SYSTEM SETUP CHANGED : EVENT ACTION E-MAIL NOTIFICATION : "; 
	    	} else if (_subCode.equals("13")) { 
	    		result = "SYSTEM SETUP CHANGED : EVENT ACTION BUZZER : "; 
	    	} else if (_subCode.equals("15")) { 
	    		result = "SYSTEM SETUP CHANGED : DISLAY MAIN DISPLAY : "; 
	    	} else if (_subCode.equals("16")) { 
	    		result = "SYSTEM SETUP CHANGED : DISPLAY SPOT1# : "; 
	    	} else if (_subCode.equals("17")) { 
	    		result = "SYSTEM SETUP CHANGED : DISPLAY SPOT2# : "; 
	    	} else if (_subCode.equals("18")) { 
	    		result = "SYSTEM SETUP CHANGED : DISPLAY SPOT3# : "; 
	    	} else if (_subCode.equals("19")) { 
	    		result = "SYSTEM SETUP CHANGED : DISPLAY SPOT4# : "; 
	    	} else if (_subCode.equals("20")) { 
	    		result = "SYSTEM SETUP CHANGED : AUDIO : "; 
	    	} else if (_subCode.equals("21")) { 
	    		result = "SYSTEM SETUP CHANGED : USER ID : "; 
	    	} else if (_subCode.equals("22")) { 
	    		result = "SYSTEM SETUP CHANGED : USER GROUP : "; 
	    	} else if (_subCode.equals("24")) { 
	    		result = "SYSTEM SETUP CHANGED : NETWORK EMAIL : "; 
	    	} else if (_subCode.equals("25")) { 
	    		result = "SYSTEM SETUP CHANGED : SYSTEM GERNERAL INFOMAION : "; 
	    	} else if (_subCode.equals("26")) { 
	    		result = "SYSTEM SETUP CHANGED : SYSTEM DATE&TIME : "; 
	    	} else if (_subCode.equals("27")) { 
	    		result = "SYSTEM SETUP CHANGED : STORAGE OPRATION : "; 
	    	} else if (_subCode.equals("28")) { 
	    		result = "SYSTEM SETUP CHANGED : CAMERA COVERT : "; 
	    	} else if (_subCode.equals("29")) { 
	    		result = "SYSTEM SETUP CHANGED : CAMERA MOTION SENSOR : "; 
	    	} else if (_subCode.equals("32")) { 
	    		result = "SYSTEM SETUP CHANGED : CAMERA AUDIO MAPPING : "; 
	    	} else if (_subCode.equals("33")) { 
	    		result = "SYSTEM SETUP CHANGED : DISPLAY OSD : "; 
	    	} else if (_subCode.equals("34")) { 
	    		result = "SYSTEM SETUP CHANGED : DISPLAY MONITOR : "; 
	    	} else if (_subCode.equals("35")) { 
	    		result = "SYSTEM SETUP CHANGED : AUDIO BUZZER : "; 
	    	} else if (_subCode.equals("36")) { 
	    		result = "SYSTEM SETUP CHANGED : CONTROL DEVICE : "; 
	    	} else if (_subCode.equals("37")) { 
	    		result = "SYSTEM SETUP CHANGED : AUTO LOGOUT : "; 
	    	} else if (_subCode.equals("38")) { 
	    		result = "SYSTEM SETUP CHANGED : NETWORK IP : "; 
	    	} else if (_subCode.equals("39")) { 
	    		result = "SYSTEM SETUP CHANGED : NETWORK DDNS : "; 
	    	}
	    }
	    return result;
	}
	
	/**
	 * Recording-type prefix for codes 23 and 24. Each prefix ends in a space so "ON" or "OFF"
	 * follows directly, and sub-codes outside 0 to 4 return null.
	 */
	private String getRecordLog(String _subCode) {
		String result = null;
		
	    if (_subCode != null) {
	    	if (_subCode.equals("0")) {
	    		result = "CONTINUOUS RECORDING " ;
	    	} else if (_subCode.equals("1")) {
	    		result = "ALARM RECORDING " ;
	    	} else if (_subCode.equals("2")) {
	    		result = "MOTION RECORDING " ;
	    	} else if (_subCode.equals("3")) {
	    		result = "U.EVT. RECORDING " ;
	    	} else if (_subCode.equals("4")) {
	    		result = "PANIC RECORDING " ;
	    	}
	    }
	    return result;
	}
}

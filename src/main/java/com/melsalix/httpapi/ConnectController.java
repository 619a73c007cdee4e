/*
 * Talks to a recorder's HTTP API and stores what it learns in static fields of ITX, which other
 * code reads. checkResponse turns a parsed response map into one of the result constants and
 * records a readable message. isSetDVRInfo loads device info and sets model type, formats and
 * per-channel data. The authority methods keep login permissions in ITX, and hasAuthority checks
 * them, while isSetCurrGMTTime reads the device clock through LiveController.
 */
package com.melsalix.httpapi;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.dorvero.bigbrother.controllers.BaseController;
import com.melsalix.nviewer.connection.Connection;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Pattern;

public class ConnectController extends BaseController {
	private static boolean USE_DEBUG = false;
	/**
	 * Message from the last checkResponse call; it may be null.
	 */
	private String responseMsg;
	
	public final static int SUCCESS_TO_CONNECT = 0;
	public final static int DEVICE_RESOURCE_FULL = 1;
	public final static int DEVICE_INTERNAL_ERR = 2;
	public final static int REQ_PARAMETER_ERR = 3;
	public final static int AUTHENTICATION_ERR = 4;
	public final static int FAIL_TO_CONNECT = 5;
	
	public final static int REMOTE_AUTHORITY = 0;
	public final static int ARCHIVE_AUTHORITY = 1;
	public final static int PTZ_AUTHORITY = 2;
	public final static int SEARCH_AUTHORITY = 3;
	public final static int SETUP_AUTHORITY = 4;
	
	private void DEBUG(String msg)
	{
		if(USE_DEBUG)
		{
		}
	}
	
	public String getResponseMsg()
	{
		return responseMsg;
	}
	
	/**
	 * The result depends on three keys. With no status code it returns FAIL_TO_CONNECT and uses
	 * return_msg as the message. A status of "200" sends the return code to the mapping below. Any
	 * other status gives FAIL_TO_CONNECT, with a message such as "Response Messages : 404 - Not
	 * Found".
	 */
	public int checkResponse(Map<String, String> response)
	{
		String response_status_code = response.get("response_status_code");
		String response_status = response.get("response_status");
		String return_code = response.get("return_code");
		String return_msg = response.get("return_msg");
		
		if(response_status_code == null) {
			responseMsg = return_msg;
			return FAIL_TO_CONNECT;
		}
		
		if(response_status_code.equals("200"))	{
			if(return_code == null) {
				responseMsg = null;
				return FAIL_TO_CONNECT;
			}
			// Return codes are compared as exact strings, so only these five spellings map to
			// their constants, and any other code falls to FAIL_TO_CONNECT.
			if(return_code.equals("0x00000000"))	{
				responseMsg = "HTTP API Request success.";
				return SUCCESS_TO_CONNECT;
			}else if(return_code.equals("0x00000001"))	{
				responseMsg = "Device Resource full.";
				return DEVICE_RESOURCE_FULL;
			}else if(return_code.equals("0x00000002"))	{
				responseMsg = "Device internal error.";
				return DEVICE_INTERNAL_ERR;
			}else if(return_code.equals("0x00000003"))	{
				responseMsg = "HTTP API Request Parameter error";
				return REQ_PARAMETER_ERR;
			}else if(return_code.equals("0x00000004"))	{
				responseMsg = "HTTP API Request Authetincation error.";
				return AUTHENTICATION_ERR;
			}else {
				responseMsg = null;
				return FAIL_TO_CONNECT;
			}
		} else	{
			responseMsg = "Response Messages : "+response_status_code +" - "+response_status;
			return FAIL_TO_CONNECT;
		}
	}

	/**
	 * Returns true only if the request gets status 200 and every expected key is present. A
	 * missing key sets result to false, but parsing goes on, so the fields that are present still
	 * update ITX.
	 */
	public boolean isSetDVRInfo(Connection conn)
	{
		Map<String, String> response = super.getResponse(conn.getHost(),
				conn.getHttpPort(),
				"/info/info.js",
				conn.getUserId(),
				conn.getUserPw());
		boolean result = false;

		// A missing status code becomes "", which fails the comparison instead of calling equals
		// on null.
		if(((response.get("response_status_code") == null ? "" :response.get("response_status_code")).equals("200")))
		{
			result = true;
			ITX.isSupportAdaptiveStream = false;

			if(response.get("INFO_MODEL") != null) {
        ITX.infoModel = response.get("INFO_MODEL");
        ITX.modelName = response.get("INFO_MODEL").toUpperCase();
				// Order matters because the first match wins, and Pattern.matches must match the
				// whole upper-cased string. "ATM_1234D" gets type 3, while "ATM_1234" fails the
				// D-suffixed pattern and gets type 0. "UTM_1234" matches none of the specific UTM
				// patterns and falls to ".*UTM.*", giving type 1.
				if (Pattern.matches(".*STM.*", response.get("INFO_MODEL").toUpperCase()) || Pattern.matches(".*IPX.*", response.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 3;
					ITX.isSupportAdaptiveStream = true;
				} else if(Pattern.matches(".*HDI.*", response.get("INFO_MODEL").toUpperCase()) || 
						Pattern.matches(".*HDS.*", response.get("INFO_MODEL").toUpperCase()) ||
						Pattern.matches(".*HDY.*", response.get("INFO_MODEL").toUpperCase())){
					ITX.modelType = 3;
				} else if(Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]D", response.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 3;
				} else if(Pattern.matches(".*UTM_[0-9][0-9][0-9][0-9]D", response.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 3;
				} else if(Pattern.matches(".*UTM[0-9]G_[0-9][0-9][0-9][0-9]D", response.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 3;
				} else if(Pattern.matches(".*UTM[0-9]HG_[0-9][0-9][0-9][0-9]D", response.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 3;
				} else if(Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]D", response.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 3;
				} else if(Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]", response.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 0;
				} else if(Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]", response.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 0;		
				} else if(Pattern.matches(".*OTM.*", response.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 2;
				} else if(Pattern.matches(".*SNF.*", response.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 2;
				} else if(Pattern.matches(".*UTM.*", response.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 1;
				}  else if(Pattern.matches(".*NVS.*", response.get("INFO_MODEL").toUpperCase())) {
					ITX.modelType = 3;
				} else {
					ITX.modelType = 3;
				}
			} else
				result = false;
			
			// Runs even when INFO_MODEL is missing, in which case it uses the modelType left from
			// an earlier call.
			if(ITX.modelType == 0 || ITX.modelType == 1)
				ITX.pRef = false;
			else
				ITX.pRef = true;

			if(response.get("INFO_VENDOR") != null)
				ITX.infoVendor = response.get("INFO_VENDOR");
			else
				result = false;

			if(response.get("INFO_DVRREADY") != null)
				ITX.infoDVRReady = Validator.stringToInt(response.get("INFO_DVRREADY"));
			else
				result = false;
				
			if(response.get("INFO_DVRSTATUS") != null)
				ITX.infoDVRStatus = Validator.stringToInt(response.get("INFO_DVRSTATUS"));
			else
				result = false;

			if(response.get("INFO_DVRCHANNEL") != null)
				ITX.infoDVRChannel = Validator.stringToInt(response.get("INFO_DVRCHANNEL"));
			else
				result = false;
			if(response.get("INFO_DISCONNECTRESON") != null)
				ITX.infoDisconnectReson = Validator.stringToInt(response.get("INFO_DISCONNECTRESON"));
			else
				result = false;				
			if(response.get("INFO_LANGUAGE") != null)
				ITX.infoLanguage = response.get("INFO_LANGUAGE");
			else
				result = false;
			if(response.get("INFO_TIMEZONE") != null)
				ITX.infoTimeZone = Validator.stringToInt(response.get("INFO_TIMEZONE"));
			else
				result = false;
			
			// Date and time patterns are put into one buffer. For example, date format 2 and time
			// format 0 give "dd/MM/yyyy HH:mm:ss".
			StringBuffer sdBuf = new StringBuffer();
			if(response.get("INFO_DATEFORMAT") != null){
				ITX.infoDateFormat = Validator.stringToInt(response.get("INFO_DATEFORMAT"));
				switch(ITX.infoDateFormat) {
					case 0: sdBuf.append("yyyy/MM/dd"); break;
					case 1: sdBuf.append("MM/dd/yyyy"); break;
					case 2: sdBuf.append("dd/MM/yyyy"); break;
					default: sdBuf.append("yyyy/MM/dd"); break;
				}
			}else
				result = false;
			if(response.get("INFO_TIMEFORMAT") != null){
				ITX.infoTimeFormat = Validator.stringToInt(response.get("INFO_TIMEFORMAT"));
				switch(ITX.infoTimeFormat) {
					case 0: sdBuf.append(" HH:mm:ss"); break;
					case 1: sdBuf.append(" hh:mm:ss a"); break;
					default: sdBuf.append(" hh:mm:ss a"); break;
				}
			}else
				result = false;
			
			// The formatter is replaced only if every key read so far was present. Otherwise the
			// previous ITX.sf stays.
			if(result)
				ITX.sf = new SimpleDateFormat(sdBuf.toString());

			if(response.get("INFO_DST") != null)
				ITX.infoDst = Validator.stringToInt(response.get("INFO_DST"));
			else
				result = false;

			if(response.get("INFO_CAMTYPE") != null)
				ITX.infoCamType = response.get("INFO_CAMTYPE");
			else
				result = false;
			
			if(response.get("INFO_RTSPPORT") != null)
				ITX.infoRTSPPort = Validator.stringToInt(response.get("INFO_RTSPPORT"));
			else
				result = false;

			// Clamping to both array lengths keeps indexes in bounds when the device reports more
			// channels than the arrays hold.
			int channelCount = Math.min(ITX.infoDVRChannel,
					Math.min(ITX.infoCovertCh.length, ITX.infoCamTitle.length));
			for(int i=0; i<channelCount; i++)
			{
				// Per-channel keys carry the index in brackets, for example "INFO_COVERTCH[0]".
				if(response.get("INFO_COVERTCH["+i+"]") != null)
					ITX.infoCovertCh[i] = Validator.stringToInt(response.get("INFO_COVERTCH["+i+"]"));
				else
					result = false;
				
				if(response.get("INFO_CAMTITLE["+i+"]") != null)
					ITX.infoCamTitle[i] = response.get("INFO_CAMTITLE["+i+"]");
				else
					result = false;
			}

			if(response.get("INFO_CAMTITLE_ON") != null)
				ITX.infoCamTitleOn = Validator.stringToInt(response.get("INFO_CAMTITLE_ON"));
			else
				result = false;

			if(response.get("INFO_EVENTICON_ON") != null)
				ITX.infoEventIconOn = Validator.stringToInt(response.get("INFO_EVENTICON_ON"));
			else
				result = false;

			if(response.get("INFO_EXISTDISK") != null)
				ITX.infoExistDisk = Validator.stringToInt(response.get("INFO_EXISTDISK"));
			else
				result = false;
		}
		return result;
	}
	
	/**
	 * Clears the login group and all permission flags to 0. ITX.loginUser is not reset.
	 */
	private void initUserAuthority()
	{
		ITX.loginGroup = null;
		ITX.archMan = 0;
		ITX.archUsr = 0;
		ITX.ptzMan = 0;
		ITX.ptzUsr = 0;
		ITX.remoteMan = 0;
		ITX.remoteUsr = 0;
		ITX.setupMan = 0;
		ITX.setupUsr = 0;
		ITX.searchMan = 0;
		ITX.searchUsr = 0;
	}
	
	/**
	 * A key that is absent leaves its ITX field unchanged, except remoteusr and remoteman, which
	 * default to 1.
	 */
	private void setUserAuthority(Map<String, String> response)
	{
		if(response.get("login_usr") != null)
			ITX.loginUser = response.get("login_usr");
		if(response.get("login_group") != null)
			ITX.loginGroup = response.get("login_group");

		if(response.get("archusr") != null)
			ITX.archUsr = Validator.stringToInt(response.get("archusr"));
		if(response.get("archman") != null)
			ITX.archMan = Validator.stringToInt(response.get("archman"));
		
		if(response.get("ptzusr") != null)
			ITX.ptzUsr = Validator.stringToInt(response.get("ptzusr"));
		if(response.get("ptzman") != null)
			ITX.ptzMan = Validator.stringToInt(response.get("ptzman"));
		
		if(response.get("remoteusr") != null)
			ITX.remoteUsr = Validator.stringToInt(response.get("remoteusr"));
		else
			ITX.remoteUsr = 1;
		if(response.get("remoteman") != null)
			ITX.remoteMan = Validator.stringToInt(response.get("remoteman"));
		else
			ITX.remoteMan = 1;
		
		if(response.get("setupusr") != null)
			ITX.setupUsr = Validator.stringToInt(response.get("setupusr"));
		if(response.get("setupman") != null)
			ITX.setupMan = Validator.stringToInt(response.get("setupman"));
		
		if(response.get("searchusr") != null)
			ITX.searchUsr = Validator.stringToInt(response.get("searchusr"));
		if(response.get("searchman") != null)
			ITX.searchMan = Validator.stringToInt(response.get("searchman"));
	}
	
	/**
	 * The ADMIN group ("2") always passes. MANAGER ("1") and USER ("0") need their remote flag to
	 * be 1 and then the flag for the requested authority; REMOTE_AUTHORITY needs nothing more. For
	 * example, a USER with remoteUsr 1 and ptzUsr 0 is refused PTZ_AUTHORITY. An unknown group or
	 * authority value gives false.
	 */
	public boolean hasAuthority(int authority)
	{
		boolean authFlag = false;
		
		if(ITX.loginGroup == null) return authFlag;
		if(ITX.loginGroup.equals("ADMIN") || ITX.loginGroup.equals("2"))
		{
			authFlag = true;
		}else if((ITX.loginGroup.equals("MANAGER") || ITX.loginGroup.equals("1")) 
				&& (ITX.remoteMan == 1))
		{
			switch(authority)
			{
				case REMOTE_AUTHORITY : authFlag = true;
										break;
				case ARCHIVE_AUTHORITY : if(ITX.archMan == 1) authFlag = true;
										 break;
				case PTZ_AUTHORITY : if(ITX.ptzMan == 1) authFlag = true;
									 break;
				case SEARCH_AUTHORITY : if(ITX.searchMan == 1) authFlag = true;
										break;
				case SETUP_AUTHORITY : if(ITX.setupMan == 1) authFlag = true;
									   break;
			}
		}else if((ITX.loginGroup.equals("USER") || ITX.loginGroup.equals("0")) 
				&& (ITX.remoteUsr == 1))
		{
			switch(authority)
			{
				case REMOTE_AUTHORITY : authFlag = true;
										break;
				case ARCHIVE_AUTHORITY : if(ITX.archUsr == 1) authFlag = true;
										 break;
				case PTZ_AUTHORITY : if(ITX.ptzUsr == 1) authFlag = true;
									 break;
				case SEARCH_AUTHORITY : if(ITX.searchUsr == 1) authFlag = true;
										break;
				case SETUP_AUTHORITY : if(ITX.setupUsr == 1) authFlag = true;
									   break;
			}
		}
		
		return authFlag;
	}
	
	/**
	 * This also overwrites responseMsg through checkResponse. It returns true only when the
	 * request succeeds and curr_gmttime is present.
	 */
	public boolean isSetCurrGMTTime(Connection p_conn)
	{
		LiveController lc = new LiveController();
		Map<String, String> response = lc.liveStatus(p_conn.getHost(),
													 p_conn.getHttpPort(),
													 p_conn.getUserId(),
													 p_conn.getUserPw());
		if(checkResponse(response) == 0){
			if(response.get("curr_gmttime") != null){
				
				// Logs the stored value from before it is replaced.
				DEBUG("ITX.curr_gmttime : "+ITX.curr_gmttime);
				// Long.parseLong throws NumberFormatException if the value is not a decimal long.
				ITX.curr_gmttime = Long.parseLong(response.get("curr_gmttime"));
				return true;
			}
			return false;
		}else 
			return false;
	}
	
}

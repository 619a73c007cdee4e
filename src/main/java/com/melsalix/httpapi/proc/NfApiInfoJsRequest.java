/*
 * Fetches the device's info.js script and copies its settings into the static ITX and
 * CovertConfigure fields. parseInfoJs splits the script text into a key-to-value map, and
 * SetDVRInfoUsingInfoJs applies that map, returning false when an expected key is missing. The
 * constructor stores its Handler in a static field that the mapping step posts to, so a request
 * must be constructed before a map is applied. parseNetworkResponse only makes the Content-Type
 * header name UTF-8 before the parent class parses the body.
 */
package com.melsalix.httpapi.proc;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.melsalix.utils.CovertConfigure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.protocol.HTTP;

public class NfApiInfoJsRequest extends NfApiStringRequest {

	private static String uripath = "/info/info.js";
	protected Map<String, String> headers;
	protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";
	/**
	 * Static, so SetDVRInfoUsingInfoJs posts to the Handler of the most recently constructed
	 * request, even though it runs outside any instance.
	 */
	private static Handler mHandler;
	
	public NfApiInfoJsRequest (int method, String scheme, String host,
								int port, Response.Listener<String> listener, Response.ErrorListener errorListener, Handler mHandler )
	throws MalformedURLException{
		super (method, scheme, host, port, uripath, null, listener, errorListener);
		this.mHandler  = mHandler;
	}
	
	/**
	 * Each line longer than two characters is read as key=value followed by one closing character
	 * such as ';'. The key is everything before the first '=', spaces included, which is why a
	 * "var LANGLIST = ..." line is looked up later as "var LANGLIST ". A repeated key keeps its
	 * last value.
	 */
	public static Map<String, String> parseInfoJs (String strInfo){
		BufferedReader bufReader = new BufferedReader(new StringReader(strInfo));
		String line = "";
		Map<String, String> paramsMap = new HashMap<String,String> ();
		
		try {
			while( ( line = bufReader.readLine()) != null ){			
				if(line.length ()  > 2)
				{
					try{
						
						
						// A quote as the next-to-last character means the value is quoted: for
						// "INFO_MODEL='ABC';" the '=' is at 10, so the value is substring(12, 15)
						// = "ABC". Without quotes, "INFO_DVRCHANNEL=16;" gives substring(16, 18) =
						// "16".
						if(line.substring(line.length ( ) - 2, line.length() - 1).equals("'")){
							paramsMap.put(line.substring( 0, line.indexOf ( "=" ) ), line.substring(line.indexOf ( "=" ) + 2, line.length() - 2));
						}
						else{
							
							paramsMap.put(line.substring(0, line.indexOf ( "=" ) ), line.substring(line.indexOf ( "=" ) + 1, line.length() - 1));
						}
					}
					catch(StringIndexOutOfBoundsException e){
						// A line with no '=' makes indexOf return -1 and substring throw, so that
						// line is logged and left out of the map.
						Log.e("NFApiInfoJsRequest","string Index error");
						Log.e("NFApiInfoJsRequest",""+line);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return paramsMap;
	}
	
	/**
	 * Infojs트리 파싱을 통한 기본 정보 셋팅
	 * @param paramMap {@link NfApiInfoJsRequest#parseInfoJs(String)}
	 */
	public static boolean SetDVRInfoUsingInfoJs ( Map<String, String> paramMap ){
		// Every key below is applied on its own. A missing required key makes the result false,
		// but the remaining keys are still copied, so the globals can end up partly updated.
		if(paramMap == null)
			return true;
		
		boolean bRstVal = true;
		 
		// Cleared on each call, so only the STM/IPX branch can turn it back on.
		ITX.isSupportAdaptiveStream = false;
		
		// If INFO_MODEL is absent, modelType keeps its value from an earlier call, and pRef below
		// is chosen from that old value.
		if(paramMap.get ( "INFO_MODEL" ) != null ){
			ITX.infoModel = paramMap.get ( "INFO_MODEL" );
			ITX.modelName = paramMap.get ( "INFO_MODEL" ).toUpperCase ();

			// Pattern.matches must match the whole upper-cased model and the branches are tried in
			// order, so order settles overlaps. "XX_UTM_1234D" hits the UTM_nnnnD branch (type 3)
			// before the plain UTM test, while "XX_UTM_1234" falls through to type 1. A model that
			// matches no test gets type 3.
			if( Pattern.matches (".*STM.*", paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ||
				Pattern.matches (".*IPX.*", paramMap.get ( "INFO_MODEL" ).toUpperCase ()) 
				){
				ITX.modelType = 3;
				ITX.isSupportAdaptiveStream = true;
			}
			else if(	Pattern.matches (".*HDI.*", paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ||
						Pattern.matches (".*HDS.*", paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ||
						Pattern.matches (".*HDY.*", paramMap.get ( "INFO_MODEL" ).toUpperCase ())
					){
				ITX.modelType = 3;
			}
			else if( Pattern.matches (".*ATM_[0-9][0-9][0-9][0-9]D",paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ){
				ITX.modelType = 3;
			}
			else if( Pattern.matches (".*UTM_[0-9][0-9][0-9][0-9]D", paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ){
				ITX.modelType = 3;
			}
            else if( Pattern.matches (".*UTM[0-9]G_[0-9][0-9][0-9][0-9]D", paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ){
                ITX.modelType = 3;
            }
            else if( Pattern.matches (".*UTM[0-9]HG_[0-9][0-9][0-9][0-9]D",paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ){
                ITX.modelType = 3;
            }
			else if( Pattern.matches (".*UTM[0-9]X_[0-9][0-9][0-9][0-9]D",paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ){
				ITX.modelType = 3;
			}
			else if( Pattern.matches (".*ANF_[0-9][0-9][0-9][0-9]D", paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ){
				ITX.modelType = 3;
			}
			else if( Pattern.matches (".*ANF5G_[0-9][0-9][0-9][0-9]D", paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ){
				ITX.modelType = 3;
			}
			else if(Pattern.matches (".*ANF_[0-9][0-9][0-9][0-9]",paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ){
				ITX.modelType = 0;
			}
			else if(Pattern.matches (".*ATM_[0-9][0-9][0-9][0-9]",paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ){
				ITX.modelType = 0;
			}
			else if( Pattern.matches (".*ANF_[0-9][0-9][0-9][0-9]TA", paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ){
				ITX.modelType = 0;
			}
			else if( Pattern.matches (".*ATM_[0-9][0-9][0-9][0-9]TA", paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ){
				ITX.modelType = 0;
			}
			else if(    Pattern.matches (".*OTM.*", paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ||
						Pattern.matches (".*SNF.*", paramMap.get ( "INFO_MODEL" ).toUpperCase ())
					){
				ITX.modelType = 2;
			}
			else if(Pattern.matches (".*UTM.*",paramMap.get ( "INFO_MODEL" ).toUpperCase ()) ) {
				ITX.modelType = 1;
			} else if( Pattern.matches (".*NVS.*", paramMap.get ( "INFO_MODEL" ).toUpperCase () ) ){
				ITX.modelType = 3;
			}
			else{
				ITX.modelType = 3;
			}
		}
		else{
			bRstVal = false;
		}
		
		// Types 0 and 1 clear pRef; every other type, including the default 3, sets it.
		if(ITX.modelType == 0 || ITX.modelType == 1){
			ITX.pRef = false;
		}
		else{
			ITX.pRef = true;
			
		}
		
		// Optional key: when it is absent, or holds any text other than "true", the flag is off
		// and the result is unaffected.
		if(paramMap.get ( "INFO_USE_WEBRA2" ) != null ){
			ITX.infoSupportWebra2 = paramMap.get("INFO_USE_WEBRA2").equals("true");
		}else{
			ITX.infoSupportWebra2 = false;
		}
		
		if(paramMap.get ( "INFO_VENDOR" ) != null ){
			ITX.infoVendor = paramMap.get ( "INFO_VENDOR" );
		}
		else{
			bRstVal = false;
		}
		
		if(paramMap.get ( "INFO_DVRREADY" ) != null ){
			ITX.infoDVRReady = Validator.stringToInt ( paramMap.get ( "INFO_DVRREADY" ) );
		}
		else{
			bRstVal = false;
		}
		
		if(paramMap.get ( "INFO_DVRSTATUS" ) != null ){
			ITX.infoDVRStatus = Validator.stringToInt ( paramMap.get ( "INFO_DVRSTATUS" ) );
		}
		else{
			bRstVal = false;
		}
		
		if(paramMap.get ( "INFO_DVRCHANNEL" ) != null ){
			ITX.infoDVRChannel = Validator.stringToInt ( paramMap.get ( "INFO_DVRCHANNEL" ) );
		}
		else{
			bRstVal = false;
		}
		
		if(paramMap.get ( "INFO_DISCONNECTRESON" ) != null ){
			ITX.infoDisconnectReson = Validator.stringToInt ( paramMap.get ( "INFO_DISCONNECTRESON" ) );
		}
		else{
			bRstVal = false;
		}
		
		if(paramMap.get ( "INFO_LANGUAGE" ) != null ){
			ITX.infoLanguage = paramMap.get ( "INFO_LANGUAGE" );
		}
		else{
			bRstVal = false;
		}
		
		if(paramMap.get ( "INFO_TIMEZONE" ) != null ){
			ITX.infoTimeZone = Validator.stringToInt ( paramMap.get ( "INFO_TIMEZONE" ) );
		}
		else{
			bRstVal = false;
		}
		
		// The date and time patterns are joined here. For example, INFO_DATEFORMAT=2 and
		// INFO_TIMEFORMAT=0 give "dd/MM/yyyy HH:mm:ss". Unknown codes fall back to "yyyy/MM/dd"
		// and the 12-hour form.
		StringBuffer szDataFormat = new StringBuffer ();
		szDataFormat.setLength ( 0 );
		
		if(paramMap.get ( "INFO_DATEFORMAT" ) != null ){
			ITX.infoDateFormat = Validator.stringToInt ( paramMap.get ( "INFO_DATEFORMAT" ) );
			switch( ITX.infoDateFormat ){
				case 0 : 
					szDataFormat.append ( "yyyy/MM/dd" );
					break;
				case 1 : 
					szDataFormat.append ( "MM/dd/yyyy" );
					break;
				case 2 : 
					szDataFormat.append ( "dd/MM/yyyy" );
					break;
				default : 
					szDataFormat.append ( "yyyy/MM/dd" );
					break;
			}
		}
		else{
			bRstVal = false;
		}
		
		if(paramMap.get ( "INFO_TIMEFORMAT" ) != null ){
			ITX.infoTimeFormat = Validator.stringToInt ( paramMap.get ( "INFO_TIMEFORMAT" ) );
			switch( ITX.infoTimeFormat ){
				case 0 : 
					szDataFormat.append ( " HH:mm:ss" );
					break;
				case 1 : 
					szDataFormat.append ( " hh:mm:ss a" );
					break;
				default : 
					szDataFormat.append ( " hh:mm:ss a");
					break;
			}
		}
		else{
			bRstVal = false;
		}
		// The formatter is rebuilt only if every required key so far was present; otherwise the
		// previous ITX.sf stays.
		if(bRstVal ){
			ITX.sf = new SimpleDateFormat (szDataFormat.toString () );
		}
		
		if(paramMap.get ( "INFO_DST" ) != null ){
			ITX.infoDst = Validator.stringToInt ( paramMap.get ( "INFO_DST" ) );
		}
		else{
			bRstVal = false;
		}
		
		// covert 설정 타입: 0 = VERSION_AFTER_IPX, 1 = VERSION_SNF, 2 = VERSION_BEFORE_SNF, 3 = 카메라 권한 꺼짐
		if(paramMap.get ( "INFO_CAMAUTH_ON" ) != null )
		{
			// With camera authority "1", a LANGLIST line selects type 0 and INFO_CAMAUTH[0]
			// selects type 1. Any other value of INFO_CAMAUTH_ON gives type 3.
			if(paramMap.get ( "INFO_CAMAUTH_ON" ).equals("1"))
			{
				if(paramMap.get ( "var LANGLIST " ) != null)
				{
					CovertConfigure.type = 0;
					Message msg = Message.obtain();
					msg.what = -80;
					// Posts code -80 to the static handler, which a constructor must already have
					// set.
					mHandler.sendMessage(msg);
				}
				else if(paramMap.get ( "INFO_CAMAUTH[0]" ) != null)
				{
					CovertConfigure.type = 1;
					// Scans channels 0 to INFO_DVRCHANNEL-1, a count parsed above. It takes the
					// camera mask of the first channel whose user is the logged-in name or blank.
					// A channel with no user entry gives an ADMIN login the all-ones mask. With no
					// match, the previous mask stays.
					for(int n = 0; n < ITX.infoDVRChannel; n++)
					{
						if(paramMap.get("INFO_CAMAUTH_USER["+n+"]") != null)
						{
							if(paramMap.get("INFO_CAMAUTH_USER["+n+"]").equals(ITX.userName)
									||paramMap.get("INFO_CAMAUTH_USER["+n+"]").equals(""))
							{
								CovertConfigure.info_cam_for_SNF = paramMap.get("INFO_CAMAUTH[" + n + "]");
								break;
							}
						}
						else{
							if(ITX.loginGroup.equals ( "ADMIN" )){
								CovertConfigure.info_cam_for_SNF = "1111111111111111";
								break;
							}
						}
					}
				}
				else
				{
					CovertConfigure.type = 2;
				}
			}
			else
			{
				CovertConfigure.type = 3;
			}
		}
		else if(paramMap.get ( "var LANGLIST " ) != null)
		{
			CovertConfigure.type = 0;

			Message msg = Message.obtain();
			msg.what = -80;
			mHandler.sendMessage(msg);

			Log.e("VERSION_AFTER_IPX","VERSION_AFTER_IPX");
		}
		else if(paramMap.get("INFO_CAMAUTH[0]") != null)
		{
			CovertConfigure.type = 1;
			Log.e("VERSION_SNF","VERSION_SNF");
			// Unlike the branch above, only an exact user-name match counts here, with no
			// blank-user or ADMIN fallback.
			for(int n = 0; n < ITX.infoDVRChannel; n++)
			{
				if(paramMap.get("INFO_CAMAUTH_USER["+n+"]") != null)
				{
					if(paramMap.get("INFO_CAMAUTH_USER["+n+"]").equals(ITX.userName))
					{
						CovertConfigure.info_cam_for_SNF = paramMap.get("INFO_CAMAUTH[" + n + "]");
						break;
					}
				}
			}
		}
		else
		{
			CovertConfigure.type = 2;
			Log.e("NFApiInfoJsRequest","VERSION_BEFORE_SNF");
		}
		
		if(paramMap.get ( "INFO_CAMTYPE" ) != null ){
			ITX.infoCamType = paramMap.get ( "INFO_CAMTYPE" );
		}
		else{
			bRstVal = false;
		}
		
		if(paramMap.get ( "INFO_RTSPPORT" ) != null ){
			ITX.infoRTSPPort = Validator.stringToInt ( paramMap.get ( "INFO_RTSPPORT" ) );
		}
		else{
			bRstVal = false;
		}
		String tstr = "";
		// Indices 0 to INFO_DVRCHANNEL-1 are written into infoCovertCh and infoCamTitle, so both
		// arrays must be at least that long. Each missing per-channel key makes the result false.
		for(int nIter = 0; nIter < ITX.infoDVRChannel; nIter++){
			if(paramMap.get ( "INFO_COVERTCH["+nIter+"]" ) != null){
				tstr = paramMap.get ( "INFO_COVERTCH["+nIter+"]" );
				// If the covert array is not allocated, the method returns true at once and skips
				// the titles and every key after this loop.
				if(ITX.infoCovertCh == null){
					return true;
				}
				ITX.infoCovertCh[nIter] = Validator.stringToInt ( tstr );
                
				Log.e("Covert",""+ITX.infoCovertCh[nIter]);
			}
			else{
				bRstVal = false;
			}
			
			if(paramMap.get ( "INFO_CAMTITLE["+nIter+"]" ) != null ){
				ITX.infoCamTitle[nIter] = paramMap.get ( "INFO_CAMTITLE["+nIter+"]" );
			}
			else{
				bRstVal = false;
			}
			
		}
			
		if(paramMap.get ( "INFO_CAMTITLE_ON" ) != null ){
			ITX.infoCamTitleOn = Validator.stringToInt ( paramMap.get ( "INFO_CAMTITLE_ON" ) );
		}
		else{
			bRstVal = false;
		}
			
		if(paramMap.get ( "INFO_EVENTICON_ON" ) != null ){
			ITX.infoEventIconOn = Validator.stringToInt ( paramMap.get ( "INFO_EVENTICON_ON" ) );
		}
		else{
			bRstVal = false;
		}
			
		if(paramMap.get ( "INFO_EXISTDISK" ) != null ){
			ITX.infoExistDisk = Validator.stringToInt ( paramMap.get ( "INFO_EXISTDISK" ) );
		}
		else{
			bRstVal = false;
		}
		
		if( paramMap.get ( "INFO_ALARM_SENSOR" ) != null ){
			ITX.infoAlarmSensor = paramMap.get ( "INFO_ALARM_SENSOR" );
            
			StringBuilder sbAlarmSensor = new StringBuilder();
			sbAlarmSensor.append ( ITX.infoAlarmSensor );
			// Each tag is nine characters long, hence the +9 offset to its two digits.
			int nIndex = sbAlarmSensor.indexOf ( "aout_cam:" );
			int nIndex2 = sbAlarmSensor.indexOf ( "aout_dvr:" );
			// Takes the two characters right after each tag, e.g. "aout_cam:04" gives 4; a missing
			// tag keeps the previous value, and short or non-digit text is logged and skipped.
			try {
				if(nIndex >= 0) ITX.infoAlarmAoutCam = Integer.parseInt ( sbAlarmSensor.substring(nIndex+9, nIndex+11) );
				if(nIndex2 >= 0) ITX.infoAlarmAoutDVR = Integer.parseInt ( sbAlarmSensor.substring(nIndex2+9, nIndex2+11) );
			} catch ( NumberFormatException | IndexOutOfBoundsException e ) {
				Log.e("NFApiInfoJsRequest","alarm sensor format error");
			}
			
		}
		else{
			bRstVal = false;
		}

		// AI 감지 지원 여부
		if( paramMap.get ( "INFO_DVA_SUPPORT" ) != null ){
			// Optional: only the exact text "true" turns AI detection on.
			ITX.infoIsAiDetect = paramMap.get ( "INFO_DVA_SUPPORT" ).equals("true");
		}
		else{
			ITX.infoIsAiDetect = false;
		}
		return bRstVal;
		
	}
	
	@Override
	protected Response<String> parseNetworkResponse ( NetworkResponse response ) {
		
		try {
		  // A missing Content-Type becomes "charset=UTF-8". One lacking "UTF-8" (case-sensitive)
		  // gets it appended, so "text/javascript" becomes "text/javascript;charset=UTF-8".
		  String json = response.headers.get( HTTP.CONTENT_TYPE );
		  if (json == null) {
			  Log.d( "NFApiInfoJsRequest", "content type was null");
			  response.headers.put( HTTP.CONTENT_TYPE, TYPE_UTF8_CHARSET);
		  } 
		  else if (json.contains( "UTF-8") == false) {
			  Log.d( "NFApiInfoJsRequest", "content type had UTF-8 missing");
			  json = json + ";" + TYPE_UTF8_CHARSET;
			  response.headers.put( HTTP.CONTENT_TYPE, json);
		  }
		} catch ( Exception e) {
		  
		}
		
		// An exception while patching headers is ignored, and parsing goes on with the headers as
		// they stand.
		return super.parseNetworkResponse ( response );
	}
	
}

/*
 * Connects to a recorder through its HTTP API and keeps what it learns in static fields of ITX,
 * where other code reads them. checkConnection runs the steps in order: getLiveStatus reads live
 * status and user rights, hasAuthority checks the requested right, getMacAddress fetches the MAC
 * that seeds ITX_SEED, and isSetDVRInfo loads model, date/time format and per-channel settings.
 * checkResponse turns every reply map into one of the return codes below and sets responseMsg. A
 * Connection comes either from a stored row (setConnection) or from a Pdc proxy
 * (setConnectionForSequrinet), which pdc_finalize stops.
 */
package com.dorvero.bigbrother.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.utils.ITX_SEED;
import com.torbezo.pdc.Pdc;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Pattern;

public class ConnectController extends BaseController {

  // Return code at HttpAPI
  public static final int SUCCESS_TO_CONNECT        = 0;
  /**
   * Codes 0 to 4 correspond one-to-one to the return_code strings 0x00000000 to 0x00000004 handled
   * in checkResponse; FAIL_TO_CONNECT (5) covers every other failure.
   */
  public static final int DEVICE_RESOURCE_FULL      = 1;
  public static final int DEVICE_INTERNAL_ERR       = 2;
  public static final int REQ_PARAMETER_ERR         = 3;
  public static final int AUTHENTICATION_ERR        = 4;

  // extend return code
  public static final int FAIL_TO_CONNECT           = 5;

  // check authority
  public static final int REMOTE_AUTHORITY          = 0;
  /**
   * Authority numbers passed to hasAuthority; any other number gives false.
   */
  public static final int ARCHIVE_AUTHORITY         = 1;
  public static final int PTZ_AUTHORITY             = 2;
  public static final int SEARCH_AUTHORITY          = 3;
  public static final int SETUP_AUTHORITY           = 4;

  /**
   * Single shared instance created lazily by getInstance.
   */
  protected static ConnectController connectionController;
  /**
   * Last Connection built by setConnection or setConnectionForSequrinet, returned by them.
   */
  Connection conn;
  Context context;
  /**
   * Opened and closed around each lookup in setConnection.
   */
  DBAdapter da;

  private long rowId;
  private String dvrServerName;
  private String url;
  private int httpPort;
  private int rtspPort;
  private String userId;
  private String userPw;
  private int auto_login;
  private String responseMsg;
  /**
   * Proxy handle from Pdc.pdc_proxy_start; a negative value means the start failed, and
   * pdc_finalize stops whatever handle is stored here.
   */
  public int mHandle = 0;
  
  /**
   * True only after a proxy start returned a handle of zero or more; cleared first thing in
   * pdc_finalize.
   */
  private boolean isPdcRunning = false;
  
  private static boolean USE_DEBUG = false;
  private void DEBUG(String msg) {
    if(USE_DEBUG){
    }
  }
  
  /**
   * Keeps the context for SharedPreferences access in setConnectionForSequrinet.
   */
  public ConnectController(Context cxt) {
    da = DBAdapter.getInstance(cxt);
    context = cxt;
  }

  /**
   * Synchronized so only one instance is created; the context of the first call is kept and later
   * contexts are ignored.
   */
  public static synchronized ConnectController getInstance(Context cxt) {
    if (connectionController == null) connectionController = new ConnectController(cxt);
    return connectionController;
  }

  /**
   * Each step only runs if the one before succeeded. A live-status failure returns its own code
   * unchanged, a missing right gives AUTHENTICATION_ERR, and a missing MAC or incomplete info
   * gives FAIL_TO_CONNECT. isSetDVRInfo runs here even if getLiveStatus already ran it.
   */
  public synchronized int checkConnection(Connection conn, int authority) {
    // check is live page possible to connected
    int response = getLiveStatus(conn);
    if (response == SUCCESS_TO_CONNECT) {
      if (hasAuthority(authority)) {
        // get mac address
        ITX.macaddr = getMacAddress(conn);
        // ITX.macaddr is overwritten even with null, so a failed lookup clears any earlier value.
        if (ITX.macaddr != null) {
          // create ITX seed
          ITX.seed = new ITX_SEED(conn.getUserId(), conn.getUserPw(), ITX.macaddr);
          // get DVR information
          boolean isSuccessToSetDVRInfo = isSetDVRInfo(conn);
          if (isSuccessToSetDVRInfo) return SUCCESS_TO_CONNECT;
        }
      } else return AUTHENTICATION_ERR;
      return FAIL_TO_CONNECT;
    }
    return response;
  }

  public int getRtspPort() {
    return rtspPort;
  }

  public String getResponseMsg() {
    return responseMsg;
  }

  /**
   * Reads four keys from the reply map; the map itself must not be null. responseMsg is set on
   * every path so callers can show it after the call.
   */
  public int checkResponse(Map<String, String> checkResponse) {
    String response_status_code = checkResponse.get("response_status_code");
    String response_status = checkResponse.get("response_status");
    String return_code = checkResponse.get("return_code");
    String return_msg = checkResponse.get("return_msg");

    // No status code at all means the request itself failed; the map's return_msg, possibly null,
    // becomes the message.
    if (response_status_code == null) {
      responseMsg = return_msg;
      return FAIL_TO_CONNECT;
    }

    // Only a 200 reply is checked for a return_code; an unknown code such as 0x00000009 gives
    // FAIL_TO_CONNECT with a null message.
    if (response_status_code.equals("200")) {
      if (return_code == null) {
        responseMsg = null;
        return FAIL_TO_CONNECT;
      } else if (return_code.equals("0x00000000")) {
        // 00000000
        responseMsg = "HTTP API Request success.";
        return SUCCESS_TO_CONNECT;
      } else if (return_code.equals("0x00000001")) {
        // 00000001
        responseMsg = "Device Resource full.";
        return DEVICE_RESOURCE_FULL;
      } else if (return_code.equals("0x00000002")) {
        // 00000002
        responseMsg = "Device internal error.";
        return DEVICE_INTERNAL_ERR;
        } else if (return_code.equals("0x00000003")) {
        // 00000003
        responseMsg = "HTTP API Request Parameter error";
        return REQ_PARAMETER_ERR;
      } else if (return_code.equals("0x00000004")) {
        // 00000004
        responseMsg = "HTTP API Request Authetincation error.";
        return AUTHENTICATION_ERR;
      }
      responseMsg = null;
      return FAIL_TO_CONNECT;
    }
    // Non-200 replies are reported as status code plus text, e.g. 401 and Unauthorized give
    // "Response Messages : 401 - Unauthorized".
    responseMsg = "Response Messages : " + response_status_code + " - " + response_status;
    return FAIL_TO_CONNECT;
  }

  /**
   * Fetches /info/info.js and copies each field into ITX. The result starts true on a 200 reply
   * and turns false whenever a field is missing, but later fields are still copied, so a partial
   * reply still updates most of ITX.
   */
  public boolean isSetDVRInfo(Connection conn) {
    boolean isSetDVRInfo = false;
    Map responseMap = getResponse(conn.getHost(), conn.getHttpPort(), "/info/info.js", conn.getUserId(), conn.getUserPw());

    String code = (String)responseMap.get("response_status_code");
    // A missing status code is treated as failure instead of throwing on equals.
    if (code == null) code = "";

    if (code.equals("200")) {
      isSetDVRInfo = true;

      // Adaptive Streaming is not supported as default
      ITX.isSupportAdaptiveStream = false;
      
      if (responseMap.get("INFO_MODEL") != null) {
        ITX.infoModel = (String)responseMap.get("INFO_MODEL");
        ITX.modelName = ((String)responseMap.get("INFO_MODEL")).toUpperCase();

        // Pattern.matches needs the whole upper-cased model name to match, so the leading .* and,
        // for NP types, the trailing D matter.
        Pattern TYPE_M001 = Pattern.compile(".*STM.*");
        Pattern TYPE_M002 = Pattern.compile(".*IPX.*");

        Pattern TYPE_IEP01_1 = Pattern.compile(".*HDI.*");
    	Pattern TYPE_IEP01_2 = Pattern.compile(".*HDS.*");
    	Pattern TYPE_IEP01_3 = Pattern.compile(".*HDY.*");

        Pattern TYPE_NP01 = Pattern.compile(".*ATM_[0-9][0-9][0-9][0-9]D");
        Pattern TYPE_NP02 = Pattern.compile(".*UTM_[0-9][0-9][0-9][0-9]D");
        Pattern TYPE_NP03 = Pattern.compile(".*UTM[0-9]G_[0-9][0-9][0-9][0-9]D");
        Pattern TYPE_NP04 = Pattern.compile(".*UTM[0-9]HG_[0-9][0-9][0-9][0-9]D");
        Pattern TYPE_NP05 = Pattern.compile(".*ANF_[0-9][0-9][0-9][0-9]D");
        
        Pattern TYPE_NHD01 = Pattern.compile(".*ANF_[0-9][0-9][0-9][0-9]");
        Pattern TYPE_NHD02 = Pattern.compile(".*ATM_[0-9][0-9][0-9][0-9]");

        Pattern TYPE_A01 = Pattern.compile(".*OTM.*");
        Pattern TYPE_A02 = Pattern.compile(".*SNF.*");

        Pattern TYPE_B0x01 = Pattern.compile(".*UTM.*");

        Pattern TYPE_C01 = Pattern.compile(".*NVS.*");

        // The first group that matches decides, so order matters. "X-UTM_1234D" matches TYPE_NP02
        // and gets type 3 before the broad .*UTM.* check, while "X-UTM_1234" without the trailing
        // D fails every NP and NHD pattern and reaches TYPE_B0x01, giving type 1. Only the STM and
        // IPX groups turn adaptive streaming on.
        if (Pattern.matches(TYPE_M001.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())
            || Pattern.matches(TYPE_M002.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())) {
          ITX.modelType = 3;
          // adaptive streaming is supported
          ITX.isSupportAdaptiveStream = true;
        }
        else if (Pattern.matches(TYPE_IEP01_1.toString(), ((String) responseMap.get("INFO_MODEL")).toUpperCase())
                || Pattern.matches(TYPE_IEP01_2.toString(), ((String) responseMap.get("INFO_MODEL")).toUpperCase())
                || Pattern.matches(TYPE_IEP01_3.toString(), ((String) responseMap.get("INFO_MODEL")).toUpperCase())) {
        	ITX.modelType = 3;
        } else if (Pattern.matches(TYPE_NP01.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())
            || Pattern.matches(TYPE_NP02.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())
            || Pattern.matches(TYPE_NP03.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())
            || Pattern.matches(TYPE_NP04.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())
            || Pattern.matches(TYPE_NP05.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())) {
          ITX.modelType = 3;
        } else if (Pattern.matches(TYPE_NHD01.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())
            || Pattern.matches(TYPE_NHD02.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())) {
          ITX.modelType = 0;
        }

        else if (Pattern.matches(TYPE_A01.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())
            || Pattern.matches(TYPE_A02.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())) {
          ITX.modelType = 2;
        }
        else if (Pattern.matches(TYPE_B0x01.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())) {
          ITX.modelType = 1;
        }
        else if (Pattern.matches(TYPE_C01.toString(), ((String)responseMap.get("INFO_MODEL")).toUpperCase())) {
          ITX.modelType = 3;
        } else {
        	// unknown model
          ITX.modelType = 3;
        }
      } else {
        // Without INFO_MODEL, modelType keeps its earlier value, and pRef below is derived from
        // it.
        isSetDVRInfo = false;
      }

      // pRef is off only for model types 0 and 1
      ITX.pRef = !(ITX.modelType == 0 || ITX.modelType == 1);

      // Each field below follows the same rule: copy it if present, otherwise mark the result as
      // failed.
      if (responseMap.get("INFO_VENDOR") != null) {
        ITX.infoVendor = (String)responseMap.get("INFO_VENDOR");
      } else {
        isSetDVRInfo = false;
      }

      if (responseMap.get("INFO_DVRREADY") != null) {
        ITX.infoDVRReady = Validator.stringToInt((String)responseMap.get("INFO_DVRREADY"));
      } else {
        isSetDVRInfo = false;
      }

      if (responseMap.get("INFO_DVRSTATUS") != null) {
        ITX.infoDVRStatus = Validator.stringToInt((String)responseMap.get("INFO_DVRSTATUS"));
      } else {
        isSetDVRInfo = false;
      }

      if (responseMap.get("INFO_DVRCHANNEL") != null) {
        ITX.infoDVRChannel = Validator.stringToInt((String)responseMap.get("INFO_DVRCHANNEL"));
      } else {
        isSetDVRInfo = false;
      }

      if (responseMap.get("INFO_DISCONNECTRESON") != null) {
        ITX.infoDisconnectReson = Validator.stringToInt((String)responseMap.get("INFO_DISCONNECTRESON"));
      } else {
        isSetDVRInfo = false;
      }

      if (responseMap.get("INFO_LANGUAGE") != null) {
        ITX.infoLanguage = (String)responseMap.get("INFO_LANGUAGE");
      } else {
        isSetDVRInfo = false;
      }

      if (responseMap.get("INFO_TIMEZONE") != null) {
        ITX.infoTimeZone = Validator.stringToInt((String)responseMap.get("INFO_TIMEZONE"));
      } else {
        isSetDVRInfo = false;
      }

      // Collects the date pattern and then the time pattern. For example, INFO_DATEFORMAT 1 and
      // INFO_TIMEFORMAT 0 give "MM/dd/yyyy HH:mm:ss"; unknown values fall back to yyyy/MM/dd and
      // the 12-hour form.
      StringBuffer sb = new StringBuffer();
      if (responseMap.get("INFO_DATEFORMAT") != null) {
        ITX.infoDateFormat = Validator.stringToInt((String)responseMap.get("INFO_DATEFORMAT"));
        switch (ITX.infoDateFormat) {
        case 0:
          sb.append("yyyy/MM/dd");
          break;
        case 1:
          sb.append("MM/dd/yyyy");
          break;
        case 2:
          sb.append("dd/MM/yyyy");
          break;
        default:
          sb.append("yyyy/MM/dd");
          break;
        }
      } else {
        isSetDVRInfo = false;
      }

      if (responseMap.get("INFO_TIMEFORMAT") != null) {
        ITX.infoTimeFormat = Validator.stringToInt((String)responseMap.get("INFO_TIMEFORMAT"));
        switch (ITX.infoTimeFormat) {
        case 0:
          sb.append(" HH:mm:ss");
          break;
        case 1:
          sb.append(" hh:mm:ss a");
          break;
        default:
          sb.append(" hh:mm:ss a");
          break;
        }
      } else {
        isSetDVRInfo = false;
      }

      // ITX.sf is replaced only when every field checked so far was present, so a partial pattern
      // is never installed.
      if (isSetDVRInfo) ITX.sf = new SimpleDateFormat(sb.toString());

      if (responseMap.get("INFO_DST") != null) {
        ITX.infoDst = Validator.stringToInt((String)responseMap.get("INFO_DST"));
      } else {
        isSetDVRInfo = false;
      }

      if (responseMap.get("INFO_CAMTYPE") != null) {
        ITX.infoCamType = (String)responseMap.get("INFO_CAMTYPE");
      } else {
        isSetDVRInfo = false;
      }

      if (responseMap.get("INFO_RTSPPORT") != null) {
        ITX.infoRTSPPort = Validator.stringToInt((String)responseMap.get("INFO_RTSPPORT"));
      } else {
        isSetDVRInfo = false;
      }

      // A negative channel count is clamped to 0, so the arrays below are never sized negative.
      int channelCount = Math.max(ITX.infoDVRChannel, 0);
      // Arrays are reallocated only when the size changes, so with an unchanged count, entries
      // missing from this reply keep their earlier values.
      if (ITX.infoCamTitle == null || ITX.infoCamTitle.length != channelCount) ITX.infoCamTitle = new String[channelCount];
      if (ITX.infoCovertCh == null || ITX.infoCovertCh.length != channelCount) ITX.infoCovertCh = new int[channelCount];

      // Per-channel keys are indexed like INFO_CAMTITLE[0]; any missing one fails the result but
      // the loop continues.
      for (int i=0 ; i<channelCount ; i++) {
        if (responseMap.get("INFO_COVERTCH["+i+"]") != null) {
          ITX.infoCovertCh[i] = Validator.stringToInt((String)responseMap.get("INFO_COVERTCH["+i+"]"));
        } else {
          isSetDVRInfo = false;
        }

        if (responseMap.get("INFO_CAMTITLE["+i+"]") != null) {
          ITX.infoCamTitle[i] = (String)responseMap.get("INFO_CAMTITLE["+i+"]");
        } else {
          isSetDVRInfo = false;
        }
      }

      if (responseMap.get("INFO_CAMTITLE_ON") != null) {
        ITX.infoCamTitleOn = Validator.stringToInt((String)responseMap.get("INFO_CAMTITLE_ON"));
      } else {
        isSetDVRInfo = false;
      }

      if (responseMap.get("INFO_EVENTICON_ON") != null) {
        ITX.infoEventIconOn = Validator.stringToInt((String)responseMap.get("INFO_EVENTICON_ON"));
      } else {
        isSetDVRInfo = false;
      }

      if (responseMap.get("INFO_EXISTDISK") != null) {
        ITX.infoExistDisk = Validator.stringToInt((String)responseMap.get("INFO_EXISTDISK"));
      } else {
        isSetDVRInfo = false;
      }
    }
    return isSetDVRInfo;
  }

  /**
   * Fallback source of user rights, used when the live status reply lacks them; on any non-success
   * code the rights in ITX are cleared.
   */
  public int checkPermission(Connection conn) {
    // check authority
    SetupController sc = new SetupController();
    Map<String, String> responseMap = sc.getUserAuthoritySetup(conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());

    int checkResponse = checkResponse(responseMap);
    if (checkResponse == SUCCESS_TO_CONNECT) setUserAuthority(responseMap);
    else initUserAuthority();
    
    return checkResponse;
  }

  /**
   * Returns the "macaddr" value of the system setup reply, or null when the reply is not a
   * success.
   */
  private String getMacAddress(Connection conn) {
    // get mac address
    SetupController sc = new SetupController();
    Map<String, String> responseMap = sc.getSystemSetup(conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());
    if (checkResponse(responseMap) == SUCCESS_TO_CONNECT) return responseMap.get("macaddr");
    return null;
  }

  /**
   * Success requires a success reply, rights from either source, act_vloss, all three sysdb
   * counters, curr_gmttime, and a successful info reload if one was needed. checker only moves
   * from 1 to 0 after the rights step, so any missing item fails the whole call.
   */
  private int getLiveStatus(Connection conn) {
    // check is live page possible to connected
    LiveController lvc = new LiveController();
    Map<String, String> statusResponseMap = lvc.liveStatus(conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());

    int checkResponse = checkResponse(statusResponseMap);
    if (checkResponse == SUCCESS_TO_CONNECT) {
      int checker = 0;
      // All eleven rights keys must be present to use this reply; otherwise a separate request
      // through checkPermission supplies them.
      if (statusResponseMap.get("login_group") != null
          && statusResponseMap.get("archman") != null
          && statusResponseMap.get("archusr") != null
          && statusResponseMap.get("ptzman") != null
          && statusResponseMap.get("ptzusr") != null
          && statusResponseMap.get("remoteman") != null
          && statusResponseMap.get("remoteusr") != null
          && statusResponseMap.get("setupman") != null
          && statusResponseMap.get("setupusr") != null
          && statusResponseMap.get("searchman") != null
          && statusResponseMap.get("searchusr") != null) {
        setUserAuthority(statusResponseMap);
        checker = 1;
      }
      else {
        // if there are null values for login_group, archman, archusr, ptzman, ptzusr, remoteman, remoteusr, setupman, setupusr, searchman, searchusr
        if (checkPermission(conn) != SUCCESS_TO_CONNECT)
          checker = 0;
        else
          checker = 1;
      }

      if (statusResponseMap.get("act_vloss") != null) {
        // The channel count is the length of act_vloss, one character per channel; e.g. "0101"
        // gives 4 channels.
        ITX.infoDVRChannel = statusResponseMap.get("act_vloss").length();

        // set actVloss array
        if (ITX.actVloss == null) ITX.actVloss = new String[ITX.infoDVRChannel];
        else if (ITX.actVloss.length != ITX.infoDVRChannel) ITX.actVloss = new String[ITX.infoDVRChannel];

        // set DVR camera title array size
        if (ITX.infoCamTitle == null) ITX.infoCamTitle = new String[ITX.infoDVRChannel];
        else if (ITX.infoCamTitle.length != ITX.infoDVRChannel) ITX.infoCamTitle = new String[ITX.infoDVRChannel];

        // set DVR covert channel array size
        if (ITX.infoCovertCh == null) ITX.infoCovertCh = new int[ITX.infoDVRChannel];
        else if (ITX.infoCovertCh.length != ITX.infoDVRChannel) ITX.infoCovertCh = new int[ITX.infoDVRChannel];

        // Each character is stored as its own string, so actVloss[1] is "1" for "0101".
        for (int i=0 ; i<ITX.infoDVRChannel ; i++) ITX.actVloss[i] = Character.toString(statusResponseMap.get("act_vloss").charAt(i));
      } else
        checker = 0;

      // The sysdb values work as change counters: a value that differs from the cached one means
      // the device info must be reloaded. Long.parseLong throws NumberFormatException on a
      // non-numeric value.
      boolean isNeedToSetDVRInfo = false;

      if (statusResponseMap.get("sysdb_cam_title") == null) checker = 0;
      else if (ITX.sysdbCamTitle != Long.parseLong(statusResponseMap.get("sysdb_cam_title"))) isNeedToSetDVRInfo = true;

      if (statusResponseMap.get("sysdb_covert") == null) checker = 0;
      else if (ITX.sysdbCovert != Long.parseLong(statusResponseMap.get("sysdb_covert"))) isNeedToSetDVRInfo = true;

      if (statusResponseMap.get("sysdb_tzone") == null) checker = 0;
      else if (ITX.sysdbTzone != Long.parseLong(statusResponseMap.get("sysdb_tzone"))) isNeedToSetDVRInfo = true;

      if (statusResponseMap.get("curr_gmttime") == null) checker = 0;
      else ITX.curr_gmttime = Long.parseLong(statusResponseMap.get("curr_gmttime"));

      // The cached counters are updated only after a successful reload, so a failed reload is
      // retried on the next call.
      if (isNeedToSetDVRInfo) {
        boolean isSuccessToSetDVRInfo = isSetDVRInfo(conn);
        if (isSuccessToSetDVRInfo) {
          ITX.sysdbCamTitle = Long.parseLong(statusResponseMap.get("sysdb_cam_title"));
          ITX.sysdbCovert = Long.parseLong(statusResponseMap.get("sysdb_covert"));
          ITX.sysdbTzone = Long.parseLong(statusResponseMap.get("sysdb_tzone"));
        } else
          checker = 0;
      }

      if (checker != 0) return SUCCESS_TO_CONNECT;
      return FAIL_TO_CONNECT;
    }
    // A failed status request clears the rights so hasAuthority denies everything until the next
    // success.
    initUserAuthority();
    return checkResponse;
  }

  /**
   * Clears loginGroup and the ten rights flags; loginUser is left as it is.
   */
  private void initUserAuthority() {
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
   * Missing keys leave the earlier ITX value in place, except the two remote flags, which default
   * to 1.
   */
  private void setUserAuthority(Map<String, String> responseMap) {
    if (responseMap.get("login_usr") != null)
      ITX.loginUser = responseMap.get("login_usr");

    if (responseMap.get("login_group") != null)
      ITX.loginGroup = responseMap.get("login_group");

    if (responseMap.get("archusr") != null)
      ITX.archUsr = Validator.stringToInt(responseMap.get("archusr"));

    if (responseMap.get("archman") != null)
      ITX.archMan = Validator.stringToInt(responseMap.get("archman"));

    if (responseMap.get("ptzusr") != null)
      ITX.ptzUsr = Validator.stringToInt(responseMap.get("ptzusr"));

    if (responseMap.get("ptzman") != null)
      ITX.ptzMan = Validator.stringToInt(responseMap.get("ptzman"));

    // if there are no values for remoteusr and remoteman are set '1'
    if (responseMap.get("remoteusr") != null)
      ITX.remoteUsr = Validator.stringToInt(responseMap.get("remoteusr"));
    else
      ITX.remoteUsr = 1;

    if (responseMap.get("remoteman") != null)
      ITX.remoteMan = Validator.stringToInt(responseMap.get("remoteman"));
    else
      ITX.remoteMan = 1;

    if (responseMap.get("setupusr") != null)
      ITX.setupUsr = Validator.stringToInt(responseMap.get("setupusr"));

    if (responseMap.get("setupman") != null)
      ITX.setupMan = Validator.stringToInt(responseMap.get("setupman"));

    if (responseMap.get("searchusr") != null)
      ITX.searchUsr = Validator.stringToInt(responseMap.get("searchusr"));

    if (responseMap.get("searchman") != null)
      ITX.searchMan = Validator.stringToInt(responseMap.get("searchman"));
  }

  /**
   * ADMIN or "2" has every right. MANAGER or "1" and USER or "0" need their remote flag equal to
   * 1, and then the per-right flag for the requested number. A null or other group gets false.
   */
  public boolean hasAuthority(int authorityNumber) {
    boolean result = false;

    if (ITX.loginGroup != null) {
      if (ITX.loginGroup.equals("ADMIN") || ITX.loginGroup.equals("2")) {
        result = true;
      } else if ((ITX.loginGroup.equals("MANAGER") || ITX.loginGroup.equals("1"))
          && ITX.remoteMan == 1) {
        // REMOTE_AUTHORITY needs no flag beyond the remote one already checked above.
        switch (authorityNumber) {
          case REMOTE_AUTHORITY 		: result = true; break;
          case ARCHIVE_AUTHORITY 	: if (ITX.archMan == 1) 	result = true; break;
          case PTZ_AUTHORITY 			: if (ITX.ptzMan == 1) 		result = true; break;
          case SEARCH_AUTHORITY : if (ITX.searchMan == 1) result = true; break;
          case SETUP_AUTHORITY 		: if (ITX.setupMan == 1) 	result = true; break;
        }
      } else if ((ITX.loginGroup.equals("USER") || ITX.loginGroup.equals("0"))
          && ITX.remoteUsr == 1) {
        switch (authorityNumber) {
          case REMOTE_AUTHORITY 		: result = true; break;
          case ARCHIVE_AUTHORITY 	: if (ITX.archUsr == 1) 	result = true; break;
          case PTZ_AUTHORITY 			: if (ITX.ptzUsr == 1) 		result = true; break;
          case SEARCH_AUTHORITY  : if (ITX.searchUsr == 1) result = true; break;
          case SETUP_AUTHORITY 		: if (ITX.setupUsr == 1) 	result = true; break;
        }
      }
    }

    return result;
  }

  /**
   * Refreshes only ITX.curr_gmttime from a new live status request; false on a failed reply or a
   * missing value.
   */
  public boolean isSetCurrGMTTime(Connection conn) {
    LiveController lvc = new LiveController();
    Map<String, String> statusResponseMap = lvc.liveStatus(conn.getHost(), conn.getHttpPort(), conn.getUserId(), conn.getUserPw());
    if (checkResponse(statusResponseMap) == SUCCESS_TO_CONNECT) {
        if (statusResponseMap.get("curr_gmttime") != null) {
            ITX.curr_gmttime = Long.parseLong(statusResponseMap.get("curr_gmttime"));
            return true;
          } else
            return false;
    } else
      return false;
  }

  /**
   * Builds a Connection from the stored row with this id, decrypting user id and password. A
   * missing row sets conn to null. An id of zero or less skips the lookup and returns the conn
   * field as it was.
   */
  public Connection setConnection(long id) {
    da.open();
    if (id > 0) {
      Cursor cursor = da.fetchConnection(id);

      if (cursor != null && cursor.getCount() > 0 ) {
        dvrServerName = cursor.getString(cursor.getColumnIndexOrThrow("dvr_server_name"));
        url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        httpPort = cursor.getInt(cursor.getColumnIndexOrThrow("http_port"));
        rtspPort = cursor.getInt(cursor.getColumnIndexOrThrow("rtsp_port"));
        userId = ITX.DecryptBynaryToString(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
        userPw = ITX.DecryptBynaryToString(cursor.getString(cursor.getColumnIndexOrThrow("user_pw")));
        auto_login = cursor.getInt(cursor.getColumnIndexOrThrow("auto_login"));
        String mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
        // Rows built here get flag -1, the "m" value and ITX.DEFAULT_SSL, and are not marked as
        // Sequrinet.
        conn = new Connection(id, dvrServerName, url, httpPort, rtspPort, userId, userPw, auto_login, false, mac, -1, "m", ITX.DEFAULT_SSL);
        cursor.close();
      } else
        conn = null;
    }
    // The adapter is closed on every path that reaches here, including when the id is not
    // positive.
    da.close();
    return conn;
  }

  /**
   * Starts a Pdc proxy for the given MAC and builds a Connection to the local host and ports it
   * reports. Returns null when the MAC is null, when no stored SequriID is found, or when the
   * proxy handle is negative.
   */
  public Connection setConnectionForSequrinet(long cons_id, String macaddr, String dvrName, String id, String pw, int autoLogin, int flag, String sequriUrl, int port) {
    if (macaddr == null)
      return null;
    
    ITX.macaddr = macaddr;

    // Any earlier proxy is stopped and Pdc finalized before new settings are applied, so only one
    // proxy handle is in use.
    pdc_finalize();
    Pdc.pdc_set_int(2, port);
    final SharedPreferences prefs = context.getSharedPreferences(
            "PrefName",
            Context.MODE_PRIVATE);
    // The SequriID comes from the "PrefName" preferences in encrypted form; an absent key reads as
    // "" and leads to a null return before Pdc is initialized.
    String sequriId = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));
    if (sequriId != null && !sequriId.equals(""))
      Pdc.pdc_set_string(Pdc.ePSK_USERID, sequriId);
    else
      return null;

    // Settings are applied before pdc_initialize, and the proxy is started only after it.
    Pdc.pdc_initialize();

    try {
      mHandle = Pdc.pdc_proxy_start(macaddr);
      Log.e("PDC Error", "mHandler:" + mHandle);

      // Host and ports are read from the proxy only for a valid handle of zero or more.
      if (mHandle >= 0) {
    	  
        url = Pdc.pdc_proxy_get_ip(mHandle);
        httpPort = Pdc.pdc_proxy_get_http_port(mHandle);
        rtspPort = Pdc.pdc_proxy_get_rtsp_port(mHandle);

        // The Connection keeps the caller's credentials but the proxy's address and ports, and is
        // flagged as Sequrinet.
        conn = new Connection(cons_id, dvrName, url, httpPort, rtspPort, id, pw, autoLogin, false, macaddr, flag, sequriUrl, ITX.DEFAULT_SSL);
        conn.setIsSequrinet(true);
        isPdcRunning = true;
      } else {
        Log.e("mHandle Value", mHandle + " error");
        return null;
      }
    } catch (Exception e) {
      // If an exception is thrown, it is logged and the conn field is returned as it stands.
      Log.e("PDC Error", "PDC proxy");
    }
    return conn;
  }
  
  /**
   * The running flag is cleared before the calls that may throw, so getIsPdcRunning reports false
   * even if stopping fails.
   */
  public void pdc_finalize() {
    try {
      isPdcRunning = false;
      Pdc.pdc_proxy_stop(mHandle);
      Pdc.pdc_finalize();
    } catch (Exception e) {
      Log.e("PDC Error", "PDC finalize");
    }
  }
  
  public boolean getIsPdcRunning() {
    return isPdcRunning;
  }
  
  /**
   * Requires non-empty name, host, user id and password and a port of zero or more; a null
   * connection gives false.
   */
  public boolean validateConnection(Connection conn) {
    if (conn != null && conn.getDvrServerName() != null && !conn.getDvrServerName().equals("")
        && conn.getHost() != null && !conn.getHost().equals("")
        && conn.getHttpPort() >= 0
        && conn.getUserId() != null && !conn.getUserId().equals("")
        && conn.getUserPw() != null && !conn.getUserPw().equals(""))
      return true;
    return false;
  }
}

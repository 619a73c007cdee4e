/*
 * Static JNI facade in which each public pdc_* method passes its arguments unchanged to a private
 * native method and returns the native result. The static block loads the native libraries when
 * the class is initialized, before any wrapper can run. The int constants are the values passed as
 * option keys or compared with results: option keys for the global and per-proxy getters and
 * setters, network and connection types, proxy states and E_PDC_* result codes. The wrappers keep
 * no Java-side state or checks, so every rule on handles, keys and call order is enforced only by
 * the native library.
 */
package com.torbezo.pdc;

public class Pdc
{
	private final String TAG = "PDC_JAVA";
	/**
	 * curl and gnustl_shared are loaded before pdc; if any load fails, System.loadLibrary throws
	 * UnsatisfiedLinkError and the class cannot be initialized, so no wrapper is usable.
	 */
	static
	{
		System.loadLibrary("curl");
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("pdc");
	}
	/**
	 * Several groups reuse the same small values (ePSK_VERSION, ePIK_LOG_LEVEL and ePPSK_IP are
	 * all 0), so a constant only has meaning together with the call it is passed to.
	 */
	public static final int	ePSK_VERSION = 0;
	public static final int 	ePSK_LOG_FILE = 1;
	public static final int 	ePSK_USERID = 2;
	public static final int	ePIK_LOG_LEVEL = 0;
	public static final int	ePIK_LOG_OUTPUT = 1;
	public static final int	ePIK_NETWORK_TYPE = 2;
	public static final int	ePIK_CONNECTION_TYPE = 3;
	public static final int	eNT_NONE = 0;
	public static final int	eNT_BOTH = 1;
	public static final int	eNT_HP = 2;
	public static final int	eNT_RELAY = 3;
	public static final int	ePPSK_IP = 0;
	public static final int	ePPSK_MAC = 1;
	public static final int	ePPIK_HTTP_PORT = 0;
	public static final int	ePPIK_HTTP_CONNECTION_TYPE = 1;
	public static final int	ePPIK_HTTP_PROXY_STATE = 2;
	public static final int	ePPIK_HTTP_LAST_ERROR = 3;
	public static final int	ePPIK_RTSP_PORT = 4;
	public static final int	ePPIK_RTSP_CONNECTION_TYPE = 5;
	public static final int	ePPIK_RTSP_PROXY_STATE = 6;
	public static final int	ePPIK_RTSP_LAST_ERROR = 7;	
	public static final int 	ePPS_INIT = 0;
	public static final int 	ePPS_OPEN = 1;
	public static final int 	ePPS_START = 2;
	public static final int 	ePPS_STOP = 3;
	public static final int 	ePPS_CLOSE = 4;
	public static final int 	ePST_HTTP = 0;
	public static final int 	ePST_RTSP = 1;
	/**
	 * ePPCT_ERROR is the one negative value in this group, so a connection-type result below zero
	 * signals failure rather than a type.
	 */
	public static final int	ePPCT_UNDEFINED = 0;
	public static final int	ePPCT_DIRECT_LOCAL = 1;
	public static final int	ePPCT_DIRECT_REMOTE = 2;
	public static final int	ePPCT_P2P_RELAY = 3;
	public static final int ePPCT_P2P_UDT = 4;
	public static final int ePPCT_ERROR = -1;	
	/**
	 * E_PDC_NOERROR is 0 and every other E_PDC code is negative, from -1 to -11 plus -100, so a
	 * caller can test results against zero.
	 */
	public static final int	E_PDC_NOERROR = 0;
	public static final int	E_PDC_INVALID_HANDLE = -1;
	public static final int	E_PDC_INVALID_MAC = -2;	
	public static final int	E_PDC_INVALID_OPTION_KEY = -3;
	public static final int	E_PDC_INVALID_ARGS = -4;
	public static final int E_PDC_CONNECT_FAIL = -5;
	public static final int E_PDC_P2P_SOCKET_ERROR = -6;
	public static final int E_PDC_WRONG_STATE = -7;
	public static final int E_PDC_OUT_OF_HANDLE = -8;
	public static final int E_PDC_OUT_OF_MEMORY = -9;
	public static final int E_PDC_PROXY_SOCKET_BIND_FAIL = -10;
	public static final int E_PDC_PROXY_GET_NVR_INFO_FAIL = -11;
	public static final int E_PDC_UNEXPECTED = -100;
	
	/**
	 * Every member used by callers is static, so an instance is not needed to reach the native
	 * calls.
	 */
	public Pdc()
	{
		
	}
	public static int pdc_initialize()
	{
		return nativePdcInitialize();
	}

	public static int pdc_get_int(int aOptionKey)
	{	
		return nativePdcGetInt(aOptionKey);
	}
	
	public static void pdc_set_int(int aOptionKey, int aValue)
	{
		nativePdcSetInt(aOptionKey, aValue);
	}
	
	public static String pdc_get_string(int aOptionKey)
	{
		return nativePdcGetString(aOptionKey);
	}
	
	public static void pdc_set_string(int aOptionKey, String aValue)
	{
		nativePdcSetString(aOptionKey, aValue);
	}
	
	public static int pdc_get_last_error()
	{
		return nativePdcGetLastError();
	}

	public static int pdc_proxy_start(String aMacAddr)
	{	
		return nativePdcProxyStart(aMacAddr);
	}
	
	/**
	 * Each per-proxy wrapper forwards aHandleID and any key unchanged; nothing is checked in Java
	 * before the native call.
	 */
	public static int pdc_proxy_get_int(int aHandleID, int aOptionKey)
	{
		return nativePdcProxyGetInt(aHandleID, aOptionKey);
	}
	
	public static int pdc_proxy_get_http_port(int aHandleID)
	{
		return nativePdcProxyGetHttpPort(aHandleID);
	}
	
	public static int pdc_proxy_get_rtsp_port(int aHandleID)
	{
		return nativePdcProxyGetRtspPort(aHandleID);
	}
	
	public static String pdc_proxy_get_string(int aHandleID, int aOptionKey)
	{
		return nativePdcProxyGetString(aHandleID, aOptionKey);
	}
	
	public static String pdc_proxy_get_ip(int aHandleID)
	{
		return nativePdcProxyGetIp(aHandleID);
	}
	
	public static int pdc_proxy_get_last_error(int aHandleID)
	{
		return nativePdcProxyGetLastError(aHandleID);
	}
	
	public static int pdc_proxy_stop(int aHandleID)
	{
		return nativePdcProxyStop(aHandleID);
	}	

	public static int pdc_finalize()
	{
		return nativePdcFinalize();
	}
	
	/**
	 * JNI binds each declaration by package, class and method name unless the library registers
	 * natives itself, so renaming or moving these methods or the class can cause an
	 * UnsatisfiedLinkError when they are called.
	 */
	private static native int nativePdcInitialize();
	private static native int nativePdcGetInt(int aOptionKey);
	private static native void nativePdcSetInt(int aOptionKey, int aValue);
	private static native String nativePdcGetString(int aOptionKey);
	private static native void nativePdcSetString(int aOptionKey, String aValue);
	private static native int nativePdcGetLastError();
	private static native int nativePdcProxyStart(String aMacAddr);
	private static native int nativePdcProxyGetInt(int aHandleID, int aOptionKey);
	private static native int nativePdcProxyGetHttpPort(int aHandleID);
	private static native int nativePdcProxyGetRtspPort(int aHandleID);
	private static native String nativePdcProxyGetString(int aHandleID, int aOptionKey);
	private static native String nativePdcProxyGetIp(int aHandleID);
	private static native int nativePdcProxyGetLastError(int aHandleID);
	private static native int nativePdcProxyStop(int aHandleID);
	private static native int nativePdcFinalize();
}

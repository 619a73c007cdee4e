package com.prisara.IPS;

import android.util.Log;

/**
 * JNI bindings for libips. The constants must match the values the native library uses.
 */
class IPSLibraryCall {
	// IPS_S1_ID_TYPE
	public static final int IPS_S1_ID_TYPE_NONE          = 0;
	public static final int IPS_S1_ID_TYPE_NVR             = 1;
	public static final int IPS_S1_ID_TYPE_NETVIEWER         = 2;
	public static final int IPS_S1_ID_TYPE_IOS              = 3;
	public static final int IPS_S1_ID_TYPE_ANDROID			= 4;
	public static final int IPS_S1_ID_TYPE_REMOTE_ASSIST	= 5;


	/**
	 * Zero is success, and every error code is negative.
	 */
	public static final int IPS_RET_OK					= 0;
	public static final int IPS_RET_ERROR				= -1;
	public static final int IPS_RET_ERROR_BIND_PORT		= -2;
	public static final int IPS_RET_ERROR_IPS_IS_RUNNING	= -3;
	public static final int IPS_RET_ERROR_IPS_IS_NOT_RUNNING	= -4;
	
	
	/**
	 * Apart from NONE these request types are negative, so they cannot be confused with a real
	 * port number.
	 */
	public static final int IPS_PORT_REQUEST_TYPE_NONE		= 0;
	public static final int IPS_PORT_REQUEST_TYPE_HTTP_HTTPS	= -1;
	public static final int IPS_PORT_REQUEST_TYPE_RTSP		= -2;
	public static final int IPS_PORT_REQUEST_TYPE_RA			= -3;
	
	
	//ips_event_type
	public static final int IPS_EVENT_NONE           	 = 0;
	/**
	 * EventCallBack compares the first field returned by ips_get_event with these values.
	 */
	public static final int IPS_EVENT_DO_FINAL_INIT    	= 1;
	public static final int IPS_EVENT_CONNECTED        	= 2;
	public static final int IPS_EVENT_DISCONNECTED     	= 3;
	
	public static final int IPS_CONNECTION_TYPE_NONE     	 = 0;
	public static final int IPS_CONNECTION_TYPE_P2P        = 1;
	public static final int IPS_CONNECTION_TYPE_RELAY     = 2;
	
	// 0: 기능 정지
	// 1: console 출력
	// 2: 파일 out
	public static final int IPS_LOG_MODE_NONE				 = 0;    
	public static final int IPS_LOG_MODE_CONSOLE			 = 1;
	public static final int IPS_LOG_MODE_FILE				 = 2;    


	
	static {
		// Runs once on first use of the class. If the library is missing, loading throws and no
		// native method here can be called.
		Log.i("r", "load library: [libips.so]");
		System.loadLibrary("ips");
	}
	
	
	/**
	 * @param deviceID - device ID
	 * @param type - IPS_S1_ID_TYPE 값
	 * @return String - S1 ID
	*/
	public native static String ips_s1_id_create(String deviceID, int type);
	
	
	/**
	 * Ports are passed as a String for the first port and as ints for UDP and TCP.
	 * port_request_type takes an IPS_PORT_REQUEST_TYPE_* value.
	 */
	public native static int ips_init(String global_ip, String port, String device_id, int udp_port, int tcp_port, int port_request_type);
	

	public native static int ips_connect_manual(String global_ip, int port, int change_device_id);
	
	
	public native static String ips_connect_web_rtsp(String cmd, int handle, int port);
	
	
	/**
	 * @설명 Event 정보를 String 으로 전달한다. 
	 * 
	 * @return String - Format:"eventType;param1;param2"
	*/
	public native static String ips_get_event();
	
	
	/**
	 * @param connection_id - connection id
	 * @return int - 
	 * 					IPS_CONNECTION_TYPE_NONE	0
     *					IPS_CONNECTION_TYPE_P2P    	1
     *					IPS_CONNECTION_TYPE_RELAY	2
	*/
	public native static int ips_get_connection_type(int connection_id);
	
	
	/**
	 * @param mode : 0: none, 1: console, 2: file
	 * @param logfile_path : log file location
	 * @param logfile_size : log file max size
	*/
	public native static int ips_set_log(int mode, String logfile_path, long logfile_size);
	/**
	 * Takes the same arguments as ips_set_log, with the mode being one of the IPS_LOG_MODE_*
	 * values.
	 */
	public native static int ips_set_sip_log(int mode, String logfile_path, long logfile_size);

	
	public native static void ips_finalize();
	
	
	/**
	 * @설명 Disconnect HTTP/RTSP Connect
	*/
	public native static int ips_disconnect(int rtsp_connect_id);
}

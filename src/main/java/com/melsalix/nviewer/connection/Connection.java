/*
 * Holds the settings for one server connection (name, host, HTTP and RTSP ports, credentials,
 * auto-login value, Sequrinet fields, input mode, SSL flag and contract number) and carries them
 * between Android components as a Parcelable. Instances come from explicit values, from a copy of
 * another Connection, or from CREATOR rebuilding one out of a Parcel that writeToParcel filled, so
 * those two must read and write fields in the same order. isValid checks the fields needed to
 * connect, and getUseSSLString turns the SSL flag into a URL scheme.
 */
package com.melsalix.nviewer.connection;

import android.os.Parcel;
import android.os.Parcelable;

public class Connection implements Parcelable{
	public static final int CONNECT_DEVICE_NVR = 0x1;
	public static final int CONNECT_DEVICE_CAMERA = 0x2;
	
	
	/**
	 * Called by the Parcelable framework to rebuild instances; createFromParcel hands the Parcel
	 * to the private constructor, which consumes it field by field.
	 */
	public static final Parcelable.Creator<Connection> CREATOR = new Parcelable.Creator<Connection>(){
		@Override
		public Connection createFromParcel(final Parcel in) {
			return new Connection(in);
		}

		@Override
		public Connection[] newArray(final int size) {
			return new Connection[size];
		}
		
	};
	
	private long rowId;
	private String dvrServerName;
	private String host; // url 공용 매개변수
	private int httpPort;
	private int rtspPort;
	private String userId;
	private String userPw;
	private int autoLogin;
	private boolean isSequrinet = false;
	
	private String mac;
	private int sequrinetCamIdx = -1;
	
	private String inputMode="m";
	private boolean useSSL = false;
	/**
	 * These defaults stay unless a constructor or setter replaces them; the copy constructor
	 * leaves contractNo at this empty string.
	 */
	private String contractNo ="";
	
	public Connection(long rowId,String dvrServerName,String host,int httpport,int rtspport, String userId, String userPw, int autoLogin,
			boolean isSequrinet, String mac, int sequrinetCamIdx,String inputMode,String scheme)
	{
		this.rowId = rowId;
		this.dvrServerName = dvrServerName;
		this.host = host;
		this.httpPort = httpport;
		this.rtspPort = rtspport;
		this.userId = userId;
		this.userPw = userPw;
		this.autoLogin = autoLogin;
		this.isSequrinet = isSequrinet;
		this.mac = mac;
		this.sequrinetCamIdx = sequrinetCamIdx;
		this.inputMode = inputMode;
		// useSSL is true only for the exact lower-case string "https"; "HTTPS" or "http" give
		// false, and a null scheme throws NullPointerException.
		this.useSSL = (scheme.equals("https") ? true : false);
		
	}
	
	public Connection(long rowId,String dvrServerName,String host,int httpport,int rtspport, String userId, String userPw, int autoLogin,
			boolean isSequrinet, String mac, int sequrinetCamIdx,String inputMode, boolean useSSL, String scheme)
	{
		this.rowId = rowId;
		this.dvrServerName = dvrServerName;
		this.host = host;
		this.httpPort = httpport;
		this.rtspPort = rtspport;
		this.userId = userId;
		this.userPw = userPw;
		this.autoLogin = autoLogin;
		this.isSequrinet = isSequrinet;
		this.mac = mac;
		this.sequrinetCamIdx = sequrinetCamIdx;
		this.inputMode = inputMode;
		this.useSSL = useSSL;
		this.contractNo = getContractNo();
		
	}
	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
	 * place without the other shifts every later value. Each boolean is rebuilt from a single
	 * byte, with any non-zero value meaning true.
	 */
	private Connection(final Parcel in) {
		//recover data
		rowId = in.readLong();
		dvrServerName = in.readString();
		host = in.readString();
		httpPort = in.readInt();
		rtspPort = in.readInt();
		userId = in.readString();
		userPw = in.readString();
		autoLogin = in.readInt();
		isSequrinet = in.readByte() != 0;
		
		mac = in.readString();
		sequrinetCamIdx = in.readInt();
		
		inputMode = in.readString();
		useSSL =  in.readByte() != 0;
		
		contractNo = in.readString();
		
	}
	
	/**
	 * Copies every field except contractNo, which keeps its default empty string; userId and
	 * userPw are read straight from the other object's fields rather than through getters.
	 */
	public Connection(Connection connection)
	{
		this.rowId = connection.getRowId();
		this.dvrServerName = connection.getDvrServerName();
		this.host = connection.getHost();
		this.httpPort = connection.getHttpPort();
		this.rtspPort = connection.getRtspPort();
		this.userId = connection.userId;
		this.userPw = connection.userPw;
		this.autoLogin = connection.getAutoLogin();
		this.isSequrinet = connection.getIsSequrinet();
		this.mac = connection.getMac();
		this.sequrinetCamIdx = connection.getSequrinetCamIdx();
		this.inputMode = connection.getInputMode();
		this.useSSL = connection.getUseSSL();
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int Flags) {
		out.writeLong(rowId);
		out.writeString(dvrServerName);
		out.writeString(host);
		out.writeInt(httpPort);
		out.writeInt(rtspPort);
		out.writeString(userId);
		out.writeString(userPw);
		out.writeInt(autoLogin);
		out.writeByte((byte)(isSequrinet ? 1 : 0));
		out.writeString(mac);
		out.writeInt(sequrinetCamIdx);
		
		out.writeString(inputMode);
		out.writeByte((byte)(useSSL ? 1 : 0));
		
		out.writeString(contractNo);
		
	}
	
	public long getRowId() {
		return rowId;
	}
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	
	public String getDvrServerName() {
		return dvrServerName;
	}
	public void setDvrServerName(String dvrServerName) {
		this.dvrServerName = dvrServerName;
	}
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getHttpPort() {
		return httpPort;
	}
	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}
	public int getRtspPort() {
		return rtspPort;
	}
	public void setRtspPort(int rtspPort) {
		this.rtspPort = rtspPort;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserPw() {
		return userPw;
	}
	public void setUserPw(String userPw) {
		this.userPw = userPw;
	}
	public int getAutoLogin() {
		return autoLogin;
	}
	public void setAutoLogin(int autoLogin) {
		this.autoLogin = autoLogin;
	}
	public boolean getIsSequrinet() {
		return isSequrinet;
	}
	public void setIsSequrinet(boolean isSequrinet) {
		this.isSequrinet = isSequrinet;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public int getSequrinetCamIdx() {
		return sequrinetCamIdx;
	}
	public void setSequrinetCamIdx(int sequrinetCamIdx) {
		this.sequrinetCamIdx = sequrinetCamIdx;
	}
	public String getInputMode() {	return inputMode;}
	public void setInputMode(final String inputMode) { this.inputMode = inputMode;	}
	
	public boolean getUseSSL() { return useSSL;}
	public void setUseSSL(final boolean useSSL) { this.useSSL = useSSL; }
	
	public String getContractNo() {return contractNo;}
	public void setContractNo(String contractNo) {this.contractNo = contractNo;}
	
	/**
	 * Maps the SSL flag to a URL scheme, so a connection built with scheme "https" gives "https"
	 * back and any other scheme gives "http".
	 */
	public String getUseSSLString() {
		String useSSLString;
		if ( useSSL ) {
			
			useSSLString = "https";
		}
		else {
			useSSLString = "http";
		}
		return useSSLString;
	}
	/**
	 * Fails when server name, host, user id or password is null or empty, or when the HTTP port is
	 * negative; port 0 passes and the RTSP port is not checked. Example: all four strings set with
	 * HTTP port 80 gives true, the same with port -1 gives false.
	 */
	public boolean isValid(){
		if(this.getDvrServerName()==null||this.getDvrServerName().equals("")){
			return false;
		}
		if(this.getHost()==null || this.getHost().equals("")){
			return false;
		}		
		if(this.getHttpPort() < 0){
			return false;
		}	
		if(this.getUserId() ==null || this.getUserId().equals("")){
			return false;
		}
		if(this.getUserPw() == null || getUserPw().equals("")){
			return false;
		}
		return true;
	}
	
	/**
	 * Flips the SSL flag and returns the new value, so two calls in a row restore the original
	 * scheme.
	 */
	public boolean switchSSL() {
		useSSL = !useSSL;
		return useSSL;
	}
}

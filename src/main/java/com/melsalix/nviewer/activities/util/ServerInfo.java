/*
 * Holds one saved server's display and connection settings as plain public fields: name, preview
 * image, login credentials, host with HTTP and RTSP ports, and flags for HTTPS and auto-login.
 */
package com.melsalix.nviewer.activities.util;

import android.graphics.Bitmap;

public class ServerInfo{
    
	public long rowID;
    public String servername;
    public Bitmap preview;
    public boolean sequryLogo = false;
    public String mac = null;
    public String userId = "";
    public String userPw = "";
    public int idx;
    public String host;
    public int httpport;
    public int rtspport;
    public int auto_login;
    public String inputMode = "m";
    public String swver;
    public boolean https;
    
    /**
     * The only constructor assigns every field, so the initial values on the declarations, such as
     * inputMode "m", are always replaced by the arguments.
     */
    public ServerInfo( long rowID, String servername, Bitmap preview, boolean isSequryLogo, String mac, String id, String pw, int idx, String host, int httpport, int rtspport, int auto_login, String inputMode, String swver, boolean https ) {
        this.rowID = rowID;
        this.servername = servername;
        this.preview = preview;
        this.sequryLogo = isSequryLogo;
        this.mac = mac;
        this.userId = id;
        this.userPw = pw;
        this.idx = idx;
        this.host = host;
        this.httpport = httpport;
        this.rtspport = rtspport;
        this.auto_login = auto_login;
        this.inputMode = inputMode;
        this.swver = swver;
        this.https = https;
    }
}

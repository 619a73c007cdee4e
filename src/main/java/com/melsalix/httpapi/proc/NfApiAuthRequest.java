/*
 * Fetches the user's authority settings from the device, with the api query already in the path
 * and null form parameters. setUserAuthority is static and does not touch a request: whoever
 * parses the reply passes the key/value map, and it copies the values into static ITX fields.
 */
package com.melsalix.httpapi.proc;

import com.android.volley.Response;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.net.MalformedURLException;
import java.util.Map;

public class NfApiAuthRequest extends NfApiStringRequest {
    /**
     * Full path including the api query, handed to the parent as the uri path.
     */
    private static String path ="/cgi-bin/webra_fcgi.fcgi?api=get_setup.usr.usrauthority";

    public NfApiAuthRequest(int method, String host, String userName, int port, Response.Listener<String> listener, Response.ErrorListener errorListener) throws MalformedURLException {
        super(method, host, userName, port, path, null, listener, errorListener);

    }

    /**
     * Copies each key present in userAuth into ITX, permission values through
     * Validator.stringToInt; a missing key leaves the earlier ITX value, so values from a previous
     * login stay until overwritten. The map must not be null.
     */
    public static void setUserAuthority(Map<String, String> userAuth){
        if(userAuth.get("login_usr") != null) {
            ITX.loginUser = userAuth.get("login_usr");
        }
        if(userAuth.get("login_group") != null) {
            ITX.loginGroup = userAuth.get("login_group");
        }
        if(userAuth.get("archusr") != null) {
            ITX.archUsr = Validator.stringToInt(userAuth.get("archusr"));
        }
        if(userAuth.get("archman") != null) {
            ITX.archMan = Validator.stringToInt(userAuth.get("archman"));
        }
        if(userAuth.get("ptzusr") != null) {
            ITX.ptzUsr  = Validator.stringToInt(userAuth.get("ptzusr"));
        }
        if(userAuth.get("ptzman") != null) {
            ITX.ptzMan  = Validator.stringToInt(userAuth.get("ptzman"));
        }
        // remote permissions default to 1 when not reported
        if(userAuth.get("remoteusr") != null) {
            // Unlike the other keys, a missing remoteusr resets ITX.remoteUsr to 1 instead of
            // keeping the old value.
            ITX.remoteUsr = Validator.stringToInt(userAuth.get("remoteusr"));
        } else {
            ITX.remoteUsr = 1;
        }
        if(userAuth.get("remoteman") != null) {
            ITX.remoteMan = Validator.stringToInt(userAuth.get("remoteman"));
        } else {
            ITX.remoteMan = 1;
        }
        if(userAuth.get("setupusr") != null) {
            ITX.setupUsr  = Validator.stringToInt(userAuth.get("setupusr"));
        }
        if(userAuth.get("setupman") != null) {
            ITX.setupMan  = Validator.stringToInt(userAuth.get("setupman"));
        }
        if(userAuth.get("searchusr") != null) {
            ITX.searchUsr  = Validator.stringToInt(userAuth.get("searchusr"));
        }
        if(userAuth.get("searchman") != null) {
            ITX.searchMan  = Validator.stringToInt(userAuth.get("searchman"));
        }
    }
}

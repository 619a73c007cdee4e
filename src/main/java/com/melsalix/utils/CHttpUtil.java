/*
 * Fetches a text resource over HTTP Basic authentication through one shared instance, switching to
 * HTTPS when the plain attempt fails. DownloadHtml builds the URL from host, port and path, and
 * sets timeouts and the Authorization header. On a 200 it reads the body line by line; in every
 * case that gets a response it records the status code and message for getLastResponseCode and
 * getLastResponseMessage. useSSL is instance state, so once a failure turns it on, later calls
 * start with HTTPS until init() clears it. DownloadHtml is synchronized because conn and the
 * last-response fields are shared by every caller of the singleton.
 */
package com.melsalix.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class CHttpUtil {
  /**
   * Both timeouts are in milliseconds and are applied on every pass of the download loop.
   */
  static final int CONNECTION_TIMEOUT = 15000;
  static final int READ_TIMEOUT = 15000;
  /**
   * Upper bound on loop passes; with the current loop body at most two are used, the plain attempt
   * and one HTTPS attempt.
   */
  static final int RETRY = 3;
  private int retry_count = RETRY;
  private int mLastResponseCode = 0;
  private String mLastResponseMessage;
  
  /**
   * Kept across calls, so a switch to HTTPS made by one download carries into the next.
   */
  private boolean useSSL = false;
  private HttpURLConnection conn = null;
  
  final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
    public boolean verify(String hostname, SSLSession session) {
      return true;
    }
  };

  private CHttpUtil(){
    init();
  }
  
  /**
   * The holder class is initialized only on the first call here, and the JVM makes that class
   * initialization thread-safe, so exactly one instance is created.
   */
  public static CHttpUtil getInstance(){
    return CHttpUtilHolder.cHttpUtil; 
  }
  
  private static final class CHttpUtilHolder {
    private static final CHttpUtil cHttpUtil = new CHttpUtil();
  }
  
  /**
   * Returns the transport to plain HTTP and clears the last response; the constructor calls it,
   * and callers can call it later to undo an HTTPS switch.
   */
  public void init(){
    useSSL = false;
    mLastResponseCode = 0;
    mLastResponseMessage = new String();
  }

  @TargetApi(8)
  public synchronized String DownloadHtml(String host, int port, String file, String id, String pass) {
    StringBuilder sb = null;
    int nRetry;
    for(nRetry=0 ; nRetry<retry_count ; nRetry++){
      // Cleared on each pass so the finally block only disconnects a connection opened in that
      // same pass.
      conn = null;
      try {
        if(!useSSL){
          URL url = new URL("http", host, port, file);
          conn = (HttpURLConnection)url.openConnection();
        }else{
          URL url = new URL("https", host, port, file);
          trustAllHosts();
          
          HttpsURLConnection httpsConn = (HttpsURLConnection) (url.openConnection());
          httpsConn.setHostnameVerifier(DO_NOT_VERIFY);
          conn = httpsConn;
        }
        
        // credentials
        String userpassword = id + ":" + pass;
        String encodedAuthorization;
        
        // Level 8 itself also takes the reflection path; NO_WRAP keeps line breaks out of the
        // header value.
        if (Build.VERSION.SDK_INT > 8)
          encodedAuthorization = Base64.encodeToString(userpassword.getBytes(), Base64.NO_WRAP);
        else
          encodedAuthorization = encodeBase64under8(userpassword.getBytes());
        
        if(conn != null){
          conn.setConnectTimeout(CONNECTION_TIMEOUT);
          conn.setReadTimeout(READ_TIMEOUT);
          conn.setUseCaches(false);
          conn.setRequestProperty("Authorization", "Basic "+encodedAuthorization);
          // getResponseCode sends the request and blocks for the reply; it returns -1 when the
          // reply cannot be read as valid HTTP.
          mLastResponseCode = conn.getResponseCode();
          mLastResponseMessage = conn.getResponseMessage();
          if(mLastResponseCode == HttpURLConnection.HTTP_OK){
            sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while((line = reader.readLine()) != null){
              // readLine strips line terminators, so "\n" is added back; CRLF bodies therefore
              // come back with LF only, and the last line also gains a trailing newline.
              sb.append(line+"\n");
            }
            reader.close();
            break;
          } else if(mLastResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED){
            // If response is not authorized. Don't retry!
            break;
          } else if(mLastResponseCode == -1){
            // Handled like a refused connection, so it also triggers the one-time switch to HTTPS.
            throw new ConnectException();
          }
        }
        // Any other status ends the loop with sb still null, so the caller sees null and has to
        // read the code through getLastResponseCode().
        break;
      } catch (ConnectException e) {
        // Plain HTTP refused: retry once over HTTPS
        if(!useSSL){
          useSSL = true;
          continue;
        }
        return null;
      } catch(SocketTimeoutException e) {
        // Timeouts end the call at once without trying HTTPS.
        return null;
      } catch(SocketException e) {
        return null;
      } catch (IOException e) {
        // Any other I/O failure also switches to HTTPS once; a second failure over HTTPS returns
        // null.
        if(!useSSL){
          useSSL = true;
          continue;
        }
        return null;
      } finally {
          // Also runs on continue and return, so each pass releases its own connection.
          if (conn != null) conn.disconnect();
      }
    }
      
    if(sb == null)
      return null;
    else
      return sb.toString();
  }
  /**
   * Calls the static commons-codec method encodeBase64(byte[]) through reflection, so the receiver
   * passed to invoke is ignored; returns null if the class or method is absent or the call throws.
   */
  private static String encodeBase64under8(byte[] bytes){
    byte[] encoded = null;
    String result = null;
    try{
      // android.util.Base64 is unavailable before API 8, use commons-codec via reflection
      Class cls = Class.forName("org.apache.commons.codec.binary.Base64");
      Method m = cls.getMethod("encodeBase64", byte[].class);
      encoded = (byte[])m.invoke(cls, bytes);
      result = new String(encoded);
    } catch(Exception e) {
      e.printStackTrace();
      result = null;
    }
    
    return result;
  }
  
  
  private void trustAllHosts() {
    // Create a trust manager that does not validate certificate chains
    TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[] {};
        }

        public void checkClientTrusted(X509Certificate[] chain,
                String authType) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] chain,
                String authType) throws CertificateException {
          if( !chain[0].getIssuerDN().equals(chain[0].getSubjectDN()) ) {
            try {
                throw new javax.security.cert.CertificateException("This is not a self-signed certificate");
            } catch (javax.security.cert.CertificateException e) {
                e.printStackTrace();
            }
          }
        }
    } };

    // Install the all-trusting trust manager
    try {
       SSLContext sc = SSLContext.getInstance("TLS");
       sc.init(null, trustAllCerts, new SecureRandom());
       HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
        e.printStackTrace();
    }
  }
  /**
   * Not reset at the start of a call, so if a call fails before any response arrives, this still
   * holds the code from an earlier call.
   */
  public int getLastResponseCode(){
    return this.mLastResponseCode;
  }
  public String getLastResponseMessage(){
    return this.mLastResponseMessage;
  }
}

/*
 * Plugs an OkHttp client into Volley's HurlStack so each request's HttpURLConnection is opened by
 * OkHttp. The constructor prepares a single client and installs a TLS socket factory built from
 * trustAllCerts, plus a hostname verifier. If that setup throws, the error is only logged and
 * construction still completes.
 */
package com.melsalix.httpapi.proc;

import android.util.Log;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A {@link HurlStack} that opens its connections through OkHttp.
 */
public class NfOkHttpStack extends HurlStack {

	private String	username;
	private String	password;

	/**
	 * One client serves the whole stack, so every connection it opens shares the configuration set
	 * in the constructor.
	 */
	private final OkHttpClient client;
    /* Accepts the devices' self-signed certificates. */
    private TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers(){return null;}
        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType){}
        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        	if (certs == null || certs.length == 0) {
        		throw new CertificateException("No server certificate");
        	}
        	if(!certs[0].getIssuerDN().equals(certs[0].getSubjectDN())){
				throw new CertificateException("This is not a self-signed certificate");
	        }
        }
    }};

	public NfOkHttpStack() {
		this.client = new OkHttpClient();

		SSLContext sslcontext;
		try {
			sslcontext = SSLContext.getInstance("TLS");

            // Passing null key managers means no client certificate is offered, and the
            // SecureRandom supplies randomness for the handshake.
            sslcontext.init(null, trustAllCerts, new SecureRandom());
            this.client.setSslSocketFactory(sslcontext.getSocketFactory());
	        this.client.setHostnameVerifier(new HostnameVerifier(){
	           @Override
	            public boolean verify(String hostname, SSLSession session) {
	                return true;
	            }
	        });
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("NfOkHttpStack", "Exception on executing : " + e.getMessage());
		}
	}

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {
		// HurlStack calls this for every request, so each connection comes from the configured
		// client and picks up the TLS settings above.
		return client.open(url);
	}
}

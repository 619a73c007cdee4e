/*
 * A Volley HurlStack whose constructor replaces the process-wide default SSL socket factory and
 * hostname verifier for HttpsURLConnection. The socket factory comes from a TLS SSLContext built
 * with the trustAllCerts manager and a SecureRandom.
 */
package com.prisara.IPS;

import android.util.Log;

import com.android.volley.toolbox.HurlStack;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class HttpStack extends HurlStack {
	
	private TrustManager[] trustAllCerts = { new X509TrustManager() {
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			Log.v("IPSManager HS", "checkClientTrusted");
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			try {
				if (!certs[0].getIssuerDN().equals(certs[0].getSubjectDN())) {
					throw new CertificateException("This is not a self-signed certificate");
				}
			} catch (CertificateException e) { }
		}
	} };
	
	HttpStack() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAllCerts, new SecureRandom());
			
			// These defaults are static. They apply to every HttpsURLConnection opened afterwards
			// in the process, not only to connections made through this stack.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					Log.v("IPSManager HS", "verify");
					return true;
				}
			});
		}
		catch (Exception e) { }

	}
}

/*
 * Tests NfApiJsonRequest's digest answer and how it reports a body it cannot read. request builds
 * a GET with two ordered query parameters, one caller header, and a user name and password. Each
 * test then feeds it a WWW-Authenticate challenge or a raw NetworkResponse.
 */
package com.melsalix.httpapi.proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.melsalix.httpapi.NfApiLiveStatusModel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfApiJsonRequestTest {
	static NfApiJsonRequest<NfApiLiveStatusModel> request() throws Exception {
		// A LinkedHashMap keeps insertion order, so the query in the digest uri reads api first,
		// then ch.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("api", "get_live.live.status");
		params.put("ch", "1");
		NfApiJsonRequest<NfApiLiveStatusModel> r = new NfApiJsonRequest<NfApiLiveStatusModel>(Request.Method.GET, "http", "127.0.0.1", 80,
				"/cgi-bin/webra_fcgi.fcgi", NfApiLiveStatusModel.class, Collections.singletonMap("X-Caller", "1"), params, null, null);
		r.setUserNamePassword("admin", "1234");
		return r;
	}

	@Test
	public void answersADigestChallengeInAnyOrderOverTheUriSentAndKeepsTheCallersHeaders() throws Exception {
		NfApiJsonRequest<NfApiLiveStatusModel> r = request();
		// qop comes before nonce and realm here, so the parsing must not depend on the order of
		// the fields.
		r.setChallengeHeader(Collections.singletonMap("WWW-Authenticate", "Digest qop=\"auth\", nonce=\"bm9uY2U=\", realm=\"SmartView\""));
		Map<String, String> h = r.getHeaders();
		String auth = h.get("Authorization");
		assertTrue(auth, auth.contains("realm=\"SmartView\"") && auth.contains("nonce=\"bm9uY2U=\"")
				&& auth.contains("uri=\"/cgi-bin/webra_fcgi.fcgi?api=get_live.live.status&ch=1\""));
		// Adding Authorization must not drop the headers the caller passed in.
		assertEquals("1", h.get("X-Caller"));

		// A challenge with no nonce gives nothing to answer, yet the caller's header must still
		// come through.
		r.setChallengeHeader(Collections.singletonMap("WWW-Authenticate", "Digest realm=\"SmartView\""));	// no nonce to answer
		assertEquals("1", r.getHeaders().get("X-Caller"));
	}

	@Test
	public void aBodyItCannotReadGoesToTheErrorListener() throws Exception {
		// The charset named in Content-Type is not one Java knows, so turning the body into text
		// fails; the result must be an error Response, not a thrown exception.
		NetworkResponse unreadable = new NetworkResponse(200, "return_code=0x00000000".getBytes(),
				Collections.singletonMap("Content-Type", "text/plain; charset=none"), false);
		assertFalse(request().parseNetworkResponse(unreadable).isSuccess());
	}
}

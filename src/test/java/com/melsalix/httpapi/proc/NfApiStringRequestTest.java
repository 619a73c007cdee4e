/*
 * Checks that each request keeps its own parameter map. Building a second request type after a
 * timeline search must not change what the first one will send.
 */
package com.melsalix.httpapi.proc;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfApiStringRequestTest {
	@Test
	public void aRequestSendsItsOwnParametersWhenAnotherIsMadeBeforeItGoesOut() throws Exception {
		NfApiSearchByTimeLineRequest timeline = new NfApiSearchByTimeLineRequest(Request.Method.POST, "http", "127.0.0.1", 80,
				NfApiSearchByTimeLineRequest.makeParam(1700000000L, 10, 144, 1), null, null);
		// The new request is thrown away; only its construction matters, since it happens while
		// the timeline request has not yet gone out.
		new NfApiUserCovertRequest(Request.Method.GET, "http", "127.0.0.1", 80, null, null);	// as the live screen asks meanwhile
		assertEquals("search.timeline", timeline.getParams().get("api"));
		assertEquals("1700000000", timeline.getParams().get("start_time"));
	}
}

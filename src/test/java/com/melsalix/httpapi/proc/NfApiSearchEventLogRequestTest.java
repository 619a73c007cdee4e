/*
 * Checks how NfApiSearchEventLogRequest.makeParam turns an event bit mask, a start Calendar, a
 * null end and a sort flag into search parameters.
 */
package com.melsalix.httpapi.proc;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfApiSearchEventLogRequestTest {
	@Test
	public void eventMaskAndTimesBecomeTheSearchParameters() {
		Calendar st = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// 1700000000999 ms must become 1700000000 s: the milliseconds are dropped, not rounded.
		st.setTimeInMillis(1700000000999L);
		Map<String, String> p = NfApiSearchEventLogRequest.makeParam(
				NfApiSearchEventLogRequest.EVENT_LOG_MASK_ALARM | NfApiSearchEventLogRequest.EVENT_LOG_MASK_VA,
				st, null, true);
		assertEquals("search.eventlog", p.get("api"));
		assertEquals("1", p.get("alarmvent"));
		// Motion is not in the mask, so its flag is 0 while alarm and VA are 1.
		assertEquals("0", p.get("motionevent"));
		assertEquals("1", p.get("vaevent"));
		assertEquals("1700000000", p.get("start_time"));
		// A null end Calendar is sent as 0.
		assertEquals("0", p.get("end_time"));
		assertEquals("1", p.get("logsort"));
	}
}

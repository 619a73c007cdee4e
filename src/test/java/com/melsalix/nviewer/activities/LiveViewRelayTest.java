/*
 * Checks that the alarm-out button opens one button per relay output the device has. Pressing
 * output 2 must switch the device's relay, and the button's text colour must then follow the state
 * the device reports.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.melsalix.nviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveViewRelayTest {
	@Test
	public void alarmOutButtonSwitchesTheRelayAndShowsTheStateTheDeviceReports() throws Exception {
		LiveScreen s = LiveScreen.open("admin", "1234");
		try {
			assertTrue(s.playing());
			Button alarm = (Button) s.a.findViewById(R.id.alarmbtn);
			assertTrue(s.waitFor(() -> alarm.getVisibility() == View.VISIBLE));
			alarm.performClick();	// the device has two outputs: two buttons
			assertEquals(View.VISIBLE, s.a.findViewById(R.id.alarmchlayout).getVisibility());
			assertEquals(View.GONE, s.a.findViewById(R.id.alarmch3).getVisibility());

			Button out2 = (Button) s.a.findViewById(R.id.alarmch2);
			out2.performClick();
			// Output 2 is sent as zero-based channel 1, the same index as relays[1].
			assertTrue(s.received("set_live.live.relay", "channel", "1"));
			assertTrue(s.waitFor(() -> s.dev.relays[1] == '1'));
			// The colour follows the reported state, so it is awaited after the relay changes, not
			// checked right after the click.
			assertTrue(s.waitFor(() -> out2.getCurrentTextColor() == Color.rgb(17, 145, 226)));

			out2.performClick();
			assertTrue(s.waitFor(() -> s.dev.relays[1] == '0'));
			assertTrue(s.waitFor(() -> out2.getCurrentTextColor() == Color.rgb(63, 70, 80)));
		} finally {
			s.close();
		}
	}
}

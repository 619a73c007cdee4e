/*
 * Opens the log search from the live screen and searches motion and record events since yesterday
 * in device time. It checks the request, the row count, the row order and texts against the device
 * server's events, then opens playback at the first row. The device's zone is taken as UTC+9 both
 * for the day's start in epoch seconds and for formatting the expected row time.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalix.nviewer.R;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class SearchByLogTest {
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void motionAndRecordEventsSinceYesterdayThenPlaybackAtTheChosenEvent() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			Intent open = Stage.tap(Stage.live(dev), R.id.live_view_logview);
			SearchByLogActivity a = Stage.show(SearchByLogActivity.class, open);
			// The date is picked only after the screen has filled the field itself.
			Stage.await(() -> ((TextView) a.findViewById(R.id.log_view_date1)).length() > 0);
			ZonedDateTime yesterday = Stage.deviceTime(dev, -86400);
			Stage.pickDate(a, R.id.log_view_date1, yesterday);
			a.findViewById(R.id.log_view_check_motion).performClick();
			a.findViewById(R.id.log_view_check_record).performClick();
			a.findViewById(R.id.title_btn_search).performClick();

			ListView list = (ListView) a.findViewById(R.id.log_view_log_list);
			Stage.await(() -> list.getAdapter().getCount() > 0);
			// The search starts at 00:00 of yesterday at +09:00, sent as epoch seconds.
			assertEquals(yesterday.toLocalDate().atStartOfDay(ZoneOffset.ofHours(9)).toEpochSecond() + "",
					dev.requests("search.eventlog").get(0).params.get("start_time"));
			assertEquals(24 + 4, list.getAdapter().getCount());	// a motion event an hour, the record start of each channel
			View row = list.getAdapter().getView(0, null, list);	// newest first: motion on channel 1, 1.5 s before the device started
			assertEquals("1", text(row, R.id.log_view_log_ch));
			assertEquals("A motion event is detected on 1", text(row, R.id.log_view_log_data));
			// The event time in ms; the row shows it to the second, formatted at UTC+9.
			long ms = dev.bootTime * 1000 - 1500;
			assertEquals(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").format(Instant.ofEpochMilli(ms).atZone(ZoneOffset.ofHours(9))),
					text(row, R.id.log_view_log_datetime));
			// Index 27 is the last of the 28 rows, one of the four record starts; its text names
			// its own channel.
			View last = list.getAdapter().getView(27, null, list);
			assertEquals("Camera " + text(last, R.id.log_view_log_ch) + " starts continuous recording", text(last, R.id.log_view_log_data));

			list.performItemClick(row, 0, 0);
			Intent play = shadowOf(a).getNextStartedActivity();
			// Playback is asked to start at the event's exact millisecond.
			assertEquals(ms, play.getLongExtra("selTime", 0));
			assertEquals(1, play.getIntExtra("chId", 0));
			PlaybackActivity p = Stage.show(PlaybackActivity.class, play);
			// Playback must draw channel 1, at buffer index 0, from the event's second onward.
			Stage.drawsFrom(p, 0, ms / 1000);
		} finally {
			Stage.end();
			dev.stop();
		}
	}
}

/*
 * Opens the timeline search from the live screen and moves to the day of a recording gap. It reads
 * each channel's status bar colours, picks channel 2 through the channel dialog, touches the bar
 * at a chosen minute and starts playback there. bar() samples one pixel of a channel's status
 * bitmap at the x for a minute of the day, so it can be compared with RECORDED and NONE.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvero.bigbrother.views.TimelineLayout;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.view.ChannelSelectDialogActivity;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class SearchByTimelineTest {
	/**
	 * ARGB colours the status bitmaps use for minutes with and without recording.
	 */
	static final int RECORDED = 0xff40d0cb, NONE = 0xff8a8d93;

	static int bar(int ch, int minute) {
		Bitmap b = ((BitmapDrawable) TimelineLayout.mStatus[ch].getBackground()).getBitmap();
		// Maps minute 0..1439 to x, rounding minute * width / 1440 up: with a width of 720, minute
		// 61 gives (61*720 + 1439)/1440 = 31; y 5 is a row inside the bar.
		return b.getPixel((minute * b.getWidth() + 1439) / 1440, 5);
	}

	@Test
	public void dayOfRecordingsPerChannelThenPlaybackFromTheChosenTime() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			Intent open = Stage.tap(Stage.live(dev), R.id.live_view_search);
			SearchByTimelineActivity a = Stage.show(SearchByTimelineActivity.class, open);
			// The day (device time, UTC+9) of the hour channels 2 and 4 did not record.
			ZonedDateTime gap = Stage.deviceTime(dev, -5400);
			// The first search and its drawn bars must be in place before another date is picked.
			Stage.await(() -> dev.requests("search.timeline").size() == 1 && TimelineLayout.mStatus[0].getBackground() instanceof BitmapDrawable);
			Stage.pickDate(a, R.id.search_by_timeline_date, gap);
			// Midnight of that day at UTC+9 in epoch seconds, the start_time the new search must
			// send.
			long day = gap.toLocalDate().atStartOfDay(ZoneOffset.ofHours(9)).toEpochSecond();
			Stage.await(() -> dev.requests("search.timeline").stream().anyMatch(r -> r.params.get("start_time").equals(Long.toString(day)))
					&& ((TextView) a.findViewById(R.id.search_timeline_input_date)).getText().toString().endsWith(String.format("%02d", gap.getDayOfMonth())));
			// The bar is awaited because the search for the new day replaces the old bitmap.
			Stage.await(() -> bar(1, gap.getHour() * 60 + gap.getMinute()) == NONE);
			int inGap = gap.getHour() * 60 + gap.getMinute();
			assertEquals(RECORDED, bar(0, inGap));
			assertEquals(NONE, bar(3, inGap));

			a.findViewById(R.id.search_by_timeline_ch).performClick();
			Intent pick = shadowOf(a).getNextStartedActivity();
			ChannelSelectDialogActivity c = Stage.show(ChannelSelectDialogActivity.class, pick);
			((Spinner) c.findViewById(R.id.camera_select_spinner)).setSelection(1);
			c.findViewById(R.id.btn_channel_select_confirm).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			// The dialog's result is handed to the search screen by hand, since Robolectric does
			// not deliver it between the two activities.
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(c).getResultIntent());
			assertEquals("2", ((TextView) a.findViewById(R.id.search_timeline_input_ch)).getText().toString());

			// Touch the bar two hours before the gap (one hour after it when that would be the day before): channel 2 recorded there.
			int minute = inGap >= 120 ? inGap - 120 : inGap + 60;
			// The minute chosen above stays on the same day: two hours before the gap when the gap
			// is at minute 120 or later, else one hour after, so inGap 90 gives 150.
			View status = TimelineLayout.mStatus[1];
			int[] at = new int[2];
			status.getLocationInWindow(at);
			// x is the bar's left edge in the window plus the minute's share of its width; y sits
			// 1 pixel inside the bar.
			a.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, at[0] + minute * status.getWidth() / 1440f, at[1] + 1, 0));
			String[] hm = ((TextView) a.findViewById(R.id.search_timeline_input_time)).getText().toString().split(":");
			int shown = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
			// The shown time may miss the minute by one pixel's worth of minutes plus one for
			// rounding.
			assertEquals(minute, shown, 1440f / status.getWidth() + 1);
			a.findViewById(R.id.title_btn_play).performClick();
			Intent play = shadowOf(a).getNextStartedActivity();
			long sec = play.getLongExtra("selTime", 0) / 1000;
			// selTime is the day's midnight plus the shown minutes, so the time display and the
			// request agree to the second.
			assertEquals(day + shown * 60L, sec);
			PlaybackActivity p = Stage.show(PlaybackActivity.class, play);
			Stage.drawsFrom(p, 1, sec);
			// The last PLAY sent asks for the chosen second.
			assertEquals(Long.toString(sec), dev.requests("PLAY").get(dev.requests("PLAY").size() - 1).params.get("Pb_start_time"));
		} finally {
			Stage.end();
			dev.stop();
		}
	}
}

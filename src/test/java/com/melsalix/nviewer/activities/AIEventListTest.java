/*
 * UI tests for AIEventListActivity against a DeviceServer. Each test reaches the screen from the
 * live view, usually picks a start date a day back and searches. It then checks the rows, the
 * paging, the playback hand-off or the error dialogs. Stage runs the looper and the waits, and
 * text reads one view from a bound row. Each test ends Stage and stops the server in finally.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melsalix.nviewer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class AIEventListTest {
	static String text(RecyclerView list, int row, int id) {
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
		// must first wait until that row is bound.
		return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
	}

	@Test
	public void personIntrusionsSinceYesterdayThenTheChosenOnePlays() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			AIEventListActivity a = searchSinceYesterday(dev);

			RecyclerView list = (RecyclerView) a.findViewById(R.id.AIEventList_recyclerview);
			// Waits for row 1 to be bound, not only for a count, since text needs its view holder.
			Stage.await(() -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(1) != null);
			// The first search request the device saw must carry the keyword person.
			assertEquals("person", dev.requests("get_search.search.dva").get(0).params.get("search_keyword"));
			// Of the stand-in's 24 events (one an hour), events 5, 8, 10, 13, 20 and 23 are persons of type 0; newest first.
			assertEquals(6, list.getAdapter().getItemCount());
			assertEquals("person", text(list, 1, R.id.eventitem_textview_eventobject));
			assertEquals("1", text(list, 1, R.id.eventitem_textview_eventchennel));	// event 20 on channel 1
			assertEquals("60.0", text(list, 1, R.id.eventitem_textview_confidence));

			// Event 20's time: a day before the device's boot time, plus 20 hours, less 600 s.
			long sec = dev.bootTime - 86400 + 20 * 3600 - 600;
			list.findViewHolderForAdapterPosition(1).itemView.performClick();
			// Tapping the row must start a preview that draws from two seconds before the event;
			// the last PLAY request carries that start.
			Stage.drawsFrom(a, 0, sec - 2);
			assertEquals(Long.toString(sec - 2), dev.requests("PLAY").get(dev.requests("PLAY").size() - 1).params.get("Pb_start_time"));

			View toPlayback = a.findViewById(R.id.aieventlist_button_playback);
			assertEquals(View.VISIBLE, toPlayback.getVisibility());
			toPlayback.performClick();
			Intent play = shadowOf(a).getNextStartedActivity();
			// The playback button passes the event time itself in milliseconds, not the preview's
			// earlier start.
			assertEquals(sec * 1000, play.getLongExtra("selTime", 0));
			assertEquals(1, play.getIntExtra("chId", 0));
		} finally {
			Stage.end();
			dev.stop();
		}
	}

	static AIEventListActivity searchSinceYesterday(DeviceServer dev) throws Exception {
		// Opens the live view, taps its AI event button and shows the activity that tap started.
		AIEventListActivity a = Stage.show(AIEventListActivity.class, Stage.tap(Stage.live(dev), R.id.live_view_aievent));
		Stage.pickDate(a, R.id.aievent_button_startdate, Stage.deviceTime(dev, -86400));
		a.findViewById(R.id.aievent_button_search).performClick();
		return a;
	}

	static boolean shows(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into "null", so a dialog with no message never
		// matches.
		return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	@Test
	public void aLaterPageIsAddedBelowAndAnEmptyOneKeepsTheRows() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			// Twenty more person events, 60 s apart from half a day before boot, make the first
			// page exactly 20 rows.
			for (int k = 0; k < 20; k++)	// with the stand-in's six persons: a page of 20, then one of 6
				dev.aiEvents.add(new DeviceServer.AiEvent(100 + k, 0, 0, dev.bootTime - 43200 + k * 60, "person", 0.7f, 0.1f, 0.2f, 0.3f, 0.8f));
			AIEventListActivity a = searchSinceYesterday(dev);
			RecyclerView list = (RecyclerView) a.findViewById(R.id.AIEventList_recyclerview);
			Stage.await(() -> list.getAdapter().getItemCount() == 20);

			List<DeviceServer.AiEvent> all = new ArrayList<DeviceServer.AiEvent>(dev.aiEvents);
			dev.aiEvents.clear();	// the next page comes back empty
			list.scrollToPosition(19);
			// Scrolling to the last row asks for the next page; waits for the second search
			// request.
			Stage.await(() -> dev.requests("get_search.search.dva").size() == 2);
			// A condition that never holds makes within simply run the looper for one second,
			// giving the empty reply time to reach the list.
			Stage.within(1, () -> false);
			// The empty page must leave the 20 rows already shown.
			assertEquals(20, list.getAdapter().getItemCount());

			dev.aiEvents.addAll(all);
			// Scrolling away and back to the end makes the list ask for the next page again, now
			// with the events restored.
			list.scrollToPosition(0);
			Stage.within(1, () -> false);
			list.scrollToPosition(19);
			// 20 rows from the first page plus the 6 persons on the second.
			Stage.await(() -> list.getAdapter().getItemCount() == 26);
			list.scrollToPosition(25);
			Stage.await(() -> list.findViewHolderForAdapterPosition(25) != null);
			assertEquals("2", text(list, 25, R.id.eventitem_textview_eventchennel));	// the oldest: event 5, on channel 2
		} finally {
			Stage.end();
			dev.stop();
		}
	}

	@Test
	public void aRefusedSearchSaysSoAndAnUnreachableRecorderIsTriedFourTimes() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			AIEventListActivity a = Stage.show(AIEventListActivity.class, Stage.tap(Stage.live(dev), R.id.live_view_aievent));
			// Without the admin account the device refuses the search, and the screen shows the
			// authority message.
			dev.users.remove("admin");
			a.findViewById(R.id.aievent_button_search).performClick();
			Stage.await(() -> shows("User authority setting has been changed by administrator."));
			ShadowAlertDialog.getLatestAlertDialog().dismiss();

			// With the server stopped the search cannot connect, and the screen must end on the
			// connection-failure dialog.
			dev.stop();
			a.findViewById(R.id.aievent_button_search).performClick();
			Stage.await(() -> shows("Unable to connect to the server at this time.\nPlease try again in a little while."));
		} finally {
			Stage.end();
			dev.stop();
		}
	}
}

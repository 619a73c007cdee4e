/*
 * Opens the live screen as users whose group lacks a right and checks how the app refuses. Without
 * the live right, an alert appears and confirming it closes the screen. Without the PTZ, search,
 * log or setup right, a "No permission" toast is shown and nothing opens. Rights are set in the
 * device server's groupRights map before the screen opens.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melsalix.nviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class LiveViewRightsTest {
	@Test
	public void userWithoutTheLiveRightIsRefusedAndTheScreenCloses() throws Exception {
		LiveScreen s = LiveScreen.open("user", "1111");	// the stand-in's USER group has no remote (live) right
		try {
			assertTrue(s.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("No permission", shadowOf(d).getTitle().toString());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(s.waitFor(() -> s.a.isFinishing()));
			// No PLAY request shows the stream was never started for the refused user.
			assertTrue(s.dev.requests("PLAY").isEmpty());
		} finally {
			s.close();
		}
	}

	@Test
	public void userWithoutThePtzRightCannotOpenPtz() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		// Gives the user group the live right so the screen plays and only PTZ is refused.
		dev.groupRights.put("remoteusr", 1);
		LiveScreen s = LiveScreen.open(dev, "user", "1111");
		try {
			assertTrue(s.playing());
			s.a.findViewById(R.id.live_view_ptz).performClick();
			assertEquals("No permission", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, s.a.findViewById(R.id.live_view_ptz_controller).getVisibility());
		} finally {
			s.close();
		}
	}

	@Test
	public void searchLogAndSetupWithoutTheirRightsShowTheRefusal() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		dev.groupRights.put("searchman", 0);	// a MANAGER has no setup right already
		LiveScreen s = LiveScreen.open(dev, "manager", "2222");
		try {
			assertTrue(s.playing());
			int[] buttons = {R.id.live_view_search, R.id.live_view_logview, R.id.live_view_setup};
			for (int i = 0; i < buttons.length; i++) {
				View b = s.a.findViewById(buttons[i]);
				// Each button gets a full press, DOWN then UP.
				for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
					b.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
				// The toast count grows by one per button, so each refusal shows its own toast.
				assertEquals(i + 1, ShadowToast.shownToastCount());
				assertEquals("No permission", ShadowToast.getTextOfLatestToast());
			}
			// None of the three buttons started an activity.
			assertEquals(null, shadowOf(s.a).getNextStartedActivity());
		} finally {
			s.close();
		}
	}
}

package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
			assertTrue(s.dev.requests("PLAY").isEmpty());
		} finally {
			s.close();
		}
	}

	@Test
	public void userWithoutThePtzRightCannotOpenPtz() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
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
}

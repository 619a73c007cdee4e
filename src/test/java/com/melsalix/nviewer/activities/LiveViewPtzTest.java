/*
 * Opens the live screen as admin and walks the PTZ panel: the help dialog, a joystick push,
 * setting a preset, one-push focus and a fine-control step. Each action is checked against the
 * request the device receives. touch() dispatches a single synthetic event at (1,1) to a view,
 * which is all the buttons driven on ACTION_UP here get.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.JoystickView;
import com.melsalix.nviewer.view.PTZHelpDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveViewPtzTest {
	static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	public void joystickPresetFocusAndStepSendTheirCommandsAndHelpShows() throws Exception {
		LiveScreen s = LiveScreen.open("admin", "1234");
		try {
			assertTrue(s.playing());
			s.a.findViewById(R.id.live_view_ptz).performClick();
			assertEquals(View.VISIBLE, s.a.findViewById(R.id.live_view_ptz_controller).getVisibility());

			touch(s.a.findViewById(R.id.title_btn_help_ptz), MotionEvent.ACTION_UP);
			// Both must hold: the latest dialog is the PTZ help one and it is still showing.
			assertTrue(ShadowDialog.getLatestDialog() instanceof PTZHelpDialog && ShadowDialog.getLatestDialog().isShowing());
			ShadowDialog.getLatestDialog().dismiss();

			// joystick pushed fully right: continuous pan right (25), full power rescaled for this firmware (100/10*25.5)
			JoystickView j = (JoystickView) s.a.findViewById(R.id.joystickView);
			// Laid out by hand to 200x200 so its centre is (100,100); a touch at (200,100) is then
			// the full right edge with no vertical offset.
			j.layout(0, 0, 200, 200);
			j.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
			assertTrue(s.received("set_live.live.ptz", "channel", "0", "cmd", "25", "param1", "255,0,0"));
			// Releasing ends the continuous pan before the preset steps begin.
			j.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 100, 0));

			// preset 3 chosen from the list, then set (15) with the preset number as param1
			s.a.findViewById(R.id.preset_list).performClick();
			// The preset buttons in the list are found by their number used as view id.
			s.a.findViewById(R.id.preset_num_layout).findViewById(3).performClick();
			assertEquals("PRESET 3", ((android.widget.Button) s.a.findViewById(R.id.preset_list)).getText().toString());
			s.a.findViewById(R.id.preset_set).performClick();
			assertTrue(s.received("set_live.live.ptz", "channel", "0", "cmd", "15", "param1", "3"));

			s.a.findViewById(R.id.focus_auto).performClick();
			assertTrue(s.received("set_setup.camera.compatibility_button_cmd", "ch", "0", "cmd", "image_focus_one_push"));

			// fine control: the step buttons, tilt up (2) at step speed 1
			touch(s.a.findViewById(R.id.finecontrol), MotionEvent.ACTION_UP);
			touch(s.a.findViewById(R.id.controller_up), MotionEvent.ACTION_UP);
			assertTrue(s.received("set_live.live.ptz", "channel", "0", "cmd", "2", "param1", "1,0,0"));
		} finally {
			s.close();
		}
	}
}

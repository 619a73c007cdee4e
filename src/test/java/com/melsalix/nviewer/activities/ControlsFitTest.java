package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.melsalix.nviewer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.DeviceServer;

/** On Robolectric's default screen (320x470 dp) the controls of the live view, its PTZ panel and playback show whole, side by side. */
@RunWith(RobolectricTestRunner.class)
public class ControlsFitTest {
	static Rect at(View v) {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		return new Rect(p[0], p[1], p[0] + v.getWidth(), p[1] + v.getHeight());
	}

	/** Each control shows with a size, inside the screen, over none of the others. */
	static void fit(Activity a, int... ids) {
		DisplayMetrics m = a.getResources().getDisplayMetrics();
		List<Rect> seen = new ArrayList<>();
		for (int id : ids) {
			Rect r = at(a.findViewById(id));
			String name = a.getResources().getResourceEntryName(id) + " " + r;
			assertTrue(name, a.findViewById(id).isShown() && !r.isEmpty() && new Rect(0, 0, m.widthPixels, m.heightPixels).contains(r));
			for (Rect o : seen)
				assertFalse(name + " over " + o, Rect.intersects(r, o));
			seen.add(r);
		}
	}

	@Test
	public void liveViewPtzPanelAndPlaybackShowEachControlAndTheTransportAnswersATap() throws Exception {
		LiveScreen s = LiveScreen.open("admin", "1234");
		try {
			assertTrue(s.playing() && s.waitFor(() -> s.a.findViewById(R.id.micbtn).isShown()));
			fit(s.a, R.id.title_btn_back, R.id.title_btn_help_ptz, R.id.title_btn_capture, R.id.live_view_1ch, R.id.live_view_4ch,
					R.id.live_view_ptz, R.id.btn_hd_on_off, R.id.btn_zoom_on, R.id.audiobtn, R.id.alarmbtn, R.id.micbtn,
					R.id.live_view_disconnect, R.id.live_view_logview, R.id.live_view_search, R.id.live_view_aievent, R.id.live_view_setup);
			s.a.findViewById(R.id.live_view_ptz).performClick();
			ShadowLooper.idleMainLooper();
			fit(s.a, R.id.title_btn_back, R.id.title_btn_help_ptz, R.id.title_btn_capture, R.id.preset_list, R.id.preset_set, R.id.preset_go,
					R.id.position_step_control_down, R.id.position_step_control_up, R.id.controller_up, R.id.controller_left,
					R.id.controller_center, R.id.controller_right, R.id.controller_down, R.id.zoom_in, R.id.zoom_out,
					R.id.iris_open, R.id.iris_close, R.id.focus_far, R.id.focus_near, R.id.focus_auto, R.id.focus_default);
		} finally {
			s.close();
		}
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			PlaybackActivity p = PlaybackTest.open(dev, "admin", "1234");
			Stage.await(() -> !p.findViewById(R.id.progressbar).isShown());
			fit(p, R.id.title_btn_back, R.id.title, R.id.title_btn_capture_playback, R.id.title_btn_liveview, R.id.playback_view_1ch,
					R.id.playback_view_4ch, R.id.btn_hd_on_off_playback, R.id.btn_zoom_on, R.id.playback_faster_backward,
					R.id.playback_play_backward, R.id.playback_pause, R.id.playback_play_forward, R.id.playback_faster_forward,
					R.id.audioch_select_spinner_pb, R.id.audiobtn);
			// a finger on the middle of the pause button, through the window: the stream pauses
			int paused = dev.requests("PAUSE").size();
			Rect r = at(p.findViewById(R.id.playback_pause));
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
				p.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0));
			Stage.await(() -> dev.requests("PAUSE").size() > paused);
		} finally {
			Stage.end();
			dev.stop();
		}
	}
}

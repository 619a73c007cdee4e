/*
 * Checks under Robolectric that the controls of several screens are laid out fully visible and
 * without overlap, and that a pause tap routed through the window reaches the device. fit takes a
 * window and a list of control ids and idles the main looper first. For each id it takes the
 * view's window rectangle from at, then checks visibility, clipping, text height and overlap with
 * every id checked before it. The live-view case uses LiveScreen, while playback and the searches
 * use the Stage and PlaybackTest helpers against a DeviceServer. The last case seeds the database
 * and opens dialogs straight from the connection list.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.nviewer.view.PTZHelpDialog;
import com.melsalix.utils.MyTimeZoneManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.DeviceServer;

/** On Robolectric's default screen (320x470 dp) the controls of the live view, its PTZ panel, playback, the searches, the title bar and the dialogs show whole, side by side. */
@RunWith(RobolectricTestRunner.class)
public class ControlsFitTest {
	/**
	 * The location is in window coordinates, so rectangles of different views in one window can be
	 * compared directly.
	 */
	static Rect at(View v) {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		return new Rect(p[0], p[1], p[0] + v.getWidth(), p[1] + v.getHeight());
	}

	/** Each control shows whole with a size (nothing around it cuts it), its words inside it, over none of the others. */
	static void fit(Window w, int... ids) {
		// Runs pending layout and posted work before anything is measured.
		ShadowLooper.idleMainLooper();
		List<Rect> seen = new ArrayList<>();
		for (int id : ids) {
			View v = w.findViewById(id);
			Rect r = at(v), shown = new Rect();
			// The assertion label joins the resource entry name and the rectangle.
			String name = v.getResources().getResourceEntryName(id) + " " + r;
			// getGlobalVisibleRect gives the part that is not clipped. Matching the view's full
			// width and height means no parent cuts it, and a view of zero size fails on isEmpty.
			assertTrue(name, v.isShown() && !r.isEmpty() && v.getGlobalVisibleRect(shown) && shown.width() == r.width() && shown.height() == r.height());
			if (v instanceof TextView) {
				TextView t = (TextView) v;
				// The text layout's height must fit in the view's height minus its compound top
				// and bottom padding, so no wrapped line is cut.
				assertTrue(name + " words", t.getLayout().getHeight() <= t.getHeight() - t.getCompoundPaddingTop() - t.getCompoundPaddingBottom());
			}
			// Each control is checked against every earlier one, so n ids give n(n-1)/2 checks;
			// the 16 live-view ids give 120. Rect.intersects ignores rectangles that only share an
			// edge.
			for (Rect o : seen)
				assertFalse(name + " over " + o, Rect.intersects(r, o));
			seen.add(r);
		}
	}

	@Test
	public void liveViewPtzPanelAndPlaybackShowEachControlAndTheTransportAnswersATap() throws Exception {
		LiveScreen s = LiveScreen.open("admin", "1234");
		try {
			// Waits for playback, then for the mic button to be shown, before measuring.
			assertTrue(s.playing() && s.waitFor(() -> s.a.findViewById(R.id.micbtn).isShown()));
			fit(s.a.getWindow(), R.id.title_btn_back, R.id.title_btn_help_ptz, R.id.title_btn_capture, R.id.live_view_1ch, R.id.live_view_4ch,
					R.id.live_view_ptz, R.id.btn_hd_on_off, R.id.btn_zoom_on, R.id.audiobtn, R.id.alarmbtn, R.id.micbtn,
					R.id.live_view_disconnect, R.id.live_view_logview, R.id.live_view_search, R.id.live_view_aievent, R.id.live_view_setup);
			// Opening the PTZ panel changes which controls show, so the title bar is checked again
			// together with them.
			s.a.findViewById(R.id.live_view_ptz).performClick();
			ShadowLooper.idleMainLooper();
			fit(s.a.getWindow(), R.id.title_btn_back, R.id.title_btn_help_ptz, R.id.title_btn_capture, R.id.preset_list, R.id.preset_set, R.id.preset_go,
					R.id.position_step_control_down, R.id.position_step_control_up, R.id.controller_up, R.id.controller_left,
					R.id.controller_center, R.id.controller_right, R.id.controller_down, R.id.zoom_in, R.id.zoom_out,
					R.id.iris_open, R.id.iris_close, R.id.focus_far, R.id.focus_near, R.id.focus_auto, R.id.focus_default);
		} finally {
			// Closes the live activity and its server before playback starts a server of its own.
			s.close();
		}
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			PlaybackActivity p = PlaybackTest.open(dev, "admin", "1234");
			Stage.ready(p);
			fit(p.getWindow(), R.id.title_btn_back, R.id.title, R.id.title_btn_capture_playback, R.id.title_btn_liveview, R.id.playback_view_1ch,
					R.id.playback_view_4ch, R.id.btn_hd_on_off_playback, R.id.btn_zoom_on, R.id.playback_faster_backward,
					R.id.playback_play_backward, R.id.playback_pause, R.id.playback_play_forward, R.id.playback_faster_forward,
					R.id.audioch_select_spinner_pb, R.id.audiobtn);
			// a finger on the middle of the pause button, through the window: the stream pauses
			int paused = dev.requests("PAUSE").size();
			// The centre of the pause button in window coordinates. Sending the touch to the decor
			// view lets it reach the button only by hit-testing, as a finger would.
			Rect r = at(p.findViewById(R.id.playback_pause));
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
				p.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0));
			// Compared with the count taken before the tap, so earlier PAUSE requests don't count.
			Stage.await(() -> dev.requests("PAUSE").size() > paused);
		} finally {
			Stage.end();
			dev.stop();
		}
	}

	@Test
	public void aiSearchWithItsOptionsOpenShowsItsSearchButtonAndTheVideo() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			// Opens the live view through Stage, taps its AI-event button and gets the activity
			// that the tap started.
			AIEventListActivity a = Stage.show(AIEventListActivity.class, Stage.tap(Stage.live(dev), R.id.live_view_aievent));
			for (int id : new int[] {R.id.aievent_relativeLayout_channel, R.id.aievent_relativeLayout_type, R.id.aievent_relativeLayout_option})
				a.findViewById(id).performClick();
			ShadowLooper.idleMainLooper();
			View search = a.findViewById(R.id.aievent_button_search);
			// Asks the parent views to bring the search button on screen; true means at once, with
			// no animation.
			search.requestRectangleOnScreen(new Rect(0, 0, search.getWidth(), search.getHeight()), true);	// scrolled to, if it must be
			fit(a.getWindow(), R.id.aievent_relativelayout_expand, R.id.aievent_button_search, R.id.itxsurfaceview);
		} finally {
			Stage.end();
			dev.stop();
		}
	}

	/** Words measured as drawn: no screen here loads the video libraries, which one class loader alone may hold. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theListsDialogsTheSetupTitleAndTheLogSearchShowEachControl() throws Exception {
		// Auto-login is 0, so the connect menu shows the login dialog instead of connecting.
		DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		db.addConnection("dvr", "127.0.0.1", 80, 554, "admin", "1234", 0, null, null, -1);
		db.close();
		ConnectionListActivity list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
		// This dialog is the latest one right after the list starts, so its window is measured
		// first.
		fit(ShadowDialog.getLatestDialog().getWindow(), R.id.chk_sequri_cover_dont_show, R.id.btn_sequri_cover_close);
		fit(ConnectionListTest.openSetup(list).getWindow(), R.id.img_title_back, R.id.menu_conn_title, R.id.import_server_list, R.id.export_server_list);
		ConnectionListTest.longPressMenu((ListView) list.findViewById(android.R.id.list), 0, R.id.m_connect);
		fit(ShadowDialog.getLatestDialog().getWindow(), R.id.login_dialog_title, R.id.logindialog_msg, R.id.input_id, R.id.input_password,
				R.id.chk_auto_login_for_sequrinet, R.id.btn_logindialog_cancel, R.id.btn_logindialog_ok);
		// Built directly on the list activity.
		new PTZHelpDialog(list).show();	// as the live view's "?" shows it
		fit(ShadowDialog.getLatestDialog().getWindow(), R.id.btn_ptz_help_close);
		DeviceServer dev = DeviceServer.start(0, 0);
		// Sets the static ITX.mytzman before the search screen is built.
		ITX.mytzman = new MyTimeZoneManager();	// as the live view leaves it
		try {
			// Started from the "conn" extra alone, not through the live view.
			SearchByLogActivity l = Robolectric.buildActivity(SearchByLogActivity.class,
					new Intent().putExtra("conn", Stage.conn(dev, "admin", "1234"))).setup().get();
			// Waits until the first date field has text before measuring.
			Stage.await(() -> ((TextView) l.findViewById(R.id.log_view_date1)).length() > 0);
			fit(l.getWindow(), R.id.title_btn_liveview, R.id.title_btn_search, R.id.log_view_date1, R.id.log_view_time1, R.id.log_view_date2,
					R.id.log_view_time2, R.id.log_view_check_alarm, R.id.log_view_check_motion, R.id.log_view_check_record, R.id.log_view_check_va,
					R.id.log_view_check_etc, R.id.log_view_log_list);
		} finally {
			dev.stop();
		}
	}
}

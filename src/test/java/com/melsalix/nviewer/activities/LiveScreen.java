package com.melsalix.nviewer.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.widget.ListView;

import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.videoview.VideoDrawer;
import com.melsalix.videoview.VideoPlayView;

import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.DeviceServer;

/**
 * The live screen opened as a tap on a device row of the connection list opens it, against the
 * device stand-in; its video view gets the surface a window would give it (Robolectric's holder
 * has no canvas), paced like a display and keeping what was last posted to it.
 */
final class LiveScreen {
	final DeviceServer dev;
	ActivityController<LiveViewActivity> ctl;
	LiveViewActivity a;
	/**
	 * Its w and h are the sizes passed to surfaceChanged below.
	 */
	final Stage.Screen display = new Stage.Screen(640, 360, 40);

	LiveScreen(DeviceServer dev) { this.dev = dev; }

	/** Saves the device with the given login, starts the app, taps the device's row in the list and opens the screen the list starts. */
	static LiveScreen open(String user, String pw) throws Exception {
		return open(DeviceServer.start(0, 0), user, pw);
	}

	static LiveScreen open(DeviceServer dev, String user, String pw) throws Exception {
		LiveScreen s = new LiveScreen(dev);
		DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
		db.open();
		// Saved before the list starts, so it is row 0 when the database starts empty.
		db.addConnection("dvr", "127.0.0.1", s.dev.httpPort(), s.dev.rtspPort(), user, pw, 1, null, null, -1);
		db.close();
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();	// the app's start, which opens the list
		// Two seconds covers the intro's 1.5 s fade, after which it starts the list.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		ConnectionListActivity list = Robolectric.buildActivity(ConnectionListActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		Intent[] live = new Intent[1];
		// The list starts the live screen later, so poll. The array lets the lambda hand back the
		// intent.
		s.waitFor(() -> (live[0] = shadowOf(list).getNextStartedActivity()) != null);
		s.ctl = Robolectric.buildActivity(LiveViewActivity.class, live[0]).setup();
		s.a = s.ctl.get();
		VideoPlayView v = (VideoPlayView) s.a.findViewById(R.id.itxsurfaceview);
		// Created before changed, in the order a window gives them.
		v.surfaceCreated(s.display);
		v.surfaceChanged(s.display, PixelFormat.RGBA_8888, s.display.w, s.display.h);
		return s;
	}

	VideoDrawer drawer() {
		return ((VideoPlayView) a.findViewById(R.id.itxsurfaceview)).getDrawer();
	}

	/** Idles the main looper until the condition holds, at most 20 s. */
	boolean waitFor(BooleanSupplier c) throws InterruptedException {
		return Stage.within(20, c);
	}

	/** Waits for a request of the api the stand-in accepted with all the given key, value pairs. */
	boolean received(String api, String... kv) throws Exception {
		return waitFor(() -> dev.requests(api).stream().anyMatch(r -> {
			// kv holds key, value pairs; an odd count reads past its end.
			for (int i = 0; i < kv.length; i += 2)
				if (!kv[i + 1].equals(r.params.get(kv[i])))
					return false;
			return true;
		}));
	}

	/** Playback started: the first picture is on screen and the progress bar is gone. */
	boolean playing() throws Exception {
		// display.shown stays null until a frame is posted to the surface.
		return waitFor(() -> !a.findViewById(R.id.progressbar).isShown() && display.shown != null);
	}

	void close() {
		try {
			// A screen already destroyed is not torn down again. The device server stops even if
			// teardown throws.
			if (ctl != null && !a.isDestroyed())
				ctl.pause().stop().destroy();
		} finally {
			dev.stop();
		}
	}
}

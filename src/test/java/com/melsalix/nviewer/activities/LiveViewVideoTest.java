package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.decoder.BitmapData;
import com.melsalix.nviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveViewVideoTest {
	/** The drawer's picture of a channel once a full-size decoded frame of it is there, else null. */
	static Bitmap picture(LiveScreen s, int ch) {
		BitmapData b = s.drawer().getBmdataBuf()[ch];
		// A slot counts only when its bitmap is full width and its header names this channel. A
		// frame of another channel or a scaled frame gives null.
		return b != null && b.getBitmap().getWidth() == b.getWidth() && b.getItxHeader().getChannelId() == ch ? b.getBitmap() : null;
	}

	static int cells(LiveScreen s) {
		// Each picture drawn adds one "taken from" to the last display entry, so this is 1 for
		// full screen and 4 for the 2x2 split.
		return s.display.last().split("taken from").length - 1;
	}

	@Test
	public void liveStreamIsDecodedAndDrawnAndChannelAndSplitChoiceChangeWhatIsDrawn() throws Exception {
		LiveScreen s = LiveScreen.open("admin", "1234");
		try {
			assertTrue(s.playing());
			for (String api : new String[] {"get_live.live.status", "get_setup.usr.usrauthority", "get_setup.system.datetime_tzinfo",
					"get_setup.system.manage", "get_setup.usr.usrmanage"})
				assertTrue(api, s.waitFor(() -> !s.dev.requests(api).isEmpty()));	// the user-covert one comes after info.js is read
			assertTrue(s.waitFor(() -> s.dev.requests().stream().anyMatch(r -> r.path.equals("/info/info.js") && r.user != null)));
			// The poll count is kept here, to show at the end that status polling goes on after
			// the split changes.
			int polls = s.dev.requests("get_live.live.status").size();
			assertEquals(View.GONE, s.a.findViewById(R.id.live_view_9ch).getVisibility());	// 4 channels: 1 or 4 split

			// channel 1 full screen: the stand-in's 320x180 test card (blue bar at x 140), one picture over the whole surface
			assertTrue(s.received("PLAY", "Live_video_channel_mask", "0x00000001"));
			assertTrue(s.waitFor(() -> picture(s, 0) != null && cells(s) == 1));
			int px = picture(s, 0).getPixel(140, 60);
			assertTrue(Integer.toHexString(px), Color.blue(px) > 200 && Color.red(px) < 60 && Color.green(px) < 60);
			assertTrue(s.display.last().contains("at (0,0) with height=360 and width=640"));

			// a swipe to the left: channel 2 full screen
			Stage.ready(s.a);
			// A fling to the left, from x 400 to 100 with velocity -1000, moves to the next
			// channel.
			s.a.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0), -1000, 0);
			// current_view_channel is one-based: it becomes 2 after moving on from channel 1.
			assertEquals(2, ITX.current_view_channel);
			assertTrue(s.received("PLAY", "Live_video_channel_mask", "0x00000002"));
			assertTrue(s.waitFor(() -> picture(s, 1) != null && cells(s) == 1));
			int px2 = picture(s, 1).getPixel(140, 60);	// channel 2's card is hue-turned: no blue bar
			assertTrue(Integer.toHexString(px2), Color.blue(px2) < 150);

			Stage.press(s.a, R.id.live_view_4ch);
			assertTrue(s.received("PLAY", "Live_video_channel_mask", "0x0000000f"));
			assertTrue(s.waitFor(() -> picture(s, 0) != null && picture(s, 3) != null && cells(s) == 4));
			// In the split, each cell is half of 640x360, so the fourth cell starts at (320,180).
			assertTrue(s.display.last().contains("at (320,180) with height=180 and width=320"));
			assertTrue(s.waitFor(() -> s.dev.requests("get_live.live.status").size() > polls));	// still polled
		} finally {
			s.close();
		}
	}
}

package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melsalix.decoder.BitmapData;
import com.melsalix.nviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class LiveViewVideoTest {
	/** The drawer's picture of a channel once a full-size decoded frame is in it, else null. */
	static Bitmap picture(LiveScreen s, int ch) {
		BitmapData b = s.drawer().getBmdataBuf()[ch];
		return b != null && b.getBitmap().getWidth() == b.getWidth() && b.getItxHeader().getChannelId() == ch ? b.getBitmap() : null;
	}

	static int cells(String composition) {
		return composition.split("taken from").length - 1;
	}

	@Test
	public void liveStreamIsDecodedAndDrawnAndTheFourSplitDrawsFourChannels() throws Exception {
		LiveScreen s = LiveScreen.open("admin", "1234");
		try {
			assertTrue(s.playing());
			for (String api : new String[] {"get_live.live.status", "get_setup.usr.usrauthority", "get_setup.system.datetime_tzinfo",
					"get_setup.system.manage", "get_setup.usr.usrmanage"})
				assertFalse(api, s.dev.requests(api).isEmpty());
			assertEquals("0x00000001", s.dev.requests("PLAY").get(0).params.get("Live_video_channel_mask"));
			// channel 1 full screen: the stand-in's test card (blue bar at x 140) of 320x180, one picture over the whole surface
			assertTrue(s.waitFor(() -> picture(s, 0) != null && cells(s.display.lastComposition()) == 1));
			Bitmap ch1 = picture(s, 0);
			assertEquals(320, ch1.getWidth());
			int px = ch1.getPixel(140, 60);
			assertTrue(Integer.toHexString(px), Color.blue(px) > 200 && Color.red(px) < 60 && Color.green(px) < 60);
			assertTrue(s.display.lastComposition().contains("at (0,0) with height=360 and width=640"));

			s.a.findViewById(R.id.live_view_4ch).performClick();
			assertTrue(s.waitFor(() -> picture(s, 1) != null && picture(s, 3) != null && cells(s.display.lastComposition()) == 4));
			assertEquals("0x0000000f", s.dev.requests("PLAY").get(1).params.get("Live_video_channel_mask"));
			assertTrue(s.display.lastComposition().contains("at (320,180) with height=180 and width=320"));
			int px2 = picture(s, 1).getPixel(140, 60);	// channel 2's card is hue-turned: no blue bar
			assertTrue(Integer.toHexString(px2), Color.blue(px2) < 150);
		} finally {
			s.close();
		}
	}
}

package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/** What the timeline search opens: channel 1 three hours before the device started. */
	static PlaybackActivity open(DeviceServer dev, String user, String pw) {
		Stage.login(dev);
		// selTime is in ms. chId 1 is the first channel, which is drawn in slot 0 below.
		return Stage.show(PlaybackActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
				.putExtra("conn", Stage.conn(dev, user, pw)).putExtra("selTime", (dev.bootTime - 3 * 3600) * 1000).putExtra("chId", 1).putExtra("back", 1));
	}

	/** Waits for a PLAY that asks key=value and gives the last such one (a count of PLAYs is no guide: the screen may send others before or after it). */
	static Map<String, String> play(DeviceServer dev, String key, String value) throws InterruptedException {
		Stage.await(() -> dev.requests("PLAY").stream().anyMatch(r -> value.equals(r.params.get(key))));
		List<DeviceServer.Req> plays = dev.requests("PLAY");
		plays.removeIf(r -> !value.equals(r.params.get(key)));
		return plays.get(plays.size() - 1).params;
	}

	@Test
	public void pauseFastForwardFourChannelsAndBackward() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			PlaybackActivity p = open(dev, "admin", "1234");
			// This is the timestamp, in seconds, of the first picture drawn from three hours
			// before boot.
			long shown = Stage.drawsFrom(p, 0, dev.bootTime - 3 * 3600).getItxHeader().getTimeStamp();

			int paused = dev.requests("PAUSE").size();	// the task also sends a PAUSE ahead of each PLAY
			Stage.press(p, R.id.playback_pause);
			Stage.await(() -> dev.requests("PAUSE").size() > paused);
			// Pause sets the global speed to 0.
			assertEquals(0, ITX.speed);

			Stage.press(p, R.id.playback_faster_forward);
			// One press of fast forward asks for speed 2.
			Map<String, String> faster = play(dev, "Pb_speed", "2");
			assertEquals("Forward", faster.get("Pb_direction"));
			long from = Long.parseLong(faster.get("Pb_start_time"));
			assertTrue(from >= shown - 1);	// goes on from the picture shown (the decoder's picture may be a frame or two ahead)

			Stage.press(p, R.id.playback_view_4ch);
			play(dev, "Pb_video_channel_mask", "0x0000000f");
			// Channel 4 (slot 3) draws from where the fast play went on.
			Stage.drawsFrom(p, 3, from);

			Stage.press(p, R.id.playback_play_backward);
			Map<String, String> back = play(dev, "Pb_direction", "Backward");
			// Backward play sends 0 as its start and the current picture's time as its end.
			assertEquals("0", back.get("Pb_start_time"));
			long end = Long.parseLong(back.get("Pb_end_time"));
			assertTrue(end >= from);	// back from the picture shown
			long before = Stage.drawsFrom(p, 0, end, true).getItxHeader().getTimeStamp();
			Stage.drawsFrom(p, 0, before, true);	// and on to earlier ones
		} finally {
			Stage.end();
			dev.stop();
		}
	}

	@Test
	public void aUserWithoutTheSearchRightIsRefused() throws Exception {
		DeviceServer dev = DeviceServer.start(0, 0);
		try {
			// searchusr 0 takes the search right away from the user group.
			dev.groupRights.put("searchusr", 0);
			PlaybackActivity p = open(dev, "user", "1111");
			Stage.await(() -> ShadowDialog.getLatestDialog() != null);
			assertEquals("No permission", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
			// No OPTIONS was sent: the refusal comes before any stream is set up.
			assertEquals(0, dev.requests("OPTIONS").size());
		} finally {
			Stage.end();
			dev.stop();
		}
	}
}

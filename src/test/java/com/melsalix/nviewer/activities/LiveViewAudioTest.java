/*
 * Drives the live screen's audio and microphone controls under Robolectric and checks what is
 * played and what is read. A shadow of AudioTrack keeps each 16-bit write in a shared static
 * array, and crossings() counts sign changes in it, so the test can tell silence from sound and
 * one channel's tone from another's. The test picks channel 1, then channel 2, then off, each time
 * waiting for the matching PLAY request or for a changed crossing count. It then grants
 * RECORD_AUDIO and toggles the microphone, counting reads made through a replaced
 * ShadowAudioRecord source.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioTrack;
import android.view.View;
import android.widget.Button;

import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.AudioStreamManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveViewAudioTest.Track.class)
public class LiveViewAudioTest {
	/** The speaker: keeps the PCM last written as 16-bit samples (Robolectric's own shows byte writes only). */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		/**
		 * Written on the audio thread and read by the test thread, hence volatile; it stays null
		 * until the first write, which crossings() counts as zero.
		 */
		static volatile short[] last;
		/**
		 * Replaces only the short-array write path; the copy keeps this write's samples even if
		 * the player reuses its buffer, and returning n reports every sample as written.
		 */
		@Implementation protected int native_write_short(short[] d, int off, int n, int format, boolean blocking) {
			last = Arrays.copyOfRange(d, off, off + n);
			return n;
		}
	}

	/** Sign changes of the last PCM written: none in silence, more for a higher tone. */
	static int crossings() {
		short[] p = Track.last;
		int n = 0;
		// Counts adjacent pairs whose signs differ, with zero taken as non-negative: for samples
		// 3, -2, -1, 4 that gives 2; the null check ends the loop at once before any write.
		for (int i = 1; p != null && i < p.length; i++)
			if ((p[i - 1] < 0) != (p[i] < 0)) n++;
		return n;
	}

	@Test
	public void audioChannelPlaysTheChannelsSoundAndTheMicIsRead() throws Exception {
		AtomicInteger micReads = new AtomicInteger();
		// The source is static and outlives this test, so the finally block clears it.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInShortArray(short[] b, int off, int n, boolean blocking) {
				micReads.incrementAndGet();
				try {
					Thread.sleep(20);	// a microphone gives 20 ms of sound at a time
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Reports all n requested samples as read without filling them.
				return n;
			}
		});
		LiveScreen s = LiveScreen.open("admin", "1234");
		try {
			assertTrue(s.playing());
			Button audio = (Button) s.a.findViewById(R.id.audiobtn);
			Stage.ready(s.a);	// a channel's sound is asked with a new PLAY
			audio.performClick();
			s.a.findViewById(R.id.audioch1).performClick();
			assertEquals("AUDIO\n1CH", audio.getText().toString());
			assertTrue(AudioStreamManager.getAudioStreamManager().getAudioPlaying());
			// The mask has one bit per channel, so channel 1 is bit 0.
			assertTrue(s.waitFor(() -> s.dev.requests("PLAY").stream().anyMatch(r -> "0x00000001".equals(r.params.get("Live_audio_channel_mask")))));
			assertTrue(s.waitFor(() -> crossings() > 0));
			int first = crossings();
			Stage.ready(s.a);
			audio.performClick();
			s.a.findViewById(R.id.audioch2).performClick();
			assertTrue(s.waitFor(() -> crossings() > 0 && crossings() != first));	// channel 2's sound
			audio.performClick();
			s.a.findViewById(R.id.audioch0).performClick();
			assertEquals("AUDIO\nOFF", audio.getText().toString());
			assertFalse(AudioStreamManager.getAudioStreamManager().getAudioPlaying());

			// The permission is granted only after audio is off, and the mic button is then waited
			// for rather than assumed visible.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
			View mic = s.a.findViewById(R.id.micbtn);
			assertTrue(s.waitFor(() -> mic.getVisibility() == View.VISIBLE));
			mic.performClick();
			assertEquals(R.drawable.live_mic_on, shadowOf(mic.getBackground()).getCreatedFromResId());
			// More than two reads shows the recording loop keeps running, not just a single read.
			assertTrue(s.waitFor(() -> micReads.get() > 2));
			mic.performClick();
			assertEquals(R.drawable.live_mic_off, shadowOf(mic.getBackground()).getCreatedFromResId());
			int reads = micReads.get();
			// At 20 ms a read, 200 ms would give about ten more reads if the loop were still
			// running.
			Thread.sleep(200);
			assertEquals(reads, micReads.get());	// the microphone is no longer read
		} finally {
			// Clearing the source before closing keeps later tests from reading through this
			// counting source.
			ShadowAudioRecord.clearSource();
			s.close();
		}
	}
}

package com.melsalix.nviewer.activities.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.melsalix.stream.ITXRTPData;
import com.melsalix.util.icodecHeader.ITXCodecHeader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's one audio player. ITXRTSPTask offers the audio frames (frame type 10) of the channel
 * in the audio mask to getAudioQueue(); while playing, a thread takes them, turns the G.711
 * payload (codec 0 u-law, 1 A-law; 8 kHz mono) into 16-bit PCM and writes it to an AudioTrack.
 * G.723 frames (codec 2) are dropped: Android has no decoder for them.
 */
public class AudioStreamManager implements Runnable {
	private static final String TAG = "AudioStreamManager";
	private static final int SAMPLE_RATE = 8000;
	/** About 5 s of 8 kHz audio in frames of a few hundred samples; offer() drops beyond it. */
	private static final int QUEUE_SIZE = 100;

	private static AudioStreamManager instance;

	private final BlockingQueue<ITXRTPData> audioQueue = new LinkedBlockingQueue<ITXRTPData>(QUEUE_SIZE);
	private AudioTrack track;
	private Thread thread;
	private volatile boolean playing = false;

	private AudioStreamManager() {
	}

	public static synchronized AudioStreamManager getAudioStreamManager() {
		if (instance == null) {
			instance = new AudioStreamManager();
		}
		return instance;
	}

	/** Prepares the output for a screen; called on every resume, after stopAudio() on leaving. */
	public synchronized void init(Context context) {
		// Frames queued for a previous screen are dropped. An existing track is kept.
		audioQueue.clear();
		if (track == null) {
			int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer is at least 8000 bytes, which is 4000 samples or 0.5 s of mono 16-bit
			// audio.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, SAMPLE_RATE), AudioTrack.MODE_STREAM);
		}
	}

	public BlockingQueue<ITXRTPData> getAudioQueue() {
		return audioQueue;
	}

	public boolean getAudioPlaying() {
		return playing;
	}

	/**
	 * Without init() there is no track, and the call silently does nothing.
	 */
	public synchronized void playAudio() {
		if (playing || track == null) {
			return;
		}
		// Stale frames are cleared so that audio queued while paused is not heard on resume.
		audioQueue.clear();
		track.play();
		playing = true;
		thread = new Thread(this, TAG);
		thread.start();
	}

	/** Stops the sound (audio channel OFF); the track stays for the next playAudio(). */
	public synchronized void pauseAudio() {
		if (!playing) {
			return;
		}
		playing = false;
		// The interrupt wakes the poll() wait. The join comes before pause() and flush() so that
		// no write() is still running on the track.
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		thread = null;
		track.pause();
		// Drops samples that were written but not yet played.
		track.flush();
		audioQueue.clear();
	}

	/** Stops and frees the output when a screen closes; init() makes a new one. */
	public synchronized void stopAudio() {
		// The thread is stopped first so that release() never races a write().
		pauseAudio();
		if (track != null) {
			track.release();
			track = null;
		}
	}

	public void clearAudioQueue() {
		audioQueue.clear();
	}

	@Override
	public void run() {
		while (playing) {
			ITXRTPData data;
			try {
				// The bounded wait lets the loop recheck playing at least every 200 ms while no
				// frames arrive.
				data = audioQueue.poll(200, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				break;
			}
			if (data == null || data.getPayload() == null || data.getHeader() == null) {
				continue;
			}
			short[] pcm = decode(data.getHeader().getCodecType(), data.getPayload());
			if (pcm == null) {
				continue;
			}
			track.write(pcm, 0, pcm.length);
		}
	}

	/** 16-bit PCM of a G.711 payload, or null for a codec it cannot play. */
	static short[] decode(int codecType, byte[] payload) {
		boolean ulaw;
		if (codecType == ITXCodecHeader.NF_CODEC_TYPE_URAW) {
			ulaw = true;
		} else if (codecType == ITXCodecHeader.NF_CODEC_TYPE_ARAW) {
			ulaw = false;
		} else {
			Log.d(TAG, "audio codec " + codecType + " not played");
			return null;
		}
		// There is one sample per byte, so a 160-byte payload gives 160 samples, or 20 ms.
		short[] pcm = new short[payload.length];
		for (int i = 0; i < payload.length; i++) {
			pcm[i] = ulaw ? ulaw2linear(payload[i]) : alaw2linear(payload[i]);
		}
		return pcm;
	}

	/** ITU-T G.711 u-law expansion. */
	private static short ulaw2linear(byte b) {
		// The code bits are stored inverted. Byte 0xFF gives u = 0, t = 0x84, and the result is 0.
		int u = ~b & 0xFF;
		int t = ((u & 0x0F) << 3) + 0x84;
		t <<= (u & 0x70) >> 4;
		// For byte 0x00, u = 0xFF and t = (15 << 3) + 0x84 = 252, shifted by 7 to 32256. The sign
		// bit makes it 0x84 - 32256 = -32124.
		return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}

	/** ITU-T G.711 A-law expansion. */
	private static short alaw2linear(byte b) {
		// Even bits are stored inverted. Byte 0xD5 gives a = 0x80, t = 8, and the result is +8;
		// byte 0x55 gives -8.
		int a = (b ^ 0x55) & 0xFF;
		int t = (a & 0x0F) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0) {
			t += 8;
		} else {
			t = (t + 0x108) << (seg - 1);
		}
		// Unlike u-law, a set top bit here means a positive sample.
		return (short) ((a & 0x80) != 0 ? t : -t);
	}
}

package com.melsalix.nviewer.activities.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * The live screen's microphone (talk-back): startRecording() opens the microphone at 8 kHz mono,
 * 16-bit, the format of the recorders' own audio, and reads it on a thread until
 * stopRecording(), which may be called when nothing is recording. The screen gives it no
 * recorder address and the stream layer has no send path for it, so what is read is not sent
 * anywhere yet.
 */
public class AudioBackChannel implements Runnable {
	private static final String TAG = "AudioBackChannel";
	private static final int SAMPLE_RATE = 8000;

	private AudioRecord recorder;
	private Thread thread;
	private volatile boolean recording = false;
	private int bufferSize;

	public synchronized void startRecording() {
		if (recording) {
			return;
		}
		// The buffer is at least SAMPLE_RATE / 5 = 1600 bytes, which is 800 16-bit samples or 100
		// ms at 8 kHz. This also covers a negative error value from getMinBufferSize.
		bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// When the open fails, the recorder is released and recording stays false, so
		// stopRecording() does nothing and startRecording() can be tried again.
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.e(TAG, "microphone not available");
			recorder.release();
			recorder = null;
			return;
		}
		recorder.startRecording();
		// recording is set before the thread starts; otherwise run() would see false and end at
		// once.
		recording = true;
		thread = new Thread(this, TAG);
		thread.start();
	}

	public synchronized void stopRecording() {
		if (!recording) {
			return;
		}
		// Clearing the flag ends the read loop. The join comes before stop() and release() so that
		// read() never runs on a released recorder.
		recording = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		thread = null;
		recorder.stop();
		recorder.release();
		recorder = null;
	}

	@Override
	public void run() {
		// Half the byte size gives 16-bit samples. A negative read ends the thread while recording
		// stays true, and stopRecording() still joins and releases.
		short[] buf = new short[bufferSize / 2];
		while (recording) {
			if (recorder.read(buf, 0, buf.length) < 0) {
				break;
			}
		}
	}
}

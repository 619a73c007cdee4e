package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.decoder.BitmapData;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.DiskLruImageCache;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.stream.ITXRTSPTask;
import com.melsalix.videoview.VideoPlayView;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.device.DeviceServer;

/** Test help: the window's side of the video views (a surface once a screen resumes) and bounded waits. */
final class Stage {
	/** The surface a VideoPlayView draws into (Robolectric's own gives no canvas), paced like a display if asked: each frame is a new screen bitmap; the one last posted stays. */
	static final class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * The size must match the 320x240 given in surfaceChanged, because drawsFrom works out
		 * split cells from it.
		 */
		final int w, h, paceMs;
		/**
		 * volatile because frames are posted while the waits in this class poll these fields from
		 * the test thread.
		 */
		volatile Bitmap drawing, shown;
		volatile int posted;
		Screen(int w, int h, int paceMs) { this.w = w; this.h = h; this.paceMs = paceMs; }
		@Override public Canvas lockCanvas() {
			try {
				// With paceMs at 0 there is no delay, so frames come as fast as the view draws.
				Thread.sleep(paceMs);
			} catch (InterruptedException e) {
				// Keeps the interrupt visible to the drawing thread's own loop.
				Thread.currentThread().interrupt();
			}
			// A new bitmap for every frame, so the one in shown is not drawn over while the next
			// frame is drawn.
			return new Canvas(drawing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		}
		@Override public void unlockCanvasAndPost(Canvas c) { shown = drawing; posted++; }
		/** The last picture posted, as Robolectric's graphics describe it: the draws after the background fill. */
		String last() {
			String d = shown == null ? "" : shadowOf(shown).getDescription();
			// When no fill was drawn, lastIndexOf gives -1 and +1 keeps the whole text; otherwise
			// the text starts just inside the last fill.
			return d.substring(d.lastIndexOf("draw color") + 1);
		}
	}

	/**
	 * Weak keys, so a finished activity does not keep its Screen alive.
	 */
	static final Map<Activity, Screen> screens = new WeakHashMap<>();

	static final Application.ActivityLifecycleCallbacks window = new Application.ActivityLifecycleCallbacks() {
		@Override public void onActivityPostResumed(Activity a) {
			VideoPlayView v = (VideoPlayView) a.findViewById(R.id.itxsurfaceview);
			// Each activity gets its surface only once. Screens without the video view are left
			// alone.
			if (v == null || screens.containsKey(a)) return;
			Screen s = new Screen(320, 240, 0);
			screens.put(a, s);
			v.surfaceCreated(s);
			v.surfaceChanged(s, 0, 320, 240);
		}
		@Override public void onActivityPostPaused(Activity a) {
			Screen s = screens.get(a);
			if (s != null) ((VideoPlayView) a.findViewById(R.id.itxsurfaceview)).surfaceDestroyed(s);
		}
		@Override public void onActivityCreated(Activity a, Bundle b) { }
		@Override public void onActivityStarted(Activity a) { }
		@Override public void onActivityResumed(Activity a) { }
		@Override public void onActivityPaused(Activity a) { }
		@Override public void onActivityStopped(Activity a) { }
		@Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
		@Override public void onActivityDestroyed(Activity a) { }
	};

	static final List<ActivityController<?>> stack = new ArrayList<>();

	/** Opens a screen over the one shown, which pauses as on a device. */
	static <T extends Activity> T show(Class<T> cls, Intent i) {
		// The screen underneath pauses first, so its stream threads act as they would on a device.
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
		ActivityController<T> c = Robolectric.buildActivity(cls, i);
		stack.add(c);
		return c.setup().get();
	}

	/** Pauses the screen on top, so that its threads end with the test. */
	static void end() {
		try {
			// The stack is emptied even if the pause throws, so the next test starts with none.
			if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
		} finally {
			stack.clear();
		}
	}

	static Connection conn(DeviceServer dev, String user, String pw) {
		return new Connection(1, "dvr", "127.0.0.1", dev.httpPort(), dev.rtspPort(), user, pw, 0, false, "00:11:22:33:44:55", -1, "m", "http");
	}

	/** Runs the main looper until the condition holds, for the given seconds at most. */
	static boolean within(int seconds, BooleanSupplier done) throws InterruptedException {
		// There are seconds*10 passes. Each one moves the main looper's clock 100 ms ahead and
		// sleeps 100 ms in real time so the background threads can run.
		for (int i = 0; i < seconds * 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (done.getAsBoolean())
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		assertTrue(within(30, done));
	}

	/** What the connection list and the login leave for the screens after them. */
	static void login(DeviceServer dev) {
		// Must be in place before a screen resumes, or the live view gets no Screen.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(window);
		// Creates the thumbnail cache (1 << 20 = 1 MiB) that later screens open by an empty name.
		DiskLruImageCache.getDiskLruImageCache(RuntimeEnvironment.getApplication(), "thumbnails", 1 << 20, Bitmap.CompressFormat.JPEG, 70);
		ITX.infoDVRChannel = dev.channels;
		// These arrays are sized to the device's channel count.
		ITX.infoCovertCh = new int[dev.channels];
		ITX.infoCamTitle = new String[dev.channels];
	}

	/** The live view, playing: the screen the searches are opened from. */
	static LiveViewActivity live(DeviceServer dev) throws InterruptedException {
		login(dev);
		LiveViewActivity a = show(LiveViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiveViewActivity.class).putExtra("conn", conn(dev, "admin", "1234")));
		// Waits until at least one frame has reached the surface.
		await(() -> screens.get(a).posted > 0);
		return a;
	}

	/** Taps a view the way its touch listener expects, and gives the screen that opens. */
	static Intent tap(Activity a, int id) throws InterruptedException {
		// A down and an up at (1,1), because the view reacts through its touch listener and not
		// through performClick.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Waits until the loading spinner is gone and the last stream change is answered: the controls and the task ignore a change
	 * until then, and a change asked while the task's thread waits for the PAUSE ahead of a PLAY is taken as done.
	 */
	static void ready(VideoPlayBaseActivity a) throws InterruptedException {
		if (!within(30, () -> !a.findViewById(R.id.progressbar).isShown() && a.mRtspTask.getCurrentState() != ITXRTSPTask.PlayState.PlayCtrl
				&& a.mRTSPThread.getState() != Thread.State.WAITING))
			throw new AssertionError("spinner shown " + a.findViewById(R.id.progressbar).isShown() + ", task " + a.mRtspTask.getCurrentState()
					+ ", its thread " + a.mRTSPThread.getState());
	}

	static void press(VideoPlayBaseActivity a, int id) throws InterruptedException {
		// Controls ignore a change asked too early, so this waits for ready first.
		ready(a);
		a.findViewById(id).performClick();
	}

	/** Sets a date with the date picker that the view opens. */
	static void pickDate(Activity a, int id, ZonedDateTime day) {
		a.findViewById(id).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so March (3) is passed as 2.
		d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Device time (the stand-in's zone is UTC+9) of a moment relative to when it started. */
	static ZonedDateTime deviceTime(DeviceServer dev, long sinceStart) {
		return ZonedDateTime.ofInstant(Instant.ofEpochSecond(dev.bootTime + sinceStart), ZoneOffset.ofHours(9));
	}

	static BitmapData drawsFrom(Activity a, int ch, long sec) throws InterruptedException {
		return drawsFrom(a, ch, sec, false);
	}

	/** Waits until the video view draws a decoded picture of channel ch recorded from sec on (back: just before sec), and gives it. */
	static BitmapData drawsFrom(Activity a, int ch, long sec, boolean back) throws InterruptedException {
		VideoPlayView v = (VideoPlayView) a.findViewById(R.id.itxsurfaceview);
		Screen s = screens.get(a);
		BitmapData[] drawn = v.getDrawer().getBmdataBuf();
		int before = s.posted;
		// The check is (stamp >= sec) != back: forward wants a stamp at or after sec, back wants
		// one before it. Three more frames must also have been posted since the call.
		await(() -> drawn[ch] != null && drawn[ch].getItxHeader().getTimeStamp() >= sec != back && s.posted > before + 2);
		// The frame's stamp must be within 5 s of the time asked.
		assertTrue(Math.abs(drawn[ch].getItxHeader().getTimeStamp() - sec) < 5);
		Bitmap bm = drawn[ch].getBitmap();
		assertTrue(bm.getPixel(40, 90) != bm.getPixel(280, 90));	// a picture, not a blank
		// With 4 views n is 2. If the first channel shown is 1 and ch is 3, then cell is 3, at
		// (160,120), with a size of 160x120.
		int n = (int) Math.sqrt(ITX.current_view_cnt), cell = ch - (ITX.current_view_channel - 1);	// its place in the split
		String at = " at (" + cell % n * 320 / n + "," + cell / n * 240 / n + ") with height=" + 240 / n + " and width=" + 320 / n;
		// The cell's position and size must appear in the last posted frame's draw description.
		await(() -> s.last().contains(shadowOf(bm).getDescription() + at));
		return drawn[ch];
	}
}

package com.melsalix.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvero.bigbrother.common.ITX;

/**
 * The surface of the live, playback and AI event screens. It owns the VideoDrawer that paints
 * decoded frames into it, made as the view inflates (callers use getDrawer() right after
 * findViewById), and starts and stops that drawer with its surface; nothing else does.
 */
public class VideoPlayView extends SurfaceView implements SurfaceHolder.Callback {

	/** How often a drawer stopped by the activity (doBuffering) is looked at for a restart. */
	private static final long RESTART_CHECK_MS = 500;

	private final VideoDrawer drawer;
	/** True while this view has a draw thread started for the current surface. */
	private boolean started = false;

	/**
	 * VideoPlayBaseActivity.doBuffering stops drawing with setRunning(false) so that it restarts
	 * on the new queue; while the surface lives, a stopped drawer is started again.
	 */
	private final Runnable restartCheck = new Runnable() {
		@Override
		public void run() {
			// started is false between stopDrawing and the next surfaceChanged, so a stop for a
			// resize or a destroyed surface is not undone here.
			if (started && !drawer.isRunning()) {
				drawer.startDraw();
			}
			// It reschedules itself, and only removeCallbacks in stopDrawing ends the loop.
			postDelayed(this, RESTART_CHECK_MS);
		}
	};

	public VideoPlayView(Context context) {
		this(context, null);
	}

	public VideoPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The one-argument constructor is the one that takes the shared SyncManager.
		drawer = new VideoDrawer(context);
		getHolder().addCallback(this);
	}

	public VideoDrawer getDrawer() {
		return drawer;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// This only hands over the holder; drawing starts in surfaceChanged, once a size is known.
		drawer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The fisheye view gives this view width 0; the drawer keeps its last canvas then.
		if (width <= 0 || height <= 0) {
			return;
		}
		// The sizes are static fields of ITX, shared by every view of this class.
		if (width != ITX.newWidth || height != ITX.newHeight) {
			// The drawer's canvas is made from these sizes when its thread starts, so a new size
			// needs a restart.
			ITX.newWidth = width;
			ITX.newHeight = height;
			stopDrawing();
		}
		// After the stopDrawing above, started is false, so the drawer restarts with the new size
		// in this same call.
		if (!started) {
			drawer.startDraw();
			started = true;
			// The first restart check runs RESTART_CHECK_MS after the start.
			postDelayed(restartCheck, RESTART_CHECK_MS);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopDrawing();
	}

	private void stopDrawing() {
		if (started) {
			// The check is removed first, so it cannot start the drawer being stopped here.
			removeCallbacks(restartCheck);
			drawer.setRunning(false);
			started = false;
		}
	}
}

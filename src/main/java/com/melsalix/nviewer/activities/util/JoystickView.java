package com.melsalix.nviewer.activities.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The PTZ joystick. While the knob is held the listener gets (angle, power, direction) at once
 * and then every repeat interval; on release it gets (angle, 0, 0) once. Angle is in degrees
 * counter-clockwise from the right, power 0..100 the knob's distance from the centre, direction
 * 1 (right) to 8 counter-clockwise in 45 degree sectors: 2 right-up, 3 up, 4 left-up, 5 left,
 * 6 left-down, 7 down, 8 right-down; 0 at the centre.
 */
public class JoystickView extends View implements Runnable {

	public interface OnJoystickMoveListener {
		void onValueChanged(int angle, int power, int direction);
	}

	private OnJoystickMoveListener listener;
	/**
	 * Reports repeat every 100 ms until setOnJoystickMoveListener sets another interval.
	 */
	private long repeatInterval = 100;
	private boolean held = false;

	private float knobX, knobY;
	private int angle, power, direction;

	private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public JoystickView(Context context) {
		this(context, null);
	}

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		basePaint.setColor(Color.rgb(63, 70, 80));
		knobPaint.setColor(Color.rgb(17, 145, 226));
	}

	public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
		this.listener = listener;
		this.repeatInterval = repeatInterval;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
		canvas.drawCircle(cx, cy, r, basePaint);
		canvas.drawCircle(cx + knobX, cy + knobY, r / 3f, knobPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float r = radius();
		// Before layout the radius is 0; touches are ignored so that nothing divides by it.
		if (r <= 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			double dist = Math.hypot(dx, dy);
			// The touch is pulled back onto the rim, so power never exceeds 100.
			if (dist > r) {
				dx = (float) (dx * r / dist);
				dy = (float) (dy * r / dist);
				dist = r;
			}
			knobX = dx;
			knobY = dy;
			// Screen y grows downwards, so up is -dy.
			double deg = Math.toDegrees(Math.atan2(-dy, dx));
			// Rounding 359.6 gives 360, and % 360 makes it 0. Straight up (dx 0, dy -r) gives 90
			// degrees.
			angle = (int) Math.round(deg < 0 ? deg + 360 : deg) % 360;
			power = (int) Math.round(100 * dist / r);
			// For example, 90 degrees gives (112 / 45) % 8 + 1 = 3 (up). 337 gives 8, and 338
			// wraps to 1.
			direction = power == 0 ? 0 : ((angle + 22) / 45) % 8 + 1;
			// Only the first down or move starts the repeat chain; later moves just update the
			// values it reports.
			if (!held) {
				held = true;
				run();
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			held = false;
			// Drops the pending repeat so that no report follows the release.
			removeCallbacks(this);
			knobX = knobY = 0;
			power = 0;
			direction = 0;
			if (listener != null) {
				listener.onValueChanged(angle, 0, 0);
			}
			invalidate();
			return true;
		}
		return false;
	}

	/** Reports the current position and, while held, again after the repeat interval. */
	@Override
	public void run() {
		if (!held) {
			return;
		}
		if (listener != null) {
			listener.onValueChanged(angle, power, direction);
		}
		// Runs again on the UI thread. held being false at the top ends the chain.
		postDelayed(this, repeatInterval);
	}
}

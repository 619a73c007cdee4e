/*
 * Touches a 200 by 200 JoystickView at its right edge, above its centre and towards its lower
 * left, then releases, and checks the direction and power its listener reports for each.
 */
package com.melsalix.nviewer.activities.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JoystickViewTest {
	@Test
	public void directionsRunCounterClockwiseFromRightAndReleaseStops() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		JoystickView joystick = new JoystickView(activity);
		activity.setContentView(joystick, new ViewGroup.LayoutParams(200, 200));
		ShadowLooper.idleMainLooper();
		final List<String> got = new ArrayList<String>();
		joystick.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
			@Override
			public void onValueChanged(int angle, int power, int direction) {
				got.add(direction + "/" + power);
			}
		}, 100);

		// Measured from the centre (100,100), the touches are 100 right, 50 up and about 99
		// down-left (70 each way), matching the powers 100, 50 and 99 expected below.
		joystick.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		joystick.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 50, 0));
		// Each pause gives the main looper time between moves; one entry is expected per position
		// and one 0/0 after the release.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		joystick.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 170, 0));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		joystick.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 170, 0));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

		assertEquals("[1/100, 3/50, 6/99, 0/0]", got.toString());
	}
}

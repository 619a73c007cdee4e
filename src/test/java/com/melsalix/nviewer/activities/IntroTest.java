/*
 * Checks that Intro shows its image at once and, after two seconds of main-looper time, starts
 * ConnectionListActivity.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.melsalix.nviewer.R;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	@Test
	public void introShowsItsImageThenOpensTheServerList() {
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		ImageView image = (ImageView) intro.findViewById(R.id.intro);
		// A drawable is already set during setup, before any looper time passes.
		assertNotNull(image.getDrawable());

		// No saved cloud id: once the 1.5 s fade-in ends, the server list opens.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The shadow records the started intent; it would be null if the list had not been opened
		// within the idled time.
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(ConnectionListActivity.class.getName(), next.getComponent().getClassName());
	}
}

package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.views.TimelineLayout;
import com.melsalix.nviewer.R;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	@Test
	public void introShowsItsImageThenOpensTheServerList() {
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		ImageView image = (ImageView) intro.findViewById(R.id.intro);
		assertNotNull(image.getDrawable());

		// No saved cloud id: once the 1.5 s fade-in ends, the server list opens.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(ConnectionListActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void customTitleScreenOpensWithItsTitleBar() {
		// The theme of the screens that set FEATURE_CUSTOM_TITLE (the server list's too).
		AddConnectionActivity add = Robolectric.buildActivity(AddConnectionActivity.class).setup().get();
		assertEquals(View.GONE, add.getWindow().findViewById(R.id.btnMap).getVisibility());
		assertNotNull(add.findViewById(R.id.dvr_server_name));
	}

	@Test
	public void timelineRowsFindTheirChannelIconsByName() {
		int channels = ITX.infoDVRChannel;
		ITX.infoDVRChannel = 16;
		try {
			TableLayout rows = (TableLayout) new TimelineLayout(RuntimeEnvironment.getApplication()).getChildAt(0);
			for (int ch = 1; ch <= 16; ch++)
				assertNotNull("ch" + ch, ((ImageView) ((TableRow) rows.getChildAt(ch)).getChildAt(0)).getDrawable());
		} finally {
			ITX.infoDVRChannel = channels;
		}
	}
}

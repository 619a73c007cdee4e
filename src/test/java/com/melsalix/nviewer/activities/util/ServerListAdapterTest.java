/*
 * Checks that ServerListAdapter uses each row's id as its item id and fills in the name and the
 * Sequrinet mark. It also checks that the thumbnail cache opened by name can be reached again
 * through a call with no name or size.
 */
package com.melsalix.nviewer.activities.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melsalix.nviewer.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerListAdapterTest {
	private static ServerInfo row(long rowId, String name, boolean sequri) {
		return new ServerInfo(rowId, name, null, sequri, null, "", "", 0, "127.0.0.1", 80, 554, 0, "m", "", false);
	}

	@Test
	public void itemIdIsTheRowIdAndRowsShowNameAndSequrinetMark() {
		Application app = RuntimeEnvironment.getApplication();
		ArrayList<ServerInfo> list = new ArrayList<ServerInfo>();
		list.add(row(7, "Shop", false));
		list.add(row(-3, "Home", true));
		ServerListAdapter adapter = new ServerListAdapter(app, list);

		// A negative row id comes back unchanged.
		assertEquals(-3, adapter.getItemId(1));
		View v = adapter.getView(1, null, new FrameLayout(app));
		assertEquals("Home", ((TextView) v.findViewById(R.id.server_list_name)).getText().toString());
		assertEquals(View.VISIBLE, v.findViewById(R.id.server_list_sequrinet).getVisibility());
		// Reusing the row just built shows that the adapter hides the mark again for a plain
		// server instead of leaving it visible.
		v = adapter.getView(0, v, new FrameLayout(app));
		assertEquals("Shop", ((TextView) v.findViewById(R.id.server_list_name)).getText().toString());
		assertEquals(View.GONE, v.findViewById(R.id.server_list_sequrinet).getVisibility());
	}

	@Test
	public void liveScreenReadsTheThumbnailsTheListOpened() {
		Application app = RuntimeEnvironment.getApplication();
		DiskLruImageCache.getDiskLruImageCache(app, "thumbnails", 10485760, Bitmap.CompressFormat.JPEG, 70)
				.putBitmap("-3", Bitmap.createBitmap(16, 9, Bitmap.Config.RGB_565));
		// LiveViewActivity.onPause asks with an empty name and size 0.
		assertNotNull(DiskLruImageCache.getDiskLruImageCache(app, "", 0, Bitmap.CompressFormat.JPEG, 70).getBitmap("-3"));
	}
}

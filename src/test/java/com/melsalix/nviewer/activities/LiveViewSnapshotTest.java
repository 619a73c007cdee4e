/*
 * Checks that the live screen's capture button writes the drawn frame as a JPEG file and registers
 * it in the gallery. Gallery takes the place of the MediaStore provider and keeps each inserted
 * row in a static list, so the test can read back the path the app gave. The test waits for a
 * decoded frame, grants storage permission and captures. It then opens the file named in the toast
 * and checks its path and size.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveViewSnapshotTest {
	/**
	 * The gallery (MediaStore) taking a row that names its file in _data, as the app writes it;
	 * Robolectric's own throws on any _data column.
	 */
	public static class Gallery extends ContentProvider {
		/**
		 * Shared by every instance of the provider; the test reads the row at index 0.
		 */
		static final List<ContentValues> rows = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		/**
		 * The returned id is the row count after the add, so the first insert gets id 1.
		 */
		@Override public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void captureSavesTheDrawnFrameAsJpegAndReportsItsName() throws Exception {
		LiveScreen s = LiveScreen.open("admin", "1234");
		try {
			assertTrue(s.playing());
			// Capturing needs a decoded frame in channel 0's buffer first.
			assertTrue(s.waitFor(() -> s.drawer().getBmdataBuf()[0] != null));
			// Registered before the click so the app's insert reaches Gallery.
			Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			s.a.findViewById(R.id.title_btn_capture_live).performClick();

			String prefix = "Snapshot Save Success as ";
			String msg = ShadowToast.getTextOfLatestToast();
			assertTrue(msg, msg.startsWith(prefix) && msg.endsWith("_0.jpg"));
			// The toast names the file relative to the app's file path; joining the two gives the
			// path expected in the _data column.
			File file = new File(ITX.getFilePath(), msg.substring(prefix.length()));
			assertEquals(file.getAbsolutePath(), Gallery.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
			BufferedImage jpeg = ImageIO.read(file);
			// The JPEG keeps the decoded frame's 320x180 size.
			assertEquals(320, jpeg.getWidth());
			assertEquals(180, jpeg.getHeight());
		} finally {
			s.close();
		}
	}
}

package com.melsalix.nviewer.activities.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The thumbnail cache: bitmaps kept as compressed files in the app's cache folder, oldest dropped
 * past the size limit. The app keeps one: the first call opens it, and every later call gets that
 * same cache whatever it passes (the live screen asks with an empty name and size 0 for the
 * thumbnails the connection list opened).
 */
public class DiskLruImageCache implements ImageLoader.ImageCache {
	private static final String TAG = "DiskLruImageCache";
	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;

	private static DiskLruImageCache instance;

	private DiskLruCache mDiskCache;
	private Bitmap.CompressFormat mCompressFormat;
	private int mCompressQuality;

	private DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
		mCompressFormat = compressFormat;
		mCompressQuality = quality;
		try {
			// The folder ConnectionListFragment.getDiskCacheDir names: cache/<uniqueName>.
			mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), APP_VERSION, VALUE_COUNT, diskCacheSize);
		} catch (IOException e) {
			// If the open fails, mDiskCache stays null: every putBitmap then does nothing and
			// every getBitmap returns null.
			Log.e(TAG, "cannot open the cache", e);
		}
	}

	public static synchronized DiskLruImageCache getDiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
		// synchronized so two first callers cannot open two caches on the same folder.
		if (instance == null) {
			instance = new DiskLruImageCache(context, uniqueName, diskCacheSize, compressFormat, quality);
		}
		return instance;
	}

	@Override
	public void putBitmap(String key, Bitmap data) {
		if (mDiskCache == null) {
			return;
		}
		DiskLruCache.Editor editor = null;
		try {
			editor = mDiskCache.edit(key);
			// DiskLruCache gives no editor while another edit of the same key is open, and the
			// bitmap is then not stored.
			if (editor == null) {
				return;
			}
			OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
			boolean written;
			try {
				written = data.compress(mCompressFormat, mCompressQuality, out);
			} finally {
				// The stream is closed before commit() so that buffered bytes reach the file.
				out.close();
			}
			if (written) {
				editor.commit();
				// flush() writes the journal, so the entry is still listed after a restart.
				mDiskCache.flush();
			} else {
				// A failed compress is aborted so that no partial file is kept under the key.
				editor.abort();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot store " + key, e);
			try {
				// If the abort itself fails, that failure is ignored; the store was already lost.
				if (editor != null) {
					editor.abort();
				}
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public Bitmap getBitmap(String key) {
		if (mDiskCache == null) {
			return null;
		}
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskCache.get(key);
			if (snapshot == null) {
				return null;
			}
			InputStream in = snapshot.getInputStream(0);
			// Decoding happens while the snapshot is open. BitmapFactory gives null for
			// undecodable data, which callers see as a miss.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + key, e);
			return null;
		} finally {
			if (snapshot != null) {
				// Closing the snapshot releases the entry's file, even after a failed read.
				snapshot.close();
			}
		}
	}
}

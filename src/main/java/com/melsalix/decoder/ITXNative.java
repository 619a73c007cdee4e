/*
 * Declares the JNI entry points for decoding, fish-eye output control and SPS/PPS handling, and
 * loads their shared libraries once in a static initializer on first use of the class. The CPU
 * probes isARMv7 and isSupportNEON are themselves native, so the libraries that provide them are
 * loaded before they are called. Their answers then select which decoder libraries are loaded.
 */
package com.melsalix.decoder;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ITXNative {
	static {
	    // Loaded first so the native CPU probes below resolve before they are called.
	    System.loadLibrary("itx-cpu");
		System.loadLibrary("IMV1");
		if (isARMv7()) {
            Log.d("MainActivity", "ARMv7");
		    if (isSupportNEON()) {
		        Log.d("MainActivity", "NEON Supported");
    			// The FFmpeg libraries are loaded so that each one's dependencies, starting from
    			// avutil, are already present before the libraries that link against them.
    			System.loadLibrary("avutil-55");
    			System.loadLibrary("swresample-2");
    			System.loadLibrary("avcodec-57");
    			System.loadLibrary("swscale-4");
    			System.loadLibrary("avformat-57");
    			System.loadLibrary("avfilter-6");
				System.loadLibrary("itx");
		    } else {
                Log.d("MainActivity", "NEON not Supported, mayhbe TEGRA2");
		        // ARMv7 without NEON gets a separate FFmpeg build and decoder library instead of
		        // the ones above.
		        System.loadLibrary("ffmpeg-tegra2");
		        System.loadLibrary("itx-tegra2");
		    }
		} else {
		    Log.d("MainActivity", "Not ARMv7");
			System.loadLibrary("avutil-55");
			System.loadLibrary("swresample-2");
			System.loadLibrary("avcodec-57");
			System.loadLibrary("swscale-4");
			System.loadLibrary("avformat-57");
			System.loadLibrary("avfilter-6");
            System.loadLibrary("itx");
		}
	}

	public static native void init(int widthMax, int heightMax);

	public static native boolean isARMv7();
	public static native boolean isSupportNEON();

	public static native byte[] itxDecode(byte[] data, int width, int height, byte fourcc, int codectype, int chan, int option);
	public static native int itxDecode2(Bitmap bitmap, byte[] payload, int mFramewidth, int mFrameHeight, byte frameType_fourcc, int channel, int dataSize, int codectype);

	public static native int itxDecodeToByteBuffer(ByteBuffer buffer, byte[] data, int width, int height, byte fourcc, byte codectype, int chan);
	public static native int itxDecodeToBitmap(Bitmap bitmap, byte[] data, int width, int height, byte fourcc, byte codectype, int chan, boolean rgb);
	public static native int itxDecodeToFishEyeBitmap(Bitmap bitmap, byte[] data, int width, int height, byte fourcc, byte codectype, int chan, boolean rgb);

	public static native void itxSetFishEyeSetPosition(float move_x, float move_y, float zoom);

	public static native int itxDecodeInit();
	public static native int itxDecodeInit2(byte fourcc, int chan);
	public static native int itxDecodeDelete(int chan);
	public static native int itxDecodeDelete2(int chan);

    public static native void setFishEyeOutWidth(int width);
    public static native void setFishEyeOutHeight(int height);
    public static native int getFishEyeOutWidth();
    public static native int getFishEyeOutHeight();

    public static native void step();

	public static native int itxSpsPps(byte[] nal, byte[] bin);

	/**
	 * Writes the bytes through an 8192-byte buffer, truncating an existing file; errors are
	 * printed and not rethrown.
	 */
	private void saveBytesToPath(byte[] data, String path) {
		File file = null;
		FileOutputStream fileStream = null;
		BufferedOutputStream bufferedStream = null;

		try {
			file = new File(path);
			file.createNewFile();

			fileStream = new FileOutputStream(file);
			bufferedStream = new BufferedOutputStream(fileStream, 8192);

			bufferedStream.write(data);
			bufferedStream.flush();

			bufferedStream.close();
			fileStream.close();
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

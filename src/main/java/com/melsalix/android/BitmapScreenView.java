/*
 * An ImageView that shows decoded video frames, given either as raw RGB_565 bytes for a fixed
 * 512x256 frame or as a Bitmap, and stretches each frame so its shape matches a target size.
 * setSize stores that size, which then drives both onMeasure and the scaling in both drawImage
 * variants. A width or height of zero means no size is set: measurement falls back to ImageView's
 * own rules, and frames are shown at their own shape. The static testPixels checks a few sampled
 * pixels of a bitmap and returns a pass or fail result.
 */
package com.melsalix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.nio.ByteBuffer;

public class BitmapScreenView extends ImageView {
	private static final String TAG = "BitmapScreenView";
	private static final boolean DEBUG_LOG = false;
	
	/**
	 * Both this and mScreenViewHeight must be nonzero before they are used for measuring or for
	 * the byte-array scaling.
	 */
	private int mScreenViewWidth = 0;
	private int mScreenViewHeight = 0;
	
	public BitmapScreenView(Context context) {
		super(context);
	}

	public BitmapScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BitmapScreenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The new size is used on the next measure pass; this method does not request one itself.
	 */
	public void setSize(int w, int h){
		mScreenViewWidth = w;
		mScreenViewHeight= h;
	}
	
	/**
	 * copyPixelsFromBuffer needs at least 512*256*2 = 262144 bytes in y, at 2 bytes per RGB_565
	 * pixel, or it throws.
	 */
	public void drawImage(byte[] y){
		ByteBuffer byteBuffer = ByteBuffer.wrap(y);
		byteBuffer.position(0);
		
		final int width 	= 512;
		final int height 	= 256;
		
		Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		if(img!=null) {
			img.copyPixelsFromBuffer(byteBuffer);
			
			// stretch the height to the view's aspect ratio
			float scale = (mScreenViewWidth != 0 && mScreenViewHeight != 0)
					? (float)( (float)  mScreenViewHeight/mScreenViewWidth) /0.5f : 1f;
			// create a matrix for the manipulation
		    Matrix matrix = new Matrix();
		    // resize the bit map
		    matrix.postScale(1, scale);
			
		    // With a 640x480 view the scale is (480/640)/0.5 = 1.5, so the 512x256 frame becomes
		    // 512x384, matching the view's 4:3 shape. With no size set the scale is 1 and the
		    // frame keeps its shape.
		    img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
			
			if(img!=null) {
				setImageBitmap(img);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the size from setSize as is and ignores the parent's measure specs.
		if (mScreenViewWidth != 0 && mScreenViewHeight != 0) {
			setMeasuredDimension(mScreenViewWidth, mScreenViewHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Scales only one axis, the one whose view-to-frame ratio is smaller, so the result has the
	 * same aspect ratio as the view. If either view dimension is zero, neither branch runs and the
	 * frame keeps its shape.
	 */
	public void drawImage(Bitmap source){
		Bitmap img = source;
		
		float hr = (float)mScreenViewWidth/img.getWidth();
		float vr = (float)mScreenViewHeight/img.getHeight();
		
		// create a matrix for the manipulation
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    
	    if(hr>vr && vr>0){
	    	// Example: a 640x240 view and a 320x240 frame give hr=2, vr=1, so width is scaled by
	    	// 2.
	    	matrix.postScale(hr/vr, 1);
	    }else if(vr>hr && hr>0){
	    	// Example: a 320x480 view and a 320x240 frame give hr=1 and vr=2, so the height is
	    	// scaled by 2 to 320x480.
	    	matrix.postScale(1, vr/hr);
	    }
	    // The true flag asks for filtering while scaling, which smooths the stretched pixels.
	    img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
	    
	    
		if(img!=null) {
			setImageBitmap(img);
		}
	}

	/**
	 * Returns true at once if pixels[0] is at or below the first constant or at or above the
	 * second. Otherwise it returns false if any two of the samples at indices 0, 1000, 2000 and
	 * 3000 match. The bitmap needs at least 3001 pixels. The comparisons are on signed ints, so
	 * both constants are negative values.
	 */
	public static boolean testPixels( Bitmap p_bitmap )
	{
		int w = p_bitmap.getWidth();
		int h = p_bitmap.getHeight();
		int[] pixels = new int[w*h];
		
		Log.i("BITMAP","width = " + w + ", height = " + h);
		// Fills the array row by row with a stride of w, so pixel (x, y) is at index y*w + x.
		p_bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// content 0
		if(pixels[0] <= 0xff808080 || pixels[0] >= 0xff909090)
		{
			return true;
		}
		// 앞부분 4개가 색이 같으면 코덱 오류 상태
		if( pixels[0] == pixels[1000] ||
				pixels[0] == pixels[2000] ||
				pixels[0] == pixels[3000] ||
				pixels[1000] == pixels[2000] ||
				pixels[1000] == pixels[3000] ||
				pixels[2000] == pixels[3000] )
		{
			Log.e("BITMAP", String.format("%x %x %x %x", pixels[0],pixels[1000],pixels[2000],pixels[3000]));
			return false;
		}
		Log.i("BITMAP", String.format("%x %x %x %x", pixels[0],pixels[1000],pixels[2000],pixels[3000]));
		return true;
	}
	
	public void reset() {
		
	}
}

/*
 * Draws a row of tick marks as a Drawable. Each draw call first rebuilds the point array in
 * graduate and then draws all its segments with a 1-pixel, half-transparent black paint. nCount
 * sets the horizontal span and nHeight sets where the marks start and how long they are.
 */
package com.dorvero.bigbrother.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class Timeline extends Drawable {
	private final static int X = 0;
	private final static int Y = 1;
	/**
	 * Points are stored in groups of four floats, x0, y0, x1 and y1, one group per line for
	 * Canvas.drawLines.
	 */
	float[] mPts;
	private int nPoint = 24;
	private int nCount;
	private int nHeight;
	
	public Timeline(int count) {
		nCount = count;
	}
	
	/**
	 * This form sets nHeight. The one-argument constructor leaves it at 0, which makes top, bottom
	 * and middleBottom all 0.
	 */
	public Timeline(int count, int height) {
		nCount = count;
		nHeight = height;
	}
	
	@Override
	public void draw(Canvas canvas) {
		graduate();
		
		Paint paint = new Paint();
		paint.setARGB(127, 0, 0, 0);
		paint.setStrokeWidth(1);
		
		canvas.drawLines(mPts, paint);
		
	}

	@Override
	public int getOpacity() {
		// 0 is PixelFormat.UNKNOWN.
		return 0;
	}

	@Override
	public void setAlpha(int alpha) { }

	@Override
	public void setColorFilter(ColorFilter cf) { }
	
	private void graduate() {
		int graduateCount = nPoint * 2;
		mPts = new float[((graduateCount+1) * 4)];
		
		// With nHeight=100, top is 20, bottom is 60 and middleBottom is 30, so long marks run from
		// y=20 to 80 and short marks from 20 to 50.
		int top = nHeight*2/10;
		int bottom = nHeight - (nHeight*2/10)*2;
		int middleBottom = nHeight*3/10;

		
		
		//field[0] x,
		//field[1] top,
		//field[2] x,
		//field[3] bottom
		
		
		for(int i = 0; i < graduateCount; i++) {
			// x uses integer division over 48 steps. For example, nCount=480 and i=5 gives x=50.
			// Both ends share that x, so every mark is vertical.
			mPts[(i*4)+X] = (int)(i*nCount/(nPoint*2));
			mPts[(i*4)+Y] = top;
			
			mPts[((i*4)+X)+2] = (int)(nCount*i/(nPoint*2));
	
			// even marks are long, odd marks are short
			if(i%2 == 0)
				mPts[((i*4)+Y)+2] = mPts[(i*4)+Y] + bottom;
			else
				mPts[((i*4)+Y)+2] = mPts[(i*4)+Y] + middleBottom;
		}
	}
}

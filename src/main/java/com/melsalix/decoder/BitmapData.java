/*
 * Holds one decoded video frame: a reusable Android bitmap plus the codec header, RTP header,
 * fisheye flag, draw flag and a timestamp derived from the codec header. The decoder allocates one
 * per channel, writes pixels into its bitmap and then calls setItxHeader, so the header-backed
 * getters only work after that call.
 */
package com.melsalix.decoder;

import android.graphics.Bitmap;
import android.util.Log;

import com.melsalix.stream.rtp.RtpPacket;
import com.melsalix.util.icodecHeader.ITXCodecHeader;

public class BitmapData {
	
	private boolean toDraw = false;
	
	private ITXCodecHeader itxHeader;
	private boolean mbFishEye = false;
    

	private long timestamp;
	private RtpPacket.RtpHeader rtpHeader;
	
	private Bitmap bitmap;
	
	/**
	 * A bpp of 16 selects RGB_565 and any other value ARGB_8888; a zero or negative width or
	 * height only logs, leaving the bitmap null.
	 */
	public BitmapData(int width, int height, int bpp)
	{
		if(width > 0 && height > 0)
		{
			if(bpp == 32) {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			} else if(bpp == 16) {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			} else {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
		}
		else
		{
			Log.e("BitmapData", "width[" + width + " ], height[" + height +"] not valid");
		}
	}
	
	
	public ITXCodecHeader getItxHeader() {
		return itxHeader;
	}

	public void setItxHeader(ITXCodecHeader header)	{
		itxHeader = header;
		// Seconds are scaled by 1000 and sub-second ticks by 5, e.g. timestamp 10 and subSec 40
		// give 10000 + 200 = 10200.
		long timestamp = itxHeader.getTimeStamp() * 1000L + itxHeader.getSubSec() * 5L;
		setTimestamp(timestamp);
	}

	/**
	 * Reads the header, not the bitmap, so it throws until setItxHeader has been called.
	 */
	public int getWidth() {
		return itxHeader.getWidth();
	}

	public int getHeight() {
		return itxHeader.getHeight();
	}
	
	public boolean getIsFishEye() {
        return mbFishEye;
    }
    
    public void setIsFishEye(boolean aIsFishEye) {
    	mbFishEye = aIsFishEye;
    }


	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public RtpPacket.RtpHeader getRtpHeader() {
		return rtpHeader;
	}

	public void setRtpHeader(RtpPacket.RtpHeader rtpHeader) {
		this.rtpHeader = rtpHeader;
	}


	public Bitmap getBitmap() {
		return bitmap;
	}


	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}


	public boolean isToDraw() {
		return toDraw;
	}

	public void setToDraw(boolean toDraw) {
		this.toDraw = toDraw;
	}
	
	public void recycleBitmap()	{
		if(bitmap != null) bitmap.recycle();
	}
	
}

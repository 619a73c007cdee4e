/*
 * Pairs a decoded Android bitmap with its frame's codec and RTP headers, taking width and height
 * from the codec header rather than the bitmap.
 */
package com.melsalix.videoview;

import android.graphics.Bitmap;

import com.melsalix.stream.ITXCodecHeader;
import com.melsalix.stream.RTPHeader;

public class BitmapData {
	private Bitmap bmp;
	private ITXCodecHeader itxHeader;
	private RTPHeader rtpHeader;
	public boolean isHD = false; 
	
	/**
	 * A null header throws here at once.
	 */
	public BitmapData(ITXCodecHeader iTXCodecHeader){ 
		iTXCodecHeader.getWidth();
		iTXCodecHeader.getHeight();
		
		this.itxHeader = iTXCodecHeader;
	}
	
	public ITXCodecHeader getItxHeader() {
		return itxHeader;
	}

	/**
	 * Frees the bitmap's pixel memory and drops the reference, so getBmp returns null afterwards
	 * and a second call does nothing.
	 */
	public void recycle(){
		if( this.bmp != null )	this.bmp.recycle();			 
		this.bmp = null;
	}
	
	public void setItxHeader(ITXCodecHeader itxHeader) {
		this.itxHeader = itxHeader;
	}
	public Bitmap getBmp() {
		return bmp;
	}
	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}
	public int getWidth() {
		return itxHeader.getWidth();
	}
	public int getHeight() {
		return itxHeader.getHeight();
	}
	public RTPHeader getRtpHeader() {
		return rtpHeader;
	}
	public void setRtpHeader(RTPHeader rtpHeader) {
		this.rtpHeader = rtpHeader;
	}
	
}

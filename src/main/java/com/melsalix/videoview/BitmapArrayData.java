/*
 * Holds a frame's raw bytes with its codec header; width and height are read from the header on
 * every call, so they follow setItxHeader.
 */
package com.melsalix.videoview;

import com.melsalix.util.icodecHeader.ITXCodecHeader;

public class BitmapArrayData {
	private byte[] bmp;
	private ITXCodecHeader itxHeader;
	
	/**
	 * The header is used at once, so a null one throws NullPointerException.
	 */
	public BitmapArrayData(ITXCodecHeader iTXCodecHeader){ 
		iTXCodecHeader.getWidth();
		iTXCodecHeader.getHeight();
		
		this.itxHeader = iTXCodecHeader;
	}
	
	public ITXCodecHeader getItxHeader() {
		return itxHeader;
	}
	public void setItxHeader(ITXCodecHeader itxHeader) {
		this.itxHeader = itxHeader;
	}	
	public int getWidth() {
		return itxHeader.getWidth();
	}
	public int getHeight() {
		return itxHeader.getHeight();
	}
	public byte[] getBmp() {
		return bmp;
	}
	public void setBmp(byte[] bmp) {
		this.bmp = bmp;
	}
}

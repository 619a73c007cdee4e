/*
 * Groups one codec header, one RTP header and the payload bytes for a single received unit.
 * Setters store the references they are given and getters return those same references, so the
 * payload array is shared with the caller and not copied.
 */
package com.dorvero.bigbrother.header;

import com.melsalix.stream.ITXCodecHeader;
import com.melsalix.stream.RTPHeader;

public class ITXRTPData {
	private ITXCodecHeader header;
	private RTPHeader rtpHeader;
	private byte[] payload;

	public ITXCodecHeader getHeader() {
		return header;
	}

	public void setHeader(ITXCodecHeader header) {
		this.header = header;
	}
	
	public RTPHeader getRtpHeader() {
		return rtpHeader;
	}

	public byte[] getPayload() {
		return payload;
	}


	public void setRtpHeader(RTPHeader rtpHeader) {
		this.rtpHeader = rtpHeader;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
	
}

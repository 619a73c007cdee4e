/*
 * Parses the 4-byte interleaved frame header: a delimiter byte, a channel byte and a 2-byte
 * payload length, from a byte array or from a ByteBuffer.
 */
package com.melsalix.stream;

import com.melsalix.utils.ByteUtils;

import java.nio.ByteBuffer;

/**
 * RTSP Lower header.
 */
public class RTSPHeader {
	
	
	private byte delimiter;
	private byte channelId;
	private int payloadLen;
	
	public static RTSPHeader setRTSPHeader (byte[] receive) {
		RTSPHeader header = new RTSPHeader();
		byte[] substr = new byte[2];
		header.delimiter = receive[0];
		header.channelId = receive[1];
		// payload size 부터 시작
		System.arraycopy(receive, 2, substr, 0, substr.length);
		// Bytes 2 and 3 form the payload length, which tells the reader how many bytes follow this
		// header.
		header.payloadLen = ByteUtils.toInt(substr);
		return header;
	}
	
	public static RTSPHeader setRTSPHeader (ByteBuffer receive) {
		RTSPHeader header = new RTSPHeader();
		header.delimiter = receive.get();
		header.channelId = receive.get();
		// payload size 부터 시작
		header.payloadLen = receive.getShort() & 0xFFFF;
		return header;
	}
	
	public byte getDelimiter () {
		return this.delimiter;
	}
	
	public byte getChannelId () {
		return this.channelId;
	}
	
	public int getPayloadLen () {
		return this.payloadLen;
	}
	
	public String toString () {
		String head = "========= RTSP HEADER ==================================\n";
		String s = "Magig : " + this.delimiter + "\n";
		String channel = "Channel : " + this.channelId + "\n";
		String len = "Length : " + this.payloadLen;
		
		return head + s + channel + len + "\n";
		
	}
}

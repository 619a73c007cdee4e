/*
 * Parses the 12-byte fixed RTP header into fields, either from a byte array read from offset 0 or
 * from a ByteBuffer at its current position. Both paths decode the same layout; the payload type
 * bits in the second byte are not kept.
 */
package com.melsalix.stream;

import com.melsalix.utils.ByteUtils;

import java.nio.ByteBuffer;

/**
 * RTP Lower header.
 */
public class RTPHeader {
	
	private int version;
	private boolean padding;
	private boolean extension;
	private int csi_count;
	private boolean marker;
	private int sequenceNum;
	private long timeStamp;
	private long syncSourceID;

	public static RTPHeader getRTPHeader(byte[] receive) {
		RTPHeader header = new RTPHeader();
		byte[] substr_seq = new byte[2];
		byte[] substr_timeStamp = new byte[8];
		
		// The top two bits hold the version, so a first byte of 0x80 gives version 2; bit 5 is
		// padding, bit 4 is extension and the low four bits are the CSRC count.
		header.version = (receive[0] & 0xC0) >>> 6;
		header.padding = ((receive[0] & 0x20) == 0x20)?true:false;
		header.extension = ((receive[0] & 0x10) == 0x10)?true:false;
		header.csi_count = (receive[0] & 0xF);
		
		header.marker = ((receive[1] & 0x80) == 0x80)?true:false;
		
		System.arraycopy(receive, 2, substr_seq, 0, 2);
		header.sequenceNum = ByteUtils.toInt(substr_seq);
		// The four timestamp bytes go into the last half of an 8-byte buffer whose first four
		// bytes stay zero; the same buffer is reused for the source id, whose copy overwrites
		// exactly those last four bytes.
		System.arraycopy(receive, 4, substr_timeStamp, 4, 4);
		header.timeStamp = ByteUtils.toLong(substr_timeStamp);		
		System.arraycopy(receive, 8, substr_timeStamp, 4, 4);
		header.syncSourceID = ByteUtils.toLong(substr_timeStamp);		
		return header;
	}
	
	/**
	 * Consumes 12 bytes and advances the buffer's position, using the buffer's byte order.
	 */
	public static RTPHeader getRTPHeader(ByteBuffer receive) {
		RTPHeader header = new RTPHeader();
		
		byte temp = receive.get();
		header.version = (temp & 0xC0) >>> 6;
		header.padding = ((temp & 0x20) == 0x20)?true:false;
		header.extension = ((temp & 0x10) == 0x10)?true:false;
		header.csi_count = (temp & 0xF);
		
		header.marker = ((receive.get() & 0x80) == 0x80)?true:false;
 		// Masking keeps the values unsigned, e.g. bytes FF FF give 65535 rather than -1 and the
 		// 32-bit fields range up to 4294967295.
 		header.sequenceNum = receive.getShort() & 0xFFFF;
		header.timeStamp = receive.getInt() & 0xFFFFFFFFL;		
		header.syncSourceID = receive.getInt() & 0xFFFFFFFFL;		
		
		return header;
	}
	
	public int getVersion () {
		return version;
	}
	
	public boolean isPadding () {
		return padding;
	}
	
	public boolean isExtension () {
		return extension;
	}
	
	public int getCsi_count () {
		return csi_count;
	}

	public boolean isMarker() {
		return marker;
	}
	
	public int getSequenceNum () {
		return sequenceNum;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public long getSyncSourceID() {
		return syncSourceID;
	}

	public String toString() {
		String head = "================ RTP HEADER ============================\n";
		String s_version = "VERSION : " + this.version;
		String s_padding = "PADDING : " + this.padding;
		String s_extension = "EXTENSION : " + this.extension;
		String s_csi_count = "CSI_COUNT : " + this.csi_count;
		String s_marker = "MARKER : " + this.marker;
		String s_sequnce = "SEQ : " + this.sequenceNum;
		String s_timeStamp =  "TIME : " + this.timeStamp;
		String s_ssid = "SyncSourceId : " + this.syncSourceID;
		String result = head + s_version + "\n" +
								s_padding + "\n" +
								s_extension + "\n" +
								s_csi_count + "\n" +
								s_marker + "\n" +
								s_sequnce + "\n" +
								s_timeStamp + "\n" +
								s_ssid + "\n";
		
		return result;
	}
}

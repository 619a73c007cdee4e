package com.melsalix.stream.rtsp;

/**
 * Received bytes in an array window: data[offset, offset + length). setused marks how many of them
 * a reader took; discardData drops those. (The client reads through net.StreamBuffer.)
 */
public class MessageBuffer {

	private byte[] data = new byte[0];
	private int offset;
	private int length;
	private int used;

	public byte[] getData() {
		return data;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public void setused(int used) {
		this.used = used;
	}

	/**
	 * Because used returns to 0, a second call drops nothing more; the array itself is never
	 * copied or shrunk here.
	 */
	public void discardData() {
		offset += used;
		length -= used;
		used = 0;
	}
}

package com.melsalix.stream.rtp;

import com.melsalix.stream.RTPHeader;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One RTP packet (RFC 3550), copied out of the receive buffer when made, since the buffer is
 * compacted while the packets of a frame are still kept.
 */
public class RtpPacket {

	private final RtpHeader rtpHeader;
	private final byte[] payload;

	public RtpPacket(byte[] buf, int start, int length) {
		// Arrays.copyOfRange pads with zeros if start + length runs past the array's end.
		this(Arrays.copyOfRange(buf, start, start + length));
	}

	/** The packet is the buffer's remaining bytes; its position is left as it was. */
	public RtpPacket(ByteBuffer buf) {
		this(bytes(buf));
	}

	private RtpPacket(byte[] packet) {
		rtpHeader = new RtpHeader(packet);
		// The payload is everything after the header, to the end of the packet.
		payload = Arrays.copyOfRange(packet, rtpHeader.headerLength, packet.length);
	}

	private static byte[] bytes(ByteBuffer buf) {
		byte[] b = new byte[buf.remaining()];
		// duplicate() shares the bytes but has its own position, which is why buf's position stays
		// where it was.
		buf.duplicate().get(b);
		return b;
	}

	public RtpHeader getRtpHeader() {
		return rtpHeader;
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getPayloadLength() {
		return payload.length;
	}

	/** Where the payload starts: 12 bytes, the CSRCs, then the extension if there is one. */
	public int getHeaderLength() {
		return rtpHeader.headerLength;
	}

	/**
	 * The fixed header as stream.RTPHeader reads it, with the payload type and the header
	 * extension.
	 */
	public static class RtpHeader {
		private final RTPHeader fixed;
		private final int pt;
		private final byte[] extension;
		private final int headerLength;

		RtpHeader(byte[] packet) {
			fixed = RTPHeader.getRTPHeader(packet);
			// The payload type is the low 7 bits of the second byte; the top bit is the marker.
			pt = packet[1] & 0x7F;
			// Example: 2 CSRCs put the extension, or the payload, at 12 + 2 * 4 = 20.
			int len = 12 + 4 * fixed.getCsi_count();
			if (fixed.isExtension()) {
				// 16-bit profile, 16-bit length in 32-bit words, then the data
				int words = (packet[len + 2] & 0xFF) << 8 | (packet[len + 3] & 0xFF);
				extension = new byte[4 * words];
				System.arraycopy(packet, len + 4, extension, 0, extension.length);
				len += 4 + extension.length;
			} else {
				extension = null;
			}
			headerLength = len;
		}

		public int getM() {
			return fixed.isMarker() ? 1 : 0;
		}

		public int getSN() {
			return fixed.getSequenceNum();
		}

		public int getX() {
			return fixed.isExtension() ? 1 : 0;
		}

		public int getPT() {
			return pt;
		}

		/** The extension data after its 4-byte head; null without the X bit. */
		public byte[] getExtension() {
			return extension;
		}

		public long getTS() {
			return fixed.getTimeStamp();
		}
	}
}

/*
 * Specializes ItxRtpClient for a stream whose frames begin with a 24-byte codec header rather than
 * H.264 NAL fragments. The appendFrameData overrides copy each RTP payload unchanged into the
 * inherited payloadBufManager and report the frame complete on the RTP marker bit. The base class
 * then hands the assembled bytes to notifyRTPListener, which splits off and parses the header,
 * maps its frame type, optionally decrypts video and forwards the rest to clientListener.
 * itxheader keeps the header of the most recently delivered frame.
 */
package com.melsalix.stream.rtsp.client;

import com.melsalix.stream.rtp.RtpPacket;
import com.melsalix.stream.rtsp.IncompleteMessageException;
import com.melsalix.stream.rtsp.MessageBuffer;
import com.melsalix.util.ByteUtils;
import com.melsalix.util.ITX_SEED;
import com.melsalix.util.icodecHeader.ITXCodecHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class DvrRtpClient extends ItxRtpClient {
	/**
	 * Scratch copy of the 24-byte header, reused and overwritten for every delivered frame before
	 * it is parsed into itxheader.
	 */
	final byte[] iHeader = new byte[24];
	private ITXCodecHeader itxheader;
	
	public boolean __NOT_USE_interleavedPacketReceived2(MessageBuffer data, int encryptMask) throws IOException {
		ByteArrayInputStream dataStream = new ByteArrayInputStream(data.getData(), data.getOffset(), data.getLength());

		while (true) {
			int avail = dataStream.available();

			if (avail <= 0) {
				break;
			}

			int read = dataStream.read();

			if (read != '$') {
				break;
			}

			byte[] header = new byte[4];
			dataStream.reset();
			dataStream.read(header);
			int len = ByteUtils.toShort(header, 2);
			int channel = header[1];

			if (len < 0) {
				break;
			}

			byte[] packet = new byte[len];
			int r = dataStream.read(packet);

			if (r < len) {
				dataStream.reset();
				throw new IncompleteMessageException();
			}

			if (channel == 0) {
				RtpPacket rp = makeRTPPacket(packet, 0, len);

				if (rp.getRtpHeader().getM() == 1) {
					ByteBuffer bb = ByteBuffer.wrap(rp.getPayload(), 0, 24);
					itxheader = ITXCodecHeader.getITXHeader(bb.array());
					
					int pl = rp.getPayloadLength() - 24;
					byte[] payload = new byte[pl];
					System.arraycopy(rp.getPayload(), 24, payload, 0, pl);
				} else {
					ByteBuffer bb = ByteBuffer.wrap(rp.getPayload());
				}

			}

			data.setused(r + 4);
			data.discardData();
			return true;
		}

		return false;
	}
	
	protected void __NOT_USE_notifyRTPListener(RtpPacket rp, int encryptMask, int tmp) {
		int pl = encryptMask - 24;
		byte[] payload = new byte[pl];
		System.arraycopy(payloadBufManager.get(), 24, payload, 0, pl);

		byte[] rHeader = new byte[24];
		System.arraycopy(payloadBufManager.get(), 0, rHeader, 0, 24);
		itxheader = ITXCodecHeader.getITXHeader(rHeader);
		
	}

	@Override
	protected void notifyRTPListener(List<RtpPacket> rtpList, byte[] data, int idrVal, int encryptMask, ITX_SEED itxSeed) {
		// Frames shorter than the header are dropped without notice; a frame of exactly 24 bytes
		// passes and yields an empty payload.
		if (data == null || data.length < 24) {
			return;
		}
		int pl = data.length - 24;
		byte[] payload = new byte[pl];
		System.arraycopy(data, 24, payload, 0, pl);

		System.arraycopy(data, 0, iHeader, 0, 24);
		this.itxheader = ITXCodecHeader.getITXHeader(iHeader);

		// map the codec header frame type to the frame type reported to the listener
		int frameType = 0;
		if (itxheader.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_I
		     || itxheader.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_RI) {
			frameType = 5;
		} else if (itxheader.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_P) {
			frameType = 1;
		} else if (itxheader.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_AUDIO) {
			frameType = 10;
		} else if (itxheader.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_END || itxheader.getFrameType() == ITXCodecHeader.NF_FRAME_TYPE_ENDDATA) {
			// END and ENDDATA frames are reported with the header's own type value instead of a
			// mapped code; any other unlisted type returns here without notifying the listener.
			frameType = itxheader.getFrameType();
		} else {
			return;
		}
		
		// Decryption is tried only for non-audio frames when encryptMask is positive, a seed is
		// present, the codec type is 1, 2, 6, 7 or 10, and bit 0x100 is set, the bit
		// DvrRtspClient.setEncryption sets for an entry containing "video1".
		if (encryptMask > 0 && itxSeed != null && itxheader.getFrameType() != ITXCodecHeader.NF_FRAME_TYPE_AUDIO) {
			switch (itxheader.getCodecType()) {
			case 1:
			case 2:
			case 6:
			case 7:
			case 10:
				if ((encryptMask & 0x100) != 0) {
					try {
						payload = itxSeed.decrypt(payload, 128, 256);
					} catch (ITX_SEED.UnableDecryptSeedException e) {
						// On failure only the stack trace is printed, and the payload is still
						// delivered undecrypted.
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
		try {
			clientListener.RTPPacketReceived(this, rtpList, payload, (byte)frameType, itxheader, encryptMask, itxSeed);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int appendFrameData(RtpPacket rtp, int encryptMask, ITX_SEED itxSeed) {
		int payloadLength = rtp.getPayloadLength();
		
		// The payload is appended as is, with no NAL parsing or start codes; returning 0 on the
		// marker bit makes the base class deliver and reset the buffer, while 1 keeps
		// accumulating.
		payloadBufManager.arraycopy(rtp.getPayload(), 0, payloadLength);
		if (rtp.getRtpHeader().getM() == 1) {
			return 0;
		} else {
			return 1;
		}
	}
	
	@Override
	protected int appendFrameData(RtpPacket rtp, ByteBuffer rtpData, int encryptMask, ITX_SEED itxSeed) {
		int payloadLength = rtp.getPayloadLength();

		// Consumes every remaining byte of rtpData, which interleavedPacketReceived positions just
		// past the RTP header, so the RTP header itself is not copied.
		payloadBufManager.read(rtpData);
		if (rtp.getRtpHeader().getM() == 1) {
			return 0;
		} else {
			return 1;
		}
	}
}

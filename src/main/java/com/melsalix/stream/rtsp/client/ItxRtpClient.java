/*
 * Reads RTSP interleaved frames ('$', channel byte, 16-bit length) from a StreamBuffer, parses
 * channel-0 RTP packets and reassembles H.264 NAL units into a start-code-delimited frame held in
 * payloadBufManager. interleavedPacketReceived drives each packet through appendFrameData, which
 * returns whether the frame is complete; on completion the buffer and the collected RTP packets go
 * to notifyRTPListener and the state is reset. Buffer contents, rtpList, cached sps/pps,
 * isThisFirst and the sequence-gap flags persist between calls, so packets must be fed in arrival
 * order on one thread. Subclasses override appendFrameData and notifyRTPListener to change the
 * payload format.
 */
package com.melsalix.stream.rtsp.client;

import com.googlecode.mp4parser.h264.model.PictureParameterSet;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.melsalix.stream.net.StreamBuffer;
import com.melsalix.stream.net.Transport;
import com.melsalix.stream.net.TransportListener;
import com.melsalix.stream.rtp.RtpClient;
import com.melsalix.stream.rtp.RtpClientListener;
import com.melsalix.stream.rtp.RtpPacket;
import com.melsalix.stream.rtsp.IncompleteMessageException;
import com.melsalix.stream.rtsp.Message;
import com.melsalix.util.ByteUtils;
import com.melsalix.util.ITX_SEED;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ItxRtpClient implements RtpClient, RTSPInterleaveListener, TransportListener {
	protected RTSPInterleaveListener interleavedListener;

	protected RtpClientListener clientListener;

	/**
	 * Masks for the FU header byte: start-of-NAL bit, end-of-NAL bit and the original NAL unit
	 * type.
	 */
	static final int H264_MASK_NAL_FU_A_HEADER_START_BIT = 0x80;
	static final int H264_MASK_NAL_FU_A_HEADER_END_BIT = 0x40;
	static final int H264_MASK_NAL_FU_A_HEADER_NAL_U_TYPE = 0x1f;

	static final int H264_NAL_P_FRAME = 0x1;
	static final int H264_NAL_I_FRAME = 0x5;
	static final int H264_NAL_SEI = 0x6;
	static final int H264_NAL_SPS = 0x7;
	static final int H264_NAL_PPS = 0x8;
	static final int H264_NAL_SINGLE_MAX = 0x17;
	static final int H264_NAL_STAP_A = 0x18;
	static final int H264_NAL_STAP_B = 0x19;
	static final int H264_NAL_MTAP16 = 0x1A;
	static final int H264_NAL_MTAP24 = 0x1b;
	static final int H264_NAL_FU_A = 0x1c;
	static final int H264_NAL_FU_B = 0x1d;

	/**
	 * Return codes of appendFrameData: 0 ends the frame and triggers delivery, 1 needs more
	 * packets, -1 marks a NAL type not handled.
	 */
	protected static final int PACKET_UNKNOWN = -1;
	protected static final int PACKET_COMPLETE = 0;
	protected static final int PACKET_INCOMPLETE = 1;

	/**
	 * Stays true until the start fragment of an IDR slice is seen; until then continuation
	 * fragments are ignored and reported as incomplete.
	 */
	protected boolean isThisFirst = true;

	/**
	 * Zero means no previous packet, which disables the gap check for the next packet.
	 */
	protected int lastSequenceNumber = 0;
	protected boolean skipThisPacket = false;
	/**
	 * Cached parameter-set NAL units without start codes, written with their own start codes
	 * before each IDR slice.
	 */
	protected byte[] sps;
	protected byte[] pps;

	byte[] tmpJumpTest = new byte[8];
	int payload_index = 0;
	
	private List<RtpPacket> outstanding = new ArrayList<RtpPacket>();
	private Transport transport;
	

	protected PayloadBufManager payloadBufManager;
	/**
	 * NAL type taken from the most recent FU-A header and handed to notifyRTPListener.
	 */
	private byte idrVal;
	protected List<RtpPacket> rtpList;
	private SeqParameterSet seqParameterSet;
	private PictureParameterSet pictureParameterSet;
	
	/**
	 * Growable byte array that holds one frame under assembly; offset and length advance together
	 * and are zeroed together, so they stay equal.
	 */
	protected static class PayloadBufManager {
		private int offset = 0;
		private int length = 0;
		private byte[] payloadFrameBuffer = null;

		/**
		 * Grows to exactly the requested size, keeping the bytes already written.
		 */
		private void allocate(int iNumByte) {
			if (payloadFrameBuffer == null) {
				payloadFrameBuffer = new byte[iNumByte];

			} else {
				if (payloadFrameBuffer.length < iNumByte) {
					byte[] tmpLengths = new byte[iNumByte];
					System.arraycopy(payloadFrameBuffer, 0, tmpLengths, 0, payloadFrameBuffer.length);
					payloadFrameBuffer = tmpLengths;
				}
			}
		}

		/**
		 * Returns a copy of the assembled bytes, or null when nothing was written, which keeps an
		 * empty frame from reaching the listener.
		 */
		public byte[] get() {
			if (payloadFrameBuffer != null) {
				if (length > 0) {
					byte[] tmpLengths = new byte[length];
					System.arraycopy(payloadFrameBuffer, 0, tmpLengths, 0, length);
					return tmpLengths;
				}
				return null;
			} else {
				return null;
			}
		}

		/**
		 * Returns the new end offset; with offset 10 and len 4, the bytes land at 10 to 13 and 14
		 * is returned.
		 */
		public int arraycopy(byte[] value, int off, int len) {
			int lineLen = offset + len;

			if (payloadFrameBuffer == null || payloadFrameBuffer.length < lineLen) {
				allocate(lineLen);
			}
			System.arraycopy(value, off, payloadFrameBuffer, offset, len);
			offset += len;
			length += len;
			return lineLen;
		}
		
		/**
		 * Consumes all remaining bytes of rtpData, advancing its position to its limit.
		 */
		public int read(ByteBuffer rtpData) {
			int lineLen = offset + rtpData.remaining();
			
			int len = rtpData.remaining();

			if (payloadFrameBuffer == null || payloadFrameBuffer.length < lineLen) {
				allocate(lineLen);
			}

			rtpData.get(payloadFrameBuffer, offset, len);
			offset += len;
			length += len;
			return lineLen;
		}

		/**
		 * Keeps the array for reuse; old bytes past the new length are ignored by get.
		 */
		public void reset() {
			offset = 0;
			length = 0;
		}

		public int getLength() {
			return length;
		}
	}
	public ItxRtpClient() {
		isThisFirst = true;
		payloadBufManager = new PayloadBufManager();
		rtpList = new ArrayList<RtpPacket>();
	}
	
	@Override
	public void remoteDisconnection(Transport connection) throws Throwable {
        synchronized(outstanding) {
            
        }		
	}

	@Override
	public void setTransport(Transport transport) {
		this.transport = transport;

		transport.setTransportListener(this);
	}

	@Override
	public Transport getTransport() {
		return transport;
	}

	@Override
	public void setClientListener(RtpClientListener listener) {
		this.clientListener = listener;
	}

	@Override
	public boolean interleavedPacketReceived(StreamBuffer data) throws IOException {
		// No encryption mask, no seed and no ignoring.
		return interleavedPacketReceived(data, 0, null, false);
	}

	@Override
	public boolean interleavedPacketReceived(StreamBuffer data, int encryptMask, ITX_SEED itxSeed, boolean ignoreFlag) throws IOException {
		boolean ret = false;
		// Read-only view, so parsing moves this view's position and limit, not the StreamBuffer's
		// own; data is consumed only by discardData.
		ByteBuffer dataStream = data.getData().asReadOnlyBuffer();
	
		// position() counts the bytes written so far; fewer than 4 means the interleave header is
		// incomplete, and false leaves the data untouched. flip then exposes those bytes for
		// reading from index 0.
		if(dataStream.position() < 4) return false;

		dataStream.flip();
		
		// Byte 0 must be '$' and the channel byte below 15; otherwise false is returned without
		// consuming anything.
		if(dataStream.get(0) != '$' || dataStream.get(1) >= 15) {
			
			return false;
		}
		
		
		int channel = dataStream.get(1);
		
		byte[] header = new byte[4];

		dataStream.get(header);
		// Masking with 0xFFFF makes the length unsigned, from 0 to 65535.
		int len = ByteUtils.toShort(header, 2) & 0xFFFF;
		payload_index = len;
		
		if (len < 0) {
			return false;
		}
		
		payload_index -= dataStream.remaining();
		
		
		// Nothing is consumed when fewer than len bytes follow the header, so the caller can retry
		// once more data has arrived; a header announcing 1400 bytes with 1000 present throws.
		if(dataStream.remaining() < len) {
			throw new IncompleteMessageException();
		}

		// Limits the view to this frame, so the slice below holds exactly one RTP packet and no
		// bytes of the next frame.
		dataStream.limit(dataStream.position() + len);
		
		if(ignoreFlag == true) {//for extension
			data.discardData(len + 4);
			ret = true;
		}

		else {
			ByteBuffer rtpDataStream = dataStream.slice();
			RtpPacket rp = makeRTPPacket(rtpDataStream);
			// Sequence tracking runs for every channel. With lastSequenceNumber 100, packet 103
			// marks the frame as damaged; a wrap from 65535 to 0 is not counted as a gap.
			if(lastSequenceNumber != 0 && !skipThisPacket) {
				if((lastSequenceNumber+1) < rp.getRtpHeader().getSN()) {
					skipThisPacket = true;
				}
			}
			lastSequenceNumber = rp.getRtpHeader().getSN();

			// Moves past the RTP header so the slice given to appendFrameData starts at the NAL
			// header byte.
			rtpDataStream.position(rp.getHeaderLength());

			if(rp.getRtpHeader().getX()==1) {
				clientListener.RTPExtensionReceived(this, rp.getRtpHeader().getExtension());
			}

			// Only channel 0 with payload type 0 or 96 to 127 is assembled; other packets are
			// still consumed at the end.
			if(channel == 0) {
				if(rp.getRtpHeader().getPT() >= 96
						&& rp.getRtpHeader().getPT() <= 127 || rp.getRtpHeader().getPT() == 0) {
					
					// Each accepted packet is collected, even when appendFrameData returns 1 or
					// -1; the list is renewed only when a frame completes.
					rtpList.add(rp);
					
					int result;
					try {
						result = appendFrameData(rp, rtpDataStream.slice(), encryptMask, itxSeed);
						if(result == 0) {
							// A damaged frame is discarded instead of delivered, and
							// lastSequenceNumber is zeroed so the next packet is not gap-checked
							// against the lost ones.
							if(!skipThisPacket) {
								payloadBufManager.getLength();
								byte[] completePacket = payloadBufManager.get();
								if(completePacket != null) notifyRTPListener(rtpList, completePacket, idrVal, encryptMask, itxSeed);
							}
							else lastSequenceNumber = 0;

							skipThisPacket = false;

							// Clears the buffer and starts a fresh list, so the list already
							// handed to the listener is not changed afterwards.
							resetFrameData();
						}
					} catch (ITX_SEED.UnableDecryptSeedException e) {						
						// On a decrypt failure the buffer and list are left as they are and the
						// frame keeps accumulating.
						e.printStackTrace();
					}
				}
			}

			// Consumes the 4-byte interleave header plus the RTP packet.
			data.discardData(len + 4);
			payload_index = 0;
			ret = true;
		}

		return ret;
	}

	
	/**
	 * The base version passes the SeqParameterSet set through setSpsPps, not the raw sps bytes.
	 */
	protected void notifyRTPListener(List<RtpPacket> rtpList, byte[] data, int idrVal, int encryptMask, ITX_SEED itxSeed) {
		clientListener.RTPPacketReceived(this, rtpList, data, idrVal, seqParameterSet, encryptMask, itxSeed);
	}

	@Override
	public RtpPacket makeRTPPacket(byte[] packetBuffer,int rtpPacketStart,int rtpPacketLength) {
		return new RtpPacket(packetBuffer, rtpPacketStart, rtpPacketLength);
	}
	
	@Override
	public RtpPacket makeRTPPacket(ByteBuffer packetBuffer) {
		return new RtpPacket(packetBuffer);
	}

	/**
	 * Array-based counterpart of the ByteBuffer version below, with the same return codes. For
	 * FU-A, the NAL header is rebuilt from the indicator's top three bits and the FU header's
	 * type: indicator 0x7C with FU header 0x85 (start, type 5) gives 0x65. It is written over
	 * payload[1] and copied from index 1, so the buffer gets a start code, the rebuilt header and
	 * the fragment data.
	 */
	protected int appendFrameData(RtpPacket rtp, int encryptMask, ITX_SEED itxSeed) throws ITX_SEED.UnableDecryptSeedException {
		int payloadLength = rtp.getPayloadLength();
		byte[] payload = rtp.getPayload();

		byte nal_sign = payload[0];
		if ((nal_sign & 0x80) != 0) {			// forbidden_zero_bit=1 (F:1)=> Forward Error
			return 0;
		}
		else {
			nal_sign = (byte) (nal_sign & 0x1f);	// Nal Unit  Type(Value)
		}
		
		if ( nal_sign == H264_NAL_FU_A ) {
			byte nal_unit_type = payload[0];
			nal_unit_type = (byte) (nal_unit_type & 0xe0);			//FU Unit
			
			byte send = payload[1];
			byte startNal = (byte) (send & 0xff);
			
			nal_unit_type |= (send & H264_MASK_NAL_FU_A_HEADER_NAL_U_TYPE);			//Nal Unit  Type(Value)
			idrVal = (byte) (send & H264_MASK_NAL_FU_A_HEADER_NAL_U_TYPE);

			if ((startNal & H264_MASK_NAL_FU_A_HEADER_START_BIT) > 0) {
				byte[] nalStart = {0, 0, 0, 1};

				if ((send & H264_MASK_NAL_FU_A_HEADER_NAL_U_TYPE) == H264_NAL_I_FRAME) {
					// prepend SPS and PPS before an IDR slice
					if (sps != null) {
						payloadBufManager.arraycopy(nalStart, 0, nalStart.length);
						payloadBufManager.arraycopy(sps, 0, sps.length);
					}
					if (pps != null) {
						payloadBufManager.arraycopy(nalStart, 0, nalStart.length);
						payloadBufManager.arraycopy(pps, 0, pps.length);
					}
					isThisFirst = false;
				}
				payloadBufManager.arraycopy(nalStart, 0, nalStart.length);

				int decryptLen = payloadLength;
				if((encryptMask & 1) != 0) {
					payload = itxSeed.decrypt(payload, 2, 16, 1);
				}

				// Payload[1] => nal_unit_type
				payload[1] = nal_unit_type;

				payloadBufManager.arraycopy(payload, 1, decryptLen - 1);
			} else {
				if (isThisFirst) {
					return 1;
				} else {
					// Continuation fragments drop both the indicator and FU header bytes.
					payloadBufManager.arraycopy(payload, 2, payloadLength - 2);
				}
			}
			if (rtp.getRtpHeader().getM() ==1) {    // marker bit ends the frame
				return 0;
			} else {
				return 1;
			}
		}
		else if ( nal_sign == H264_NAL_SPS ) {	// SPS (sequence paramater set)
			if((encryptMask & 2) != 0) {
				payload = itxSeed.decrypt(payload, 1, payload.length, 2);
			}
			// Stored with its NAL header byte. Returning 0 completes the frame; if nothing else
			// has been assembled, get returns null and no listener call is made.
			sps = payload;
			return 0;
		}
		else if ( nal_sign == H264_NAL_PPS || nal_sign == H264_NAL_STAP_A
			|| nal_sign == H264_NAL_STAP_B || nal_sign == H264_NAL_SINGLE_MAX) { // PPS / STAP, not appended
			// These packets are reported complete but nothing is appended; pps is set only through
			// setSpsPps_b.
			return 0;
		}
		else if ( nal_sign == H264_NAL_SEI ) {	// SEI
			byte[] nalStart = {0, 0, 0, 1};
			payloadBufManager.arraycopy(nalStart, 0, nalStart.length);
			// Returning 0 makes the caller deliver at once, so an SEI ends the frame together with
			// anything assembled before it.
			payloadBufManager.arraycopy(payload, 0, payloadLength);
			return 0;
		}
		else {
			// Other types, including unfragmented slices of type 1 or 5, are not appended.
			return -1;
		}
	}
	
	protected int appendFrameData(RtpPacket rtp, ByteBuffer rtpData, int encryptMask, ITX_SEED itxSeed) throws ITX_SEED.UnableDecryptSeedException {
		int payloadLength = rtp.getPayloadLength();
		int nal_header = 0;
		
		// Absolute reads leave rtpData's position at 0 for the copies below.
		nal_header = rtpData.get(0);
		
		if ((nal_header & 0x80) != 0 ) {	// forbidden_zero_bit=1 (F:1)=> Forward Error
			return 0;
		} 
		else {
			nal_header = (byte) (nal_header & 0x1f);	// Nal Unit  Type(Value)
		}
		
		if ( nal_header == H264_NAL_FU_A ) {
			byte nal_unit_type = rtpData.get(0);
			
			nal_unit_type = (byte) (nal_unit_type & 0xe0);			//FU Unit
			
			byte send = rtpData.get(1);
			byte startNal = (byte) (send & 0xff);
			
			nal_unit_type |= (send & H264_MASK_NAL_FU_A_HEADER_NAL_U_TYPE);			//Nal Unit  Type(Value)
			idrVal = (byte) (send & H264_MASK_NAL_FU_A_HEADER_NAL_U_TYPE);

			if ((startNal & H264_MASK_NAL_FU_A_HEADER_START_BIT) > 0) {
				byte[] nalStart = {0, 0, 0, 1};

				if ((send & H264_MASK_NAL_FU_A_HEADER_NAL_U_TYPE) == H264_NAL_I_FRAME) {
					// prepend SPS and PPS before an IDR slice
					if (sps != null) {
						payloadBufManager.arraycopy(nalStart, 0, nalStart.length);
						payloadBufManager.arraycopy(sps, 0, sps.length);
					}
					if (pps != null) {
						payloadBufManager.arraycopy(nalStart, 0, nalStart.length);
						payloadBufManager.arraycopy(pps, 0, pps.length);
					}
					isThisFirst = false;
				}
				// Marks where this NAL's start code begins; after the copy from position 1, the FU
				// header byte sits at frameStart + 4 and the fragment data starts at frameStart +
				// 5.
				int frameStart = payloadBufManager.offset;
				payloadBufManager.arraycopy(nalStart, 0, nalStart.length);
				rtpData.position(1);
				payloadBufManager.read(rtpData);

				if((encryptMask & 1) != 0) {
					// The decrypt result replaces the whole buffer array, so it must keep the data
					// already assembled before frameStart.
					payloadBufManager.payloadFrameBuffer = itxSeed.decrypt(payloadBufManager.payloadFrameBuffer, frameStart + 5, 16, 1);
				}

				// Overwrites the copied FU header byte with the rebuilt NAL header.
				payloadBufManager.payloadFrameBuffer[frameStart + 4] = nal_unit_type;

			} else {
				if (isThisFirst) {
					return 1;
				} else {
					// Skips the indicator and FU header bytes of a continuation fragment.
					rtpData.position(2);	
					payloadBufManager.read(rtpData);
				}
			}
			
			if (rtp.getRtpHeader().getM() ==1) {    // marker bit ends the frame
				return 0;
			} else {
				return 1;
			}
		}
		else if ( nal_header == H264_NAL_SPS ) { // SPS (sequence paramater set)
			rtpData.position(0);
			// Reuses the existing array when the new SPS has the same length.
			if(sps == null || sps.length != rtpData.remaining()) sps = new byte[rtpData.remaining()];
			rtpData.get(sps);

			if((encryptMask & 2) != 0) {
				sps = itxSeed.decrypt(sps, 1, sps.length, 2);
			}
			return 0;
		}
		else if ( nal_header == H264_NAL_PPS || nal_header == H264_NAL_STAP_A 
				|| nal_header == H264_NAL_STAP_B || nal_header == H264_NAL_SINGLE_MAX) { // PPS / STAP, not appended
			return 0;
		}
		else if ( nal_header == H264_NAL_SEI ) {	// SEI
			byte[] nalStart = {0, 0, 0, 1};
			payloadBufManager.arraycopy(nalStart, 0, nalStart.length);
			payloadBufManager.read(rtpData);
			return 0;
		}
		else {
			return -1;
		}
	}

	/**
	 * Gives the next frame an empty buffer and a new packet list.
	 */
	protected void resetFrameData() {
		payloadBufManager.reset();
		rtpList = new ArrayList<RtpPacket>();
	}

	/**
	 * The arrays are stored as given and must not contain start codes, since a start code is
	 * written before each of them.
	 */
	public void setSpsPps_b(byte[] a_sps, byte[] a_pps) {
		sps = a_sps;
		pps = a_pps;
	}
	
	public void setSpsPps(SeqParameterSet sps, PictureParameterSet pps) {
		seqParameterSet = sps; 
		pictureParameterSet = pps;
	}


	@Override
	public void EOFreceived(Transport connection, String message) {
	}

	@Override
	public void connected(Transport connection) throws Throwable {
	}

	@Override
	public void dataReceived(Transport connection, byte[] buffer, int start) throws Throwable {
	}

	@Override
	public void dataSent(Transport connection) throws Throwable {
	}

	@Override
	public void error(Transport connection, Throwable throwable) {
	}

	@Override
	public void error(Transport connection, Message data, Throwable throwable) {
	}
	
	@Override
	public RTSPInterleaveListener getInterleaveListener() {
		return null;
	}

	@Override
	public URI getURI() {
		return null;
	}
}

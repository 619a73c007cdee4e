package com.melsalix.stream.rtp;

import com.melsalix.util.ITX_SEED;

import java.util.List;

/**
 * Every callback names the client, so one listener can serve several clients.
 */
public interface RtpClientListener {

	void generalError(RtpClient client, Throwable error);

	/** The header extension data of a packet that has one. */
	void RTPExtensionReceived(RtpClient client, byte[] extension);

	/**
	 * A whole frame: its packets, the frame bytes, the frame or NAL type, the codec header
	 * (util.icodecHeader.ITXCodecHeader) or SPS, the encryption mask and the seed.
	 */
	void RTPPacketReceived(RtpClient client, List<RtpPacket> packets, byte[] frame, int frameType, Object info,
			int encryptionMask, ITX_SEED seed);
}

/*
 * An RTP receiver's contract: it is given a Transport and a listener, builds RtpPacket objects
 * from a byte range or a ByteBuffer, and exposes an interleave listener and its URI.
 */
package com.melsalix.stream.rtp;

import com.melsalix.stream.net.Transport;
import com.melsalix.stream.rtsp.client.RTSPInterleaveListener;

import java.net.URI;
import java.nio.ByteBuffer;

public interface RtpClient {

	void setTransport(Transport transport);

	Transport getTransport();

	void setClientListener(RtpClientListener listener);

	RtpPacket makeRTPPacket(byte[] buffer, int start, int length);

	RtpPacket makeRTPPacket(ByteBuffer buffer);

	RTSPInterleaveListener getInterleaveListener();

	URI getURI();
}

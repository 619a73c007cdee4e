/*
 * Hands the client's stream buffer to an interleaved-packet handler; returning true makes the
 * client skip RTSP parsing for that pass.
 */
package com.melsalix.stream.rtsp.client;

import com.melsalix.stream.net.StreamBuffer;
import com.melsalix.util.ITX_SEED;

import java.io.IOException;

public interface RTSPInterleaveListener {
	
	boolean interleavedPacketReceived(StreamBuffer buffer) throws IOException;
	boolean interleavedPacketReceived(StreamBuffer buffer, int encryptionMask, ITX_SEED itx_seed, boolean ignoreFlag) throws IOException;
	
}

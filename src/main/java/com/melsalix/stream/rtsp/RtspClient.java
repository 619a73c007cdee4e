/*
 * The operations an RTSP client offers: it sends OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, RECORD and
 * TEARDOWN over a Transport and reports replies to an RtspClientListener. Each reply goes first to
 * its request's handleResponse, which stores state back here: the session from SETUP and the
 * encryption settings from OPTIONS. Only then does the listener hear of it and choose the next
 * call. The client also tracks the Digest auth mode and holds the H.264 SPS and PPS, both as raw
 * SDP bytes and as parsed mp4parser objects.
 */
package com.melsalix.stream.rtsp;

import com.googlecode.mp4parser.h264.model.PictureParameterSet;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.melsalix.stream.net.Transport;
import com.melsalix.stream.rtsp.client.RTSPInterleaveListener;
import com.melsalix.stream.rtsp.header.SessionHeader;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public interface RtspClient {

	Transport getTransport();

	void setTransport(Transport transport);

	void setSession(SessionHeader session);

	MessageFactory getMessageFactory();

	URI getURI();

	void options(String uri, URI connectTo) throws URISyntaxException, IOException;

	void describe(URI uri) throws IOException;

	void setup(URI uri, String trackId) throws IOException;

	void setup(URI uri, int rtpPort) throws IOException;

	void setup(URI uri, int rtpPort, String trackId) throws IOException;

	void play() throws IOException;

	void pause() throws IOException;

	void record() throws IOException;

	void teardown();

	/**
	 * Supplies the CSeq for the next request; the reply's CSeq pairs it back with that request.
	 */
	int nextCSeq();

	void setClientListener(RtspClientListener listener);

	RtspClientListener getClientListener();

	void setIgnoreFlag(boolean flag);

	void clearBuffer();

	void send(Message message) throws IOException, MissingHeaderException;

	RTSPRequest.AUTH_MODE getAuthMode();

	void setAuthMode(RTSPRequest.AUTH_MODE authMode);

	/**
	 * Moves AUTH_MODE one step for each 401, wrapping from AUTH_END back to PLAIN.
	 */
	void setNextAuthMode();

	RTSPInterleaveListener getInterleaveListener();

	void setInterleaveListener(RTSPInterleaveListener listener);

	/** From the OPTIONS reply's Security-Type: the cipher, then the encrypted tracks. */
	void setEncryption(String seedBase, String[] encryptionTrackList);

	int getEncryptionMask();

	void setSDPsps(byte[] data);

	void setSDPpps(byte[] data);

	byte[] getSDPsps();

	byte[] getSDPpps();

	void setSequenceParameterSet(SeqParameterSet sps);

	SeqParameterSet getSequenceParameterSet();

	void setPictrureParameterSet(PictureParameterSet pps);

	PictureParameterSet getPictrureParameterSet();
}

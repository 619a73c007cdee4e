/*
 * Runs the client side of an RTSP session over a pluggable Transport, with requests built by
 * RTSPMessageFactory and replies parsed out of a StreamBuffer. Each request takes the next CSeq,
 * is recorded in outstanding by that number, and is sent after the transport connects on demand.
 * dataReceived gives the interleave listener the first look at the bytes, then parses RTSP
 * messages and matches each reply to its request by CSeq. A 401 reply advances authMode and, in
 * DIGEST mode, rebuilds the digest from the challenge. setTransport must be called before any
 * request, and describe or setup must set uri before play, pause or teardown use it.
 */
package com.melsalix.stream.rtsp.client;

import android.util.Log;

import com.googlecode.mp4parser.h264.model.PictureParameterSet;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.melsalix.stream.net.StreamBuffer;
import com.melsalix.stream.net.Transport;
import com.melsalix.stream.net.TransportListener;
import com.melsalix.stream.rtsp.DigestAuthentication;
import com.melsalix.stream.rtsp.IncompleteMessageException;
import com.melsalix.stream.rtsp.InvalidMessageException;
import com.melsalix.stream.rtsp.Message;
import com.melsalix.stream.rtsp.MessageFactory;
import com.melsalix.stream.rtsp.MissingHeaderException;
import com.melsalix.stream.rtsp.NotAuthorizedException;
import com.melsalix.stream.rtsp.RTSPRequest;
import com.melsalix.stream.rtsp.Request;
import com.melsalix.stream.rtsp.Response;
import com.melsalix.stream.rtsp.RtspClient;
import com.melsalix.stream.rtsp.RtspClientListener;
import com.melsalix.stream.rtsp.header.AuthDigestHeader;
import com.melsalix.stream.rtsp.header.Header;
import com.melsalix.stream.rtsp.header.SessionHeader;
import com.melsalix.stream.rtsp.header.TransportHeader;
import com.melsalix.util.ITX_SEED;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves both as the client API and as the transport's callback, so bytes the transport receives
 * arrive in dataReceived.
 */
public class ItxRtspClient implements RtspClient, TransportListener {

	protected URI uri;
	/**
	 * Post-incremented by nextCSeq, so the first request carries CSeq 0.
	 */
	protected volatile int cseq;
	protected RTSPMessageFactory messageFactory;
	/**
	 * Requests sent and not yet answered, keyed by CSeq; every access synchronizes on the map
	 * itself.
	 */
	protected Map<Integer, Request> outstanding;
	/**
	 * Attached to PLAY, PAUSE and TEARDOWN; while it is null, teardown sends nothing.
	 */
	protected SessionHeader session;
	protected Transport transport; //itx data transport
	protected StreamBuffer streamBuffer; // itx data stream buffer
	protected RtspClientListener clientListener;
	/**
	 * Moved one enum value forward on each 401 reply, wrapping after the last one.
	 */
	protected RTSPRequest.AUTH_MODE authMode = RTSPRequest.AUTH_MODE.PLAIN;
	protected RTSPInterleaveListener interleaveListener;
	
	/**
	 * Stays null unless user name, password and device id are all non-null; it is passed to the
	 * interleave listener and decrypts SPS and PPS.
	 */
	protected ITX_SEED itx_seed;

	private String userName;
	private String password;
	/**
	 * Built only when a 401 moves the mode to DIGEST; getAuthHeader reads it in DIGEST mode.
	 */
	private DigestAuthentication digest;
	
	private byte[] extradata = null;
	
	private SeqParameterSet seqParameterSet;
	private PictureParameterSet pictureParameterSet;
	
	private byte[] SDPsps;
	private byte[] SDPpps;
	

	// bit mask of encrypted tracks, see setEncryption
	protected int encryptionMask;
	
	/**
	 * Set by pause, cleared by play, and passed to the interleave listener with every packet.
	 */
	boolean ignoreFlag = false;

	public ItxRtspClient() {
		messageFactory = new RTSPMessageFactory();
		cseq = 0;
		outstanding = new HashMap<Integer, Request>();
		streamBuffer = new StreamBuffer();
	}


	public ItxRtspClient(String userName, String password, String deviceId) {
		this.userName = userName;
		this.password = password;
		if(userName != null && password != null && deviceId != null){
			itx_seed = new ITX_SEED(userName, password, deviceId);
		}
		messageFactory = new RTSPMessageFactory();
		cseq = 0;
		outstanding = new HashMap<Integer, Request>();
		streamBuffer = new StreamBuffer();
	}

	public ItxRtspClient(String userName, String password) {
		// A null device id leaves itx_seed null, so encrypted tracks can't be decrypted by this
		// client.
		this(userName, password, null);
	}

	public void setSDKVersion(int sdkVersion) {
		streamBuffer.setSDKVersion(sdkVersion);
	}

	@Override
	public Transport getTransport() {
		return transport;
	}

	@Override
	public void setSession(SessionHeader session) {
		this.session = session;
	}

	@Override
	public MessageFactory getMessageFactory() {
		return messageFactory;
	}

	@Override
	public URI getURI() {
		return uri;
	}

	@Override
	public void options(String uri, URI connectTo) throws URISyntaxException,
			IOException {
		try {
			// Sent to connectTo instead of the uri field, so OPTIONS can go out before describe or
			// setup has set uri.
			RTSPOptionsRequest request = (RTSPOptionsRequest) messageFactory
					.outgoingRequest(uri, Request.Method.OPTIONS, nextCSeq());
			send(request, connectTo);
		} catch (MissingHeaderException e) {
			if (clientListener != null) {

				clientListener.generalError(this, e);
			}
		}
	}

	@Override
	public void describe(URI uri) throws IOException {
		// Stored first because later requests, the connect in send and the digest all use this
		// uri.
		this.uri = uri;
		try {
			RTSPDescribeRequest request = (RTSPDescribeRequest) messageFactory
					.outgoingRequest(uri.toString(), Request.Method.DESCRIBE,
							nextCSeq(), new Header("Accept", "application/sdp"),
							getAuthHeader(Request.Method.DESCRIBE, uri));

			send(request);
		} catch (Exception e) {
			if (clientListener != null) {

				clientListener.generalError(this, e);
			}
		}
	}

	/**
	 * Returns null in PLAIN mode; in DIGEST mode the header is computed for this method from the
	 * digest built on the last 401.
	 */
	private Header getAuthHeader(Request.Method method, URI uri) {
		Header authHeader = null;
		switch (authMode) {
		case PLAIN:
			break;
		case DIGEST:
			authHeader = new AuthDigestHeader(digest.getResponseHeader(method));
			break;
		}
		return authHeader;
	}

	@Override
	public void setup(URI uri, String trackId) throws IOException {
		this.uri = uri;
		
		try {
			 String serverTracKId = uri.toString();
			if (trackId == null || trackId.equals("*")) {
			} else {
				 serverTracKId += "/" + trackId;
			}

			// Asks for TCP transport with interleaved channels 0-1, so media comes back on the
			// RTSP connection and reaches dataReceived.
			RTSPSetupRequest request = (RTSPSetupRequest) getSetup(
					serverTracKId, new TransportHeader(
							TransportHeader.LowerTransport.TCP, "unicast", "interleaved=0-1"), session,
							getAuthHeader(Request.Method.SETUP, uri));

			request.setUserName(userName);
			request.setPassword(password);

			send(request);
		} catch (Exception e) {
			if (clientListener != null) {

				clientListener.generalError(this, e);
			}
		}
	}

	private Request getSetup(String uri, Header... headers)
			throws URISyntaxException {
		Request request = getMessageFactory().outgoingRequest(uri,
				Request.Method.SETUP, nextCSeq(), headers);

		return request;
	}

	@Override
	public void setup(URI uri, int rtpPort) throws IOException {
		
		this.uri = uri;
		try {
			// For rtpPort 5000 this gives client_port=5000-5001.
			int rtcpPort = rtpPort + 1;
			String UDPclientPort = "client_port=" + rtpPort + "-" + rtcpPort;
			String UDPserverPort = "server_port=" + rtpPort + "-" + rtcpPort;
			RTSPSetupRequest request = (RTSPSetupRequest) getSetup(
					uri.toString(), rtpPort, new TransportHeader(
							TransportHeader.LowerTransport.UDP, "unicast", UDPclientPort),
							session,
							getAuthHeader(Request.Method.SETUP, uri));

			request.setUserName(userName);
			request.setPassword(password);

			send(request);
		} catch (Exception e) {
			if (clientListener != null) {

				clientListener.generalError(this, e);
			}
		}
	}

	@Override
	public void setup(URI uri, int rtpPort, String trackId) throws IOException {
		this.uri = uri;
		try {
			int rtcpPort = rtpPort + 1;
			String UDPclientPort = "client_port=" + rtpPort + "-" + rtcpPort;
			String UDPserverPort = "server_port=" + rtpPort + "-" + rtcpPort;
			String serverTracKId = uri.toString();
			if (trackId == null || trackId.equals("*")) {
			} else {
				serverTracKId += "/" + trackId;
			}
			RTSPSetupRequest request = (RTSPSetupRequest) getSetup(
					serverTracKId, rtpPort, new TransportHeader(
							TransportHeader.LowerTransport.UDP, "unicast", UDPclientPort),
							session,
							getAuthHeader(Request.Method.SETUP, uri));

			request.setUserName(userName);
			request.setPassword(password);

			send(request);
		} catch (Exception e) {
			if (clientListener != null) {

				clientListener.generalError(this, e);
			}
		}
	}

	private Request getSetup(String uri, int rtpPort, Header... headers)
			throws URISyntaxException {
		Request request = getMessageFactory().outgoingRequest(uri,
				Request.Method.SETUP, nextCSeq(), headers);

		return request;
	}

	@Override
	public void play() throws IOException {
		try {
			// Cleared before the PLAY request goes out so that packets arriving after it reach the
			// listener with the flag off.
			ignoreFlag = false;
			send(messageFactory.outgoingRequest(uri.toString(),
					Request.Method.PLAY, nextCSeq(), session));
		} catch (Exception e) {
			if (clientListener != null) {

				clientListener.generalError(this, e);
			}
		}
	}
	
	@Override
	public void pause() throws IOException {
		try {
			// Set before the PAUSE request goes out, so packets still in flight are passed with
			// the flag on.
			ignoreFlag = true;
			send(messageFactory.outgoingRequest(uri.toString(),
					Request.Method.PAUSE, nextCSeq(), session));
		} catch (Exception e) {
			if (clientListener != null) {

				clientListener.generalError(this, e);
			}
		}
	}

	@Override
	public void record() throws IOException {
		throw new UnsupportedOperationException(
				"Recording is not supported in current version.");
	}

	@Override
	public void teardown() {
		if (session == null){
			return;
		}
		try {
			send(messageFactory.outgoingRequest(uri.toString(),
					Request.Method.TEARDOWN, nextCSeq(), session, new Header("Connection", "close")));
		} catch (Exception e) {
			if (clientListener != null) {

				clientListener.generalError(this, e);
			}
		}
	}

	@Override
	public int nextCSeq() {
		return cseq++;
	}

	@Override
	public void setClientListener(RtspClientListener clientListener) {
		this.clientListener = clientListener;
	}

	@Override
	public RtspClientListener getClientListener() {
		return clientListener;
	}

	@Override
	public void setTransport(Transport transport) {
		this.transport = transport;
		// Registers this client so that the transport's callbacks come back here.
		transport.setTransportListener(this);
	}
	
	public boolean getIgnoreFlag(){
		return ignoreFlag;
	}
	
	@Override
	public void setIgnoreFlag(boolean flag){
		ignoreFlag = flag;
	}

	@Override
	public void dataReceived(Transport source, byte[] buffer, int length) throws Throwable {
		// New bytes are appended first; the loop then drains messages while the buffer position
		// shows unread data.
		streamBuffer.addData(buffer, length);

		while (streamBuffer.getData().position() > 0) {
			try {
				
				// The interleave listener goes first; when it returns true the loop restarts
				// without RTSP parsing, so it must consume the data it accepts or the loop cannot
				// end.
				if(interleaveListener != null){
					boolean filtered = interleaveListener.interleavedPacketReceived(streamBuffer, encryptionMask, itx_seed, ignoreFlag);

					if (filtered) {
						continue;
					}
				}
				
				// Throws IncompleteMessageException while the bytes do not yet hold a whole
				// message, which ends the loop below.
				messageFactory.incomingMessage(streamBuffer);

				Message message = streamBuffer.getMessage();
				Log.d("RTSPMessage", "Resopnse : " +  new String(message.getBytes()));

				if (message instanceof Request) {
					// Requests from the server are answered with 405
					Response response = messageFactory.outgoingResponse(405, "Method Not Allowed", message.getCSeq().getValue());
					send(response);
				} else {
					Request req;
					synchronized (outstanding) {
						// The entry is looked up and removed under the lock so that each reply
						// matches its request only once.
						req = outstanding.get(message.getCSeq().getValue());
						outstanding.remove(message.getCSeq().getValue());
					}

					Response resp = (Response) message;
					
					// If has a Status of Unauthorized we must retry with authentication
					if (resp.getStatusCode() == 401) {
						// Starting from PLAIN, the first 401 moves to the next mode in enum order.
						setNextAuthMode();

						// Build digest authentication
						if (getAuthMode() == RTSPRequest.AUTH_MODE.DIGEST) {
							digest = new DigestAuthentication(uri,
									userName, password, null, null);
							// String.valueOf turns a missing header into "null", so both patterns
							// fail and nonce and realm end up null.
							String wwwAuthenticate = String.valueOf(resp.getHeader("WWW-Authenticate"));

							// Retrieve realm and nonce parameters
							String pattern = "nonce=\"([^\"]+)\"";
							Pattern p = Pattern.compile(pattern);
							Matcher m = p.matcher(wwwAuthenticate);
							String nonce = m.find() ? m.group(1) : null;

							pattern = "realm=\"([^\"]+)\"";
							p = Pattern.compile(pattern);
							m = p.matcher(wwwAuthenticate);
							String realm = m.find() ? m.group(1) : null;

							digest.setNonce(nonce);
							digest.setRealm(realm);
						}
					}
					try {
						// The request handles the response before the listener hears of it; a
						// NotAuthorizedException skips the listener.
						req.handleResponse(this, resp);
						clientListener.response(this, req, resp);
					} catch (NotAuthorizedException e) {
						// authorization failures are ignored
					}
				}
			} catch (IncompleteMessageException e) {
				// Ends this call; parsing picks up again when the next dataReceived call appends
				// more bytes.
				break;
			} catch (InvalidMessageException e) {
				// Reports the cause and stops processing the buffer in this call.
				if (clientListener != null) {

					clientListener.generalError(this, e.getCause());
				}
				break;
			}
		}
	}

	@Override
	public void clearBuffer() {
		streamBuffer.clearBuffer();
	}
	
	@Override
	public void connected(Transport source) throws Throwable {
		// Ignore this
	}

	@Override
	public void dataSent(Transport source) throws Throwable {
		// Ignore this
	}

	@Override
	public void error(Transport source, Throwable e) {
		clientListener.generalError(this, e);
	}

	@Override
	public void error(Transport source, Message message, Throwable t) {
		clientListener.requestFailed(this, (Request) message, t);
	}

	@Override
	public void remoteDisconnection(Transport source) throws Throwable {
		// Each pending request is reported failed with a SocketException; the map is not cleared
		// here.
		synchronized (outstanding) {
			for (Map.Entry <Integer, Request> entry : outstanding.entrySet()) {
				clientListener.requestFailed(this, entry.getValue(), new SocketException("Socket has been closed"));
			}
		}
	}
	
	@Override
	public void EOFreceived(Transport source, String msg) 
	{
		clientListener.EOFreceived(this, msg);
	}
	
	@Override
	public void send(Message message) throws IOException, MissingHeaderException {
		// Uses the uri set by describe or setup as the connect target.
		send(message, uri);
	}

	private void send(Message message, URI uri) throws IOException, MissingHeaderException {
		// Connects lazily, so the first request opens the connection to the given uri.
		if (!transport.isConnected()){
			transport.connect(uri);
		}
	
		if (message instanceof Request) {
			Request request = (Request) message;
			synchronized (outstanding) {
				// Recorded before sending so that a fast reply can find its request.
				outstanding.put(message.getCSeq().getValue(), request);
			}
			try {
				transport.sendMessage(message);
			} catch (IOException e) {
				// A send failure on a request goes to the listener instead of being thrown; for
				// responses it is thrown.
				clientListener.requestFailed(this, request, e);
			}
		} else {
			transport.sendMessage(message);
		}
	}

	@Override
	public RTSPRequest.AUTH_MODE getAuthMode() {
		return authMode;
	}

	@Override
	public void setNextAuthMode() {
		// The ordinal plus one, taken modulo the value count, wraps from the last mode back to the
		// first.
		int n = authMode.ordinal() + 1;
		setAuthMode(RTSPRequest.AUTH_MODE.values()[n % RTSPRequest.AUTH_MODE.values().length]);
	}
	    
	@Override
	public RTSPInterleaveListener getInterleaveListener() {
		return interleaveListener;
	}

	@Override
	public void setInterleaveListener(RTSPInterleaveListener interleavelistener) {
		interleaveListener = interleavelistener;
	}

	@Override
	public void setAuthMode(RTSPRequest.AUTH_MODE authMode) {
		this.authMode = authMode;
	}

	@Override
	public void setEncryption(String seedBase, String[] encryptionTrackList) {
		// Per entry, the first matching substring sets one bit: video1 1, sps 2, pps 4, video2 8,
		// audio 16; for {"video1","audio"} the mask is 17.
		int mask = 0x00;
		for (String encTrack : encryptionTrackList) {
	        if (encTrack.indexOf("video1") >= 0)
	        	mask |= 1 << 0;
	        else if (encTrack.indexOf("sps") >= 0)
	        	mask |= 1 << 1;
	        else if (encTrack.indexOf("pps") >= 0)
	        	mask |= 1 << 2;
	        else if (encTrack.indexOf("video2") >= 0)
	        	mask |= 1 << 3;
	        else if (encTrack.indexOf("audio") >= 0)
	        	mask |= 1 << 4;
		}
		
		encryptionMask = mask;
	}

	@Override
	public int getEncryptionMask() {
		return encryptionMask;
	}
	
	@Override
	public void setSDPpps(byte[] data){
		// Bit 4 marks PPS as encrypted; data is decrypted from offset 1, and if decryption fails
		// the raw bytes are kept.
		if((encryptionMask & 4) != 0){
			try {
				data = itx_seed.decrypt(data, 1, data.length, 4);
			} catch (ITX_SEED.UnableDecryptSeedException e) {
				e.printStackTrace();
			}
		}
		
		SDPpps = data;
		
		try {
			// Parses from offset 1, skipping the first byte of the stored array.
			setPictrureParameterSet(PictureParameterSet.read(new ByteArrayInputStream(data, 1, data.length-1)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setSDPsps(byte[] data) {
		// Bit 2 marks SPS as encrypted; decryption and fallback work as in setSDPpps.
		if((encryptionMask & 2) != 0){
			try {
				data = itx_seed.decrypt(data, 1, data.length, 2);
			} catch (ITX_SEED.UnableDecryptSeedException e) {
				e.printStackTrace();
			}
		}
		
		
		SDPsps = data;
		
		try {
			setSequenceParameterSet(SeqParameterSet.read(new ByteArrayInputStream(data, 1, data.length-1)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public byte[] getSDPsps() {
		return SDPsps;
	}

	
	@Override
	public byte[] getSDPpps() {
		return SDPpps;
	}
	
	public void setSpsPps_b(byte[] sps, byte[] pps) {
		// SPS before PPS, each decrypted and parsed by its own setter.
		setSDPsps(sps);
		setSDPpps(pps);
	}

	public void setSpsPps(SeqParameterSet sps, PictureParameterSet pps) {
		setSequenceParameterSet(sps);
		setPictrureParameterSet(pps);
	}


	@Override
	public void setSequenceParameterSet(SeqParameterSet seqParameterSet) {
		this.seqParameterSet = seqParameterSet;
	}


	@Override
	public SeqParameterSet getSequenceParameterSet() {
		return seqParameterSet;
	}

	@Override
	public void setPictrureParameterSet(PictureParameterSet pictureParameterSet) {
		this.pictureParameterSet = pictureParameterSet;
	}


	@Override
	public PictureParameterSet getPictrureParameterSet() {
		return pictureParameterSet;
	}
}

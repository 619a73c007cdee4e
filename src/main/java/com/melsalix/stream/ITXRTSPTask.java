/*
 * Runs one RTSP session against a recorder or camera as a Runnable, and turns incoming RTP frames
 * into ITXRTPData items on a video queue and an audio queue. Callers ask for play, pause, stop,
 * live, playback, fast-forward or rewind, and each request only sets a target PlayState. run()
 * polls every 30 ms, compares that target with the state already reached, and sends OPTIONS, PAUSE
 * or TEARDOWN, or disconnects the transport. The RTSP responses arriving in response() then drive
 * the rest of the chain: OPTIONS leads to DESCRIBE, DESCRIBE to SETUP, SETUP to Prepared, and a
 * PAUSE response to a new live or playback request with a fresh RTP client. The task object's
 * monitor is shared: the control thread waits on it after PAUSE, 200 responses notify it, and
 * packet handling runs while holding it.
 */
package com.melsalix.stream;

import android.util.Log;

import com.googlecode.mp4parser.h264.model.PictureParameterSet;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.melsalix.stream.net.PlainTCP;
import com.melsalix.stream.net.Transport;
import com.melsalix.stream.rtp.RtpClient;
import com.melsalix.stream.rtp.RtpClientListener;
import com.melsalix.stream.rtp.RtpPacket;
import com.melsalix.stream.rtsp.RTSPRequest;
import com.melsalix.stream.rtsp.Request;
import com.melsalix.stream.rtsp.Response;
import com.melsalix.stream.rtsp.RtspClient;
import com.melsalix.stream.rtsp.RtspClientListener;
import com.melsalix.stream.rtsp.client.DvrRtpClient;
import com.melsalix.stream.rtsp.client.DvrRtspClient;
import com.melsalix.stream.rtsp.client.ItxRtpClient;
import com.melsalix.stream.rtsp.client.ItxRtspClient;
import com.melsalix.util.Base64;
import com.melsalix.util.ByteUtils;
import com.melsalix.util.ITX_SEED;
import com.melsalix.util.MathUtils;
import com.melsalix.util.icodecHeader.ITXCodecHeader;
import com.melsalix.vca.VAEvent;
import com.melsalix.vca.VAMeta;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ITXRTSPTask implements RtpClientListener, RtspClientListener, Runnable, SyncManager.SyncSource {

	private static final String TAG			= "ITXRTSPClient";

	////sdk handler
	private s1SDKhandler sdkHandler = null;
	///////////

	private long fpsCheckingTime = 5000; // 5s

	/**
	 * Status, FPS, end-of-stream and response callbacks. The task calls frameCntReceived at most
	 * once per fpsCheckingTime period and calls receiveEOF for frame types 4 and 8.
	 */
	public interface s1SDKhandler{

		void sendStatusMessageHandler();
		void frameCntReceived(int[] frame_count);
		void receiveEOF(byte frameType);
		void responsHandler(Response res);
	}
	
    /**
     * Receives task events. The int codes tell onRtspTaskFrameReceived what obj holds: an RTP
     * header, a codec header, the cumulative per-channel frame counts, or the task itself for
     * RTSP_WHOLE_TASK.
     */
    public static interface RtspTaskListener {
    	static final int RTSP_RTPHEADER = 1;
    	static final int RTSP_FRAME_CNT = 0;
    	static final int	RTSP_ICODEC = 2;
    	static final int	RTSP_STATE = 3;
    	static final int	RTSP_VA_EVENT = 5;
    	static final int	RTSP_WHOLE_TASK = 99;
    	static final int	RTSP_ERROR_SOCKET = -1;
    	static final int	RTSP_ERROR_AUTHFAL = -2;
    	public void onRtspTaskResponse(int code, Object obj);
    	public void onRtspTaskFrameReceived(int type, Object obj);
    	public void onRtspTaskFirstFrameReceived(int type, Object obj);
    	public void onRtspTaskException(Exception e, Object obj);
    	public void onRtspTaskEOFreceived(String macAddr);
    	public void onRtspTaskCallback(Object obj);
    	public void clearQueueAfterStream();
    }
    
    /**
     * Values for the type field. RTSP_DVR selects DvrRtspClient and the /live or /playback path.
     * The camera values select ItxRtspClient with /live/second or /live/main.
     */
    public interface RTSP_SVR_TYPE {
    	int RTSP_DVR = 0;
    	int RTSP_CAM = 1;
    	int RTSP_CAM_HD = 2;
    }

    /**
     * Reused by connect() only while it still reports being connected; otherwise connect()
     * replaces it with a new PlainTCP.
     */
    Transport		transport	= null;
	protected URI				uri			= null;
	protected String			userID		= null;
	protected String			password	= null;
	protected String			macAddr		= null;
	protected int				type;
	protected int				encryptionMask;
	/**
	 * Holds the SDP control values in the order they appear. The DESCRIBE response consumes them
	 * from the front to issue SETUP. The list is synchronized because the response and control
	 * paths both touch it.
	 */
	private final List<String> resourceList;
	private String controlURI;

    ///////////// 로컬 변수
	private boolean 		mIgnorePacket = false;
	/**
	 * Keeps the run() loop going. setRunning(false) ends the loop, after which run() disconnects
	 * the transport.
	 */
	private boolean isRunning;
	private RtspClient mClient; //RTSP Client instance
					
	/**
	 * Counts every payload, including those dropped while packets are ignored. elapsedMillis sums
	 * the gaps between consecutive packets, so the first packet adds no time.
	 */
	private long	receivedBytes			= 0;
	private long	elapsedMillis			= 0;
	private long	lastSystemtime			= 0;
	
	private BlockingQueue<ITXRTPData> outputQueue;
	private BlockingQueue<ITXRTPData> audioQueue;
	private BlockingQueue<ITXRTPData> pictureBuffer;
	
	private VAMeta			vaMeta;
	private VAEvent			vaEvent;

	private ITXCodecHeader 	prevICodecHeader = null;

	private PlayType playtype = PlayType.LIVE;
	private enum PlayType {
		LIVE,
		PLAYBACK
	}

	/**
	 * Next value returned by getChannel(), which steps it by 2 on each call.
	 */
	private int		port = 0;
	/**
	 * One bit per channel, used in a 16-slot layout; 0xFF selects the low eight.
	 * getNumberOfPlayingCh() counts the set bits.
	 */
	private int		videoChannelMask = 0xFF;
	private int		audioChannelMask = 0;

	/**
	 * Stream position in milliseconds, taken from the last accepted frame. playback(), ff() and
	 * rev() convert it to seconds to use as their default start or end.
	 */
	private long	currentTimeStampMs = 0;

	
	////////////////////////////////////////////////////////
	private int		mImageWidth = 0;
	private int		mImageHeight = 0;
	//////////////////////////////////////
	
	private int[]  frameCnt = new int[16];
	
	////////////////////////////////////// Playback parameters
	private long		pbStartTime = 0;
	private long		pbEndTime = 0;
	/**
	 * 1 means forward and 0 means reverse, as isForward() reports. Speed is a multiplier that ff()
	 * and rev() double up to a cap of 64.
	 */
	private int			pbDirection = 1;
	private int			pbSpeed = 1;
	
	
	private int			fps = 33;

	private boolean 	isConnected = false;
	
	/////////////// Controlling Play Status

	public class CannotTransitStateException extends Exception {
		private static final long serialVersionUID = -5371656202999547450L;
	}
	public class NotStartedException extends Exception {
		private static final long serialVersionUID = 2666779009757994203L;
		
	}
	public enum PlayState {
		Stopping {
			@Override
			public EnumSet<PlayState> possibleFollowUps() {
				return EnumSet.of(Preparing, Stop);
			}
		},
		Stop {
			@Override
			public EnumSet<PlayState> possibleFollowUps() {
				return EnumSet.of(Preparing);
			}
		},
		Preparing {
			@Override
			public EnumSet<PlayState> possibleFollowUps() {
				return EnumSet.of(Prepared, Stopping);
			}
		},
		Prepared {
			@Override
			public EnumSet<PlayState> possibleFollowUps() {
				return EnumSet.of(Play, Stopping);
			}
		},
		Play {
			@Override
			public EnumSet<PlayState> possibleFollowUps() {
				return EnumSet.of(Preparing, Stopping, Pause, PlayCtrl);
			}
		},
		PlayCtrl {
			@Override
			public EnumSet<PlayState> possibleFollowUps() {
				return EnumSet.of(Play, Stopping);
			}
		},
		Pause {
			@Override
			public EnumSet<PlayState> possibleFollowUps() {
				return EnumSet.of(Preparing, Play, PlayCtrl, Stopping);
			}
		},
		End;

		public EnumSet<PlayState> possibleFollowUps() {
			return EnumSet.noneOf(PlayState.class);
		}

		public boolean isTransitable(PlayState state) {
			return possibleFollowUps().contains(state);
		}

	}

	/**
	 * Follow-up states queued by the varargs setPlayState. response() applies at most one after
	 * each RTSP response, and only if the current target state allows it.
	 */
	LinkedBlockingQueue<PlayState>	todo;
	/**
	 * state is the target that the control calls request. currentState is the state run() has
	 * already acted on. run() does work only while the two differ, or while state is PlayCtrl.
	 */
	PlayState state;
	PlayState currentState;
	private boolean isIFrameOnly = false;
	private boolean isFirstFrame = true;
	private int streamIndex = 0;
	private RtspTaskListener rtspTaskListener = null;
	private long startTime = System.currentTimeMillis();
	/**
	 * Per-channel frame counts for the FPS callback. -1 marks a channel that has delivered no
	 * frame since the last reset. The first frame turns it into 1.
	 */
	private int[] frame_count = new int[16];
	////////////////////////////////////////////////////////

	private ArrayList<SyncManager> syncManager;

	/**
	 * ITX RTSP Task Constructor
	 */
	public ITXRTSPTask(String uri, String userID, String password, int type, String macAddr, BlockingQueue<ITXRTPData> videoOutputQueue, BlockingQueue<ITXRTPData> audioOutputQueue) {
		// The loop fills the 16 FPS slots with -1 so that channels which never send a frame stay
		// distinguishable from channels with zero frames.
		for(int i=0; i<16; i++)
		{
			this.frame_count[i] = -1;
		}

		//sdk handler setting begin //
		sdkHandler=new s1SDKhandler(){

			public void sendStatusMessageHandler(){

			}

			public void frameCntReceived(int[] frame_count){

			}
			public void receiveEOF(byte type){

			}
			public void responsHandler( Response res){
			}

		};
		//sdk handler setting end //

		resourceList = Collections.synchronizedList(new LinkedList<String>());

		try
		{
			// A malformed URI is only printed here. The task is still built, with uri left null.
			setConnInfo(uri, userID, password, macAddr, type);
		}
		catch (URISyntaxException ex)
		{
			ex.printStackTrace();
		}
		
				
		this.outputQueue = videoOutputQueue;
		this.audioQueue = audioOutputQueue;

        currentState = PlayState.Stop;
		state = PlayState.Stop;
		//연결 시도 중간중간.. 상태가 계속 바뀌므로.. state를 두개 사용합니다.
		
		todo = new LinkedBlockingQueue<ITXRTSPTask.PlayState>();

		// Creates 16 SyncManagers, matching the 16 channel slots of the count arrays. Each one
		// gets this task as its SyncSource for speed and direction.
		syncManager = new ArrayList<SyncManager>(16);
		for ( int i = 0; i < 16;i++) {
			syncManager.add(new SyncManager(this));
		}
	}



	public void setS1SDKHandler(s1SDKhandler object){
		sdkHandler=object;
	}

	public void setFPSCheckingTime(long gap){
		fpsCheckingTime = gap;
	}
	
	
	public RtspTaskListener getTaskListener() {
		return rtspTaskListener;
	}
	
	
	public void setOutputQueue(BlockingQueue<ITXRTPData> outputQueue)
	{
		this.outputQueue = outputQueue;
	}
	
	public void setTaskListener(RtspTaskListener rtspTaskListener) {
		this.rtspTaskListener = rtspTaskListener;
	}
	
	/**
	 * Sends TEARDOWN and resets the client's auth mode to PLAIN, so the next connect() starts
	 * authentication from the beginning.
	 */
	public void teardown()
	{
		if(mClient != null){
			mClient.teardown();
			mClient.setAuthMode(RTSPRequest.AUTH_MODE.PLAIN);
		}
	}

	
	@Override
	public void generalError(RtpClient rtpClient, Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
	}

	@Override
	public void generalError(RtspClient rtspClient, Throwable t) {
		
		// Each error stops the request chain, so the listener hears of every one.
		rtspTaskListener.onRtspTaskException(new SocketException(), null);
		
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
	}

	
	/**
	 * When a RTSP Packet with a marker comes from RTSP server  
	 * 
	 */
    @Override
    public void RTPPacketReceived(RtpClient rtpClient, final List<RtpPacket> rtpPacket, byte[] rtpPayload, int rtpPayloadLength, Object info, int streamIndex, ITX_SEED seed) {
        // Runs under the same monitor that run() waits on and that response() notifies. Frame
        // handling therefore never interleaves with those sections.
        synchronized(ITXRTSPTask.this) {
        	ITXCodecHeader i_info = null;
            RtpPacket lastPacket = rtpPacket.get(rtpPacket.size() - 1);
            receivedBytes      += rtpPayload.length;
            // The timing is updated before the ignore check, so byte and time totals also cover
            // packets dropped during state changes.
            if ( lastSystemtime != 0) elapsedMillis  += System.currentTimeMillis() - lastSystemtime;
            lastSystemtime      = System.currentTimeMillis();
			
            if(!mIgnorePacket)
            {
            	int logLt = 0;
            	////////////////
            	if ( info instanceof ITXCodecHeader) {
            		i_info = (ITXCodecHeader)info;
            	}
            	////////////////
            	if (i_info != null ) {
            		// Without a codec header, the channel index stays 0 and the time comes from
            		// the RTP header timestamp alone.
            		logLt = i_info.getChannelId();
            		// The codec timestamp is in seconds, and each sub-second unit counts as 5 ms.
            		// Seconds 100 with sub-second 40 gives 100000 + 200 = 100200 ms.
            		currentTimeStampMs = i_info.getTimeStamp() * 1000L + i_info.getSubSec() * 5L;
            		mImageWidth = i_info.getWidth();
            		mImageHeight = i_info.getHeight();
				}
            	else  {
            		currentTimeStampMs = lastPacket.getRtpHeader().getTS() * 1000L;
				}

				// Checking the bounds keeps a channel id outside 0..15 from indexing past either
				// count array. Such frames are still queued, just not counted.
				if(logLt >= 0 && logLt < frameCnt.length && logLt < frame_count.length)
				{
					frameCnt[logLt]++;

					//count FPS
					if(frame_count[logLt]==-1) frame_count[logLt]=0;
					frame_count[logLt]++;
				}
				long curTime = System.currentTimeMillis();
				// The counts array is handed over without being cleared, so totals keep growing
				// until setFPSDefault() replaces it. Any averaging is left to the handler.
				if((curTime - startTime) > fpsCheckingTime){
					startTime = curTime;
					sdkHandler.frameCntReceived(frame_count);
				}

				if(i_info != null && (i_info.getFrameType() == 4 || i_info.getFrameType() == 8)){
					//end of stream
					sdkHandler.receiveEOF(i_info.getFrameType());
				}

				// SEI message: payload size, 16-byte UUID, then VA metadata
				if(rtpPayload.length > 6 && rtpPayload[4] == 0x06 && rtpPayload[5] == 0x05)
				{	
					int payloadSize = 0;
					int offset = 6;
					byte[] uuid = new byte[16];
					
					// The size is coded as a run of bytes. Each 0xFF adds 255 and continues the
					// run, and the first byte below 0xFF ends it. Bytes FF 10 give 255 + 16 = 271,
					// so 255 bytes of metadata follow the 16-byte UUID.
					do
					{
						payloadSize += rtpPayload[offset] & 0xFF;
						offset++;
					}
					while(offset < rtpPayload.length && (rtpPayload[offset - 1] & 0xFF) == 255);
					
					// The UUID is copied only if all 16 of its bytes are present. The metadata is
					// parsed only if its declared length also fits in the payload; otherwise the
					// SEI data is skipped silently.
					if(uuid.length + offset <= rtpPayload.length)
					{
						System.arraycopy(rtpPayload, offset, uuid, 0, uuid.length);
						offset += uuid.length;
						
						payloadSize -= uuid.length; 
						if(payloadSize > 0)
						{
							if((offset + payloadSize) <= rtpPayload.length)
							{
								byte[] payload = new byte[payloadSize];
								System.arraycopy(rtpPayload, offset, payload, 0, payloadSize);
								vaMeta = new VAMeta(payload);							
							}
						}
					}
				}
				
            	
				// The frame carries the last packet's RTP header and the whole reassembled
				// payload. info is attached as a codec header, SPS or PPS depending on its runtime
				// type.
				ITXRTPData itxrtpdata = new ITXRTPData();
				itxrtpdata.setRtpHeader(lastPacket.getRtpHeader());
				itxrtpdata.setPayload(rtpPayload);
				if (info != null && info instanceof ITXCodecHeader) itxrtpdata.setHeader((ITXCodecHeader)info);
				if (info != null && info instanceof SeqParameterSet) itxrtpdata.setSps((SeqParameterSet)info);
				if (info != null && info instanceof PictureParameterSet) itxrtpdata.setPps((PictureParameterSet)info);

				// frame type 10 is audio
				if ( itxrtpdata.getHeader() != null && itxrtpdata.getHeader().getFrameType() == 10 ) {
					try {
						// offer on a bounded queue drops the frame when the queue is full, so
						// audio never blocks this thread.
						if ( audioQueue != null)  audioQueue.offer(itxrtpdata);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					try {
						//macAddr 추가 
						if (itxrtpdata.getHeader() != null) itxrtpdata.getHeader().setMac(this.macAddr);
						if(this.playtype == PlayType.LIVE)
							outputQueue.put(itxrtpdata);
						else
							outputQueue.put(itxrtpdata);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				sdkHandler.sendStatusMessageHandler();
				
            	// The listener gets either the first packet's RTP header or the codec header, then
            	// the cumulative counts, then the task itself, for each accepted frame.
            	if ( rtspTaskListener != null) {
            		if ( i_info == null ) {
            			rtspTaskListener.onRtspTaskFrameReceived(RtspTaskListener.RTSP_RTPHEADER, rtpPacket.get(0).getRtpHeader());
            		}
            		else {
            			rtspTaskListener.onRtspTaskFrameReceived(RtspTaskListener.RTSP_ICODEC, i_info);
            		}

            		rtspTaskListener.onRtspTaskFrameReceived(RtspTaskListener.RTSP_FRAME_CNT, frameCnt);
                	rtspTaskListener.onRtspTaskFrameReceived(RtspTaskListener.RTSP_WHOLE_TASK, this);
				}
            	
            	// Cleared after the first accepted frame. play() sets it again.
            	isFirstFrame = false;
            }
        }
    }
    
    /**
     * Swaps in a fresh array of -1 values rather than clearing the old one, so a handler still
     * holding the previous array keeps its numbers.
     */
    public void setFPSDefault()
	{
		this.frame_count = new int[16];
		for(int i=0;i<frame_count.length;i++)
		{
			this.frame_count[i] = -1;
		}
	}
    
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////// RTSP Client Listener override functions /////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////

    private void retry(RtspClient rtspClient, Request request) throws IOException, URISyntaxException {
        // Only DESCRIBE is resent after a 401. The control entry added by the failed attempt is
        // dropped first so the list does not collect duplicates.
        switch (request.getMethod()) {
        
    	case DESCRIBE:
    		if (resourceList.size()>0) resourceList.remove(resourceList.size()-1);
    		rtspClient.describe(uri);
    		break;
    	default:
    		break;
    	}
    }
    
	@Override
	public void mediaDescriptor(RtspClient rtspClient, String descriptor) {
		// Reads the SDP line by line, split on CRLF. Every line containing control: adds the text
		// after it to resourceList in order, for SETUP to use later.
		String[] sdp 		= descriptor.split("\r\n");
    	int    	 prefloc	= -1;
    	int 	 sprefloc	= -1;
    	int 	 eprefloc	= -1;
    	String   control	= "control:";
    	String 	 spr 		= "sprop-parameter-sets=";
    	String   resource	= null;

		for ( String line : sdp ) {
			if ( ( prefloc = line.indexOf(control)) > -1 ) {
				resource = line.substring(prefloc + control.length());
				resourceList.add(resource);
			}
			else if ( (sprefloc = line.indexOf(spr) ) > -1 ) {
				byte[] 	 spsraw 	= null;
				byte[] 	 ppsraw 	= null;
				// sprop-parameter-sets holds comma-separated Base64 values: the first is decoded
				// as SPS and the second as PPS. A value with three parts yields only the SPS,
				// because PPS is decoded only on an exact count of two.
				eprefloc 	= line.indexOf(spr) + spr.length();
				String 		header 	= line.substring(eprefloc);
				String[]	hs = header.split(",");
				if ( hs.length > 0) spsraw = Base64.decode(hs[0]);
				if ( hs.length == 2) ppsraw = Base64.decode(hs[1]);
				if ( spsraw != null ) rtspClient.setSDPsps(spsraw);
				if ( ppsraw != null ) rtspClient.setSDPpps(ppsraw); 
			}
		}
	}
	
	@Override
	public void requestFailed(RtspClient rtspClient, Request request, Throwable t) {
		t.printStackTrace();
	}

	@Override
	public void response(RtspClient rtspClient, Request request, Response response) {
        // Any exception thrown while handling a response goes to generalError, which clears the
        // queued follow-up states and skips the state advance at the end.
        try {
            // we need an authorization retry logic here
            if ( response.getStatusCode() == 401) {
            	// A 401 triggers a retry until the client reports AUTH_END. After that the handler
            	// gets the response and the transport is closed.
            	if(rtspClient.getAuthMode() != RTSPRequest.AUTH_MODE.AUTH_END)	{
            		retry(rtspClient, request);
            	}else{
            		sdkHandler.responsHandler(response);
					rtspClient.getTransport().disconnect();

				}
			}
            else if ( response.getStatusCode() == 200) {

				/////////////////////////////////////////////////////////
				sdkHandler.responsHandler(response);


				/////////////////////////////////////////////////////////
            	switch(request.getMethod()) {
            	case DESCRIBE:
                    // A leading '*' is the SDP aggregate-control entry and is removed. The first
                    // remaining media control is then set up against the request URI.
                    if ( resourceList.get(0).equals("*")) {
                    	controlURI = request.getURI();	
                        resourceList.remove(0);
                    } else {
                    	controlURI = request.getURI();
                    }

                    if ( resourceList.size() > 0 ) rtspClient.setup( new URI(controlURI), resourceList.remove(0) );
                    break;
                    
				// OPTIONS success starts a clean DESCRIBE, clearing any control entries left from
				// an earlier session.
				case OPTIONS:
					resourceList.clear();
					rtspClient.describe(uri);
					break;
					
				case PLAY:
					setIgnoreFlag(false);
					sendStatusMessage();
					////////////////////
					Log.d("ITXRTSPTask","notify start");
					synchronized(ITXRTSPTask.this){
						notify();
					}
					Log.d("ITXRTSPTask","notify end");
					break;
					
           		// PAUSE is the pivot of every play change. Queued output is flushed, then
           		// sessionSet() sends the live or playback request and installs a new RTP client,
           		// except when a plain pause was the target.
           		case PAUSE:
					rtspTaskListener.clearQueueAfterStream();
           			mClient.clearBuffer();
						if(state != PlayState.Pause) {
							sessionSet(mClient);
						}
						break;
           		case TEARDOWN:

					isConnected = false;
           			mClient.clearBuffer();
					sdkHandler.sendStatusMessageHandler();
           			sendStatusMessage();
           			state = PlayState.Stop;
           			break;
           			
           		case SETUP:
           			// SETUP success moves the target to Prepared. run() turns that into Play,
           			// which issues the PAUSE and restart sequence.
           			setPlayState(PlayState.Prepared);
           			break;
           			
            	default:
 
            	}


				Log.d("ITXRTSPTask","notify start");
				// Every 200 response wakes the control thread that waits after sending PAUSE in
				// the Play case of run().
				synchronized(ITXRTSPTask.this){
					notify();
				}
				Log.d("ITXRTSPTask","notify end");
	
            }
            else if ( response.getStatusCode() == 501)
            {
            	switch(request.getMethod())
            	{
        		// A server that rejects PAUSE with 501 gets the play request directly. Packets
        		// stay ignored until the PLAY response clears the flag.
        		case PAUSE:
        			setIgnoreFlag(true);
        			sessionSet(mClient);
        			break;
            	}
            }
        	if ( rtspTaskListener != null ) rtspTaskListener.onRtspTaskResponse(response.getStatusCode(), response);
        } catch ( Throwable t ) {
            generalError(rtspClient, t);
            todo.clear();
            return;
        }
    	// Advances the target to the next queued state only if the current target allows it.
    	// Otherwise the state stays queued for a later response.
    	PlayState nextState = todo.peek();
		if ( nextState != null && state.isTransitable(nextState)) {
			state = nextState;
			todo.remove();
		}

	}

    
    
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////// Internal functons for control ///////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////
		
    protected void sessionSet(RtspClient rtspClient) throws IOException {
    	// DVR clients receive the channel masks, the I-frame-only flag and the stream index, then
    	// either a live request or a playback request over the stored time range. Other clients
    	// get a plain PLAY.
    	if (rtspClient instanceof DvrRtspClient) {
	    	DvrRtspClient dvrClient = (DvrRtspClient)rtspClient;

			dvrClient.setVideoChannelMask(videoChannelMask);
			dvrClient.setAudioChannelMask(audioChannelMask);
			dvrClient.setIFrameOnly(isIFrameOnly);
			dvrClient.setStreamIDX(streamIndex);
			if (playtype == PlayType.LIVE) {
				dvrClient.livePlay();				
			} else if (playtype == PlayType.PLAYBACK) {
				Log.i("ITXRTSPTask", "pbStartTime ["+pbStartTime+"], pbEndTime ["+pbEndTime+"], pbDirection [" + pbDirection + "], pbSpeed [" + pbSpeed + "]");
				dvrClient.playback(pbStartTime, pbEndTime, pbDirection, pbSpeed);

			}
			
    	} else {
    		rtspClient.play();
    		
    	}
		
		// A new RTP client is built on each call and registered as the interleave listener, which
		// replaces the previous one. Camera clients also receive the SPS and PPS from the SDP,
		// both raw and parsed.
		if ( type == 0) {
			DvrRtpClient dvrClient = new DvrRtpClient();
			
			rtspClient.setInterleaveListener(dvrClient);
			dvrClient.setClientListener(this);
			
		} else if (type == 1 || type == 2) {
			ItxRtpClient itxClient = new ItxRtpClient();
			

			itxClient.setSpsPps_b(rtspClient.getSDPsps(), rtspClient.getSDPpps());
			itxClient.setSpsPps(rtspClient.getSequenceParameterSet(), rtspClient.getPictrureParameterSet());

			rtspClient.setInterleaveListener(itxClient);
			itxClient.setClientListener(this);
			
		}

	}

	////////
    
   
	/**
	 * Get unique Channel Number
	 */
	private int getChannel() {
		// Returns the value before the step of 2: 0 on the first call, then 2, then 4.
		port += 2;
		return port - 2;
	}
	
    ////////////////////////////////////////////////////////////////////////
    // Getter, Setter
    ////////////////////////////////////////////////////////////////////////
	public RtspClient getClient() {
		return mClient;
	}
    
	public DvrRtspClient getDvrClient() {
		if ( mClient instanceof DvrRtspClient) {
			return (DvrRtspClient)mClient; 
		}
		
		return null;
	}
	
	////////////////////////////////////////////////////////////////////////
	// Controlling functions (Run by Control Thread)
	////////////////////////////////////////////////////////////////////////
	
	public void stop() throws CannotTransitStateException {
		// Packets are ignored at once, before run() sends TEARDOWN. setPlayState throws unless the
		// current state lists Stopping as a follow-up.
		setIgnoreFlag(true);
		setPlayState(PlayState.Stopping);
	}

	public void pause() throws CannotTransitStateException {
		setIgnoreFlag(true);
		setPlayState(PlayState.Pause);
	}

    public void play() throws CannotTransitStateException {
    	//////////////////////////////////////////////////// Initialize FPS Calculation Variables
    	isFirstFrame = true;
    	////////////////////////////////////////////////////////////// Check State
    	if ( currentState == PlayState.PlayCtrl) return;
    	
    	//when currently playing
    	switch (currentState) {
    	case Play:
    	case Pause:
    		// While already playing or paused, a new play becomes a PlayCtrl restart, and a
    		// refused transition is only printed. From any other state, Preparing starts a full
    		// connect, and a refused transition is thrown to the caller.
    		try {
				setPlayState(PlayState.PlayCtrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
    		break;
    	default:
			setPlayState(PlayState.Preparing);
    	}
    }

	public void run() {
    	isRunning = true;
    	
        if ( type == RTSP_SVR_TYPE.RTSP_DVR ) {
        	// The server type decides the RTSP client class once per run(). This task is
        	// registered to receive its responses and errors.
        	mClient = new DvrRtspClient(userID, password, macAddr);
        } else {
        	mClient = new ItxRtspClient(userID, password, macAddr);
        }
        
        mClient.setClientListener(this);
        
		while (isRunning) {
            try {
                if ( currentState != state || state == PlayState.PlayCtrl) {
                	// Frames are dropped from the moment a state change starts until a PLAY
                	// response clears the flag.
                	setIgnoreFlag(true);
                	try {
                		
                		switch ( state ) {
                		case Preparing 	: connect(); break;
                		// Both PlayCtrl and Prepared record themselves as reached and retarget to
                		// Play. continue skips the final currentState update, so the next pass
                		// runs the Play case.
                		case PlayCtrl	: 
	                		currentState = state;
	                		state = PlayState.Play;
	                		continue;
                		case Prepared 	: 
	                		currentState = state;
	                		state = PlayState.Play;
	                		continue;
                		case Play 		: 

	                		
	                		// PAUSE is sent first; its response issues the new play request. This
	                		// thread then blocks until a 200 response calls notify(). It holds the
	                		// monitor from the send on, so a quick reply cannot notify before the wait.
	                		synchronized (ITXRTSPTask.this){
	                			mClient.pause();
	                			currentState = state;
	                			Log.d("ITXRTSPTask","wait start");
								wait();
							}
							Log.d("ITXRTSPTask","wait end");
							break;

                		// Pause sends PAUSE without waiting. Because state then equals Pause, the
                		// PAUSE response flushes the queue but sends no new play request.
                		case Pause 		: mClient.pause(); break;
                		case Stopping 	: teardown(); break;
                		case Stop		: disconnect(); break;
                		default : ;
                		}
                    } 
                	catch(SocketTimeoutException ex) {
                    	if ( rtspTaskListener != null ) rtspTaskListener.onRtspTaskException(ex, null);
                		// break here leaves the while loop rather than the switch, so any I/O or
                		// URI error ends run(), which then disconnects.
                		break;
                	}
                	catch(IOException ex) {
                    	if ( rtspTaskListener != null ) rtspTaskListener.onRtspTaskException(ex, null);
                		break;
                	}
                	catch (URISyntaxException ex) {
                    	if ( rtspTaskListener != null && rtspTaskListener != null ) rtspTaskListener.onRtspTaskException(ex, null);
                		break;
					} 
                	// Reached only after a case finishes normally. The requested state becomes the
                	// reached state, which stops run() repeating the action.
                	currentState = state;
                } else {
                	try {
                		Thread.sleep(30);
                	} catch ( InterruptedException ex) {
                    	ex.printStackTrace();
                	}
                }
			} 
            catch (InterruptedException ex) {
            	ex.printStackTrace();
			}
        }
		disconnect();
	}
	
	protected void connect() throws IOException, URISyntaxException {
		// Keeps a connected transport and builds a new PlainTCP otherwise. The cast assumes the
		// field always holds a PlainTCP.
		if ( transport == null || !transport.isConnected() ) transport = new PlainTCP();
		
    	mClient.setTransport( (PlainTCP)transport );
    	// Socket timeout in milliseconds. A blocking read that times out surfaces in run() as
    	// SocketTimeoutException and ends the loop.
    	mClient.getTransport().setTimeout(15000);
    	mClient.setAuthMode(RTSPRequest.AUTH_MODE.PLAIN);
    	
    	// The path is rewritten by server type and play type, and any other type keeps the
    	// existing path. OPTIONS then starts the response chain that leads to PLAY.
    	if ( type == RTSP_SVR_TYPE.RTSP_DVR) {
    		if (playtype == PlayType.LIVE) {
    			 uri = setURIPath("/live");		
    		} else if (playtype == PlayType.PLAYBACK) {
    			uri = setURIPath("/playback");
    		}
    	}
    	else if (type == RTSP_SVR_TYPE.RTSP_CAM) {
    		uri = setURIPath("/live/second");
    	}
    	else if (type == RTSP_SVR_TYPE.RTSP_CAM_HD) {
    		uri = setURIPath("/live/main");
    	}

		mClient.options(uri.toString(), uri);
		
	}

	
	
	private void disconnect() {
		if ( transport != null ) {
			transport.disconnect();
		}
	}
	
	private URI setURIPath(String path) {
		try {
			uri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path, uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException ex) {
			ex.printStackTrace();
		}
		return uri;
	}
	
	public boolean isRunning() {
		return isRunning;
	}

	
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
	
	////////////////////////
	// Playback
	////////////////////////
	
	public void live() throws CannotTransitStateException
	{
		playtype = PlayType.LIVE;
		play();
	}
	
	public void playback() throws CannotTransitStateException {
		// Plays back from the current position in whole seconds, with no end time, forward at 1x.
		playback((int)(currentTimeStampMs/1000), 0, 1, 1);
	}
	
	public void playback(int start_t, int end_t, int direction, int speed) throws CannotTransitStateException
	{
		playtype = PlayType.PLAYBACK;
		pbStartTime = start_t;
		pbEndTime = end_t;
		pbDirection = direction;
		pbSpeed = speed;

        play();

	}
	
    ////////////////////////////////////////////////////////////////////////////////////
    // SET STATE を実施
    ////////////////////////////////////////////////////////////////////////////////////

	private void setPlayState(PlayState nextState) throws CannotTransitStateException {
		Log.d("ITXRTSPTask","setPlayState : "+currentState.toString()+" "+nextState.toString());
		if ( currentState == nextState) return;
		if ( !currentState.isTransitable(nextState)) throw new CannotTransitStateException();
		state = nextState;
	}

	/**
	 * Applies the first state now and queues the rest, which response() applies one per RTSP
	 * response.
	 */
	private void setPlayState(PlayState firstState, PlayState... setNextState) throws CannotTransitStateException {
		setPlayState(firstState);
		for ( PlayState s : setNextState ) {
			todo.offer(s);
		}
	}

	public LinkedBlockingQueue<PlayState> getTodo() {
		return todo;
	}

	protected void sendStatusMessage() {
		sdkHandler.sendStatusMessageHandler();
	}
    

    
    ////////////////////////////////////////////////////////////////////////////////////
    // ユーティリティ
    ////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Get the integer logarithm of bits to the base log2
	 */
	static int log2(int bits, int log2) {
		// Divides natural logarithms and casts, which truncates toward zero: log2(10, 2) gives
		// 3.32, truncated to 3.
		return (int) (Math.log(bits) / Math.log(log2));

	}
  
    ////////////////////////////////////////////////////////////////////////////////////
    // Play Ctrl
    ////////////////////////////////////////////////////////////////////////////////////

    public void rev() throws CannotTransitStateException {
    	rev(currentTimeStampMs/1000);
    }
    
    /**
     * Rewinds from endTime toward no start time. If already reversing, each call doubles the
     * speed: 1, 2, 4 and so on up to 64, after which it stays at 64. A forward stream switches to
     * reverse at 1x. The restart throws unless currentState is Play or Pause.
     */
    public void rev(long endTime) throws CannotTransitStateException {
        pbEndTime = endTime;
        pbStartTime = 0;

        
        if (pbDirection == 0) {
        	pbSpeed *= 2;
        	if ( pbSpeed > 64) pbSpeed = 64; 
        } else {
			pbDirection = 0;
			pbSpeed = 1;
        	
        }
        setPlayState(PlayState.PlayCtrl);
    }
    
    public void ff() throws CannotTransitStateException {
		ff(currentTimeStampMs/1000);
    }
    
    /**
     * Mirrors rev(): forward from startTime with no end time. Speed doubles while already forward,
     * capped at 64, and resets to 1 when the direction flips.
     */
    public void ff(long startTime) throws CannotTransitStateException {
        pbStartTime = startTime;
        pbEndTime = 0;

        
        
        if (pbDirection == 1) {
        	pbSpeed *= 2;
        	if ( pbSpeed > 64) {
        		pbSpeed = 64;
        	}
        } else {
			pbDirection = 1;
			pbSpeed = 1;
        }
        setPlayState(PlayState.PlayCtrl);

    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Set Viewer Info
    ////////////////////////////////////////////////////////////////////////////////////
    


    /**
     * Set Channel (Split)
     */
    public void setChMask(int mask) {
    	videoChannelMask = mask;
    }
    
    /**
     * Set Audio Channel (Split)
     */
    public void setAudioChMask(int mask) {
    	audioChannelMask = mask;
    }
    
    
    
    
    ////////////////////////////////////////////////////////////////////////////////////
    // Connect Info
    ////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * set Network Connection Info
     */
    public void setConnInfo(String uri, String userID, String password, String macAddr, int type) throws URISyntaxException {
    	URI nuri = new URI(uri);
    	// Reusing the same URI closes the existing transport first, so the next connect() builds a
    	// new one.
    	if ( this.uri != null ) {
			if ( this.uri.equals(nuri) ) this.disconnect();	
    	}
        this.uri			= new URI(uri);
        this.userID			= userID;
        this.password		= password;
        this.macAddr		= macAddr;
        this.type 			= type;
    }
	
    @Override
    public void RTPExtensionReceived(RtpClient rtpClient, byte[] payload) {
    	int offset = 0;
    	byte[] vaEventHeader = new byte[4];
    	

		// Scans the extension in 4-byte steps. A header whose first byte is 0x16 takes its length
		// from the short at offset 2 and copies that many bytes, header included, into a VAEvent.
		// Lengths of zero or past the end are skipped.
		while(offset + vaEventHeader.length <= payload.length)
		{
			System.arraycopy(payload, offset, vaEventHeader, 0, vaEventHeader.length);
			if(vaEventHeader[0] == 0x16)
			{
				int vaEventLength = ByteUtils.toShort(vaEventHeader, 2);
				if(vaEventLength > 0 && vaEventLength <= payload.length - offset)
				{
					byte[] vaEvent = new byte[vaEventLength];
					System.arraycopy(payload, offset, vaEvent, 0, vaEvent.length);
					this.vaEvent = new VAEvent(vaEvent);
				}
			}
			// The offset always advances by one header, even after an event is taken. Bytes inside
			// an event are therefore scanned again as possible headers.
			offset += vaEventHeader.length;
		}	
    }
    
	private void setIgnoreFlag(boolean flag)
	{
		mIgnorePacket = flag;
	}

	@Override
	public int getSpeed() {
		return pbSpeed;
	}

	@Override
	public boolean isForward() {
		return pbDirection == 1;	
	}


	public PlayState getCurrentState() {
		return currentState;
	}

	public long getPbStartTime() {
		return pbStartTime;
	}

	public void setPbStartTime(long pbStartTime) {
		this.pbStartTime = pbStartTime;
	}

	public long getPbEndTime() {
		return pbEndTime;
	}

	public void setPbEndTime(long pbEndTime) {
		this.pbEndTime = pbEndTime;
	}
	
	
	public void setPbParameter(int startTime, boolean isForward, int speed) {

		// Forward playback stores the second as the start, and reverse stores it as the end.
		// Either way the position becomes startTime × 1000 ms, so 100 gives 100000.
		this.pbDirection = isForward ? 1 : 0;
		if ( pbDirection == 1) {
			currentTimeStampMs = startTime*1000L;
			pbStartTime = startTime;
		}
		else {
			currentTimeStampMs = startTime*1000L;
			pbEndTime = startTime;
		}
	}
	
	private int getNumberOfPlayingCh() {
		int ret = 0;
		int bitmask = videoChannelMask;
		// Counts set bits one shift at a time: 0b1011 gives 3 and 0xFF gives 8. A mask with the
		// sign bit set fails bitmask > 0 at once and counts 0.
		while (bitmask > 0) {
			if ( (bitmask & 0x01) == 0x01) ret++;
			bitmask = bitmask >> 1;
		}
		
		return ret;
	}



	public boolean isIFrameOnly() {
		return isIFrameOnly;
	}



	public void setIFrameOnly(boolean isIFrameOnly) {
		this.isIFrameOnly = isIFrameOnly;
	}



	public int getStreamIndex() {
		return streamIndex;
	}

	public void setStreamIndex(int streamIndex) {
		this.streamIndex = streamIndex;
	}



	public ArrayList<SyncManager> getSyncManager() {
		return syncManager;
	}


	public BlockingQueue<ITXRTPData> getPictureBuffer() {
		return pictureBuffer;
	}



	public void setPictureBufferTime(BlockingQueue<ITXRTPData> pictureBuffer) {
		this.pictureBuffer = pictureBuffer;
	}

	public long getReceivedBytes() {
		return receivedBytes;
	}
	
	public long getElapsedMillis() {
		return elapsedMillis;
	}


	/**
	 * Stores the value and returns it. The next codec-header frame overwrites it with the stream's
	 * own size.
	 */
	public int setImageHeight(int imageHeight) {
		this.mImageHeight = imageHeight;
		return mImageHeight;
	}


	public int setImageWidth(int imageWidth) {
		this.mImageWidth = imageWidth;
		return mImageWidth;
	}

	
	public int getImageWidth() {
		return mImageWidth;
	}


	public int getImageHeight() {
		return mImageHeight;
	}

	/**
	 * Return true if the video channel mask selects a single channel
	 */
	
	public boolean isSingleChannelView() {
		
		return MathUtils.checkPowerOfTwo(videoChannelMask);
	}


	@Override
	public void EOFreceived(RtspClient rtspClient, String string) {
		// Passes the client's end-of-stream string straight to the listener, which must be set
		// before the stream ends.
		rtspTaskListener.onRtspTaskEOFreceived(string);

	}
	
	/**
	 * Both setters store direction and speed as given, with none of the doubling or capping that
	 * ff() and rev() apply.
	 */
	public void setFasterBackward(int direction, int speed) {
    	this.pbDirection = direction;
		this.pbSpeed = speed;
    }

    public void setFasterForward(int direction, int speed) {
    	this.pbDirection = direction;
		this.pbSpeed = speed;
    }
    
}

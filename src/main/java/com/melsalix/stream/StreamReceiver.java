/*
 * Connects to a video server over one TCP socket and runs an RTSP session on a background thread:
 * an OPTIONS, DESCRIBE and SETUP handshake, then PLAY, PAUSE and TEARDOWN. It also joins
 * interleaved RTP fragments back into whole video frames. Callers of play, pause and stop only set
 * the event field. The ReceiverRunner loop reads event and state on each pass, sends the matching
 * request through sendRTSP, and otherwise calls receiveRTSP to read one packet. receiveRTSP
 * handles both server replies and video packets, updating state and the per-channel counters that
 * checkAddQueue uses to filter frames. Results and errors reach one ReceiverListener through a
 * reused ReceiverMessage, and several flags plus the current command string are static fields of
 * ITX shared with other classes.
 */
package com.melsalix.stream;

import android.util.Log;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.decoder.ITXDecoder;
import com.melsalix.utils.ByteUtils;
import com.melsalix.utils.ITX_SEED;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class StreamReceiver {
    /**
     * Picks the request that sendRTSP issues; kept in rtspState, and receiveRTSP also uses it to
     * decide what a 200 reply means.
     */
    private static final int RTSP_STATE_PAUSE = 6;
    private static final int RTSP_STATE_PLAY = 4;
    private static final int RTSP_STATE_PREPARE = 2;
    private static final int RTSP_STATE_TEARDOWN = 8;

    /**
     * Values of state, advanced by ReceiverRunner and receiveRTSP; RECEIVER_STATE_INIT and
     * RECEIVER_STATE_PREPARED are also passed to the listener as message codes.
     */
    private static final int RECEIVER_STATE_START = 0;
    private static final int RECEIVER_STATE_INIT = 1;
    private static final int RECEIVER_STATE_PREPARED = 2;
    private static final int RECEIVER_STATE_PLAY_STARTED = 3;
    private static final int RECEIVER_STATE_PLAY_LOOP = 4;
    private static final int RECEIVER_STATE_PAUSE = 6;
    private static final int RECEIVER_STATE_PAUSED = 7;
    private static final int RECEIVER_STATE_TEARDOWN = 8;
    private static final int RECEIVER_STATE_END = 9;

    /**
     * Values of event, set from caller threads and by receiveRTSP (RECEIVER_EVT_ONPLAY); the run
     * loop compares against only some of them.
     */
    private static final int RECEIVER_EVT_NONE = 0;
    private static final int RECEIVER_EVT_PREPARE = 1;
    private static final int RECEIVER_EVT_PREPARING = 2;
    private static final int RECEIVER_EVT_ONPREPARED = 3;
    private static final int RECEIVER_EVT_PLAY = 4;
    private static final int RECEIVER_EVT_PLAY_LOOP = 5;
    private static final int RECEIVER_EVT_ONPLAY = 6;
    private static final int RECEIVER_EVT_PAUSE = 7;
    private static final int RECEIVER_EVT_PAUSE_SET = 8;
    private static final int RECEIVER_EVT_ONPAUSE = 9;
    private static final int RECEIVER_EVT_TEARDOWN_SET = 10;
    private static final int RECEIVER_EVT_TEARDOWN = 11;



    /**
     * Compile-time switch; while false, StreamDebug does nothing, including the null-to-text
     * substitution.
     */
    private static final boolean USE_STREAM_DEBUG = false;
    private void StreamDebug(String p_szMessage) {
        if(USE_STREAM_DEBUG==true) {
            if (p_szMessage == null) {
                p_szMessage = "null";
            }
            Log.i("SR", p_szMessage);
        }
    }

    static final int MAX_BUF_LEN = 60;
    private int buf_len = 5;
    private int fps = 30;
    private int rtspState;
    /**
     * Written by the runner thread and receiveRTSP, polled by waitUntil on the caller's thread,
     * hence volatile.
     */
    private volatile int state;
    private int rtspEvent;
    /**
     * Holds only the latest request; a second setEvent before the loop reacts overwrites the
     * first.
     */
    private volatile int event;
    private Thread mThread = null;
    ReceiverRunner runnable = null;
    private ReceiverListener mListener;
    private int prevSeqNum = -1;
    /**
     * Bytes gathered for the frame being assembled; zero means the next packet is a first fragment
     * and carries the 24-byte codec header.
     */
    int totalFrameSize = 0;
    /**
     * One instance is handed to the listener for every message, so a listener that keeps code or
     * str past the callback must copy them.
     */
    ReceiverMessage mReceiverMessage = null;


    private Socket RTSPSocket;
    private SocketChannel mRTSPSocketChannel;

    private BufferedReader RTSPBufferedReader;
    private BufferedWriter RTSPBufferedWriter;
    private BufferedInputStream RTPInputStream;
    private int queueState;

    private byte[] bufRTSP; // only temp. for rtsp header
    private RTSPHeader mRTSPHeader;
    private byte[] bufRTP; // only temp. for rtp header
    private RTPHeader mRTPHeader;
    private byte[] bufVFrame; // only temp. for vframe header
    private ITXCodecHeader mVFrameHeader;
    private byte[] bufPayload; // only temp. for payload
    private long startTime; // in msec
    private long endTime; // in msec
    private int mPFrameCnt;

    private String host;
    private int port;
    private int mNumChannel;
    /**
     * These per-channel arrays are indexed by the channel id from the codec header and sized once
     * from ITX.infoDVRChannel in the constructor.
     */
    private int[] channelIFrameSeq; // seq # of last i-frame frreceived
    private int[] channelFrameGOPSeq; // seq # of last frame frreceived from i-frame in GOP
    private int[] channelFPS;
    private int[] checkIFrame; // for indicating fist I frame
    private int[] checkMultiIFrame; // for indicating I Frame has multi part
    private ITXDecoder mDecoder;
    /**
     * Fragments of the current frame in arrival order; makeTotalFrame concatenates them when the
     * marker packet arrives.
     */
    ArrayList<byte[]> totalFrame;

    public boolean bIsEndThread;
    // sync
    SyncManager[] syncM;

    /**
     * Reads ITX.infoDVRChannel only here, so the channel arrays keep this size even if that field
     * changes later. accountInit runs before any decoder is set, so it only zeroes the counters.
     * The state starts as INIT, but the runner resets it to START.
     */
    public StreamReceiver(String p_szHost, int p_iPort) {
        host = p_szHost;
        port = p_iPort;
        queueState = 0;

        mNumChannel = ITX.infoDVRChannel;
        channelIFrameSeq = new int[mNumChannel];
        channelFrameGOPSeq = new int[mNumChannel];
        channelFPS = new int[mNumChannel];
        checkIFrame = new int[mNumChannel];
        checkMultiIFrame = new int[mNumChannel];

        accountInit();
        this.totalFrame = new ArrayList<byte[]>();

        state = RECEIVER_STATE_INIT;
        event = RECEIVER_EVT_NONE;
    }



    /**
     * Creates the message lazily and returns the same object on every later call.
     */
    public ReceiverMessage obtainMessage() {
        if(mReceiverMessage==null) {
            mReceiverMessage = new ReceiverMessage();
        }
        return mReceiverMessage;
    }


    public void setReceiverListener(ReceiverListener p_Listener) {
        mListener = p_Listener;
    }

    /**
     * Clears only when the given listener is the registered one, so an old listener unregistering
     * does not remove a newer one.
     */
    public void unregisterListener(ReceiverListener p_Listener) {
        if(mListener==p_Listener) {
            mListener = null;
        }
    }


    /**
     * The 10 000 ms read timeout makes a blocked read throw SocketTimeoutException, which
     * receiveRTSP treats as the end of the stream. RTP packets and server replies are both read
     * from the one BufferedInputStream, RTPInputStream.
     */
    private void socketInit(String p_szHost, int p_iPort) throws UnknownHostException, IOException {
        RTSPSocket = new Socket(p_szHost,p_iPort);
        RTSPSocket.setSoTimeout(10000);
        RTPInputStream = new BufferedInputStream(RTSPSocket.getInputStream());
        RTSPBufferedReader = new BufferedReader(new InputStreamReader(RTPInputStream));
        RTSPBufferedWriter = new BufferedWriter(new OutputStreamWriter(RTSPSocket.getOutputStream()));
    }

    /**
     * Closing the socket also closes the streams and writer built on it; a close error is only
     * printed.
     */
    private void socketClose() {
        try {
            if (RTSPSocket != null) {
                RTSPSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zeroing checkIFrame makes checkAddQueue reject non-key frames on each channel until a new
     * I-frame arrives. Once a decoder is set, its pending input frames are discarded as well.
     */
    private void accountInit() {
        int i = 0;

        for (i = 0; i < mNumChannel; i++) {
            channelIFrameSeq[i] = 0;
            channelFrameGOPSeq[i] = 0;
            channelFPS[i] = 0;
            checkIFrame[i] = 0;
        }

        for (i = 0; i < mNumChannel; i++) {
            checkMultiIFrame[i] = 0;
        }

        if (mDecoder != null) {
            mDecoder.getInput_queue().clear();
        }

    }


    /**
     * rtspState must be set before sendRTSP, because sendRTSP switches on it.
     */
    private void prepareRTSP() {
        setRtspState(RTSP_STATE_PREPARE);
        sendRTSP();
    }

    private void playRTSP() {
        setRtspState(RTSP_STATE_PLAY);
        sendRTSP();
    }

    private void pauseRTSP() {
        setRtspState(RTSP_STATE_PAUSE);
        sendRTSP();
    }

    /**
     * Sends first and only then sets TEARDOWN, so the request is chosen by the previous rtspState.
     * With rtspState PLAY and event TEARDOWN_SET, that request is TEARDOWN. sendRTSP has no case
     * for TEARDOWN, so later calls send nothing.
     */
    private void teardownRTSP() {
        sendRTSP();
        setRtspState(RTSP_STATE_TEARDOWN);
    }

    /**
     * Reads at most one packet or one reply per call; the run loop calls it again on each pass.
     * Without a decoder it sleeps 200 ms and returns so the loop keeps polling.
     */
    private void receiveRTSP() {
        try {
            if (mDecoder == null) {
                Thread.sleep(200);
                return;
            }

            // With one view and HD set to "1", it returns without reading. Otherwise it skips
            // reading while the decoder input queue has no free capacity, which leaves the data in
            // the socket until the decoder catches up.
            if (ITX.current_view_cnt == 1 && SendRequestMsg.HD.equals("1")) {
                if (mDecoder != null) {
                    return;
                }
            } else {
                if (mDecoder != null && mDecoder.getInput_queue().remainingCapacity() == 0) {
                    return;
                }

            }
            //RTSP Header Receive
            bufRTSP = getInputStream(4);
            // Every packet starts with a 4-byte header. A 0x24 delimiter (the RTSP
            // interleaved-data marker) or channel id 0 means binary RTP data; anything else is
            // parsed as a text reply from the server.
            mRTSPHeader = RTSPHeader.setRTSPHeader(bufRTSP);
            StreamDebug(mRTSPHeader.toString());

            if ((mRTSPHeader.getDelimiter() == 0x24 || mRTSPHeader.getChannelId() == 0)) {
                // RTP Header Receive
                bufRTP = getInputStream(12);
                mRTPHeader = RTPHeader.getRTPHeader(bufRTP);
                StreamDebug(mRTPHeader.toString());
            }else{

                // The PLAY and PAUSE replies arrive here, in the middle of the packet stream,
                // because sendRTSP does not read them itself.
                int dateResult= ParseResponseMsg.parse_server_response(RTPInputStream);

                if(dateResult == 200){
                    if (rtspState == RTSP_STATE_PREPARE) {
                        setState(RECEIVER_STATE_PREPARED);
                    } else if (rtspState == RTSP_STATE_PLAY) {
                        // After PLAY succeeds, the decoder queues and per-channel counters are
                        // cleared, so the first frame shown must be a new I-frame. Setting
                        // RECEIVER_EVT_ONPLAY moves the run loop from PLAY_STARTED to PLAY_LOOP.
                        mDecoder.getInput_queue().clear();
                        mDecoder.getOutput_queue_bmdata().clear();
                        accountInit();

                        sendMessage(RECEIVER_STATE_PREPARED, 0, null);
                        setEvent(RECEIVER_EVT_ONPLAY);
                    } else if (rtspState == RTSP_STATE_PAUSE) {
                        mDecoder.getInput_queue().clear();
                        mDecoder.getOutput_queue_bmdata().clear();

                        // A successful PAUSE is reported with code RECEIVER_STATE_INIT, and the
                        // PAUSED state releases the wait in pause().
                        sendMessage(RECEIVER_STATE_INIT, 0 , null);
                        setState(RECEIVER_STATE_PAUSED);
                        accountInit();
                    }
                }
                else {
                    //RTSP request returned error
                    if (rtspState == RTSP_STATE_PAUSE) {
                        mDecoder.getInput_queue().clear();
                        mDecoder.getOutput_queue_bmdata().clear();

                        sendMessage(RECEIVER_STATE_PREPARED, 0 , null);

                        setState(RECEIVER_STATE_PAUSED);
                        accountInit();
                    }
                }
                // Any partly assembled frame is dropped, because the reply broke the run of
                // fragments.
                totalFrame.clear();
                totalFrameSize = 0;
                return;
            }
            //Video Frame Header is read only with the first fragment of a frame
            boolean bLast = false;
            // The marker bit marks the last fragment of a frame. The RTSP payload length counts
            // the 12-byte RTP header, and a first fragment also counts the 24-byte codec header
            // (12 + 24 = 36). For example, a length of 1036 gives 1000 payload bytes on a first
            // fragment and 1024 on a later one. A length below the header size makes
            // getInputStream throw.
            if (mRTPHeader.isMarker()) {
                if(totalFrameSize == 0 ){
                    //Video Frame Header Setting
                    bufVFrame = getInputStream(24);
                    mVFrameHeader = ITXCodecHeader.getITXHeader(bufVFrame);
                    // A frame that fits in one packet goes through this branch: the header and
                    // payload are read, and bLast completes it at once.
                    bufPayload = getInputStream(mRTSPHeader.getPayloadLen() - 36);
                    totalFrameSize += bufPayload.length;
                    totalFrame.add(bufPayload);
                }else{
                    StreamDebug(mVFrameHeader.toString());
                    bufPayload = getInputStream(mRTSPHeader.getPayloadLen() - 12);
                    totalFrameSize += bufPayload.length;
                    totalFrame.add(bufPayload);
                }
                bLast= true;
            }else{
                // Non-marker fragments are only buffered; a first one also replaces mVFrameHeader
                // for the whole frame.
                if(totalFrameSize == 0 ){
                    //Video Frame Header Setting
                    bufVFrame = getInputStream(24);
                    mVFrameHeader = ITXCodecHeader.getITXHeader(bufVFrame);
                    bufPayload = getInputStream(mRTSPHeader.getPayloadLen() - 36);
                    totalFrameSize += bufPayload.length;
                    totalFrame.add(bufPayload);
                }else{
                    bufPayload = getInputStream(mRTSPHeader.getPayloadLen() - 12);
                    totalFrameSize += bufPayload.length;
                    totalFrame.add(bufPayload);
                }
            }

            if(bLast == true) {
                // Only channel-0 interleaved data is assembled, and only while state is PLAY_LOOP;
                // otherwise the fragments are discarded below.
                if (mRTSPHeader.getChannelId() == 0) {
                    if (getState() == RECEIVER_STATE_PLAY_LOOP) {
                        Thread.sleep(0);
                        byte[] v = makeTotalFrame(totalFrame, totalFrameSize);

                        // When ITX.useSEED is set, the joined frame is decrypted with an ITX_SEED
                        // built from the user name, password and MAC address, over totalFrameSize
                        // bytes. Without a MAC address it returns at once, before the fragment
                        // buffer is reset.
                        if (ITX.useSEED) {
                            if (ITX.macaddr == null) {
                                return;
                            } else {
                                ITX.seed = new ITX_SEED(ITX.userName, ITX.userPass, ITX.macaddr);
                                v = ITX.seed.decrypt(v, totalFrameSize);
                            }
                        }
                        // The ITXRTPData wrapper is built only for frames that checkAddQueue
                        // accepts; rejected frames are dropped when the buffer is reset below.
                        if (checkAddQueue()) {
                            com.dorvero.bigbrother.header.ITXRTPData data = new com.dorvero.bigbrother.header.ITXRTPData();
                            data.setHeader(mVFrameHeader);
                            data.setPayload(v);
                            data.setRtpHeader(mRTPHeader);

                            StreamDebug("Frame Type=" + mVFrameHeader.getFrameType());
                            v = null;
                            if (mDecoder != null) {
                                StreamDebug(
                                   "queue size : " + mDecoder.getInput_queue().size()
                                      + "/" + mDecoder.getInput_queue().remainingCapacity()
                                      + " host type : " + ITX.modelType
                                      + " Frame type : " + mVFrameHeader.getFrameType()
                                );
                            }

                            mVFrameHeader.getChannelId();
                            v = null;
                        }
                    }
                }
                // The buffer is reset after every completed frame, accepted or not, so the next
                // packet is read as a first fragment.
                totalFrameSize = 0;
                totalFrame.clear();
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            stop();
            totalFrame.clear();
            totalFrameSize = 0;
            sendMessage(-7, -7, "RTSP_END");
        } catch (Exception e) {
            // errors while pausing are ignored
            if (ITX.command.equals("PAUSE") == false) {
                stop();
                Log.e("error",e.getMessage()+"");
                e.printStackTrace();
                totalFrame.clear();
                totalFrameSize = 0;
                sendMessage(3, 0, "RTSP Connection lost");
            }
        }
    }



    /**
     * For PREPARE, it runs OPTIONS, DESCRIBE and SETUP in order, reading each reply right away
     * from the shared stream. ITX.command is set before each send and is also checked by
     * receiveRTSP's error handler. PLAY and PAUSE replies are left for receiveRTSP. Every path
     * shown returns false.
     */
    public boolean sendRTSP() {

        switch(this.rtspState) {
            case RTSP_STATE_PREPARE:
                //RTSP OPTION COMMAND SEND
                ITX.command = "OPTIONS";
                SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);

                //RTSP OPTION COMMAND PARSE
                int dateResult;
                dateResult=ParseResponseMsg.parse_server_response(RTPInputStream);
                if(dateResult==200){

                }else{
                    // Code 3 goes to the listener; reply 506 gets a connection-limit text and any
                    // other non-200 reply a generic one.
                    sendMessage(3, 0,(dateResult == 506) ? "Exceeded client maxinum connection" : "Invalid Server Response");
                    return false;
                }

                //RTSP DESCRIBE COMMAND SEND
                ITX.command = "DESCRIBE";
                SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);

                //RTSP DESCRIBE COMMAND PARSING
                dateResult=ParseResponseMsg.parse_server_response(RTPInputStream);
                // A 401 sets ITX.isRtspAuth and resends once; a second 401 falls through to the
                // error message.
                if(dateResult==401) {
                    ITX.isRtspAuth = true;
                    SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
                    dateResult = ParseResponseMsg.parse_server_response(RTPInputStream);
                }

                if(dateResult==200){

                }else{
                    sendMessage(3, 0, (dateResult == 506) ? "Exceeded client maxinum connection" : "Invalid Server Response");
                    return false;
                }

                ITX.command = "SETUP";
                SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
                dateResult=ParseResponseMsg.parse_server_response(RTPInputStream);
                if(dateResult==401) {
                    ITX.isRtspAuth = true;
                    SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
                    dateResult = ParseResponseMsg.parse_server_response(RTPInputStream);
                }

                // A failed SETUP is reported, but the method still breaks normally, and the run
                // loop then moves to PREPARED.
                if(dateResult==200){

                }else{
                    sendMessage(3, 0, (dateResult == 506) ? "Exceeded client maxinum connection" : "Invalid Server Response");

                }
                break;
            case RTSP_STATE_PLAY:
                // In the PLAY state the request depends on event: PLAY sends PLAY, TEARDOWN_SET
                // sends TEARDOWN, and any other event sends nothing.
                if(this.event == RECEIVER_EVT_PLAY) {
                    //RTSP PLAY COMMAND SEND
                    ITX.command = "PLAY";
                    SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);
                } else if(this.event == RECEIVER_EVT_TEARDOWN_SET) {
                    ITX.command = "TEARDOWN";
                    SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);

                }
                break;
            case RTSP_STATE_PAUSE:

                //RTSP PAUSE COMMAND SEND
                ITX.command = "PAUSE";
                SendRequestMsg.send_RTSP_request(RTSPBufferedWriter, host);

                break;
        }
        return false;
    }

    /**
     * Synchronized so that only one runner thread exists; calling it again while mThread is set
     * does nothing, and syncM is then not recreated.
     */
    public void start() {
        synchronized(this) {
            if(mThread==null) {
                runnable = new ReceiverRunner();
                mThread = new Thread(runnable);
                mThread.setName(this.getClass().getSimpleName());
                mThread.start();
                syncM = new SyncManager[ITX.infoDVRChannel];
                for(int i = 0; i < ITX.infoDVRChannel; i++){
                    syncM[i] = new SyncManager();
                }
            }
        }
    }

    /**
     * Sets the teardown event, waits up to 2 seconds for the runner to exit, then clears mThread
     * so start can create a new thread. The runner acts on TEARDOWN_SET only in PREPARED,
     * PLAY_STARTED and PLAY_LOOP.
     */
    public void stop() {

        setEvent(RECEIVER_EVT_TEARDOWN_SET);
        try {
            if(mThread!=null) {
                mThread.join(2000);
                mThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Path from a fresh start: START sees PLAY and moves to INIT. INIT runs the handshake and
     * moves to PREPARED. PREPARED sends PLAY and moves to PLAY_STARTED. The 200 reply sets ONPLAY,
     * and the loop then enters PLAY_LOOP.
     */
    public void play() {
        start();

        setEvent(RECEIVER_EVT_PLAY);
    }

    /**
     * Blocks the caller for up to about 2 seconds until receiveRTSP records PAUSED; a timeout is
     * not reported.
     */
    public void pause() {
        setEvent(RECEIVER_EVT_PAUSE);
        try {
            waitUntil(RECEIVER_STATE_PAUSED);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Polls every 100 ms at most 20 times, about 2 seconds in all. It returns true at once if the
     * state already matches, and false on timeout.
     */
    public boolean waitUntil(int p_iState) throws InterruptedException {
        int iTimeOut = 20;
        while( this.state != p_iState) {
            Thread.sleep(100);
            iTimeOut--;
            if(iTimeOut==0) {
                return false;
            }
        }
        return true;
    }

    private ByteBuffer getInputStream2(int nLength) throws Exception
    {
        ByteBuffer mByteBuffer = ByteBuffer.allocateDirect(nLength);
        int nRead = 0;
        mByteBuffer.order(ByteOrder.BIG_ENDIAN);
        do {
            byte[] buf = new byte[nLength];
            int nRet = RTPInputStream.read(buf, 0, nLength - nRead);
            mByteBuffer.put(buf);
            nRead += nRet;
        } while (nRead < nLength);

        return mByteBuffer;
    }

    /**
     * Reads exactly nLength bytes, looping over short reads. If read returns -1, the server has
     * closed the connection and an IOException is thrown. A length of 0 returns an empty array,
     * and a negative length is rejected before any read.
     */
    private byte[] getInputStream(int nLength) throws Exception
    {
        int nRead = 0 , nRet = 0;
        if (nLength < 0) {
            throw new IOException("Invalid length : " + nLength);
        }
        byte[] mByteBuffer = new byte[nLength];

        do {
            byte[] buf = new byte[nLength];
            nRet = RTPInputStream.read(buf, 0, nLength - nRead);

            if(nRet<0 ){
                System.out.println("nLength < 0");
                throw new IOException("Connection closed by server");
            }
            // Each chunk is copied to offset nRead. For example, with nLength 24, reads of 10 and
            // then 14 bytes fill positions 0–9 and then 10–23.
            System.arraycopy(buf,0,mByteBuffer,nRead,nRet);

            nRead += nRet;
        } while (nRead < nLength );

        return mByteBuffer;
    }


    /**
     * Check if received frame is valid
     *
     * @return boolean
     */
    private boolean checkAddQueue(){
        // Only codec types 1, 2, 6 and 7 pass, and the channel id must index the per-channel
        // arrays. Frame types 1 and 5 are key frames: they record their sequence number and frame
        // rate, restart the GOP count and always pass. Type 0 passes only after a key frame on
        // that channel. Every other frame type is rejected.
        byte chnNo = mVFrameHeader.getChannelId();
        byte codecType = mVFrameHeader.getCodecType();
        boolean bRet = true;

        if( codecType != 1
                &&  codecType != 2
                &&  codecType != 6
                &&  codecType != 7 )
        {
            bRet = false;
            return bRet;
        }

        if (chnNo < 0 || chnNo >= mNumChannel
                || chnNo >= channelIFrameSeq.length) {
            bRet = false;
            return bRet;
        }

        if( mVFrameHeader.getFrameType() == 0
                || mVFrameHeader.getFrameType() == 1
                || mVFrameHeader.getFrameType() == 5 )
        {

            if( mVFrameHeader.getFrameType() == 1
                    || mVFrameHeader.getFrameType() == 5) {
                channelIFrameSeq[chnNo] = mRTPHeader.getSequenceNum();
                channelFrameGOPSeq[chnNo] = 0;
                channelFPS[chnNo] = mVFrameHeader.getFrameRate();
                if(checkIFrame[chnNo]==0) {
                    checkIFrame[chnNo]++;
                }
                return true;
            }
            else if(checkIFrame[chnNo]==0) {
                return false;
            }

            // The GOP position is counted for every non-key frame, even rejected ones; the first
            // frame after a key frame has position 1.
            channelFrameGOPSeq[chnNo]++;

            // In 4- and 16-view layouts, every non-key frame is rejected.
            if(ITX.current_view_cnt == 4 || ITX.current_view_cnt == 16){
                return false;
            }
            int Resol = ByteUtils.unsignedByte(mVFrameHeader.getResolution());
            // Thins frames by resolution code, GOP position and the key frame's frame rate;
            // resolution codes with no case here pass unfiltered.
            switch (Resol) {
                case(1):
                case(17):
                    if(ITX.pRef){
                        // every frame is kept
                    }else {
                        // For codes 1 and 17 without pRef: at 16 fps or more, only positions
                        // divisible by 4, other than 12, pass (for example 4, 8, 16, 20); from 8
                        // to 15 fps all pass; below 8 none pass.
                        if (channelFPS[chnNo] >= 16 ||(channelFPS[chnNo] < 16 && channelFPS[chnNo] >= 8)) {
                            if (channelFPS[chnNo] >= 16 && !(channelFrameGOPSeq[chnNo] % 4 == 0 && channelFrameGOPSeq[chnNo] != 12)) {
                                bRet = false;
                            } else if (channelFPS[chnNo] >= 8) {

                            } else {
                                bRet = false;
                            }
                        } else {
                            bRet = false;
                        }
                    }
                    break;

                case(2):

                case(18):
                    if(ITX.pRef){
                        if(ITX.isSupportAdaptiveStream) {
                            // every frame is kept
                        }
                        else{
                            bRet = false;
                        }
                    }else {
                        // For codes 2 and 18 without pRef: at 16 fps or more, the same
                        // every-fourth rule applies; from 8 to 15 fps even positions pass; below 8
                        // fps all pass. With pRef, frames pass only when
                        // ITX.isSupportAdaptiveStream is set.
                        if (channelFPS[chnNo] >= 16 || (channelFPS[chnNo] < 16 && channelFPS[chnNo] >= 8)) {
                            if (channelFPS[chnNo] >= 16) {
                                if (!(channelFrameGOPSeq[chnNo] % 4 == 0 && channelFrameGOPSeq[chnNo] != 12)) {
                                    bRet = false;
                                }
                            } else {
                                if (channelFrameGOPSeq[chnNo] % 2 == 0) {

                                } else {
                                    bRet = false;
                                }
                            }
                        }
                    }

                    break;

                case(4):
                case(20):
                case(132):
                case(148):
                    if(ITX.pRef){
                        if(ITX.isSupportAdaptiveStream) {
                            // every frame is kept
                        }
                        else{
                            bRet = false;
                        }
                    }
                    else {
                        // For codes 4, 20, 132 and 148 without pRef: above 16 fps only positions
                        // 6, 12 and 24 pass; from 9 to 16 fps only position 2; at 4 fps or less
                        // all pass.
                        if (channelFPS[chnNo] > 16) {
                            if ((channelFrameGOPSeq[chnNo] == 6) || (channelFrameGOPSeq[chnNo] == 12) || (channelFrameGOPSeq[chnNo] == 24)) {

                            } else {
                                bRet = false;
                            }
                        } else {
                            if (channelFPS[chnNo] > 8) {
                                if (channelFrameGOPSeq[chnNo] == 2) {

                                } else {
                                    bRet = false;
                                }
                            } else {
                                if (channelFPS[chnNo] > 4) {
                                    if (channelFrameGOPSeq[chnNo] == 0) {

                                    } else {
                                        bRet = false;
                                    }
                                } else {

                                }

                            }
                        }
                    }
                    break;

                case(142):
                case(143):
                    // Codes 142 and 143 are filtered only when pRef is set, and then pass only
                    // with adaptive streaming.
                    if(ITX.pRef){
                        if(ITX.isSupportAdaptiveStream) {
                            // every frame is kept
                        }
                        else{
                            bRet = false;
                        }
                    }
                    break;
            }

            // With pRef, a frame passes only if no packet is missing since the key frame. For
            // example, with the key frame at sequence 100, the frame at GOP position 3 must carry
            // sequence 103.
            if(ITX.pRef){
                // frames after a gap in the sequence are dropped
                if(mRTPHeader.getSequenceNum()-channelIFrameSeq[chnNo] != channelFrameGOPSeq[chnNo])
                    bRet = false;
            }
        } else {
            System.out.println("RTSP_END : " + mVFrameHeader.getFrameType());
            bRet = false;
        }
        return bRet;
    }

    /**
     * Messages are dropped when no listener is set. Only the code and text are stored (a null text
     * becomes empty), and the p_iError argument is not copied.
     */
    private void sendMessage(int p_iState, int p_iError, String p_szMsg) {

        if(mListener==null) return;
        ReceiverMessage msgTemp = obtainMessage();
        msgTemp.code = p_iState;
        msgTemp.str = p_szMsg==null?"":p_szMsg;
        mListener.msgReceived(msgTemp);
    }


    /**
     * Join the received fragments into one frame
     *
     * @return byte[]
     */
    private byte[] makeTotalFrame(ArrayList<byte[]> totalFrame, int N){
        byte[] result = new byte[N];
        int destPos = 0;
        for(byte[] temp : totalFrame){
            System.arraycopy(temp, 0, result, destPos, temp.length);
            destPos += temp.length;
        }
        return result;
    }

    private int doInit() {
        return RECEIVER_STATE_INIT;
    }



    /**
     * If the connection fails, the runner closes the socket, reports code 3 and ends without
     * changing state. In the loop, cases that use continue only poll and mostly sleep 100 ms.
     * PREPARED, PLAY_STARTED, PLAY_LOOP and unmatched states fall through to receiveRTSP. An
     * exception in one pass is printed, and the loop keeps going.
     */
    private class ReceiverRunner implements Runnable {

        @Override
        public void run() {
            //create connection
            try {
                socketInit(host, port);
            } catch (Exception e) {

                e.printStackTrace();
                socketClose();
                sendMessage(3, 0, "RTSP Connection lost");
                return;
            }
            mPFrameCnt=0;
            startTime = System.currentTimeMillis();
            queueState=0;

            ITX.command = "OPTIONS";

            boolean bRun= true;
            // Starts in START rather than the constructor's INIT, so nothing is sent until play or
            // a prepare event arrives.
            state=RECEIVER_STATE_START;
            while(bRun) {

                try {

                    switch(state) {
                        case RECEIVER_STATE_START:
                            if(event==RECEIVER_EVT_PREPARE || event==RECEIVER_EVT_PLAY) {
                                state=doInit();
                            }
                            Thread.sleep(100);
                            continue;
                        case RECEIVER_STATE_INIT:
                            if(event==RECEIVER_EVT_PREPARE || event==RECEIVER_EVT_PLAY) {
                                prepareRTSP();
                                setState(RECEIVER_STATE_PREPARED);
                            }
                            Thread.sleep(100);
                            continue;
                        case RECEIVER_STATE_PREPARED:
                            if(event==RECEIVER_EVT_PLAY) {
                                playRTSP();
                                setState(RECEIVER_STATE_PLAY_STARTED);
                            } else if(event==RECEIVER_EVT_TEARDOWN_SET) {
                                teardownRTSP();
                                setState(RECEIVER_STATE_TEARDOWN);
                            }
                            break;
                        case RECEIVER_STATE_PLAY_STARTED:

                            // PAUSE sends the request and keeps the state; receiveRTSP sets PAUSED
                            // when the reply arrives.
                            if(event==RECEIVER_EVT_PAUSE) {
                                pauseRTSP();
                            } else if(event==RECEIVER_EVT_PLAY) {
                                // play already requested, waiting for the response
                            } else if(event==RECEIVER_EVT_ONPLAY) {
                                setState(RECEIVER_STATE_PLAY_LOOP);
                            } else if(event==RECEIVER_EVT_TEARDOWN_SET) {
                                teardownRTSP();
                                setState(RECEIVER_STATE_TEARDOWN);

                            }
                            break;
                        case RECEIVER_STATE_PLAY_LOOP:
                            // While streaming, event is ONPLAY, so another play() call sends PAUSE
                            // just as pause() does. The state becomes PAUSE, which has no case and
                            // keeps reading packets until the reply moves it to PAUSED.
                            if(event==RECEIVER_EVT_PLAY) {
                                pauseRTSP();
                                setState(RECEIVER_STATE_PAUSE);
                            } else if(event==RECEIVER_EVT_PAUSE) {
                                pauseRTSP();
                                setState(RECEIVER_STATE_PAUSE);
                            } else if(event==RECEIVER_EVT_TEARDOWN_SET) {
                                teardownRTSP();
                                setState(RECEIVER_STATE_TEARDOWN);
                            }
                            break;
                        case RECEIVER_STATE_PAUSED:
                            // Resuming goes back through PREPARED, which sends PLAY again without
                            // repeating the handshake.
                            if(event==RECEIVER_EVT_PLAY) {
                                setState(RECEIVER_STATE_PREPARED);
                            }
                            Thread.sleep(100);
                            continue;
                        // TEARDOWN moves straight to END, and END stops the loop, reports code
                        // RECEIVER_STATE_INIT, and then closes the socket after the loop.
                        case RECEIVER_STATE_TEARDOWN:
                            //do tear down
                            setState(RECEIVER_STATE_END);
                            continue;
                        case RECEIVER_STATE_END:
                            bRun = false;
                            sendMessage(RECEIVER_STATE_INIT, 6, null);
                            continue;
                    }

                    receiveRTSP();

                } catch(Exception e) {
                    e.printStackTrace();
                }

            }
            socketClose();

        }

    }



    /**
     * Called on the receiver thread for messages sent from the run loop, so a listener that
     * updates the UI must hand the work to the UI thread itself.
     */
    public interface ReceiverListener {
        public void msgReceived(final ReceiverMessage frameMsg);
    }
    /**
     * code holds a state constant on normal transitions, 3 on connection or server errors, and -7
     * on a read timeout.
     */
    public class ReceiverMessage {
        public int code;
        public String str;
    }







    /**
     * Until a decoder is set, receiveRTSP reads nothing and only sleeps.
     */
    public void setDecoder(ITXDecoder p_ITXDecoder) {
        mDecoder = p_ITXDecoder;
    }

    public BufferedReader getRTSPBufferedReader() {
        return RTSPBufferedReader;
    }

    public void setRTSPBufferedReader(BufferedReader p_RTSPBufferedReader) {
        RTSPBufferedReader = p_RTSPBufferedReader;
    }

    public BufferedWriter getRTSPBufferedWriter() {
        return RTSPBufferedWriter;
    }

    public void setRTSPBufferedWriter(BufferedWriter p_RTSPBufferedWriter) {
        RTSPBufferedWriter = p_RTSPBufferedWriter;
    }

    public BufferedInputStream getRTPInputStream() {
        return RTPInputStream;
    }

    /**
     * The runner reads through this field on every packet, so replacing it while the thread runs
     * changes the stream used for the next read.
     */
    public void setRTPInputStream(BufferedInputStream p_RTPInputStream) {
        RTPInputStream = p_RTPInputStream;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void setState(int p_state) {
        this.state = p_state;
    }

    public synchronized int getEvent() {
        return event;
    }


    /**
     * Private: events come only from play, pause, stop and receiveRTSP. A newer event replaces one
     * the loop has not yet handled.
     */
    private synchronized void setEvent(int p_Event) {
        this.event = p_Event;
    }

    /**
     * Called only just before or just after sendRTSP, which reads this value to choose the
     * request.
     */
    private synchronized void setRtspState(int p_RtspState) {
        this.rtspState = p_RtspState;
    }
}

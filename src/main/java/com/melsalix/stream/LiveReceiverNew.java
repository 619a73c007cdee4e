/*
 * Starts an RTSP session over plain TCP and receives its events through itself as both the RTSP
 * and the RTP listener. run wires a DvrRtspClient to a PlainTCP transport, registers this object,
 * and sends DESCRIBE to a fixed URI. Every callback body is empty, so responses, errors and RTP
 * packets are dropped. resourceList and port are set only after the describe call returns or
 * fails.
 */
package com.melsalix.stream;

import com.melsalix.stream.net.PlainTCP;
import com.melsalix.stream.rtp.RtpClient;
import com.melsalix.stream.rtp.RtpClientListener;
import com.melsalix.stream.rtp.RtpPacket;
import com.melsalix.stream.rtsp.Request;
import com.melsalix.stream.rtsp.Response;
import com.melsalix.stream.rtsp.RtspClient;
import com.melsalix.stream.rtsp.RtspClientListener;
import com.melsalix.stream.rtsp.client.DvrRtspClient;
import com.melsalix.util.ITX_SEED;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LiveReceiverNew implements RtpClientListener, RtspClientListener {

    /**
     * Fixed endpoint used by run for the DESCRIBE request; run takes no other target.
     */
    private final static String TARGET_URI = "rtsp://192.168.120.205:5554/live";
    
    private List<String>        resourceList;
    
    private int                 port;
    
    public void run() {
    
        DvrRtspClient rtspClient = new DvrRtspClient(); 
        PlainTCP plainTcp = new PlainTCP();
        
        // The transport and listener are set before describe so the request goes over this
        // connection and its events reach this object.
        rtspClient.setTransport(plainTcp);
        rtspClient.setClientListener(this);
        try {
            
            // Both URI parsing and the request can fail; either exception is printed, and run goes
            // on to set the fields.
            rtspClient.describe(new URI(TARGET_URI));
        } catch (IOException e) {
            
            e.printStackTrace();
        } catch (URISyntaxException e) {
        
            e.printStackTrace();
        }
        
        // The list is wrapped so single calls are synchronized; iterating over it still needs a
        // lock on the list.
        this.resourceList = Collections.synchronizedList(new LinkedList<String>());
        this.port = 0;
    }
    
    @Override
    public void response(final RtspClient client, final Request req, final Response resp) {
    
    }

    @Override
    public void EOFreceived(final RtspClient client, final String resource) {
    
    }

    @Override
    public void mediaDescriptor(final RtspClient client, final String mediaDescription) {
    
    }

    @Override
    public void generalError(final RtspClient client, final Throwable t) {
    
    }

    @Override
    public void requestFailed(final RtspClient client, final Request req, final Throwable t) {
    
    }

    @Override
    public void generalError(final RtpClient client, final Throwable t) {

    }

    @Override
    public void RTPExtensionReceived(final RtpClient client, final byte[] rtpExt) {
    
    }

    /**
     * Each packet batch with its raw bytes, length, payload type and seed arrives here and is
     * discarded.
     */
    @Override
    public void RTPPacketReceived(final RtpClient client, final List<RtpPacket> rtpPacketList, final byte[] rawRtp, final int packetLen, final Object packet, final int payLoadType, final ITX_SEED seed) {
    
    }

}

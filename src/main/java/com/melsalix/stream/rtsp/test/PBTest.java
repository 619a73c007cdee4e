/*
 * Runs a play, pause and resume cycle on top of the inherited SETUP/TEARDOWN flow. sessionSet
 * starts live play and attaches an RTP client whose batches come back to RTPPacketReceived.
 * response() then steps through a fixed order: the first successful PLAY is paused after 1 s, a
 * PAUSE reply resumes playback after 2 s, and a later successful PLAY is torn down after 5 s.
 * isFirst and the dvrClient saved in sessionSet carry state between these callbacks.
 */
package com.melsalix.stream.rtsp.test;

import com.melsalix.stream.rtp.RtpClient;
import com.melsalix.stream.rtp.RtpClientListener;
import com.melsalix.stream.rtp.RtpPacket;
import com.melsalix.stream.rtsp.Request;
import com.melsalix.stream.rtsp.Response;
import com.melsalix.stream.rtsp.RtspClient;
import com.melsalix.stream.rtsp.client.DvrRtpClient;
import com.melsalix.stream.rtsp.client.DvrRtspClient;
import com.melsalix.stream.rtsp.client.ItxRtpClient;
import com.melsalix.util.ITX_SEED;
import com.melsalix.util.icodecHeader.ITXCodecHeader;

import java.io.IOException;
import java.util.List;

public class PBTest extends SETUPandTEARDOWNTest implements RtpClientListener {
    DvrRtspClient dvrClient = null;
    private boolean isFirst = true;

    protected PBTest(String[] args) throws Exception {
        super(args);
    }

    public static void main(String[] args) throws Throwable {
        new PBTest(args).awaitEnd();
    }

    @Override
    public void response(RtspClient client, Request request, Response response) {
        try {
            super.response(client, request, response);
            if (request.getMethod() == Request.Method.PLAY && response.getStatusCode() == 200) {
                // isFirst separates the first successful PLAY from later ones: only the first
                // leads to PAUSE, and any later one leads to TEARDOWN.
                if (isFirst) {
                    isFirst = false;
                    Thread.sleep(1000);
                    client.pause();
                } else {

                    Thread.sleep(5000);
                    client.teardown();
                }
            }else if(request.getMethod() == Request.Method.PAUSE){
                Thread.sleep(2000);
                dvrClient.playback( 0, 0, 1, 1);
            }
        } catch (Throwable t) {
            generalError(client, t);
        }
    }

    @Override
    protected void sessionSet(RtspClient client) throws IOException {
        if (client instanceof DvrRtspClient) {
            dvrClient = (DvrRtspClient) client;

            // Mask 0x000f sets the low four bits. The mask, stream index 2 and I-frame-only are
            // all set before livePlay() is called.
            dvrClient.setVideoChannelMask(0x000f);

            dvrClient.setStreamIDX(2);

            dvrClient.setIFrameOnly(true);

            dvrClient.livePlay();

        } else {
            client.play();
        }
        // The inherited isDVR flag, not the instanceof check above, decides which RTP client
        // receives the interleaved data.
        if (isDVR) {
            DvrRtpClient rtp = new DvrRtpClient();
            client.setInterleaveListener(rtp);

            rtp.setClientListener(this);
        } else {
            ItxRtpClient rtp = new ItxRtpClient();
            client.setInterleaveListener(rtp);

            rtp.setClientListener(this);

        }
    }

    private int lastSequenceNum;

    @Override
    public void RTPPacketReceived(RtpClient client, List<RtpPacket> packets, byte[] data, int channel, Object header, int streamIndex, ITX_SEED seed) {
        if (channel == 1) {
            if (lastSequenceNum == 0) {
                return;
            }
            if (packets.get(0).getRtpHeader().getSN() == lastSequenceNum + 1) {
                return;

            }
        }
        // The last packet's sequence number is kept so that the next batch on channel 1 can be
        // compared with it.
        lastSequenceNum = packets.get(packets.size() - 1).getRtpHeader().getSN();
        if (header != null && header instanceof ITXCodecHeader) {
            ITXCodecHeader codecHeader = (ITXCodecHeader) header;

        }
    }

    @Override
    public void RTPExtensionReceived(RtpClient client, byte[] data) {
    }

    @Override
    public void generalError(RtpClient client, Throwable error) {
    }


}

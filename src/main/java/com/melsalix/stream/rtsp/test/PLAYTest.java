/*
 * Plays a stream for seven seconds, appends the RTP payloads to /tmp/rtsp_tmp, and extracts VA
 * metadata and events along the way. sessionSet starts play and attaches an RTP client. For
 * non-DVR streams, that client first receives the parameter sets taken from the RTSP client.
 * RTPPacketReceived tracks sequence numbers per codec channel id, parses SEI units into vaMeta and
 * writes each accepted payload. RTPExtensionReceived scans extension words into vaEvent.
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
import com.melsalix.util.ByteUtils;
import com.melsalix.util.ITX_SEED;
import com.melsalix.util.icodecHeader.ITXCodecHeader;
import com.melsalix.vca.VAEvent;
import com.melsalix.vca.VAMeta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PLAYTest extends SETUPandTEARDOWNTest implements RtpClientListener {

    protected PLAYTest(String[] args) throws Exception {
        super(args);
    }

    public static void main(String[] args) throws Throwable {
        new PLAYTest(args).awaitEnd();
    }

    @Override
    public void response(RtspClient client, Request request, Response response) {
        try {
            super.response(client, request, response);
            if (request.getMethod() == Request.Method.PLAY && response.getStatusCode() == 200) {
                Thread.sleep(7_000);
                client.teardown();
            }
        } catch (Throwable t) {
            generalError(client, t);
        }
    }

    @Override
    protected void sessionSet(RtspClient client) throws IOException {
        if (client instanceof DvrRtspClient) {
            DvrRtspClient dvrClient = (DvrRtspClient) client;
            // 0x00ff sets the low eight bits of the channel mask.
            dvrClient.setVideoChannelMask(0x00ff);
            dvrClient.setStreamIDX(2);
            dvrClient.setIFrameOnly(true);
            dvrClient.livePlay();

        } else {
            client.play();
        }
        if (isDVR) {
            DvrRtpClient rtp = new DvrRtpClient();
            client.setInterleaveListener(rtp);

            rtp.setClientListener(this);
        } else {
            ItxRtpClient rtp = new ItxRtpClient();
            // Both parameter-set pairs reach the RTP client before it is attached as interleave
            // listener.
            rtp.setSpsPps_b(client.getSDPsps(), client.getSDPpps());
            rtp.setSpsPps(client.getSequenceParameterSet(), client.getPictrureParameterSet());
            client.setInterleaveListener(rtp);

            rtp.setClientListener(this);
        }
    }

    /**
     * Holds one last sequence number per codec channel id, for ids 0 to 15. A value of 0 means
     * none has been stored, which the channel-1 check relies on.
     */
    private int[] lastSequenceNum = new int[16];

    @Override
    public void RTPPacketReceived(RtpClient client, List<RtpPacket> packets, byte[] data, int channel, Object header, int streamIndex, ITX_SEED seed) {
        ITXCodecHeader codecHeader = null;
        if (header != null && header instanceof ITXCodecHeader) {
            codecHeader = (ITXCodecHeader) header;
        }
        // Packets without an ITXCodecHeader count as id 0. Ids outside 0..15 are dropped before
        // any state changes.
        int index = 0;
        if (codecHeader != null) {
            index = codecHeader.getChannelId();
        }
        if (index < 0 || index >= lastSequenceNum.length) {
            return;
        }
        // On channel 1 a batch is kept only when its first sequence number directly follows the
        // stored one for this id, and it is skipped while none is stored. For example, a stored 41
        // accepts a batch starting at 42 and rejects one starting at 44.
        if (channel == 1) {
            if (lastSequenceNum[index] == 0) {
                return;
            }
            if (packets.get(0).getRtpHeader().getSN() != lastSequenceNum[index] + 1) {
                return;

            }
        }

        RtpPacket lastPacket = packets.get(packets.size() - 1);
        lastSequenceNum[index] = lastPacket.getRtpHeader().getSN();
        try {
            // SEI unit: sum the payload size, skip the 16-byte identifier, parse the rest as VA metadata
            if (data.length > 6 && data[4] == 6 && data[5] == 5) {
                byte[] aes = new byte[16];

                // Worked example: bytes 0xff, 0x05 at data[6..7] give L0 = 260 and leave i = 8,
                // the first byte after the size.
                int L0 = 0;
                int i = 6;
                do {
                    // Bytes are read unsigned, so a 0xff byte adds 255 and the size continues.
                    L0 += data[i] & 0xff;
                    i++;
                } while (i < data.length && (data[i - 1] & 0xff) == 0xff);

                // The 16 bytes after the size are read only if they fit inside data. Otherwise the
                // unit is written without parsing.
                if (i + aes.length <= data.length) {

                    System.arraycopy(data, i, aes, 0, aes.length);

                    int m = i + aes.length;
                    // n is the size left after the 16 identifier bytes. With L0 = 260 and i = 8, m
                    // = 24 and n = 244. If n is 0 or less, or the metadata would run past data,
                    // vaMeta is left unchanged.
                    int n = L0 - aes.length;
                    if (n > 0 && m + n <= data.length) {
                        byte[] metainfo = new byte[n];

                        System.arraycopy(data, m, metainfo, 0, n);

                        // Each parsed unit replaces vaMeta, so it holds only the latest metadata.
                        vaMeta = new VAMeta(metainfo);
                    }
                }
            }

            // Each accepted payload is appended whether or not metadata was found. An IOException
            // is printed and that packet is not retried.
            fo.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    VAEvent vaEvent;
    VAMeta vaMeta;
    /**
     * Opened when the object is built, so a failure to create the file makes the constructor
     * throw.
     */
    FileOutputStream fo = new FileOutputStream(new File("/tmp/rtsp_tmp"));
    private boolean isFirst = true;

    @Override
    public void RTPExtensionReceived(RtpClient client, byte[] data) {
        byte[] head = new byte[4];

        // Walk the extension in 4-byte words; type 0x16 starts a VA event of the given length
        for (int i = 0; i + head.length <= data.length; i += 4) {
            System.arraycopy(data, i, head, 0, head.length);
            if (head[0] == (byte) 0x16) {
                // Bytes 2 and 3 give the event length. Copying starts at the word itself, so that
                // length counts the 4-byte head. For example, a head at i = 8 with length 20
                // copies data[8..27].
                int len = ByteUtils.toShort(head, 2);
                if (len > 0 && len <= data.length - i) {
                    byte[] event = new byte[len];
                    System.arraycopy(data, i, event, 0, event.length);
                    // The scan keeps stepping by 4 rather than jumping past the event, and each
                    // match overwrites vaEvent. After the loop, vaEvent holds the last event
                    // found.
                    vaEvent = new VAEvent(event);

                }
            }
        }

    }

    @Override
    public void generalError(RtpClient client, Throwable error) {
    }


}

/*
 * Holds one received frame for the RTP path: its codec header, payload bytes, picture size, H.264
 * SPS and PPS, and the RTP header it came with. setHeader copies width and height from the header,
 * so calling setWidth or setHeight after it overrides those values. Calling setHeader again later
 * resets them to the header's values.
 */
package com.melsalix.stream;

import com.googlecode.mp4parser.h264.model.PictureParameterSet;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;
import com.melsalix.stream.rtp.RtpPacket;

/**
 * 
 * @brief RTP 패킷을 통해 만들어진 데이터
 */
public class ITXRTPData {

    /**
     * Typed by its full name from the util package, so it is a different class from the
     * ITXCodecHeader in this package.
     */
    private com.melsalix.util.icodecHeader.ITXCodecHeader header;

    private byte[]                       payload;

    private int                          width;

    private int                          height;

    private SeqParameterSet              sps;

    private PictureParameterSet          pps;

    private RtpPacket.RtpHeader          rtpHeader;

    public com.melsalix.util.icodecHeader.ITXCodecHeader getHeader() {
    
        return header;
    }

    /**
     * A null header throws NullPointerException when its width is read, before width and height
     * change.
     */
    public void setHeader(final com.melsalix.util.icodecHeader.ITXCodecHeader header) {
    
        this.header = header;
        this.width = header.getWidth();
        this.height = header.getHeight();
    }

    public byte[] getPayload() {
    
        return payload;
    }

    /**
     * Stores the caller's array as given, with no copy made here.
     */
    public void setPayload(final byte[] payload) {
    
        this.payload = payload;
    }

    public int getWidth() {
    
        return width;
    }

    public void setWidth(final int width) {
    
        this.width = width;
    }

    public int getHeight() {
    
        return height;
    }

    public void setHeight(final int height) {
    
        this.height = height;
    }

    public void setSps(final SeqParameterSet sps) {
    
        this.sps = sps;
    }

    public SeqParameterSet getSps() {
    
        return sps;
    }

    public PictureParameterSet getPps() {
    
        return pps;
    }

    public void setPps(final PictureParameterSet pps) {
    
        this.pps = pps;
    }

    public RtpPacket.RtpHeader getRtpHeader() {
    
        return rtpHeader;
    }

    public void setRtpHeader(final RtpPacket.RtpHeader rtpHeader) {
    
        this.rtpHeader = rtpHeader;
    }

}

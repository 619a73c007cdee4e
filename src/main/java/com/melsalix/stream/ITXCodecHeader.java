/*
 * Parses a fixed 24-byte video frame header into typed fields, either from a byte array at
 * absolute offsets or from a ByteBuffer read in order from its current position. Both parsers
 * split byte 2 into flags and a recording reason, then map the resolution code to a width and
 * height through a switch, and an unmatched code leaves both at 0. The byte-array parser also
 * keeps raw four-byte copies of the frame size, timestamp, gt buffer and reserved fields. The
 * ByteBuffer parser fills only the numeric fields and leaves those arrays zero-filled. printHeader
 * and toString render whatever was parsed.
 */
package com.melsalix.stream;

import com.melsalix.utils.ByteUtils;

import java.nio.ByteBuffer;

/**
 * 
 * @brief iTX DVR에서 사용되는 icodec 헤더
 */
public class ITXCodecHeader {

    private byte   channelId;  /*! 채널 */

    private byte   codecType;  /*! 0 : iCODEC */

    private byte   flags;      /*! 하위 2비트 */
    /**
     * Holds the upper six bits still in place, not shifted down, so a byte of 0x07 gives flags 3
     * and rec_reason 0x04; values with the top bit set cast to a negative byte.
     */
    private byte   rec_reason; /*! 상위 6비트 */

    private byte   version; /*! 버전 */

    /**
     * Raw bytes from offsets 4..7; only the byte-array parser replaces this zero-filled array.
     */
    private byte[] frame_Size = new byte[4]; /*! 프레임 사이즈 */
    /**
     * Decoded from the same four bytes as frame_Size, so the two describe one field.
     */
    private int    frameSize;
	
    private byte   frameType; /*! 0 - P 프레임 ,1 - I 프레임 */

    private byte   subSec;

    private byte   resolution; /*! 영상 해상도 */

    /**
     * Width and height are derived only from the resolution switch, and stay 0 when the code has
     * no case.
     */
    private int    width;
    private int    height;
    
    private byte   frameRate;
    
    private byte[] time_Stamp = new byte[4]; /*! 프레임 전송 시간 */
    /**
     * Stored as a long, but both parsers read only four bytes for it.
     */
    private long   timeStamp;
    
    private byte[] gt_buffer = new byte[4];
    /**
     * The byte-array parser decodes four bytes at offsets 16..19, while the ByteBuffer parser
     * reads eight bytes at offsets 16..23.
     */
    private long   gtBuffer;
    
    private byte[] reserved =  new byte[4];
    /**
     * Set only by the byte-array parser or by setReser; the ByteBuffer parser never touches it, so
     * it stays 0 there.
     */
    private long   reser;

    /**
     * icodec 헤더 객체를 반환한다.
     * @param data 버퍼
     * @return {@link ITXCodecHeader} 객체
     */
    public static ITXCodecHeader getITXHeader(byte[] data){
        
        // Reads offsets 0 through 23, so data must hold at least 24 bytes; a shorter array throws
        // an index exception from the indexing or from System.arraycopy, and a null array throws
        // NullPointerException at data[0].
        byte[]  tmp = new byte[4];
        
        ITXCodecHeader header = new ITXCodecHeader();
        
        header.channelId = data[0];
        
        header.codecType = data[1];
        
        // Keeps the low two bits, so 0x07 gives 3 and 0xfc gives 0.
        header.flags = (byte) (data[2] & 3);
        
        header.rec_reason = (byte) (data[2] & 0xfc);
        
        // Byte 3 is the version; the four-byte frame size follows at offset 4.
        header.version = data[3];
        
        // The same tmp array is reused for every four-byte field below, so each array field keeps
        // its own copy.
        System.arraycopy(data, 4, tmp, 0, tmp.length);
        // A copy is kept because tmp is later overwritten by the timestamp, gt buffer and reserved
        // copies.
        header.frame_Size = tmp.clone();
        
        header.frameSize = ByteUtils.toLInt(tmp, 0);
        
        // Bytes 8 to 11 are single-byte fields, so the next multi-byte field starts at offset 12.
        header.frameType = data[8];
        
        header.subSec = data[9];
        
        header.resolution = data[10];
        
        // Unknown codes fall through without a default, leaving width and height at 0; this table
        // has fewer codes than the ByteBuffer overload.
        switch(ByteUtils.unsignedByte(data[10])){
        
        // Codes such as 0x8d are above 127, so these cases match only because the switch works on
        // the 0-255 value from ByteUtils.unsignedByte and not on the signed byte.
        case 0x01:
            header.width      = 352;
            header.height     = 240;
            break;
        case 0x02:
            header.width      = 704;
            header.height     = 240;
            break;
        case 0x04:
            header.width      = 704;
            header.height     = 480;
            break;
        case 0x11:
            header.width      = 352;
            header.height     = 288;
            break;
        case 0x12:
            header.width      = 704;
            header.height     = 288;
            break;
        case 0x14:
            header.width      = 704;
            header.height     = 576;
            break;
        case 0x41:
            header.width      = 480;
            header.height     = 240;
            break;
        case 0x42:
            header.width      = 960;
            header.height     = 240;
            break;
        case 0x44:
            header.width      = 960;
            header.height     = 480;
            break;
        case 0x51:
            header.width      = 480;
            header.height     = 288;
            break;
        case 0x52:
            header.width      = 960;
            header.height     = 288;
            break;
        case 0x54:
            header.width      = 960;
            header.height     = 576;
            break;
        case 0x84:
            header.width      = 704;
            header.height     = 480;
            break;
        case 0x85:
            header.width      = 640;
            header.height     = 480;
            break;
        case 0x86:
            header.width      = 720;
            header.height     = 480;
            break;
        case 0x87:
            header.width      = 720;
            header.height     = 576;
            break;
        case 0x88:
            header.width      = 800;
            header.height     = 600;
            break;
        case 0x89:
            header.width      = 1024;
            header.height     = 768;
            break;
        case 0x8a:
            header.width      = 1280;
            header.height     = 1024;
            break;
        case 0x8b:
            header.width      = 1600;
            header.height     = 1200;
            break;
        case 0x8c:
            header.width      = 1280;
            header.height     = 720;
            break;
        case 0x8d:
            header.width      = 1920;
            header.height     = 1080;
            break;
        case 0x8e:
            header.width      = 640;
            header.height     = 352;
            break;
        case 0x8f:
            header.width      = 640;
            header.height     = 360;
            break;    
        case 0xa0:
            header.width      = 640;
            header.height     = 400;
            break;
        case 0xa1:
            header.width      = 800;
            header.height     = 450;
            break;
        case 0xa2:
            header.width      = 1440;
            header.height     = 900;
            break;
        case 0xa3:
            header.width      = 320;
            header.height     = 180;
            break;    
        case 0x94:
            header.width      = 704;
            header.height     = 576;
            break;
        case 0xc4:
            header.width      = 960;
            header.height     = 480;
            break;
        case 0xd4:
            header.width      = 960;
            header.height     = 576;
            break;
        case 0xe2:
            header.width      = 3840;
            header.height     = 2160;
            break;
        case 0xe5:
            header.width      = 1920;
            header.height     = 1536;
            break;
        }
        
        header.frameRate = data[11];
        
        System.arraycopy(data, 12, tmp, 0, tmp.length);
        // time_Stamp and gt_buffer below take copies of tmp, so each keeps its own four bytes.
        header.time_Stamp = tmp.clone();
        
        header.timeStamp = ByteUtils.toLLong(tmp, 0);
        
        System.arraycopy(data, 16, tmp, 0, tmp.length);
        
        header.gt_buffer = tmp.clone();
        header.gtBuffer = ByteUtils.toLLong(tmp, 0);

        System.arraycopy(data, 20, tmp, 0, tmp.length);
        
        // tmp is not used after this copy, so the array itself is stored without cloning.
        header.reserved = tmp;
        header.reser =  ByteUtils.toLLong(tmp, 0);
        
        return header; 
    }
    
    /**
     * Reads 24 bytes in order from the buffer's current position and leaves the position 24 bytes
     * further on; fewer than 24 remaining bytes throw BufferUnderflowException. Multi-byte values
     * follow the buffer's own byte order, and frame_Size, time_Stamp, gt_buffer and reserved stay
     * zero-filled.
     */
    public static ITXCodecHeader getITXHeader(ByteBuffer data) {
        
        ITXCodecHeader header = new ITXCodecHeader();
        
        header.channelId = data.get();
        
        header.codecType = data.get();
        
        // One byte holds both the flags and the recording reason, so it is read once and masked
        // twice.
        byte tmp = data.get();
        header.flags = (byte)(tmp & 3);
        
        header.rec_reason = (byte)(tmp & 0xfc);    
        
        header.version = data.get();
        
        header.frameSize = data.getInt();
        
        header.frameType = data.get();
        
        header.subSec = data.get();
        
        header.resolution = data.get();
        
        // This table has every code the byte-array version has plus more, such as 0xa4 to 0xac,
        // 0xe3, 0xe6 to 0xea and 0xf1 to 0xf7; 0xaa and 0xab both map to 2592x1944.
        switch(ByteUtils.unsignedByte(header.resolution)){
        case 0x01:
            header.width      = 352;
            header.height     = 240;
            break;
        case 0x02:
            header.width      = 704;
            header.height     = 240;
            break;
        case 0x04:
            header.width      = 704;
            header.height     = 480;
            break;
        case 0x11:
            header.width      = 352;
            header.height     = 288;
            break;
        case 0x12:
            header.width      = 704;
            header.height     = 288;
            break;
        case 0x14:
            header.width      = 704;
            header.height     = 576;
            break;
        case 0x41:
            header.width      = 480;
            header.height     = 240;
            break;
        case 0x42:
            header.width      = 960;
            header.height     = 240;
            break;
        case 0x44:
            header.width      = 960;
            header.height     = 480;
            break;
        case 0x51:
            header.width      = 480;
            header.height     = 288;
            break;
        case 0x52:
            header.width      = 960;
            header.height     = 288;
            break;
        case 0x54:
            header.width      = 960;
            header.height     = 576;
            break;
        case 0x84:
            header.width      = 704;
            header.height     = 480;
            break;
        case 0x85:
            header.width      = 640;
            header.height     = 480;
            break;
        case 0x86:
                header.width      = 720;
                header.height     = 480;
                break;
        case 0x87:
            header.width      = 720;
            header.height     = 576;
            break;
        case 0x88:
            header.width      = 800;
            header.height     = 600;
            break;
        case 0x89:
            header.width      = 1024;
            header.height     = 768;
            break;
        case 0x8a:
            header.width      = 1280;
            header.height     = 1024;
            break;
        case 0x8b:
            header.width      = 1600;
            header.height     = 1200;
            break;
        case 0x8c:
            header.width      = 1280;
            header.height     = 720;
            break;
        case 0x8d:
            header.width      = 1920;
            header.height     = 1080;
            break;
        case 0x8e:
            header.width      = 640;
            header.height     = 352;
            break;
        case 0x8f:
            header.width      = 640;
            header.height     = 360;
            break;    
        case 0xa0:
            header.width      = 640;
            header.height     = 400;
            break;
        case 0xa1:
            header.width      = 800;
            header.height     = 450;
            break;
        case 0xa2:
            header.width      = 1440;
            header.height     = 900;
            break;
        case 0xa3:
            header.width      = 320;
            header.height     = 180;
            break; 
        case 0xa4:
            header.width      = 2304;
            header.height     = 1296;
            break;  
        case 0xa5:
            header.width      = 2048;
            header.height     = 1536;
            break;
        case 0xa6:
            header.width      = 2560;
            header.height     = 1440;
            break;
        case 0xa7:
            header.width      = 2688;
            header.height     = 1512;
            break;
        case 0xa8:
            header.width      = 2560;
            header.height     = 1600;
            break;
        case 0xa9:
            header.width      = 2560;
            header.height     = 1920;
            break;
        case 0xaa:
            header.width      = 2592;
            header.height     = 1944;
            break;
        case 0xab:
            header.width      = 2592;
            header.height     = 1944;
            break;
        case 0xac:
            header.width      = 2992;
            header.height     = 1680;
            break;
        case 0x94:
            header.width      = 704;
            header.height     = 576;
            break;
        case 0xc4:
            header.width      = 960;
            header.height     = 480;
            break;
        case 0xd4:
            header.width      = 960;
            header.height     = 576;
            break;
        case 0xe2:
            header.width      = 3840;
            header.height     = 2160;
            break;
        case 0xe5:
            header.width      = 1920;
            header.height     = 1536;
            break;
        case 0xe6:
            header.width      = 1344;
            header.height     = 1520;
            break;
        case 0xe7:
            header.width      = 1296;
            header.height     = 1944;
            break;
        case 0xe8:
            header.width      = 1280;
            header.height     = 1440;
            break;
        case 0xe9:
            header.width      = 1024;
            header.height     = 1536;
            break;
        case 0xea:
            header.width      = 1280;
            header.height     = 960;
            break;
        case 0xf1:
            header.width      = 3000;
            header.height     = 3000;
            break;
        case 0xf2:
            header.width      = 2048;
            header.height     = 2048;
            break;
        case 0xf3:
            header.width      = 1280;
            header.height     = 1280;
            break;    
        case 0xf4:
            header.width      = 640;
            header.height     = 640;
            break; 
        case 0xf5:
            header.width      = 320;
            header.height     = 320;
            break;   
        case 0xf6:
            header.width      = 2560;
            header.height     = 1944;
            break; 
        case 0xf7:
            header.width      = 2560;
            header.height     = 1520;
            break;
        case 0xe3:
        	header.width      = 2592;
            header.height     = 1520;
            break;
        }
        
        // frameRate is read after resolution, which leaves the buffer at offset 12 for the
        // timestamp.
        header.frameRate = data.get();
        
        // getInt gives a signed int that widens to long with sign extension, so bytes that decode
        // to 0x80000000 store -2147483648 rather than 2147483648.
        header.timeStamp = data.getInt();
        
        // This eight-byte read takes up offsets 16..23, the span the byte-array parser splits into
        // the gt buffer and the reserved field, so reser is not set here.
        header.gtBuffer = data.getLong();
        
        return header;
    }
    
    public byte getChannelId() {
    
        return channelId;
    }

    public byte getCodecType() {
    
        return codecType;
    }

    public byte getFlags() {
    
        return flags;
    }

    public byte getVersion() {
    
        return version;
    }

    /**
     * Returns the stored array itself, so a change made by the caller shows in this header.
     */
    public byte[] getFrame_Size() {
    
        return frame_Size;
    }

    public int getFrameSize() {
    
        return frameSize;
    }

    public byte getFrameType() {
    
        return frameType;
    }

    public byte getSubSec() {
    
        return subSec;
    }

    public byte getResolution() {
    
        return resolution;
    }

    public int getWidth() {
    
        return width;
    }

    public int getHeight() {
    
        return height;
    }

    public byte getFrameRate() {
    
        return frameRate;
    }

    public byte[] getTime_Stamp() {
    
        return time_Stamp;
    }

    public long getTimeStamp() {
    
        return timeStamp;
    }

    public byte[] getGt_buffer() {
    
        return gt_buffer;
    }

    public byte[] getReserved() {
    
        return reserved;
    }

    /**
     * gtBuffer and reser have setters but no getters; their values come out only through
     * printHeader and toString.
     */
    public void setGtBuffer(final long gtBuffer) {
    
        this.gtBuffer = gtBuffer;
    }

    public void setReser(final long reser) {
    
        this.reser = reser;
    }

    /**
     * Writes the same fields as toString to standard output, except that resolution prints as a
     * signed decimal byte, so 0x8d shows as -115.
     */
    public void printHeader() {

        System.out
            .println("=============VFrame Header===============================");
        System.out.println("chanel Id :" + channelId);
        System.out
            .println("codec type :" + ((codecType == 0) ? "iCODEC" : "NONE"));
        System.out.println("flags :"
            + ((codecType == 1) ? "do not Show" : "start of recblock"));
        System.out.println("header version : " + version);
        System.out.println("frame size : " + frameSize);
        // Only 0 counts as a P-frame; every other frameType value prints as an I-frame.
        System.out
            .println("fram type : " + ((frameType == 0) ? "P-frame" : "I-frame"));
        System.out.println("subsec : " + subSec);
        System.out.println("resolution : " + resolution + " width : " + width
            + " height : " + height);
        System.out.println("frame rate : " + frameRate);
        System.out.println("timestame : " + timeStamp);
        System.out.println("gst_buffer : " + gtBuffer);
        System.out.println("reserved : " + reser);
        System.out
            .println("===========================================================");

    }

    @Override
    public String toString() {

        // Integer.toHexString widens the signed byte first, so resolution 0x14 prints as 0x14 but
        // 0x8d prints as 0xffffff8d.
        return "=============VFrame Header==============================="
            + "\n"
            + "chanel Id :"
            + channelId
            + "\n"
            + "codec type :"
            + ((codecType == 0) ? "iCODEC" : "NONE")
            + "\n"
            + "flags :"
            + ((codecType == 1) ? "do not Show" : "start of recblock")
            + "\n"
            + "header version : "
            + version
            + "\n"
            + "frame size : "
            + frameSize
            + "\n"
            + "fram type : "
            + ((frameType == 0) ? "P-frame" : "I-frame")
            + "\n"
            + "subsec : "
            + subSec
            + "\n"
            + "resolution : 0x"
            + Integer.toHexString(resolution)
            + " width : "
            + width
            + " height : "
            + height
            + "\n"
            + "frame rate : "
            + frameRate
            + "\n"
            + "timestame : "
            + timeStamp
            + "\n"
            + "gst_buffer : "
            + gtBuffer
            + "\n"
            + "reserved : "
            + reser
            + "\n"
            + "==========================================================="
            + "\n";
    }
}

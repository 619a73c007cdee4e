/*
 * Decodes a fixed 24-byte frame header buffer into typed fields, with getITXHeader as the single
 * entry point that builds and fills a new instance. It reads single bytes directly, splits byte 2
 * into flag bits and record-reason bits, and turns each four-byte group into a number through
 * ByteUtils.toLInt while keeping the raw bytes. The resolution code in byte 10 is mapped to width
 * and height by a switch. Getters then expose the parsed state, a few setters let callers override
 * values afterwards, and toString renders it as a labelled text block.
 */
package com.melsalix.util.icodecHeader;

import com.melsalix.util.ByteUtils;

public class ITXCodecHeader
{
  private byte channelId;
  private byte codecType;
  private byte flags;
  /**
   * Holds the upper six bits of byte 2 left in place, not shifted down, so a byte 0x0D gives flags
   * 1 and rec_reason 0x0C (12), not 3.
   */
  private byte rec_reason;
  private byte version;
  /**
   * Decoded from bytes 4 to 7 by ByteUtils.toLInt; the raw bytes are kept separately in
   * frame_Size.
   */
  private int frameSize;
  private byte frameType;
  /**
   * Byte 9 read as unsigned, so it always lies in 0 to 255.
   */
  private long subSec;
  /**
   * Byte 10 read as unsigned; normally one of the NF_RES_* codes, but any value 0 to 255 is stored
   * as is.
   */
  private int resolution;
  private int width;
  private int height;
  private byte frameRate;
  /**
   * Decoded from bytes 12 to 15; the raw bytes are kept in time_Stamp.
   */
  private long timeStamp;
  /**
   * Decoded from bytes 16 to 19; the raw bytes are kept in gt_buffer.
   */
  private long gtBuffer;
  /**
   * Decoded from bytes 20 to 23; the raw bytes are kept in reserved.
   */
  private long reser;
  /**
   * Never read from the buffer, so it stays null until setMac is called.
   */
  private String mac = null;
  /**
   * Never read from the buffer; it is a counter that callers maintain through setSequenceNum and
   * increaseSequenceNum, starting at 0.
   */
  private int sequenceNum;
  /**
   * Several codec constants share a value (0, 1 and 2 each appear twice), so a codec byte alone
   * cannot tell the paired names apart.
   */
  public static final int NF_CODEC_TYPE_ICODEC = 0;
  public static final int NF_CODEC_TYPE_URAW = 0;
  public static final int NF_CODEC_TYPE_H264 = 1;
  public static final int NF_CODEC_TYPE_ARAW = 1;
  public static final int NF_CODEC_TYPE_H264K = 2;
  public static final int NF_CODEC_TYPE_G723 = 2;
  public static final int NF_CODEC_TYPE_JPEG = 3;
  /**
   * Matches the highest bytes getITXHeader reads (20 to 23); a shorter buffer makes the indexing
   * or arraycopy throw ArrayIndexOutOfBoundsException.
   */
  public static final int LENGTH = 24;
  public static final int NF_FRAME_TYPE_P = 0;
  public static final int NF_FRAME_TYPE_I = 1;
  public static final int NF_FRAME_TYPE_NULL = 2;
  public static final int NF_FRAME_TYPE_START = 3;
  public static final int NF_FRAME_TYPE_END = 4;
  public static final int NF_FRAME_TYPE_RI = 5;
  public static final int NF_FRAME_TYPE_ENDDATA = 8;
  public static final int NF_FRAME_TYPE_STARTDATA = 9;
  public static final int NF_FRAME_TYPE_AUDIO = 10;
  public static final int NF_FRAME_TYPE_OVERLAP = 14;
  /**
   * getITXHeader switches on numeric literals rather than these constants, so a new code needs a
   * matching case there. Codes without a case, such as 0, 144, 146 and 147, leave width and height
   * at 0.
   */
  public static final int NF_RES_NTSC_NONE = 0;
  public static final int NF_RES_NTSC_CIF = 1;
  public static final int NF_RES_NTSC_2CIF = 2;
  public static final int NF_RES_NTSC_4CIF = 4;
  public static final int NF_RES_PAL_CIF = 17;
  public static final int NF_RES_PAL_2CIF = 18;
  public static final int NF_RES_PAL_4CIF = 20;
  public static final int NF_RES_NTSC_4CIFP = 132;
  public static final int NF_RES_640x480 = 133;
  public static final int NF_RES_720x480 = 134;
  public static final int NF_RES_720x576 = 135;
  public static final int NF_RES_800x600 = 136;
  public static final int NF_RES_1024x768 = 137;
  public static final int NF_RES_1280x1024 = 138;
  public static final int NF_RES_1600x1200 = 139;
  public static final int NF_RES_1280x720 = 140;
  public static final int NF_RES_1920x1080 = 141;
  public static final int NF_RES_640x352 = 142;
  public static final int NF_RES_640x360 = 143;
  public static final int NF_RES_640x360I = 144;
  public static final int NF_RES_PAL_4CIFP = 148;
  public static final int NF_RES_1280x720I = 146;
  public static final int NF_RES_1920x1980I = 147;
  public static final int NF_RES_960H_NTSC_CIF = 65;
  public static final int NF_RES_960H_NTSC_2CIF = 66;
  public static final int NF_RES_960H_NTSC_4CIFP = 196;
  public static final int NF_RES_960H_NTSC_4CIF = 68;
  public static final int NF_RES_960H_PAL_CIF = 81;
  public static final int NF_RES_960H_PAL_2CIF = 82;
  public static final int NF_RES_960H_PAL_4CIFP = 212;
  public static final int NF_RES_960H_PAL_4CIF = 84;
  public static final int NF_RES_640x400 = 160;
  public static final int NF_RES_800x450 = 161;
  public static final int NF_RES_1440x900 = 162;
  public static final int NF_RES_320x180 = 163;
  public static final int NF_RES_2304x1296 = 164;
  public static final int NF_RES_2048x1536 = 165;
  public static final int NF_RES_2560x1440 = 166;
  public static final int NF_RES_2688x1512 = 167;
  public static final int NF_RES_2560x1600 = 168;
  public static final int NF_RES_2560X1920 = 169;
  public static final int NF_RES_2592x1920 = 170;
  public static final int NF_RES_2592x1944 = 171;
  public static final int NF_RES_2992x1680 = 172;
  public static final int NF_RES_3000x3000 = 241;
  public static final int NF_RES_2048x2048 = 242;
  public static final int NF_RES_1280x1280 = 243;
  public static final int NF_RES_640x640 = 244;
  public static final int NF_RES_320x320 =245;
  public static final int NF_RES_3840x2160 = 226;
  public static final int NF_RES_2592x1520 = 227;
	public static final int NF_RES_1920x1536 = 229;
	public static final int NF_RES_1344x1520 = 230;
	public static final int NF_RES_1296x1944 = 231;
	public static final int NF_RES_1280x1440 = 232;
	public static final int NF_RES_1024x1536 = 233;
	public static final int NF_RES_1280x960 = 234;
  
  
  /**
   * Replaced by new arrays in getITXHeader; the getters hand out these arrays themselves, so a
   * caller that writes into one changes the header's stored bytes.
   */
  private byte[] frame_Size = new byte[4];
  
  private byte[] time_Stamp = new byte[4];
  private byte[] gt_buffer = new byte[4];
  private byte[] reserved = new byte[4];
  

  public String getMac()
  {
    return this.mac;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public byte getRec_reason() {
    return this.rec_reason;
  }

  public int getSequenceNum() {
    return this.sequenceNum;
  }

  public void setSequenceNum(int sequenceNum) {
    this.sequenceNum = sequenceNum;
  }

  /**
   * Plain increment; past Integer.MAX_VALUE it wraps to a negative number.
   */
  public void increaseSequenceNum() {
    this.sequenceNum += 1;
  }

  public byte getChannelId()
  {
    return this.channelId;
  }

  public byte getCodecType() {
    return this.codecType;
  }

  public byte getFlags() {
    return this.flags;
  }

  public byte getVersion() {
    return this.version;
  }

  public byte[] getFrame_Size() {
    return this.frame_Size;
  }

  public int getFrameSize() {
    return this.frameSize;
  }

  public byte getFrameType() {
    return this.frameType;
  }

  public long getSubSec() {
    return this.subSec;
  }

  public int getResolution() {
    return this.resolution;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  public byte getFrameRate() {
    return this.frameRate;
  }

  public byte[] getTime_Stamp() {
    return this.time_Stamp;
  }

  public long getTimeStamp() {
    return this.timeStamp;
  }

  public byte[] getGt_buffer() {
    return this.gt_buffer;
  }

  public long getReserved() {
    return this.reser;
  }

  /**
   * Changes only the decoded value; gt_buffer keeps the parsed bytes, so getGt_buffer and toString
   * can disagree afterwards.
   */
  public void setGtBuffer(long gt) {
    this.gtBuffer = gt;
  }

  /**
   * Like setGtBuffer, this leaves the raw reserved bytes untouched and only alters the value that
   * getReserved and toString report.
   */
  public void setReser(long reser) {
    this.reser = reser;
  }

  /**
   * Requires a non-null buffer whose header starts at index 0 and that holds at least LENGTH
   * bytes. Each call returns a new instance and never changes buf.
   */
  public static ITXCodecHeader getITXHeader(byte[] buf)
  {
    ITXCodecHeader header = new ITXCodecHeader();
    header.channelId = buf[0];
    header.codecType = buf[1];
    // low two bits are the flags, the rest is the record reason
    header.flags = ((byte) (buf[2] & 0x3));
    // For example, byte 0xFD gives flags 0x01 and rec_reason (byte) 0xFC, which is -4 as a signed
    // byte.
    header.rec_reason = ((byte) (buf[2] & 0xFC));
    header.version = buf[3];
    byte[] sSize = new byte[4];
    // Copying into a new array means the header does not share memory with buf, so the caller may
    // reuse buf for the next frame.
    System.arraycopy(buf, 4, sSize, 0, sSize.length);
    header.frame_Size = sSize;
    header.frameSize = ByteUtils.toLInt(sSize, 0);
    header.frameType = buf[8];
    // Masking with 0xFF reads the byte as unsigned, so byte 0xC8 becomes 200 rather than -56.
    header.subSec = (buf[9] & 0xFF);
    header.resolution = (buf[10] & 0xFF);
    // map the resolution code to frame dimensions; unknown codes leave them unset
    switch (ByteUtils.unsignedByte(buf[10])) {
    case 233:
      header.width = 1024;
      header.height = 1536;
      break;
    case 234:
      header.width = 1280;
      header.height = 960;
      break;
    case 231:
      header.width = 1296;
      header.height = 1944;
      break;
    case 232:
      header.width = 1280;
      header.height = 1440;
      break;
    case 230:
      header.width = 1344;
      header.height = 1520;
      break;
    case 229:
      header.width = 1920;
      header.height = 1536;
      break;
    case 139:
      header.width = 1600;
      header.height = 1200;
      break;
    case 17:
      header.width = 352;
      header.height = 288;
      break;
    case 18:
      header.width = 704;
      header.height = 288;
      break;
    case 65:
      header.width = 480;
      header.height = 240;
      break;
    case 66:
      header.width = 960;
      header.height = 240;
      break;
    case 81:
      header.width = 480;
      header.height = 288;
      break;
    case 82:
      header.width = 960;
      header.height = 288;
      break;
    case 1:
      header.width = 352;
      header.height = 240;
      break;
    case 2:
      header.width = 704;
      header.height = 240;
      break;
    case 140:
      header.width = 1280;
      header.height = 720;
      break;
    case 141:
      header.width = 1920;
      header.height = 1080;
      break;
    case 20:
      header.width = 704;
      header.height = 576;
      break;
    case 4:
      header.width = 704;
      header.height = 480;
      break;
    case 84:
      header.width = 960;
      header.height = 576;
      break;
    case 68:
      header.width = 960;
      header.height = 480;
      break;
    case 135:
      header.width = 720;
      header.height = 576;
      break;
    case 134:
      header.width = 720;
      header.height = 480;
      break;
    case 133:
      header.width = 640;
      header.height = 480;
      break;
    case 148:
      header.width = 704;
      header.height = 576;
      break;
    case 196:
      header.width = 960;
      header.height = 480;
      break;
    case 212:
      header.width = 960;
      header.height = 576;
      break;
    case 136:
      header.width = 800;
      header.height = 600;
      break;
    case 137:
      header.width = 1024;
      header.height = 768;
      break;
    case 138:
      header.width = 1280;
      header.height = 1024;
      break;
    case 132:
      header.width = 704;
      header.height = 480;
      break;
    case 142:
      header.width = 640;
      header.height = 352;
      break;
    case 243:
      header.width = 1280;
      header.height = 1280;
      break;
    case 242:
      header.width = 2048;
      header.height = 2048;
      break;
    case 241:
      header.width = 3000;
      header.height = 3000;
      break;
    case 244:
      header.width = 640;
      header.height = 640;
      break;
    case 245:
      header.width = 320;
      header.height = 320;
      break;
    case 143:
      header.width = 640;
      header.height = 360;
      break;
    case 160:
      header.width = 640;
      header.height = 400;
      break;
    case 161:
      header.width = 800;
      header.height = 450;
      break;
    case 162:
      header.width = 1440;
      header.height = 900;
      break;
    case 163:
      header.width = 320;
      header.height = 180;
      break;
    case 164:
      header.width = 2304;
      header.height = 1296;
      break;
    case 165:
      header.width = 2048;
      header.height = 1536;
      break;
    case 166:
      header.width = 2560;
      header.height = 1440;
      break;
    case 167:
      header.width = 2688;
      header.height = 1512;
      break;
    case 168:
      header.width = 2560;
      header.height = 1600;
      break;
    case 169:
      header.width = 2560;
      header.height = 1920;
      break;
    case 170:
      header.width = 2592;
      header.height = 1944;
      break;
    case 171:
      header.width = 2592;
      header.height = 1944;
      break;
    case 172:
      header.width = 2992;
      header.height = 1680;
      break;
    case 226:
      header.width = 3840;
      header.height = 2160;
      break;
    case 227:
      header.width = 2592;
      header.height = 1520;
      break;
    // Width and height keep their default 0 for an unlisted code, since the instance was just
    // created.
    default:
      break;
    }

    // Stored as a signed byte, so a rate byte above 127 reads back negative.
    header.frameRate = buf[11];
    
    // A new array is allocated before each copy; reusing the old one would overwrite the bytes
    // already stored in frame_Size or time_Stamp.
    sSize = new byte[4];
    System.arraycopy(buf, 12, sSize, 0, sSize.length);
    header.time_Stamp = sSize;
    header.timeStamp = ByteUtils.toLInt(sSize, 0);

    sSize = new byte[4];
    System.arraycopy(buf, 16, sSize, 0, sSize.length);
    header.gt_buffer = sSize;
    header.gtBuffer = ByteUtils.toLInt(sSize, 0);
    
    sSize = new byte[4];
    System.arraycopy(buf, 20, sSize, 0, sSize.length);
    header.reserved = sSize;
    header.reser = ByteUtils.toLInt(sSize, 0);
    

    return header;
  }

  @Override
  public String toString() {
    StringBuffer codecInfo = new StringBuffer().append("=============VFrame Header===============================\n");
    codecInfo.append("chanel Id :" + this.channelId + "\n");
    // Codec 0 is printed with a text prefix, and every other value as "NONE" followed by the
    // number.
    codecInfo.append("codec type :" + (this.codecType==0 ? "iCODEC-":"NONE") + this.codecType + "\n");
    codecInfo.append("flags :" + (this.codecType==1 ? "do not Show":"start of recblock") + "\n");
    codecInfo.append("header version : " + this.version + "\n");
    codecInfo.append("frame size : " + this.frameSize + "\n");
    codecInfo.append("fram type : " + (this.frameType == 0 ? "P-frame" : "I-frame") + "\n");
    codecInfo.append("subsec : " + this.subSec + "\n");
    codecInfo.append("resolution : " + this.resolution + " width : " + this.width + " height : " + this.height + "\n");
    codecInfo.append("frame rate : " + this.frameRate + "\n");
    codecInfo.append("timestame : " + this.timeStamp+ "\n");
    codecInfo.append("gst_buffer : " + this.gtBuffer + "\n");
    // Only the low byte of reser is printed, cast to a signed byte, so a reser of 0x1FF prints -1.
    codecInfo.append("reserved : " + (byte) (this.reser & 0xFF) + "\n");
    codecInfo.append("===========================================================\n");
    return codecInfo.toString();
  }

  public void printHeader()
  {
	
  }
}

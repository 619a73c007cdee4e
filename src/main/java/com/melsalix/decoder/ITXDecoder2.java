package com.melsalix.decoder;

import android.graphics.Bitmap;
import android.util.Log;

import com.melsalix.android.PlayerListener;
import com.melsalix.stream.ITXRTPData;
import com.melsalix.util.MovingAverage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ITXDecoder2 implements Runnable {

    static final String name = "ITXDecoder2";
    /**
     * Created once in the constructor; a Java Thread can be started only once, so startDecode
     * works once per instance.
     */
    Thread thread;

    private static final int DEFAULT_INPUT_QUEUE_SIZE = 20;
    private static final int DEFAULT_INPUT_QUEUE_SIZE_BUFFER = 2;
    /**
     * Static and mutable, so useDefaultQueue and setQueueSizeToStart change the startup backlog
     * for every instance of this class, not just the caller's.
     */
    private static int DEFAULT_INPUT_QUEUE_SIZE_TO_START = 10;
    private static final int DEFAULT_OUTPUT_QUEUE_SIZE = 2;

    private boolean isRunning = true;

    public BlockingQueue <byte[]> output_queue_bytearray = null;
    public BlockingQueue <BitmapData> output_queue_bmdata = null;

    public BlockingQueue <ITXRTPData> input_queue = null;
    /**
     * Allocated only in makeDecoderObj, so it stays null until some channel's codec is first
     * initialised.
     */
    BitmapData[] bmdata_array;

    private int[] itxDecoderIndex;
    private ByteBuffer bytebuffer;
    private byte[] payload;


    private boolean doProcess = false;
    private int[] init_codec;

    private byte frameType;
    private byte codecType;
    private boolean[] skipframe;

    /**
     * Holds the last reserved header value as a signed byte widened to long; run compares the next
     * P frame's reserved value against this plus one.
     */
    private long[] gop;
    private int nCh;
    private int chId;

    private boolean yuvTOrgb;

    private int skipRate = 1;
    private int frameCnt = 0;
    private int frameCntDecoded = 0;

    private int current_view_cnt;

    private long lastSystemtime;
    private MovingAverage movingAverageDecode;

    private PlayerListener playerListener = null;

    public static final boolean USE_BMDATA_POOL = false;

    public PlayerListener getPlayerListener() {
        return playerListener;
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }


    public ITXDecoder2() {
        this(1);
    }

    /**
     * Every per-channel array gets length nCh; channel ids from headers must lie in 0..nCh-1 or
     * run rejects the frame.
     */
    public ITXDecoder2(int nCh) {
        this.nCh = nCh;
        this.current_view_cnt = this.nCh;

        itxDecoderIndex = new int[nCh];
        init_codec = new int[nCh];
        skipframe = new boolean[nCh];
        gop = new long[nCh];
        yuvTOrgb = true;

        for (int i = 0; i < nCh; i++) {
            init_codec[i] = 0;
            skipframe[i] = false;
            gop[i] = 0;
        }
        thread = new Thread(this, name);
        thread.setPriority(Thread.MAX_PRIORITY);

        this.movingAverageDecode = new MovingAverage(20);

    }

    /**
     * Each call replaces the whole bmdata_array, so a codec change on any one channel discards the
     * cached BitmapData of every channel.
     */
    private void makeDecoderObj(byte codecType, int chId) {
        itxDecoderIndex[chId] = ITXNative.itxDecodeInit2(codecType, chId);
        bmdata_array = new BitmapData[nCh];
    }


    /**
     * Resetting init_codec to 0 makes run call makeDecoderObj again for the next frame whose codec
     * type differs from 0.
     */
    public void destroyDecoderObject() {
        for (int i = 0; i < nCh; i++) {
            itxDecoderIndex[i] = ITXNative.itxDecodeDelete2(i);
        }
        for (int i = 0; i < nCh; i++) {
            init_codec[i] = 0;
        }
    }

    public void startDecode() {
        thread.start();
    }

    /**
     * isRunning is cleared first so the loop exits; the interrupt wakes a thread blocked in
     * input_queue.take() or output_queue_bmdata.put().
     */
    public void stopDecode() {
        isRunning = false;

        if(this.thread != null)
        {
            try
            {
                this.thread.interrupt();

                this.thread = null;

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * createNewFile followed by FileOutputStream truncates any existing file; I/O errors are
     * printed and swallowed.
     */
    private void saveBytesToPath(byte[] data, String path, int bufferSize) {
        File file = null;
        FileOutputStream fileStream = null;
        BufferedOutputStream bufferedStream = null;

        try {
            file = new File(path);
            file.createNewFile();

            fileStream = new FileOutputStream(file);
            bufferedStream = new BufferedOutputStream(fileStream, bufferSize);

            bufferedStream.write(data);
            bufferedStream.flush();

            bufferedStream.close();
            fileStream.close();
        }  catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compresses to JPEG at quality 100; exceptions are printed, not rethrown.
     */
    public static void saveFrameToPath(Bitmap bitmaps,String path) {
        File file = null;
        FileOutputStream fileStream = null;
        BufferedOutputStream bufferedStream = null;

        try {
            file = new File(path);
            file.createNewFile();

            fileStream = new FileOutputStream(file);
            bufferedStream = new BufferedOutputStream(fileStream, 8192);

            bitmaps.compress(Bitmap.CompressFormat.JPEG, 100, bufferedStream);
            bufferedStream.flush();

            bufferedStream.close();
            fileStream.close();
        }  catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void SetFishEyePosition(float x, float y, float z) {
        ITXNative.itxSetFishEyeSetPosition(x, y, z);
    }


    /**
     * Each pass gates on the backlog, takes one item, then either records SPS data or decodes a
     * frame and publishes the result.
     */
    public void run() {
        ITXRTPData itxrtpData = null;
        Log.e(this.getClass().getSimpleName(), "Start Live View...");
        int ret = 0;
        while (this.isRunning) {
            try {
                if(this.input_queue != null) {
                    // Decoding starts only once the queue holds the start threshold and pauses
                    // when it drains, e.g. with a threshold of 10 it waits for 10 buffered items;
                    // with 0 the first check always passes.
                    int size = this.input_queue.size();
                    if (doProcess == false	&& size >= DEFAULT_INPUT_QUEUE_SIZE_TO_START) {
                        doProcess = true;
                    } else if (size == 0) {
                        doProcess = false;
                    }
                }
                if(doProcess == false) {
                    continue;
                }
                itxrtpData = input_queue.take();
            } catch (Exception e) {
            } if(itxrtpData == null) {
                continue;
            }  try {

                // No decode happens on this branch: it only stores the payload, forces frameType
                // to 1 and chId to 0. For example, frame_mbs_only_flag true,
                // pic_height_in_map_units_minus1 67 and zero crops give a height of 68; with the
                // flag false the same values give 136.
                if(itxrtpData.getHeader() == null) { // In case for SPS / PPS.
                    this.payload = itxrtpData.getPayload();
                    frameType = 1;
                    int m_nframe_width_in_mbs = itxrtpData.getSps().pic_width_in_mbs_minus1 + 1;
                    boolean m_bframe_mbs_only_flag = itxrtpData.getSps().frame_mbs_only_flag;
                    int mFrameHeight = (2 - (m_bframe_mbs_only_flag ? 1 : 0)) * (itxrtpData.getSps().pic_height_in_map_units_minus1 + 1) - itxrtpData.getSps().frame_crop_top_offset - itxrtpData.getSps().frame_crop_bottom_offset;
                    this.chId = 0;

                // Frame types: 1 = I frame, 0 = P frame, 5 = handled as I frame.
                } else if(itxrtpData.getHeader().getFrameType() == 1 || itxrtpData.getHeader().getFrameType() == 0 || itxrtpData.getHeader().getFrameType() == 5) {

                    this.frameType = itxrtpData.getHeader().getFrameType();
                    this.codecType = itxrtpData.getHeader().getCodecType();
                    int mFramewidth = itxrtpData.getHeader().getWidth();
                    int mFrameHeight = itxrtpData.getHeader().getHeight();
                    this.chId = itxrtpData.getHeader().getChannelId();
                    this.payload = itxrtpData.getPayload();

                    // Rejects out-of-range channels before they index the per-channel arrays; zero
                    // sizes pass here and are replaced with defaults below.
                    if (this.chId < 0 || this.chId >= this.nCh || mFramewidth < 0 || mFrameHeight < 0) {
                        Log.e("ITXDecoder2", "Invalid channel or frame size in Icodec Header " + itxrtpData.getHeader().toString());
                        continue;
                    }

                    // P frames of 4K (3840x2160 or larger) streams are not decoded.
                    if(mFramewidth < 3840 || mFrameHeight < 2160 || frameType != 0) {
                        if(this.frameType == 0) {
                            // Both sides are cut to a signed byte so the counter wraps, e.g. a
                            // stored 127 plus one gives (byte)128 = -128, which matches a reserved
                            // value of 0x80. A mismatch marks the channel so its P frames are
                            // skipped.
                            if ((byte) (gop[this.chId] + 1) != (byte) (itxrtpData.getHeader().getReserved() & 0xFF)) { // 다음 Reserved 값 Check.
                                this.skipframe[this.chId] = true;
                            } else {
                                // Reserve Check.
                                gop[this.chId] = (byte) (itxrtpData.getHeader().getReserved() & 0xFF);
                            }
                        } else {
                            //Reset Value
                            gop[this.chId] = (byte) (itxrtpData.getHeader().getReserved() & 0xFF);
                            // A non-P frame restarts the counter from its own reserved value and
                            // clears the skip state.
                            this.skipframe[this.chId] = false;
                        }
                        // P frames whose codec type is 2 fall through here and are never decoded.
                        if ((itxrtpData.getHeader().getCodecType() != 2) || (itxrtpData.getHeader().getFrameType() != 0)) {
                            // Re-initialises the native decoder only when the channel's codec type
                            // changes; init_codec starts at 0.
                            if (this.init_codec[this.chId] != this.codecType) {
                                makeDecoderObj(this.codecType, this.chId);
                                this.init_codec[this.chId] = this.codecType;
                            }
                            byte[] sps = ITXSpsPps.get_sps_from_icodec(itxrtpData.getHeader());
                            byte[] pps = ITXSpsPps.get_pps_from_icodec(itxrtpData.getHeader());

                            // Prepend sps and pps to the payload.
                            if (sps != null) {
                                // A leading 0xFF byte is treated as an invalid parameter set and
                                // the whole frame is dropped.
                                if (sps[0] == (byte) 0xFF) {
                                    Log.e("ITXDecoder2", "sps is needed, but Invalid sps because of Icodec Header " + itxrtpData.getHeader().toString());
                                    continue;
                                }
                                // Copies the SPS and then the current payload, so the result is
                                // sps followed by payload.
                                byte[] new_sps = new byte[payload.length + sps.length];
                                int src_pos = 0;
                                int dest_pos = 0;
                                if (sps.length > 0) {
                                    System.arraycopy(sps, src_pos, new_sps, dest_pos, sps.length);
                                    dest_pos += sps.length;
                                }
                                System.arraycopy(payload, src_pos, new_sps, dest_pos, payload.length);
                                payload = new_sps;
                            }

                            if (pps != null) {
                                if (pps[0] == (byte) 0xFF) {
                                    Log.e("ITXDecoder2", "pps is needed, but Invalid sps because of Icodec Header " + itxrtpData.getHeader().toString());
                                    continue;
                                }
                                // Copies PPS ahead of a payload that may already start with the
                                // SPS, giving pps, sps, payload order.
                                byte[] new_sps_pps = new byte[payload.length + pps.length];
                                int src_pos = 0;
                                int dest_pos = 0;
                                if (pps.length > 0) {
                                    System.arraycopy(pps, src_pos, new_sps_pps, dest_pos, pps.length);
                                    dest_pos += pps.length;
                                }
                                System.arraycopy(payload, src_pos, new_sps_pps, dest_pos, payload.length);
                                payload = new_sps_pps;
                            }

                            // A zero width or height in the header falls back to 320x180 for
                            // bitmap allocation and the decode call.
                            if (mFramewidth == 0) {
                                mFramewidth = 320;
                            }
                            if (mFrameHeight == 0) {
                                mFrameHeight = 180;
                            }
                            // When Fisheye Out width and height changed.
                            if(this.bmdata_array[this.chId] == null || (this.bmdata_array[this.chId].getIsFishEye() == true && (this.bmdata_array[this.chId].getBitmap().getWidth() != ITXNative.getFishEyeOutWidth() || this.bmdata_array[this.chId].getBitmap().getHeight() != ITXNative.getFishEyeOutHeight()))) {
                                Log.d("LiveView", "Create Bitmap data");
                                this.bmdata_array[this.chId] = new BitmapData(ITXNative.getFishEyeOutWidth(), ITXNative.getFishEyeOutHeight(), 32);
                            } else if (this.bmdata_array[this.chId].getIsFishEye() == false && (this.bmdata_array[this.chId] == null || this.bmdata_array[this.chId].getBitmap().getWidth() != mFramewidth || this.bmdata_array[this.chId].getBitmap().getHeight() != mFrameHeight)) {
                                Log.d("LiveView", "Create Bitmap data");
                                this.bmdata_array[this.chId] = new BitmapData(mFramewidth, mFrameHeight, 32);
                            }


                            if (this.frameType == 5) { // Handled as an I frame.
                                frameType = 1;
                            }

                            // The first frame always renders; after that only every skipRate-th
                            // count does. For example, skipRate 3 renders counts 0, 3 and 6; with
                            // skipRate 0, frames after the first do not render.
                            boolean render = true;
                            if (this.frameCnt > 0)
                            {
                                // Skip Frame
                                render = (this.skipRate > 0 && this.frameCnt % this.skipRate == 0) ? true : false;
                            }
                            this.frameCnt ++;

                            // If skipframe is true and current frame is a P frame, just skip frame.
                            if(skipframe[this.chId] == true && frameType == 0) {
                                // ret survives across passes, so this -1 ensures a skipped P frame
                                // is not treated as a result of an earlier decode.
                                ret = -1;
                            }
                            if (yuvTOrgb) {
                                if((frameType == 1) || (!skipframe[this.chId])) {
                                    skipframe[this.chId] = false;

                                    if(bmdata_array[this.chId].getIsFishEye())
                                    {
                                        ret = ITXNative.itxDecodeToFishEyeBitmap(bmdata_array[this.chId].getBitmap(), this.payload, mFramewidth, mFrameHeight, frameType, this.codecType, this.chId, render);
                                        // The header is rewritten with the fish-eye output size so
                                        // consumers see the bitmap's real dimensions.
                                        itxrtpData.getHeader().setHeight(ITXNative.getFishEyeOutHeight());
                                        itxrtpData.getHeader().setWidth(ITXNative.getFishEyeOutWidth());
                                    }
                                    else {
                                        ret = ITXNative.itxDecodeToBitmap(bmdata_array[this.chId].getBitmap(), payload, mFramewidth, mFrameHeight, frameType, this.codecType, this.chId, render);
                                    }
                                }
                            } else {
                                // A new direct buffer sized width*height*3/2 is allocated on every
                                // frame, e.g. 320x180 gives 86400 bytes; this replaces any buffer
                                // set through setByteBuffer.
                                this.bytebuffer = ByteBuffer.allocateDirect((mFramewidth * mFrameHeight * 3) / 2);
                                if(skipframe[this.chId] == false) {
                                    ret = ITXNative.itxDecodeToByteBuffer(bytebuffer, payload, mFramewidth, mFrameHeight, frameType, this.codecType, this.chId);
                                }
                            }

                            // The same per-channel BitmapData instance is enqueued each time. put
                            // blocks while the output queue is full, which throttles decoding to
                            // the consumer's pace.
                            if (ret > 0 && skipframe[this.chId] == false) {
                                this.bmdata_array[this.chId].setItxHeader(itxrtpData.getHeader());
                                this.bmdata_array[this.chId].setRtpHeader(itxrtpData.getRtpHeader());
                                this.bmdata_array[this.chId].setToDraw(true);
                                output_queue_bmdata.put(this.bmdata_array[this.chId]);
                                this.frameCntDecoded ++;
                            } else if (ret == 0) { //sps, pps
                                this.bmdata_array[chId].setItxHeader(itxrtpData.getHeader());
                                this.bmdata_array[chId].setRtpHeader(itxrtpData.getRtpHeader());
                                this.bmdata_array[chId].setToDraw(false);
                                Log.e("ITXDecoder2", "sps Data 2 ");
                                this.output_queue_bmdata.put(this.bmdata_array[this.chId]);
                                Log.e("ITXDecoder2", "sps Data 3 ");
                            } else {
                                skipframe[this.chId] = true;
                                this.bmdata_array[this.chId].setToDraw(false);
                            }

                            // Records the interval between consecutive decode attempts, which
                            // getDecodeFpsMovingAverage turns into a rate.
                            movingAverageDecode.add(System.currentTimeMillis() - lastSystemtime);
                            lastSystemtime = System.currentTimeMillis();


                            if(playerListener != null) {
                                playerListener.playerCallback(1, 0, 0, this.getDecodeFpsMovingAverage());
                            }
                        }
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setSkipFrame() {
        for (int i = 0; i < nCh; i++)
            skipframe[i] = true;
    }

    public void setYUVtoRGB(boolean RGB) {
        yuvTOrgb = RGB;
    }

    public void setByteBuffer(ByteBuffer buffer) {
        bytebuffer = buffer;
    }

    public BlockingQueue<byte[]> getOutput_queue_bytearray() {
        return output_queue_bytearray;
    }

    public void setOutput_queue_bytearray(BlockingQueue<byte[]> output_queue) {
        this.output_queue_bytearray = output_queue;
    }

    public BlockingQueue<BitmapData> getOutput_queue_bmdata() {
        return output_queue_bmdata;
    }

    public void setOutput_queue_bmdata(BlockingQueue<BitmapData> output_queue) {
        this.output_queue_bmdata = output_queue;
    }

    public BlockingQueue<ITXRTPData> getInput_queue() {
        return input_queue;
    }

    public void setInput_queue(BlockingQueue<ITXRTPData> input_queue) {
        this.input_queue = input_queue;
    }

    /**
     * The lower-queue mode buffers up to 20 inputs and waits for 5 before decoding. The other mode
     * uses an input capacity of 2 and starts at once; both use an output capacity of 2.
     */
    public void useDefaultQueue(boolean usingLowerQueue) {
        if(usingLowerQueue) {
            DEFAULT_INPUT_QUEUE_SIZE_TO_START = 5;
            this.setInput_queue(new LinkedBlockingQueue<ITXRTPData>(DEFAULT_INPUT_QUEUE_SIZE));
            this.setOutput_queue_bmdata(new LinkedBlockingQueue<BitmapData>(DEFAULT_OUTPUT_QUEUE_SIZE));
        }
        else
        {
            DEFAULT_INPUT_QUEUE_SIZE_TO_START = 0;
            this.setInput_queue(new LinkedBlockingQueue<ITXRTPData>(DEFAULT_OUTPUT_QUEUE_SIZE));
            this.setOutput_queue_bmdata(new LinkedBlockingQueue<BitmapData>(DEFAULT_OUTPUT_QUEUE_SIZE));
        }
    }

    /**
     * Returns false only when pixels[0] lies strictly between the two constants, compared as
     * signed ints, and any two of the samples at indices 0, 1000, 2000 and 3000 are equal. In that
     * case the bitmap needs more than 3000 pixels.
     */
    public static boolean testPixels(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] pixels = new int[width * height];

        Log.i ("BITMAP", "width = " + width + ", height = " + height);

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        if (pixels[0] > 0xff808080 && pixels[0] < 0xff909090) {
            if (pixels[0] == pixels[1000] || pixels[0] == pixels[2000] || pixels[0] == pixels[3000]
                    || pixels[1000] == pixels[2000] || pixels[1000] == pixels[3000]
                    || pixels[2000] == pixels[3000]) {
                Log.e("BITMAP", String.format("%x %x %x %x", pixels[0], pixels[1000], pixels[2000], pixels[3000]));
                return false;
            } else {
                Log.d("BITMAP", String.format("%x %x %x %x", pixels[0], pixels[1000], pixels[2000], pixels[3000]));
            }

        }
        return true;
    }

    public boolean isDoProcess() {
        return doProcess;
    }

    public int getSkipRate() {
        return skipRate;
    }

    public void setSkipRate(int skipRate) {
        this.skipRate = skipRate;
    }

    public int getFrameCnt() {
        return this.frameCnt;
    }

    public int getFrameCntDecoded() {
        return this.frameCntDecoded;
    }

    public Double getDecodeFpsMovingAverage() {
        // Converts the average interval to frames per second, e.g. 20 samples totalling 500 ms
        // give 1000*20/500 = 40; an empty average divides by zero.
        return 1000 * (double)this.movingAverageDecode.getSize() / this.movingAverageDecode.getTotal();
    }

    /**
     * VOD playback waits for 4 queued items; any other mode starts decoding immediately.
     */
    public void setQueueSizeToStart(boolean isForVod) {
        if(isForVod) {
            DEFAULT_INPUT_QUEUE_SIZE_TO_START = 4;
        }
        else {
            DEFAULT_INPUT_QUEUE_SIZE_TO_START = 0;
        }
    }

    /**
     * Throws if called after stopDecode, because stopDecode sets thread to null.
     */
    public void interruptDecoder() {
        this.thread.interrupt();

    }

    public int getCurrentViewCnt() {
        return current_view_cnt;
    }

    public void setCurrentViewCnt(int view_cnt) {
        this.current_view_cnt = view_cnt;
    }
}

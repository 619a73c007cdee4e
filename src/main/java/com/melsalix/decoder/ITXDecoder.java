/*
 * Decodes queued video payloads on its own thread into per-channel bitmaps and hands each decoded
 * frame to an output queue. Callers set the input and output queues, through the setters or
 * useDefaultQueue, before startDecode. The run loop buffers until the input queue holds enough
 * frames, then drains it. Each frame goes to the native decoder handle and BitmapData slot of its
 * channel. Frames without a codec header take their size from the SPS.
 */
package com.melsalix.decoder;

import android.graphics.Bitmap;
import android.util.Log;

import com.melsalix.stream.ITXRTPData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The Class ITXDecoder.
 */
public class ITXDecoder implements Runnable {
	Thread thread;
	private byte[] payload;
	private byte[]  rgbData;
	
	private int width;
	private int height;
	
	private byte frameType;
	private boolean isFirst = true;
	
	private boolean isRunning = true;

	public BlockingQueue<byte[]> output_queue_bytearray = null;
	public BlockingQueue<BitmapData> output_queue_bmdata = null;
	public BlockingQueue<ITXRTPData> input_queue = null;

	/**
	 * Capacity used by useDefaultQueue for the input queue; 60 queued items start decoding after a
	 * pause.
	 */
	private static final int DEFAULT_INPUT_QUEUE_SIZE = 120;
	private static final int DEFAULT_INPUT_QUEUE_SIZE_TO_START = 60;

	private static final int DEFAULT_OUTPUT_QUEUE_SIZE = 1;
	
	private BitmapData[] bmdata;
	private int chId;
	
	private int nCh = 1;
	private int itxDecodIndex[];
	static final String name = "ITXDecoder";
	private boolean doProcess = false; 
	/**
	 * ITXDecoder Constructor
	 */
	public ITXDecoder()
	{
		this(1);
	}
	
	/**
	 * ITXDecoder Constructor
	 * @param nchannel
	 */
	public ITXDecoder(int nchannel) {
		// nchannel sets both the number of native decoder handles and the range of valid channel
		// ids.
		nCh = nchannel;
		itxDecodIndex = new int[nCh];
		makeDecoderObj();
	}
	
	/**
	 * Make decoder object.
	 */
	private void makeDecoderObj() {
		
		// The thread is only created here; it runs once startDecode is called.
		thread = new Thread(this, ITXDecoder.name);
		for(int i=0; i<nCh; i++) {
			itxDecodIndex[i] = ITXNative.itxDecodeInit();
			Log.d("DECODER", "make Decoder Objectc:" + itxDecodIndex[i]);
		}
		bmdata = new BitmapData[nCh];
		
	}

	/**
	 * Start decode.
	 */
	public void startDecode() {
		thread.start();
	}
	
	/**
	 * Save bytes to path.
	 *
	 * @param _data the  data
	 */
	private void saveBytesToPath(byte[] _data)	{
		try {
			File file;
			// Each call overwrites the same fixed file.
			file =new File("/sdcard/itx/frame.raw");
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos,8192);
			bos.write(_data);
		    bos.flush();
		    bos.close();
		    fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Save frame to path.
	 *
	 * @param _bitmap the bitmap
	 * @param _path the path
	 */
	public static void saveFrameToPath(Bitmap _bitmap, String _path)
	{
		try {
			File file;
			file =new File(_path);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos,8192);
			// JPEG at quality 100.
			_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); 
		    bos.flush();
		    bos.close();
		    fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		
		Log.e(this.getClass().getSimpleName(), "Start Live View...");
		long lastProcessTime = System.currentTimeMillis();
		boolean isParsingStartOfQueue = true;
		ITXRTPData data = null;
		while(isRunning)
		{
			
			try {
				if(isParsingStartOfQueue){
					// One pause before the first queue check, giving the producer time to start
					// filling the queue.
					Thread.sleep(1000);
					isParsingStartOfQueue = false;
				}
				// doProcess latches on at 60 queued items and off only when the queue is empty, so
				// playback resumes in bursts after an underrun rather than frame by frame.
				if (input_queue != null) {
					int queueSize = input_queue.size();
					// buffer until enough frames are queued, stop when the queue drains
					if(!doProcess && queueSize >= DEFAULT_INPUT_QUEUE_SIZE_TO_START ){
						doProcess = true;
					}
					else if(queueSize==0){
						doProcess = false;
					}
					
					if (doProcess){
						data = input_queue.take();
					}
					else{
						if(queueSize < DEFAULT_INPUT_QUEUE_SIZE){
							Thread.sleep(10);
							continue;
						}
						else
							doProcess = true;
					}
				}
			} catch (InterruptedException e) {
				// An interrupt does not stop the loop; only setRunning(false) ends it, checked at
				// the top of each pass.
				data = null;
			}
			
			if(data == null) continue;
			
			if(data.getHeader() == null)
			{
				payload = data.getPayload();
				frameType = 1;//IFRAME
				// Macroblocks are 16 pixels, e.g. pic_width_in_mbs_minus1 119 gives 120 × 16 =
				// 1920.
				width = (data.getSps().pic_width_in_mbs_minus1 + 1) * 16;
				// Map units double when frame_mbs_only_flag is false, and crop offsets count in
				// 2-line units, e.g. (67 + 1) × 16 = 1088 minus bottom offset 4 × 2 gives 1080.
				height = (data.getSps().frame_mbs_only_flag ? 1 : 2) * (data.getSps().pic_height_in_map_units_minus1 + 1) * 16 - data.getSps().frame_crop_top_offset * 2 - data.getSps().frame_crop_bottom_offset * 2;
				chId = 0;

				if(bmdata[chId] == null)
				{
					Log.d("LiveView", "Create Bitmap data");
					bmdata[chId] = new BitmapData(width, height, 32);
				}

				ITXNative.itxDecode2(bmdata[chId].getBitmap(), payload, width, height, frameType, itxDecodIndex[chId], isFirst ? 1: 0, 3);
				if(isFirst) {
					isFirst = false;
				}

			}	
			else		// ITXHEADER
			{
				// Only frame types 1, 0 and 5 are decoded; any other type is dropped without
				// output.
				if(data.getHeader().getFrameType() == 1		// I
						|| data.getHeader().getFrameType() == 0 ||	// P
						data.getHeader().getFrameType() == 5)	// PS
				{
					frameType = data.getHeader().getFrameType();
					payload = data.getPayload();
							
					width = data.getHeader().getWidth();
					height = data.getHeader().getHeight(); 
					chId = data.getHeader().getChannelId();
			
					
					// A zero size falls back to 320 × 180.
					if(width == 0)
						width = 320;
					if(height == 0)
						height = 180;

					if(chId < 0 || chId >= bmdata.length || width < 0 || height < 0)
					{
						Log.e("decoder", "invalid frame header: channel[" + chId + "], width[" + width + "], height[" + height + "]");
						continue;
					}
				}
				else
				{
					continue;
				}
				
				// The channel's bitmap is reused across frames and reallocated only when the frame
				// size changes.
				if(bmdata[chId] == null || bmdata[chId].getBitmap().getWidth() != width || bmdata[chId].getBitmap().getHeight() != height)
				{
					Log.d("LiveView", "Create Bitmap data");
					bmdata[chId] = new BitmapData(width, height, 32);
				}
				
				// PS frames are decoded as I frames
				if(frameType == 5) frameType = 1;
				Log.e("decoder", "decode start");
				if(isFirst)
				{
					ITXNative.itxDecode2(bmdata[chId].getBitmap(), payload, width, height, frameType, itxDecodIndex[chId], 1, 3);
					isFirst = false;
				}
				else
				{
					ITXNative.itxDecode2(bmdata[chId].getBitmap(), payload, width, height, frameType, itxDecodIndex[chId], 0, 3);
				}
				Log.e("decoder", "decode end");
				// Attaching the header after decoding also sets the frame's timestamp, which the
				// consumer can read.
				bmdata[chId].setItxHeader(data.getHeader());
			}
			
			
			try {
				// Blocks while the output queue is full; with useDefaultQueue its capacity is 1,
				// so decoding keeps pace with the consumer. The same BitmapData instance is queued
				// again for every frame of a channel, and the next decode writes into it.
				output_queue_bmdata.put(bmdata[chId]);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} // while
		
		Log.e(this.getClass().getSimpleName(), "End Live View...");
	}
	
	
	/**
	 * Sets the running.
	 *
	 * @param flag the new running
	 */
	public void setRunning(boolean flag)
	{
		isRunning = flag;
	}
	
	/**
	 * Gets the output_queue_bytearray.
	 *
	 * @return the output_queue_bytearray
	 */
	public BlockingQueue<byte[]> getOutput_queue_bytearray() {
		return output_queue_bytearray;
	}

	/**
	 * Sets the output_queue_bytearray.
	 *
	 * @param output_queue_bytearray the new output_queue_bytearray
	 */
	public void setOutput_queue_bytearray(
			BlockingQueue<byte[]> output_queue_bytearray) {
		this.output_queue_bytearray = output_queue_bytearray;
	}

	/**
	 * Gets the output_queue_bmdata.
	 *
	 * @return the output_queue_bmdata
	 */
	public BlockingQueue<BitmapData> getOutput_queue_bmdata() {
		return output_queue_bmdata;
	}

	/**
	 * Sets the output_queue_bmdata.
	 *
	 * @param output_queue_bmdata the new output_queue_bmdata
	 */
	public void setOutput_queue_bmdata(
			BlockingQueue<BitmapData> output_queue_bmdata) {
		this.output_queue_bmdata = output_queue_bmdata;
	}

	/**
	 * Gets the input_queue.
	 *
	 * @return the input_queue
	 */
	public BlockingQueue<ITXRTPData> getInput_queue() {
		return input_queue;
	}

	/**
	 * Sets the input_queue.
	 *
	 * @param input_queue the new input_queue
	 */
	public void setInput_queue(BlockingQueue<ITXRTPData> input_queue) {
		this.input_queue = input_queue;
	}

	/**
	 * Use default queue.
	 */
	public void useDefaultQueue()
	{
		// Input holds up to 120 payloads, output one frame.
		setInput_queue(new LinkedBlockingQueue<ITXRTPData>(DEFAULT_INPUT_QUEUE_SIZE));
		setOutput_queue_bmdata(new LinkedBlockingQueue<BitmapData>(DEFAULT_OUTPUT_QUEUE_SIZE));
	}
	
	/**
	 * Test pixels.
	 *
	 * @param bm the bm
	 * @return true, if successful
	 */
	public static boolean testPixels(Bitmap bm)
	{

		int width = bm.getWidth();
		int height = bm.getHeight();
		// Sampling indexes up to 3000, so the bitmap needs at least 3001 pixels.
		int[] pixels = new int[width*height];
		
		Log.i("BITMAP", "width = "+width+", height = "+height);
		bm.getPixels(pixels, 0, width, 0,0, width, height);
		// Checks only whether the first pixel is a mid grey.
		if(pixels[0] > -8355712 && pixels[0] < -7303024  ) // ARGB 0xFF808080 is -8355712, 0xFF909090 is -7303024
		{
			// If any two of the four sampled pixels match, the frame counts as flat grey and
			// fails; e.g. pixels[0] 0xFF888888 equal to pixels[2000] returns false.
			if( pixels[0] == pixels[1000] ||
				pixels[0] == pixels[2000] || 
				pixels[0] == pixels[3000] ||
				pixels[1000] == pixels[2000] || 
				pixels[1000] == pixels[3000] ||
				pixels[2000] == pixels[3000]
				)
			{
				Log.e("BITMAP",String.format("%x %x %x %x", pixels[0],pixels[1000],pixels[2000],pixels[3000]));
				return false;
			}
			else
			Log.d("BITMAP",String.format("%x %x %x %x", pixels[0],pixels[1000],pixels[2000],pixels[3000]));
		}
		return true; 	
	}

	/**
	 * True while the run loop is draining the queue, false while it is buffering.
	 */
	public boolean isDoProcess() {
		return doProcess;
	}
}

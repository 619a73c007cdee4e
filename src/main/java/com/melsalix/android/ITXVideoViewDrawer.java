/*
 * Draws decoded video frames onto the canvas of a SurfaceHolder using two threads that share the
 * bmdata field. startDraw runs run() on a new thread, and run() starts a SyncTimer thread.
 * SyncTimer blocks on the decoder's output queue, stores each frame in bmdata, returns the
 * previous frame to its channel's pool, counts the frame per channel and notifies the listener.
 * The drawing loop polls bmdata and paints it whenever its draw flag is set. setDisplay and
 * setItxDecoder must be called before startDraw.
 */
package com.melsalix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.melsalix.decoder.BitmapData;
import com.melsalix.decoder.BitmapDataPoolManager;
import com.melsalix.decoder.ITXDecoder2;
import com.melsalix.stream.SyncManager;

import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;

public class ITXVideoViewDrawer implements Runnable{
	static final boolean USE_DEBUG = false;
	 
	static final String name = "LiveViewDrawer";
	
	private Context mContext;
	private ITXDecoder2 itxDecoder;

	/**
	 * Holds the latest frame. SyncTimer writes it and the drawing loop in run() reads it.
	 */
	private BitmapData bmdata = null;
	
	
	private SimpleDateFormat sf;
	private int queueBeforSubsec;
	private int queueCurrentSubsec;
	private long queueBeforTimeStamp;
	private long queueCurrentTimeStamp;
	private long sysBeforTime;
	private String[] timeStamp;
	private int syncTime;
	private Matrix matrix;
	private Canvas screenCanvas;
	private Bitmap screenBitmap;
	private Bitmap noSignalBitmap;
	
	private int curCh = 0;
	private int displayCnt = 1;

	/**
	 * Set through setBmQueue, but SyncTimer replaces it with the decoder's output queue when it
	 * starts.
	 */
	private BlockingQueue<BitmapData> bmQueue;
	private Thread thread = null;
	private boolean isRunning = true;
	private SyncManager mSyncManager;
	
	/**
	 * Holds 16 counters indexed by channel id. A channel id outside 0..15 makes the increment in
	 * SyncTimer throw, and that loop's catch then logs the error.
	 */
	private int[] frameCntDrawed;
	private PlayerListener drawerListener = null;

	public ITXVideoViewDrawer(SyncManager mSyncManager) {
		this.mSyncManager = mSyncManager;
		frameCntDrawed = new int[16];
		for (int i = 0; i < 16; i++)
			frameCntDrawed[i] = 0;
			
	}
	/**
	 * Delegates with null and then creates its own SyncManager, so mSyncManager is never null
	 * after this constructor.
	 */
	public ITXVideoViewDrawer() {
		this(null);
		this.mSyncManager = new SyncManager();
		
	}
	@Override
	public void run() {
		/*
		 * Drawing Thread
		 */
		SyncTimer timer = new SyncTimer();
		timer.start();
		while(isRunning){
			// Sleeps 1 ms so the loop does not spin at full speed before the first frame arrives.
			if(bmdata==null){
				SystemClock.sleep(1);
			}else{
				// This class never clears the flag. The same frame is drawn again on every pass
				// while the flag stays set and SyncTimer has not replaced bmdata.
				if(bmdata.isToDraw()){
					// get the Canvas object
					Canvas canvas = null;
					// setDisplay must have supplied mHolder before a frame arrives. lockCanvas
					// returns null when the surface is not ready, and then nothing is drawn on
					// this pass.
					canvas = mHolder.lockCanvas();
					// Synchronizing on the holder keeps this drawing step exclusive with any other
					// code that locks the same holder.
					synchronized (mHolder) {
						if(canvas!=null){
							makeScreen(canvas, bmdata);
						}
					}
					if (mHolder != null && canvas != null) {
						mHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
		// Stops the SyncTimer loop once drawing ends. If SyncTimer is blocked in take(), it only
		// sees the flag after the next frame arrives.
		timer.bRun=false;
	}
	
	public PlayerListener getDrawerListener() {
		return drawerListener;
	}
	public void setDrawerListener(PlayerListener drawerListener) {
		this.drawerListener = drawerListener;
	}
	private SurfaceHolder mHolder;
	
	
	private void makeScreen(BitmapData p_bitmap){
		int w = p_bitmap.getWidth();
		int h = p_bitmap.getHeight();
	}
	
	private void doDraw(Canvas cv, byte[] p_bitmap){
		Bitmap mibs = BitmapFactory.decodeByteArray(p_bitmap, 0, p_bitmap.length);
		cv.drawBitmap(mibs, 0, 0, null);
	}
	
	/**
	 * Computes the aspect ratios of the canvas and the frame, but draws the frame unscaled at the
	 * top-left corner.
	 */
	private void makeScreen(Canvas canvas, BitmapData bitmap) {
		int width = canvas.getWidth();
	  int height = canvas.getHeight();
	  
	  double cWidth = (double)width;
	  double cHeight = (double)height;
	  double cRate = cWidth/cHeight;
	  
	  double bitWidth = (double)bitmap.getWidth();
	  double bitHeight = (double)bitmap.getHeight();
	  double bitRate = bitWidth/bitHeight;
	  
	  if ( bitmap.getWidth() <= width && bitmap.getHeight() <= height ) {
			if ( cRate > bitRate ) {
				
			} else if ( cRate == bitRate ) {
				
			} else {
				
			}
		} else if ( cRate > bitRate ) {
		} else {
		}
	  
	  canvas.drawBitmap(bitmap.getBitmap(), 0, 0, null);
	}
	
	private void doDraw(Canvas cv, Bitmap mibs){
		cv.drawBitmap(mibs, 0, 0, null);
	}
	
	public void setDisplay(SurfaceHolder arg0) {
		mHolder = arg0;
		
	}

	public void setContext(Context context) {
		mContext = context;
	}

	
	/**
	 * Starts a new thread only when none exists or the old one has ended, so calling this again
	 * while the thread runs only sets the flag.
	 */
	public void startDraw() {
		
		setRunning (true);

		if (thread == null || !thread.isAlive()) {
			thread = new Thread (this, name);
			thread.start ();
			Log.d("Drawer", "Drawer Start");
		}
	}
	
	/**
	 * Only clears the flag. The thread exits after its current pass.
	 */
	public void stopDraw() {
		setRunning (false);
		Log.d("Drawer", "Drawer Stopped");
	}
	
	private void setRunning (boolean p_run) {
		isRunning = p_run;
	}
	
	public BlockingQueue<BitmapData> getBmQueue() {
		return bmQueue;
	}
	
	public void setBmQueue(BlockingQueue<BitmapData> bmQueue) {
		this.bmQueue = bmQueue;
	}
	
	public int[] getFrameCntDrawed() {
		return frameCntDrawed;
	}
	
	public void setSyncManager(SyncManager mManager) {
		this.mSyncManager = mManager;
	}
	
	public void setItxDecoder(ITXDecoder2 decoder) {
		itxDecoder = decoder;
	}
	
	/**
	 * Feeds bmdata from the decoder's queue and keeps the per-channel statistics.
	 */
	class SyncTimer extends Thread
	{
		boolean bRun = true;
		BitmapData prevBmdata = null;
		@Override
		public void run()
		{
			// itxDecoder must be set before the thread starts. If the queue is null, the loop
			// below waits in 200 ms steps until bmQueue becomes non-null, for example through
			// setBmQueue.
			bmQueue = itxDecoder.getOutput_queue_bmdata();
			
			try {
				while (bmQueue == null) {
					Thread.sleep(200);
				}
			} catch (InterruptedException e) { 
				e.printStackTrace();
			}
			
			while(bRun)
			{
				try 
				{
					Log.e("drawer", "Waiting Queue");
					// Blocks until the decoder produces the next frame.
					bmdata = bmQueue.take();
					// return the previous frame to its channel's pool
					if(prevBmdata!=null){
						byte chID = prevBmdata.getItxHeader().getChannelId();
						// The previous frame goes back to the pool only after a newer one has
						// replaced it in bmdata, so the drawing thread never paints a frame that
						// has already been returned.
						BitmapDataPoolManager.getInstance().getBitmapDataPool(chID).pool().returnObj(prevBmdata);
						Log.e("drawer", BitmapDataPoolManager.getInstance().getBitmapDataPool(chID).toString());
					}
					Log.e("drawer", "Freed Bitmap");
					prevBmdata = bmdata;
					
					// Passes the frame header to the SyncManager. The return value is not used.
					mSyncManager.getDelayTime(bmdata.getItxHeader(), 1, false);
					
					byte chID = bmdata.getItxHeader().getChannelId();
					frameCntDrawed[chID]++;
					if (drawerListener != null) 
						drawerListener.playerCallback(PlayerListener.DRAW_FRAME_CNT, 0, 0, frameCntDrawed);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Logs only when USE_DEBUG is true. Otherwise the call does nothing.
	 */
	private void DEBUG(String tag, String msg){
		if(!USE_DEBUG){
			
		}else{
			Log.d(tag, msg);
		}
	}
}

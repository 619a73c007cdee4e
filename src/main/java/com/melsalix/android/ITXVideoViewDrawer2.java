/*
 * Sends decoded frames from a blocking queue to one BitmapScreenView per channel. run() executes
 * on its own thread started by startDraw. For each frame it takes from the queue, it passes the
 * header to SyncManager. For a frame marked to draw, it clears the mark, posts drawImage to that
 * channel's view, counts the frame and notifies the listener. setBmQueue and setDisplay for every
 * channel in use must come before startDraw. stopDraw clears the running flag and interrupts the
 * thread so it wakes from take().
 */
package com.melsalix.android;

import android.graphics.Bitmap;
import android.util.Log;

import com.melsalix.decoder.BitmapData;
import com.melsalix.decoder.ITXDecoder2;
import com.melsalix.stream.SyncManager;

import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;

public class ITXVideoViewDrawer2 implements Runnable{
	static final boolean USE_DEBUG = false;
	 
	static final String name = "LiveViewDrawer";
	
	private ITXDecoder2 itxDecoder;
	private SimpleDateFormat sf;
	private BitmapData bmdata = null;

	private BlockingQueue<BitmapData> bmQueue;
	private Thread thread = null;
	private boolean isRunning = true;
	private SyncManager mSyncManager;
	
	class SyncTimer extends Thread
	{
		boolean bRun = true;
		BitmapData prevBmdata = null;
		@Override
		public void run()
		{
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
					bmdata = bmQueue.take();
					if(prevBmdata!=null){
						byte chID = prevBmdata.getItxHeader().getChannelId();
					}
					prevBmdata = bmdata;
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
	 * Allocates 16 view slots and 16 counters, both indexed by the channel id from the frame
	 * header.
	 */
	public ITXVideoViewDrawer2(SyncManager mSyncManager) {
		this.mSyncManager = mSyncManager;		
		view = new BitmapScreenView[16];
		frameCntDrawed = new int[16];
		for (int i = 0; i < 16; i++)
			frameCntDrawed[i] = 0;
	}
	public ITXVideoViewDrawer2() {
		this(null);
		mSyncManager = new SyncManager();
	}
	
	@Override
	public void run() {

		BitmapData preBitmapData = null;
		while (isRunning) {
			try { 
				// Blocks until a frame arrives. An interrupt from stopDraw ends up in the catch
				// below, and the loop then checks isRunning again.
				bmdata = bmQueue.take();
				if (preBitmapData != null)
					preBitmapData.getItxHeader().getChannelId();
				preBitmapData = bmdata;
				
				mSyncManager.getDelayTime(bmdata.getItxHeader(), 1, false);
				if(bmdata.isToDraw()){
					// the drawed frame ***
					bmdata.setToDraw(false);
					
					// A channel without a view leaves v null, so v.post throws. The catch below
					// logs that error and moves on to the next frame.
					final byte ch = bmdata.getItxHeader().getChannelId();
					final BitmapScreenView v = view[ch];
					final Bitmap mutableBitmap = bmdata.getBitmap();
					// Posting runs drawImage on the view's UI thread. The Runnable keeps a
					// reference to the bitmap, so it draws whatever the bitmap holds at the moment
					// it runs.
					v.post(new Runnable(){
						@Override
						public void run () {
							v.drawImage(mutableBitmap);
						}
					});
					// Counts only frames that were handed to a view, not every frame taken from
					// the queue.
					frameCntDrawed[ch]++;
					if (drawerListener != null) 
						drawerListener.playerCallback(PlayerListener.DRAW_FRAME_CNT, 0, 0, frameCntDrawed);
				}
			}catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), "Drawing Thread Fatal Error");
				e.printStackTrace();
			}
		}		
	}
	
	
	public PlayerListener getDrawerListener() {
		return drawerListener;
	}
	public void setDrawerListener(PlayerListener drawerListener) {
		this.drawerListener = drawerListener;
	}
	BitmapScreenView[] view = null;
	public void setDisplay (BitmapScreenView v) {
		// for ch 0...
		this.view[0] = v;
	}
	/**
	 * ch must be between 0 and 15, or the array store throws.
	 */
	public void setDisplay (BitmapScreenView v, int ch) throws IndexOutOfBoundsException {
		this.view[ch] = v;
	}
	
	private PlayerListener drawerListener = null;
	/**
	 * for statistics
	 */
	private int[] frameCntDrawed;
	
	/**
	 * Creates a thread only when none is alive, so repeated calls do not start a second drawing
	 * loop.
	 */
	public void startDraw () {
		setRunning (true);

		if (thread == null || !thread.isAlive()) {
			thread = new Thread (this, name);
			thread.start();
		}
	}
	
	/**
	 * The interrupt wakes the thread if it is blocked in take(), so it can see the cleared flag.
	 */
	public void stopDraw() {
		setRunning (false);
		if (thread != null)
			thread.interrupt();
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
	
	public void setSyncManager(SyncManager mManager) {
		this.mSyncManager = mManager;
	}
	
	public void setItxDecoder(ITXDecoder2 decoder) {
		itxDecoder = decoder;
	}
}

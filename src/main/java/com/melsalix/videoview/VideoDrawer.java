/*
 * Renders decoded video frames onto a SurfaceHolder as a grid of channel tiles. A SyncTimer thread
 * takes BitmapData from the blocking queue, sleeps for the delay SyncManager gives, and publishes
 * the latest frame as bmdata. The drawing thread (run) locks the surface, composes every visible
 * channel into the offscreen frame bitmap through makeScreen while holding the bmdata lock, and
 * copies it out. Zoom and panning are persistent transforms on globalCanvas, tracked by
 * viewSizeX/Y and totalRatio. Callers set the queue, display and handler, then call startDraw;
 * setRunning(false) stops and joins both threads.
 */
package com.melsalix.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.decoder.BitmapData;
import com.melsalix.util.icodecHeader.ITXCodecHeader;
import com.melsalix.utils.ByteUtils;
import com.melsalix.utils.CovertConfigure;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Pattern;

/**
 * Its Runnable body is the drawing thread started by startDraw; it owns the frame bitmap and the
 * canvas transform state that gesture methods change from other threads.
 */
public class VideoDrawer implements Runnable {
	
    /**
     * Pacing thread: turns queued frames into the current bmdata, holding each for its SyncManager
     * delay, and counts late frames so timing can be restarted.
     */
    public class SyncTimer extends Thread {
    	
    	/**
    	 * Upper bound for checkDropFrame when it is raised on on-time frames.
    	 */
    	final int MAXVALUE_FOR_CHECKFRAME = 50;
    	
		boolean bThreadRun = true;
		/**
		 * frameDropCount counts consecutive dropped frames; checkDropFrame falls by one per drop
		 * and rises every fifth on-time frame, counted by flagForcheckDropFrame.
		 */
		int frameDropCount=0, checkDropFrame=50, flagForcheckDropFrame=0;

		public void run(){
		super.run();
		
		BitmapData bmd;
			
			try{
				// Polls every 200 ms until setQueue has supplied a queue, leaving early if the
				// thread is stopped.
				while(queue == null)
				{
					Thread.sleep(200);
					if(bThreadRun == false)break;
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			
			// Flags the next delay computation as a first frame, the same reset used below when
			// timing goes out of range.
			mSyncManager.setIsFirstFrame(true);
			
		while(bThreadRun)
		{			
			try
			{
				// While paused by SetDraw(false) the queue is not consumed and the loop polls
				// every millisecond.
				if(!mbDraw)
				{
					Thread.sleep(1);
					continue;
				}
				
				// Blocks until a decoded frame arrives; setRunning(false) interrupts a thread
				// waiting here.
				bmd = queue.take();
				if(bmd == null)
					continue;
				
				// The first frame is stored without a lock because bmdata itself is the lock
				// object; the drawing loop stays idle until it is non-null.
				if(bmdata == null)
				{
					bmdata = bmd;
				}
				
				ITXCodecHeader iHeader ;
				
				if(bmd.isToDraw())
				{
					// Delays over 5000 restart timing and become 0, so that frame falls into the
					// drop branch; e.g. 6000 flags a first frame, sets 0, then counts a drop.
					int delaytime = mSyncManager.getDelayTime(bmd.getItxHeader(), ITX.current_view_cnt , ITX.isIframeOnly);
					if(delaytime > 5000)
					{
						mSyncManager.setIsFirstFrame(true);
						if(checkDropFrame > 0)
						{
							checkDropFrame--;
							Log.d("checkdropframe",""+checkDropFrame);
						}
						delaytime = 0;
					}
					
					// A score that reaches 0 restarts at 10 instead of staying at zero.
					if(checkDropFrame==0)
						checkDropFrame=10;

					// Only delays strictly between 0 and 3000 show the frame; 0, negative or 3000
					// to 5000 drop it.
					if( delaytime > 0 && delaytime < 3000 ) 
					{
						// Locks the object the drawing thread currently holds, so the swap waits
						// until a running makeScreen has finished with it.
						synchronized (bmdata) {
							bmdata = bmd;
							
							iHeader = bmdata.getItxHeader();
							// Combines header seconds with the unsigned sub-second byte in steps
							// of 5: timestamp 100 and sub-second 200 give 100000 + 1000 = 101000.
							ITX.lastVideoTimestamp = iHeader.getTimeStamp()*1000L + (iHeader.getSubSec() & 0xffL) * 5;
						}
						frameDropCount = 0;
						flagForcheckDropFrame++;
						
						// Raises the score by one on every fifth on-time frame, never above 50.
						if(checkDropFrame < MAXVALUE_FOR_CHECKFRAME && flagForcheckDropFrame % 5 ==0)
							checkDropFrame++;
						
						// without buffering the frame is shown right away
						if(ITX.doBuffering == false && ITX.play_mode == 1)
							delaytime = 1;
						
						// The frame is already published, so it stays on screen while this thread
						// waits out its delay before taking the next one.
						Thread.sleep(delaytime);
					}
					else
					{
						frameDropCount++;
						
						if(checkDropFrame > 0)
							checkDropFrame--;
						
						// frameDropCount is zeroed by any on-time frame, so only 11 drops in a row
						// trigger the resync.
						if( frameDropCount > 10 ) // resync after more than 10 dropped frames
						{
							mSyncManager.setIsFirstFrame(true);
							frameDropCount = 0;
						}
					}
				}
				else
				{
					// Frames not marked to draw are consumed and skipped.
					Thread.sleep(1);
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		Log.d("VideoDrawer","thread dead");
		}
    }
    
    /**
     * Values for mode; makeScreen switches between MODE_NORMAL and MODE_ZOOM_DONT_CHANGE_CHANNEL,
     * and MODE_TOUCHING keeps it from falling back to normal.
     */
    public final int MODE_NORMAL   = 0;
    public final int MODE_ZOOM     = 1;
    public final int MODE_ZOOM_DONT_CHANGE_CHANNEL = 2;
    public final int MODE_TOUCHING_END = 3;
    public final int MODE_TOUCHING = 4;
    
    /**
     * When set, the next makeScreen that has a frame sends message what=1 to mHandler and clears
     * the flag.
     */
    public boolean progressbarIsShown = false;
	
	private Bitmap noSignalBitmap;
	private Bitmap covertBitmap;
	private SurfaceHolder mHolder;
	private BitmapData bmdata;
	private Bitmap frame;
	private Canvas globalCanvas;
	private Paint p_chId;
	private Paint p_time;
	private BlockingQueue<BitmapData> queue;
	
	public int mode = MODE_NORMAL;
	
	/**
	 * ratio is a pending zoom step relative to totalRatio, applied once and reset to 1;
	 * viewSizeX/Y are the zoomed view size in screen pixels, starting at the sentinel 1.0;
	 * viewCenterX/Y is the zoom pivot.
	 */
	public float ratio=1.0f;
	public float viewSizeX=1.0f, viewSizeY=1.0f;
	public float viewCenterX=1.0f, viewCenterY=1.0f;
	
	/**
	 * Bit flags for drawText, combining one horizontal and one vertical alignment.
	 */
	private static final int	ALIGN_BOTTOM	= 1 << 0;
	private static final int	ALIGN_TOP		= 1 << 1;
	private static final int	ALIGN_LEFT		= 1 << 2;
	private static final int	ALIGN_RIGHT		= 1 << 3;
	
	public Context mContext;
	
	private Thread thread;
	
	public Handler mHandler = null;
	private boolean useSync;
	public SyncTimer timer;
	
	public boolean touchingFlag = false;
	
	
	public void SetDraw(boolean flag)
	{
		this.mbDraw = flag;
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	static final boolean USE_DEBUG = false;
	static final String name = "VideoDrawer";

	private void DEBUG(String key, String str) {
	}

	private static final int MIN_BUFFER = 3;
	/**
	 * Keeps a single globalCanvas.save outstanding; the normal-mode restore at the end of a tile
	 * sets it back to true.
	 */
	boolean saveflag = true;

	public com.melsalix.stream.SyncManager mSyncManager;

	/**
	 * Scaled with each applied zoom step and zeroed whenever the view is reset.
	 */
	double currentCanvasPositionX = 0;
	double currentCanvasPositionY = 0;
	/**
	 * Makes saveCanvas save the canvas state only once.
	 */
	boolean panning_init_flag = true;

	/**
	 * Constructor
	 * @param context
	 */
	public VideoDrawer(Context context) {
		// Only this constructor assigns mSyncManager, which SyncTimer calls for every frame; with
		// the two-argument constructor it has to be assigned through the public field before
		// startDraw.
		this(context, true);
		mSyncManager = com.melsalix.stream.SyncManager.getSyncManager();
	}

	public VideoDrawer(Context context, boolean useSync) {
		super();
		this.useSync = useSync;
		// Per-channel arrays are sized from ITX.infoDVRChannel at construction time, while
		// videoPlaying is fixed at 16 entries.
		bmdataBuf = new BitmapData[ITX.infoDVRChannel];
		fpsTracker = new FpsTracker[ITX.infoDVRChannel];
		timeStamp = new String[ITX.infoDVRChannel];
		mContext = context;
		if(mContext != null){
			// Placeholder tiles are drawn once at 800x480 and scaled into each tile rectangle
			// later.
			noSignalBitmap = Bitmap.createBitmap(800,480, Bitmap.Config.RGB_565);
			covertBitmap = Bitmap.createBitmap(800,480, Bitmap.Config.RGB_565);
	    	Canvas canvas = new Canvas(noSignalBitmap);
			canvas.drawColor(Color.BLACK);
	
			Paint p_tmp = new Paint();
			p_tmp.setAntiAlias(true);
			p_tmp.setTextSize(35);
			p_tmp.setColor(Color.WHITE);
			canvas.drawText("NO SIGNAL", noSignalBitmap.getWidth()/2-90, noSignalBitmap.getHeight()/2, p_tmp);
			canvas.setBitmap(covertBitmap);
			canvas.drawColor(Color.BLACK);
			p_tmp.setAntiAlias(true);
			p_tmp.setTextSize(35);
			p_tmp.setColor(Color.WHITE);
			// CovertConfigure.disp equal to "1" labels the covert placeholder COVERT; any other
			// value reuses the NO SIGNAL text.
			if(CovertConfigure.disp.equals("1"))
				canvas.drawText("COVERT", covertBitmap.getWidth()/2-70, covertBitmap.getHeight()/2, p_tmp);
			else 
				canvas.drawText("NO SIGNAL", covertBitmap.getWidth()/2-90, covertBitmap.getHeight()/2, p_tmp);
				
		}
		videoPlaying = new Integer[16];
		for(int i = 0; i < 16; i++)
			videoPlaying[i] = 0;
	}

	/**
	 * converts a dp value to pixels
	 */
	private int convertPxToDP(int pixels){
		// Converts a dp value to pixels despite the name: at density 2.0, 16 becomes 32.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, mContext.getResources().getDisplayMetrics());
	}
	private void initScreen()
	{
		// frame is created once at ITX.newWidth x newHeight and kept until run recycles it, while
		// globalCanvas is rebuilt on each run, which drops any zoom or pan transform.
		if (frame == null) {
			Log.d(name, "Canvas Size Width [" + ITX.newWidth + "], Height [" + ITX.newHeight + "]");
			frame = Bitmap.createBitmap(ITX.newWidth, ITX.newHeight, Bitmap.Config.ARGB_8888);
		}
		globalCanvas = new Canvas(frame);
	
		p_chId = new Paint();
		p_time = new Paint();

		p_chId.setTextAlign(Paint.Align.LEFT);
	}

	/**
	 * setQueue
	 * queue of decoded frames to draw
	 */
	public void setQueue ( BlockingQueue<BitmapData> gqueue )
	{
		queue = gqueue;
	}
	
	/**
	 * draws every visible channel into the frame bitmap
	 */
	private void makeScreen() {		
		// Fills with Color.rgb(1,1,1), i.e. 0xff010101; the zoom and pan code reads this value
		// back from frame pixels to find areas not covered by video.
		globalCanvas.drawColor(Color.rgb(1,1,1));
		// viewSizeX still at its 1.0 sentinel means the view size has not been taken from the
		// canvas yet.
		if(globalCanvas != null && viewSizeX == 1.0f)
		{
			viewSizeX = (float)globalCanvas.getWidth();
			viewSizeY = (float)globalCanvas.getHeight();
			
		}
		
		// text size depends on the screen division
		if( ITX.current_view_cnt == 1 )
		{
			p_chId.setTextSize( convertPxToDP(16) );
			p_time.setTextSize( convertPxToDP(16) );
		}
		else
		{
			p_chId.setTextSize( convertPxToDP(10) );
			p_time.setTextSize( convertPxToDP(10) );
		}
		
		int n_div = 0;
		// Grid side per view count: 16 gives 4x4, 9 gives 3x3, 4 gives 2x2, any other count a
		// single tile.
		switch( ITX.current_view_cnt )
		{
			case 16:
				n_div = 4;
				break;
			case 9:
				n_div = 3;
				break;
			case 4:
				n_div = 2;
				break;
			default:
				n_div = 1;
				break;
		}
		displayCnt = n_div;
		// Tiles fill row by row from the 1-based current_view_channel: a 4-view starting at
		// channel 5 shows indices 4 to 7.
		int start = ITX.current_view_channel - 1;
		int ch = start;
		
		int divWidth = ITX.newWidth / n_div;
		int divHeight = ITX.newHeight / n_div;
		if(bmdata != null)
		{
			// The newest frame is stored under its channel id and other tiles keep their last
			// frame; ids outside the buffer are not stored.
			byte ind = bmdata.getItxHeader().getChannelId();
			if(ind >= 0 && ind < bmdataBuf.length)
				bmdataBuf[ind] = bmdata;

			if( progressbarIsShown )
			{
				Message msg = mHandler.obtainMessage();
				msg.what = 1;
				msg.arg2 = 0;
				msg.obj = null;
				mHandler.sendMessage(msg);
				progressbarIsShown = false;
			}					
		}
		for(int i = 0 ; i < n_div ; i++ )
		{
			int offsetYMaster = divHeight * i;
			int offsetY = offsetYMaster;

			for(int j = 0 ; j < n_div ; j++ )
			{
				// A tile is drawn only while its index is below the channel count and ch is below
				// 16; other tiles keep the background.
				if( n_div*i+j < ITX.infoDVRChannel && ch < 16)
				{
					if(ch > 15)
						ch++;
					else
					{
						int offsetXMaster = divWidth*j;
						int offsetX = offsetXMaster;
						
						boolean boolNoSignal = false;
						if(ch >15){
							boolNoSignal = true;
						}
						else{
							// Listed models without a login group show video; with a login group,
							// vloss "1" in play mode 1 or 2 clears the buffer and shows no signal,
							// otherwise the covert setting decides; without a group, other models
							// show no signal.
							if (ITX.loginGroup == null
								&& (Pattern.matches(".*ATM_[0-9][0-9][0-9][0-9]*", ITX.infoModel)
										|| Pattern.matches(".*ANF_[0-9][0-9][0-9][0-9]*", ITX.infoModel)
										|| Pattern.matches(".*SNF.*", ITX.infoModel)
										|| Pattern.matches(".*OTM.*", ITX.infoModel))) {
								// these models show video without a login group
							} else if(ITX.loginGroup != null){
								boolNoSignal = false;
								if(ITX.play_mode == 1 && ITX.actVloss[ch].equals("1"))
								{
									bmdataBuf[ch] = null;
									boolNoSignal = true;
								}
								else if(ITX.play_mode == 2 && ITX.actVloss[ch].equals("1"))
								{
									bmdataBuf[ch] = null;
									boolNoSignal = true;
								}
								else{
									boolNoSignal = CovertConfigure.getCovert(ch);
								}
							} else {
								boolNoSignal = true;
							}
							
						}
							
						if(boolNoSignal==false && bmdataBuf[ch]!=null)
							{
							videoPlaying[ch] = 1;
							int wi = bmdataBuf[ch].getWidth();
							int hi = bmdataBuf[ch].getHeight();
							int resolution = ByteUtils.unsignedByte(bmdataBuf[ch].getItxHeader().getResolution());
							// For these resolution codes only the upper half of the decoded bitmap
							// is used as source.
							if(resolution == 4 ||
									resolution == 20 ||
									resolution == 134)
								hi = ( hi/2 );
							Rect src = new Rect(0,0,wi,hi);
							Rect dst = new Rect( offsetX, offsetY, offsetX+divWidth, offsetY+divHeight ); 
							
							// Saved before drawing so that a normal-mode pass can undo this pass's
							// zoom and pan transforms with restore.
							if(saveflag)
							{
								globalCanvas.save(Canvas.ALL_SAVE_FLAG);
								saveflag = false;
							}
							
							// Filtered scaling is used only for a single view of a source smaller
							// than 640x360 on API 19 or later.
							if(ITX.current_view_cnt == 1 && wi < 640 && hi < 360 && Build.VERSION.SDK_INT >= 19)
								globalCanvas.drawBitmap( bmdataBuf[ch].getBitmap() , src , dst , new Paint(Paint.FILTER_BITMAP_FLAG));//clear image pixelation
							else
								globalCanvas.drawBitmap( bmdataBuf[ch].getBitmap() , src , dst , null );
							
							// An unzoomed view (viewSizeX equal to canvas width) that is not being
							// touched returns to normal mode with the pan position cleared.
							if((int)viewSizeX == globalCanvas.getWidth() && mode != MODE_TOUCHING)
							{
								mode = MODE_NORMAL;
								currentCanvasPositionX = 0;
								currentCanvasPositionY = 0;
							} else {
								if(ratio == 1.0f)mode = MODE_ZOOM_DONT_CHANGE_CHANNEL;	
							}
							
							
							
							if(ITX.current_view_cnt == 1){
								if(totalRatio != 1 || ratio != 1.0f)
								{
																	
									// A zoom step is applied only if the result still fills the
									// canvas; e.g. viewSizeX 1280, width 1280, ratio 1.5 gives 1.5
									// and applies, while a smaller result resets the view.
									if((viewSizeX * ratio) / globalCanvas.getWidth() >= 1.0f)
									{
										// Any edge that shows background moves the pivot to that
										// edge, so the zoom grows away from the gap.
										if(frame.getPixel(1, globalCanvas.getHeight()/2) == 0xff010101)//left
										{
											viewCenterX = 0;
										}
										if(frame.getPixel(globalCanvas.getWidth()-1, globalCanvas.getHeight()/2) == 0xff010101)//right
										{
											viewCenterX = globalCanvas.getWidth();
										}
										if(frame.getPixel(globalCanvas.getWidth()/2, 1) == 0xff010101)//top
										{
											viewCenterY = 0;
										}
										if(frame.getPixel(globalCanvas.getWidth()/2, globalCanvas.getHeight()-1) == 0xff010101)//bottom
										{
											viewCenterY = globalCanvas.getHeight();
										}
										
										
										// Caps the total zoom near 4x: totalRatio 3 with ratio 1.5
										// gives 4.5 and is skipped, leaving ratio pending.
										if(totalRatio * ratio <= 4.05)
										{
											globalCanvas.scale(ratio, ratio, viewCenterX, viewCenterY);
											
											currentCanvasPositionX *= ratio;
											currentCanvasPositionY *= ratio;
											
											viewSizeX *= ratio;
											viewSizeY *= ratio;						
											totalRatio *= ratio;
																						
											mHandler.sendEmptyMessage(251);										
											
											ratio = 1.0f;
										} 
																				
										mode = MODE_ZOOM_DONT_CHANGE_CHANNEL;
									} 
									else if(viewSizeX != globalCanvas.getWidth())
									{
										setDefaultScreen();
									}									
								}
							}
							else if(viewSizeX != globalCanvas.getWidth())
							{
								setDefaultScreen();
							}
							
							
												
							mHandler.sendEmptyMessage(251);
							
							//FULL->DIV 
							if(touchingFlag == false)
							{
								// In single view, background showing at the edges means the zoomed
								// video has moved off them, so the canvas is translated back.
								if(ITX.current_view_cnt == 1)
								{
									// whole frame outside the video: reset zoom and panning
									if(
											frame.getPixel(1, 1) == 0xff010101&&
											frame.getPixel(globalCanvas.getWidth()-1, 1) == 0xff010101&&
											frame.getPixel(1, globalCanvas.getHeight()-1) == 0xff010101&&
											frame.getPixel(globalCanvas.getWidth()-1, globalCanvas.getHeight()-1) == 0xff010101)
									{
										// All four corners showing background means no video
										// reaches any corner, so zoom and pan are reset.
										setDefaultScreen();
									}
									else
									{
										if(frame.getPixel(0, globalCanvas.getHeight()/2) == 0xff010101) //left
										{
											// Scans the bottom row from the left for the first
											// video pixel and shifts by that gap converted to
											// canvas units; e.g. a 100 px gap at 2x zoom (width
											// 1280, viewSizeX 2560) moves -50.
											for(int w = 1 ; w < globalCanvas.getWidth() ; w++ )
											{ 
												if(frame.getPixel(w, globalCanvas.getHeight()-1) != 0xff010101)
												{
													w--;
													globalCanvas.translate(-1*w*globalCanvas.getWidth()/viewSizeX,0);
													break;
												}
												// If the bottom row is all background, the top row
												// is scanned instead.
												if(w == globalCanvas.getWidth()-1)
												{
													
													for(int y = 1 ; y <= globalCanvas.getWidth() ; y++ )
													{
														if(frame.getPixel(y, 0) != 0xff010101)
														{
															y--;
															globalCanvas.translate(-1*y*globalCanvas.getWidth()/viewSizeX,0);
															break;

														}
													}
												}
											}
										}
										if(frame.getPixel(globalCanvas.getWidth()-1, globalCanvas.getHeight()/2) == 0xff010101) //right
										{
											// Mirror of the left case, scanning from the right
											// edge and moving the canvas rightwards by the gap.
											for(int w = globalCanvas.getWidth()-1 ; w > 0 ; w-- )
											{
												if(frame.getPixel(w, globalCanvas.getHeight()-1) != 0xff010101)
												{
													w++;
													globalCanvas.translate((globalCanvas.getWidth()-w)*globalCanvas.getWidth()/viewSizeX,0);
													break;
												}
												if(w == 1)
												{ 
													for(int y = globalCanvas.getWidth()-1 ; y > 0 ; y-- )
													{
														if(frame.getPixel(y, 0) != 0xff010101)
														{
															y++;
															globalCanvas.translate((globalCanvas.getWidth()-y)*globalCanvas.getWidth()/viewSizeX,0);
															break;
														}
													}
												}
											}
										}
										if(frame.getPixel(globalCanvas.getWidth()/2, 0) == 0xff010101) //top
										{
											// Same search vertically: the rightmost column gives
											// the top gap, with the left column as fallback.
											for(int w = 1 ; w < globalCanvas.getHeight() ; w++ )
											{
												if(frame.getPixel(globalCanvas.getWidth()-1, w) != 0xff010101)
												{
													w--;
													globalCanvas.translate(0, -1*w*globalCanvas.getWidth()/viewSizeX);
													break;
												}
												if(w == globalCanvas.getHeight()-1)
												{ 
													for(int y = 1 ; y < globalCanvas.getHeight() ; y++ )
													{
														if(frame.getPixel(1, y) != 0xff010101)
														{
															y--;
															globalCanvas.translate(0, -1*y*globalCanvas.getWidth()/viewSizeX);
															break;
														}
													}
												}
											}
										}
										if(frame.getPixel(globalCanvas.getWidth()/2, globalCanvas.getHeight()-1) == 0xff010101) //bottom
										{
											// Bottom gap, measured from the last row upwards,
											// moves the canvas down.
											for(int w = globalCanvas.getHeight()-1 ; w > 0 ; w-- )
											{
												if(frame.getPixel(globalCanvas.getWidth()-1, w) != 0xff010101)
												{
													w++;
													globalCanvas.translate(0, (globalCanvas.getHeight()-w)*globalCanvas.getWidth()/viewSizeX);
													break;
												}
												if(w == 1)
												{ 
													for(int y = globalCanvas.getHeight()-1 ; y > 0 ; y-- )
													{
														if(frame.getPixel(1, y) != 0xff010101)
														{
															y++;
															globalCanvas.translate(0, (globalCanvas.getHeight()-y)*globalCanvas.getWidth()/viewSizeX);
															break;
														}
													}
												}
											}
										}									
									}						
								}
							}
							
							
							// Channel titles, dates and resolution are drawn only in normal mode,
							// so labels are hidden while zoomed.
							if( mode == MODE_NORMAL )
							{
								if(ch > 15)
								{
									 drawText(p_chId, "", offsetX+3,offsetY+2, ALIGN_TOP|ALIGN_LEFT);
								}
								else {
									 drawText(p_chId, ITX.infoCamTitle[ch], offsetX+3,offsetY+2, ALIGN_TOP|ALIGN_LEFT);
								}
							}
							
							
							long time = bmdataBuf[ch].getItxHeader().getTimeStamp();
							ITXCodecHeader iHeader;
							iHeader = bmdataBuf[ch].getItxHeader();
							long init = ByteUtils.unsignedByte(iHeader.getSubSec()) * 5;
							long init2 = time * 1000L + init;

							// The frame time is converted through ITX.mytzman, and the shared
							// formatter is switched to that calendar's time zone before
							// formatting.
							cal = ITX.mytzman.getCalendar( init2 );
							// Format the time in the calendar's timezone
							ITX.sf.setTimeZone( cal.getTimeZone() );
							timeStamp[ch] = ITX.sf.format( cal.getTime() );
							if( mode == MODE_NORMAL )
							{
								drawText(p_time, "DATE : "+timeStamp[ch], offsetX+3, offsetY+(ITX.newHeight/ n_div), ALIGN_BOTTOM|ALIGN_LEFT);
							}
							if( bResolutionDraw == true )
							{
								if( mode == MODE_NORMAL )
								{
									String strInfo = String.format(Locale.ENGLISH, "%dx%d", wi, hi);
									drawText(p_chId, strInfo, offsetX+divWidth, offsetY+divHeight, ALIGN_BOTTOM|ALIGN_RIGHT);
								}
							}
							
							if( bFpsDraw )
							{
								if(bmdata != null)
								{
									if(fpsTracker[ch] == null)
										fpsTracker[ch] = new FpsTracker();
									// Touched once per composition pass for each tile drawn.
									fpsTracker[ch].touchFps();
								}

								String strInfo = String.format(Locale.ENGLISH, "%.2f", fpsTracker[ch].getFps());
								drawText(p_chId, strInfo, offsetX+divWidth, offsetY+divHeight-40, ALIGN_BOTTOM|ALIGN_RIGHT);														
							}
							// In normal mode the saved state is restored each pass; in zoomed
							// modes the transforms carry over to the next pass.
							if(mode == MODE_NORMAL)
							{
								globalCanvas.restore();
								saveflag = true;
							}
						}
						else {
							videoPlaying[ch] = 0;
							// A tile without video sets mode back to normal.
							mode = 0;
							
							// Placeholders appear only when ITX.checkDisplayNosignal is set: vloss
							// in play mode 1 or any tile in play mode 2 shows NO SIGNAL, and a
							// covert channel in play mode 1 shows the covert bitmap.
							if(ITX.checkDisplayNosignal == true)
							{
								int wi, hi;
								wi = noSignalBitmap.getWidth();
								hi = noSignalBitmap.getHeight();
								Rect src = new Rect(0, 0, wi, hi);
								Rect dst = new Rect(offsetX, offsetY, offsetX + ITX.newWidth / n_div,
										offsetY + ITX.newHeight / n_div);
								if(ch>15)
									globalCanvas.drawBitmap(noSignalBitmap, src, dst, null);
								else
								{
									if(ITX.play_mode == 1 &&  ITX.actVloss[ch].equals("1")){
										globalCanvas.drawBitmap(noSignalBitmap, src, dst, null);
									}
									else if(ITX.play_mode == 2){
										globalCanvas.drawBitmap(noSignalBitmap, src, dst, null);
									}else if(ITX.play_mode == 1 && ITX.infoCovertCh[ch] != 0){
										globalCanvas.drawBitmap(covertBitmap, src, dst, null);
									}
								}
								if(ch > 15)
								{
									drawText(p_chId, "", offsetX+3,offsetY+2, ALIGN_TOP|ALIGN_LEFT);
								}
								else
									drawText(p_chId, ITX.infoCamTitle[ch], offsetX+3,offsetY+2, ALIGN_TOP|ALIGN_LEFT);
							}
						}
						ch++;
					}
				}		
			}
		}
	}
	

		
	/**
	 * reset screen to first state
	 */
	public void setDefaultScreen()
	{
		// Undoes the accumulated zoom by scaling about the centre by width / viewSizeX: viewSizeX
		// 2560 on a 1280 canvas scales by 0.5 and brings viewSizeX back to 1280. Both axes use the
		// width ratio, so the scaling stays uniform.
		globalCanvas.scale(globalCanvas.getWidth()/viewSizeX ,globalCanvas.getWidth()/viewSizeX ,globalCanvas.getWidth()/2f,globalCanvas.getHeight()/2f);
		Log.d("VideoDrawer", globalCanvas.getWidth()/viewSizeX+"  "+ globalCanvas.getWidth()/viewSizeX +"  "+globalCanvas.getWidth()/2f+"  "+globalCanvas.getHeight()/2f);
		viewSizeX *= globalCanvas.getWidth()/viewSizeX;
		viewSizeY *= globalCanvas.getHeight()/viewSizeY;
		mode = 0;
		ratio = 1.0f;
		totalRatio = 1;

		currentCanvasPositionX = 0;
		currentCanvasPositionY = 0;
	}
	
	private double totalRatio = 1;
	/**
	 * sets the zoom ratio applied on the next frame
	 * @param ratio
	 */
	public void doScaleCanvas(double ratio)
	{
		
		if(mode == MODE_ZOOM_DONT_CHANGE_CHANNEL || mode == MODE_NORMAL){
			// Stores the request relative to the zoom already applied: an absolute 2.0 with
			// totalRatio 1.5 gives 1.333, and the next pass multiplies totalRatio back to 2.0.
			// Requests are ignored in other modes.
			this.ratio = (float)(ratio/totalRatio);
			touchingFlag = false;
		}
	}
	
	public void panning(float x, float y)
	{
		float tmpX = 0, tmpY = 0;
		
		// Converts screen deltas into canvas units by dividing by the zoom: 100 px at 2x becomes
		// 50.
		tmpX = x*globalCanvas.getWidth()/viewSizeX;
		tmpY = y*globalCanvas.getHeight()/viewSizeY;
		
		globalCanvas.translate(tmpX,tmpY);
	}
	
	public void panningForNormal(float x, float y)
	{
		float tmpX = 0, tmpY = 0;
	
		tmpX = x*globalCanvas.getWidth()/viewSizeX;
		tmpY = y*globalCanvas.getHeight()/viewSizeY;

		globalCanvas.translate(tmpX,tmpY);

	}
	
	
	/**
	 * Pushes one saved state for panning the first time only; resetScreen pops back to it and
	 * saves again so it can be reused.
	 */
	public void saveCanvas(){
		if(panning_init_flag){
			globalCanvas.save();
			panning_init_flag = false;
		}
	}
	
	public void resetScreen()
	{
		globalCanvas.restore();
		globalCanvas.save();
	}
	
	private BitmapData[] bmdataBuf = null;
	public BitmapData[] getBmdataBuf()
	{
		return bmdataBuf;
	}
	
	private void drawText(Paint p, String str, int standardX, int standardY, int position)
    {
		Rect r = new Rect();
		// Aligns from the measured bounds: right alignment moves left by width + 1, top moves the
		// baseline down by the text height, bottom moves it up.
		p.getTextBounds( str, 0, str.length(), r);
		if((position&ALIGN_LEFT)!=0)
			;// left aligned, x stays
		else if((position&ALIGN_RIGHT)!=0)
			standardX -= r.width()+1;
		if((position&ALIGN_TOP)!=0)
			standardY += r.height();
		else if((position&ALIGN_BOTTOM)!=0)
			standardY -= r.height();
		// A black copy offset by one pixel is drawn under the white text as a shadow.
		p.setColor(Color.BLACK);
		globalCanvas.drawText(str, standardX+1, standardY+1, p);
		p.setColor(Color.WHITE);
		globalCanvas.drawText(str, standardX, standardY, p);
    }
	
	/**
	 * draw
	 * display by passing a given canvas
	 * @param canvas
	 */	
	private void doDraw(Canvas canvas, Bitmap frame)
	{
		canvas.drawBitmap(frame,0,0,null);
	}
	
	/**
	 * setting of surfaceHolder
	 * @param holder
	 */
	public void setDisplay(SurfaceHolder holder) {
		
		mHolder = holder;
	}
	
	private int displayCnt = 1;
	private String timeStamp[];
    Calendar cal;

    public void setContext(Context context)
    {
    	mContext = context;
    }
	private boolean mbDraw = true;
	private int curCh=0;
	/**
	 * volatile because setRunning changes it from another thread while run polls it.
	 */
	private volatile boolean isRunning = true;

	public int getCurCh() {
		return curCh;
	}

	public void setCurCh(int curCh) {
		this.curCh = curCh;
	}
	
	@Override
	public void run() {
		
		// initializing a global screen
		initScreen();
		
		// A new SyncTimer is started on every run, after initScreen.
		timer = new SyncTimer();
		timer.start();

		while(isRunning)
		{
			Canvas canvas=null;
			try                                                                                          
			{
				if(bmdata!=null)
				{
					// lockCanvas may return null; continue skips the pass and finally only posts a
					// non-null canvas. The lock order is mHolder, then bmdata; SyncTimer takes
					// only bmdata.
					canvas = mHolder.lockCanvas();
					synchronized (mHolder) {
						if (canvas == null)
							continue;
						synchronized (bmdata) {
							makeScreen();
						}
						doDraw(canvas, frame);
					}
				}
				else {
					Thread.sleep(1);
				}
            }
			catch(Exception e)
            {
                e.printStackTrace();
            }
            finally{
				if(canvas != null)
					mHolder.unlockCanvasAndPost(canvas);
            }
		}//end of While
		// The frame bitmap is released on exit; the next run's initScreen creates a new one.
		if(!isRunning){
			if(frame!=null)
				frame.recycle();
			frame = null;
		}
	}
	
	private FpsTracker[] fpsTracker;
	private boolean bFpsDraw = false;
	private boolean bResolutionDraw = false;
	
	public void	startDraw() {
		isRunning = true;
		thread = new Thread( this , name );
		thread.start();
	}
	
	public boolean isRunning()
	{
		return isRunning;
	}

	/**
	 * false clears both run flags, joins the drawing thread, then interrupts and joins the timer
	 * unless the caller is the timer; true only sets the flags.
	 */
	public void setRunning( boolean b )
	{
		isRunning = b;
		if(timer != null)
			timer.bThreadRun = b;
		Log.d("VideoDrawer", "setRunning : " + b );

		if(!isRunning) {
			if(thread != null) {
				try {
					Log.d("VideoDrawer", "thread.join() 1" );
					thread.join();
					Log.d("VideoDrawer", "thread.join() 2" );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The sync thread is interrupted so a wait on the queue ends, then joined unless this
			// is the sync thread itself.
			if(timer != null && timer != Thread.currentThread())
			{
				Log.d("VideoDrawer", "timer.interrupt(); 1" );
				timer.bThreadRun = false;
				timer.interrupt();

				try {
					timer.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Log.d("VideoDrawer", "timer.interrupt(); 2" );
			}
		}
	}

	public void setbFpsDraw(boolean bFpsDraw)
	{
		this.bFpsDraw = bFpsDraw;
	}
	
	public void setbResolutionDraw(boolean b)
	{
		this.bResolutionDraw = b;
	}

	public double getTotalRatio(){
		return totalRatio;
	}

	/**
	 * Returns false when the channel has no buffered frame; otherwise the save is handed to
	 * ImageSave with the listener.
	 */
	public boolean imageSave(int ch, Context context, OnImageSaveListener listener)
	{
		if(bmdataBuf[ch] != null)
		{
			com.melsalix.videoview.ImageSave.getInstance().save(context,bmdataBuf[ch], ch, listener);
			return true;
		}
		
		return false;
	}

	/**
	 * Saves the current channel's buffered frame; returns false only when there is none, and true
	 * even if the save throws.
	 */
	public boolean imageSaveForPreview(Context context, String filename)
	{
		try{
			if(bmdataBuf[ITX.current_view_channel-1] == null){
				return false;
			}

			com.melsalix.videoview.ImageSave.getInstance().saveForPreview(context,bmdataBuf[ITX.current_view_channel-1], ITX.current_view_channel-1, filename);
		} catch(Exception e){
			Log.e("VideoDrawer", "ImageSaveForPreview Error");
		}
		return true;
	}

	public boolean isUseSync() {
		return useSync;
	}

	public void setUseSync(boolean useSync) {
		this.useSync = useSync;
	}
	
	/**
	 * Per channel, 1 while the last pass drew video in its tile and 0 when it drew no video.
	 */
	public Integer[] videoPlaying;
	
}

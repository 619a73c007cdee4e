/*
 * An Android screen that picks a server from a spinner, runs a live or playback RTSP stream,
 * steers it with buttons, and shows the decoded video either on one SurfaceView tab or on a grid
 * of sixteen bitmap views. The RTSP task runs on its own thread and fills the decoder's input
 * queue. The decoder writes bitmaps into one output queue, which both drawers read. Only the
 * drawer of the visible tab is kept running. Task and player callbacks reach the main thread
 * through weak-reference Handlers, and a one-second scheduler refreshes the rate and queue
 * statistics. onResume builds the decoder, then the drawers, then the scheduler, and onPause tears
 * all of them down together with the task.
 */
package com.melsalix.rtspDemo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalix.android.BitmapScreenView;
import com.melsalix.android.ITXVideoView;
import com.melsalix.android.ITXVideoViewDrawer;
import com.melsalix.android.ITXVideoViewDrawer2;
import com.melsalix.android.PlayerListener;
import com.melsalix.decoder.ITXDecoder2;
import com.melsalix.stream.ITXRTPData;
import com.melsalix.stream.ITXRTSPTask;
import com.melsalix.stream.rtp.RtpPacket;
import com.melsalix.util.icodecHeader.ITXCodecHeader;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements ITXRTSPTask.RtspTaskListener,
		PlayerListener {

	/**
	 * Number of grid views; it is also the channel count given to ITXDecoder2, and setDrawer2
	 * binds one display per index from 0 to 15.
	 */
	private static final int NR_BITMAP_VIEW = 16;
	private static final boolean START_FROM_SURFACE = false;
	/**
	 * When true, onResume gives view 0 half the screen width at a 16:9 ratio instead of the shared
	 * small size.
	 */
	private static final boolean FIRST_CHANNEL_LARGE = true;

	public static final int UPDATE_TEXT0 = 0;
	public static final int UPDATE_TEXT1 = 1;
	public static final int UPDATE_TEXT2 = 2;
	public static final int UPDATE_TEXT3 = 3;
	public static final int UPDATE_TEXT4 = 4;
	public static final int UPDATE_TEXT5 = 5;
	public static final int UPDATE_TEXT6 = 6;
	public static final int UPDATE_TEXT7 = 7;
	public static final int UPDATE_TEXT8 = 8;
	public static final int UPDATE_TEXT9 = 9;
	public static final int UPDATE_TEXT10 = 10;
	public static final int UPDATE_TEXT11 = 11;
	public static final int UPDATE_TEXT12 = 12;
	public static final int UPDATE_TEXT13 = 13;
	public static final int UPDATE_TEXT14 = 14;
	public static final int UPDATE_TEXT15 = 13;
	public static final int UPDATE_TEXT16 = 14;
	
	/**
	 * Static flag loaded from shared preferences in onCreate; both branches there leave it false.
	 */
	public static boolean isFirst;
	private int type = 1;
	private Button mButton1 = null;
	private Button mButton2 = null;
	private Button mButton3 = null;
	private Button mButton4 = null;
	private Button mButton5 = null;
	private Button mButton6 = null;
	private Button mButton11 = null;
	private Button mButton12 = null;
	private Button mButton13 = null;
	private Button mButton14 = null;
	private Button mButton15 = null;
	private Button mButton16 = null;

	private TextView mText0 = null;
	private TextView mText1 = null;
	private TextView mText2 = null;
	private TextView mText3 = null;
	private TextView mText4 = null;

	private TextView mText21 = null;
	private TextView mText22 = null;
	private TextView mText23 = null;
	private TextView mText24 = null;

	private TextView mText31 = null;
	private TextView mText32 = null;
	private TextView mText33 = null;
	private TextView mText34 = null;

	private TextView mText41 = null;
	private TextView mText42 = null;
	private TextView mText43 = null;
	private TextView mText44 = null;
	
	private ITXVideoView mVideo1 = null;
	private ITXVideoView mVideo2 = null;
	private ITXVideoView mVideo3 = null;
	private ITXVideoView mVideo4 = null;

	private TabHost mTabHost = null;
	private Spinner mSpinner = null;

	private ITXDecoder2 mDecoder;
	private ITXVideoViewDrawer mDrawer;
	private ITXVideoViewDrawer2 mDrawer2;
	/**
	 * Built anew on each onResume with NR_BITMAP_VIEW slots; setDrawer2 reads it, so it must be
	 * filled before setDrawer2 runs.
	 */
	private BitmapScreenView[] mBitmapView;
	private ITXRTSPTask mRtspTask;
	/**
	 * Server whose connection mRtspTask was made for; endTaskOfOtherServer compares it to the new
	 * choice by reference.
	 */
	private Server mTaskServer;
	/**
	 * Non-null once a task thread has been started; most buttons use it as the check that a stream
	 * is active, and startRTSPTask only starts a thread while it is null.
	 */
	private Thread mRTSPThread;
	private Queue<ITXRTPData> input_queue;
	/**
	 * Per-channel drawn-frame counts, printed by updateDrawDecodeRate only while non-null.
	 */
	int frameCntDrawed[] = null;
	double decodedFpsAvg = 0;
	private double fpsDrawed = 0;
	// rtspTask frame decoding speed
	int rtspFrameCnt[] = null;
	/**
	 * Received bytes times 8 divided by elapsed milliseconds, which gives bits per millisecond;
	 * for example, 250000 bytes over 2000 ms gives 1000.
	 */
	double rtspBps = 0;
	/**
	 * All counted frames per second; for example, 300 frames over 10000 ms gives 300 / 10000 *
	 * 1000 = 30.
	 */
	double rtspFps = 0;
	/**
	 * Prints at most two decimals, so 12.3456 shows as 12.35 and 3.0 shows as 3.
	 */
	private DecimalFormat bpsFmt = new DecimalFormat("#.##");

	/**
	 * Backs the server spinner; onCreate gives it an empty list.
	 */
	private ServerSpinAdapter adapter=null;
	
	// for call someone in main thread.
	private RtspHandler mRtspHandler = new RtspHandler(this);

	/**
	 * Target of playerCallback, which the decoder and both drawers reach through the listeners set
	 * to this activity.
	 */
	private DrawHandler mDrawHandler = new DrawHandler(this);

	/**
	 * Gets one empty message per scheduler tick and runs drawHandleMessage on the main thread.
	 */
	private UpdateInfoHandler mUpdateInfoHandler=new UpdateInfoHandler(this);
	/**
	 * Replaced in onResume when onPause has shut it down, because a shut-down executor rejects new
	 * tasks.
	 */
	private ScheduledExecutorService scheduleExecutor=Executors.newSingleThreadScheduledExecutor();
	private WifiManager.WifiLock wifiLock=null;
	
	
	/**
	 * Builds the tabs, the spinner and the preference flag; the buttons, text views and video
	 * views are looked up later, in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
	    mTabHost.setup();
	   
	    // These tags are what onResume and the tab listener compare with to decide which drawer
	    // runs.
	    TabHost.TabSpec spec1 = mTabHost.newTabSpec("TabSurfaceview").setContent(R.id.tab1).setIndicator(getString(R.string.tab1));
	    TabHost.TabSpec spec2 = mTabHost.newTabSpec("TabImageview").setContent(R.id.tab2).setIndicator(getString(R.string.tab2));
	    // The bitmap tab is added first, so it is index 0 and the default tab, and onResume starts
	    // mDrawer2 unless the surface tab is current.
	    mTabHost.addTab(spec2);
	    mTabHost.addTab(spec1);
		// Heights are in pixels; children 0 and 1 exist because exactly two tabs were added above.
		mTabHost.getTabWidget().getChildAt(0).getLayoutParams().height = 80;
		mTabHost.getTabWidget().getChildAt(1).getLayoutParams().height = 80;
		
		List<Server> sList=new ArrayList<Server>();
		adapter=new ServerSpinAdapter(this,android.R.layout.simple_spinner_item,sList);
		mSpinner=(Spinner)this.findViewById(R.id.spinner_server);		
		mSpinner.setAdapter(adapter);

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only shows the chosen server's uri and description; the choice takes effect when
				// a stream button next calls startRTSPTask or startRTSPTaskCam.
				Server selected=adapter.getItem(position);
				Toast.makeText(MainActivity.this, "server: "+selected.getUri()+"-"+selected.getDesc(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	        
		// Private preference file; commit writes it synchronously before onCreate goes on.
		SharedPreferences sp=getSharedPreferences("IsFirst", MODE_PRIVATE);
		isFirst=sp.getBoolean("isFirst", false);//读取sp文件的内容，第一次为false
		// On the first launch true is stored under the key; on later launches the early return
		// only ends onCreate, since nothing follows the branch.
		if(isFirst==false){
			SharedPreferences.Editor editor=sp.edit();
			editor.putBoolean("isFirst", true);
			editor.commit();
			isFirst=false;
		}else{
			isFirst=false;
			return ;
		}
		
	}

	/**
	 * Writes the given line plus the mask, direction and speed from getPlayingInfoString into
	 * mText22.
	 */
	protected void setStatusText(String string){
		updateText22(string+"\n"+getPlayingInfoString());
	}
	
	/**
	 * Views, listeners, the decoder and the drawers are bound again on each resume, because
	 * onPause destroyed the decoder and stopped the drawers.
	 */
	protected void onResume(){
		super.onResume();
		mButton1 = (Button) findViewById(R.id.button1);
		mButton2 = (Button) findViewById(R.id.button2);
		mButton3 = (Button) findViewById(R.id.button3);
		mButton4 = (Button) findViewById(R.id.button4);
		mButton5 = (Button) findViewById(R.id.button5);
		mButton6 = (Button) findViewById(R.id.button6);
		mButton1.setOnClickListener(mButtonListener1);
		mButton2.setOnClickListener(mButtonListener2);
		mButton3.setOnClickListener(mButtonListener3);
		mButton4.setOnClickListener(mButtonListener4);
		mButton5.setOnClickListener(mButtonListener5);
		mButton6.setOnClickListener(mButtonListener6);
		
		mButton11 = (Button) findViewById(R.id.button11);
		mButton12 = (Button) findViewById(R.id.button12);
		mButton13 = (Button) findViewById(R.id.button13);
		mButton14 = (Button) findViewById(R.id.button14);
		mButton15 = (Button) findViewById(R.id.button15);
		mButton11.setOnClickListener(mButtonListener11);
		mButton12.setOnClickListener(mButtonListener12);
		mButton13.setOnClickListener(mButtonListener13);
		mButton14.setOnClickListener(mButtonListener14);
		mButton15.setOnClickListener(mButtonListener15);
		

		mText0 = (TextView) findViewById(R.id.textView0);
		mText1 = (TextView) findViewById(R.id.textView1);
		mText2 = (TextView) findViewById(R.id.textView2);
		mText3 = (TextView) findViewById(R.id.textView3);
		mText4 = (TextView) findViewById(R.id.textView4);

		mText21 = (TextView) findViewById(R.id.textView21);
		mText22 = (TextView) findViewById(R.id.textView22);
		mText23 = (TextView) findViewById(R.id.textView23);
		mText24 = (TextView) findViewById(R.id.textView24);
		
		mText31 = (TextView) findViewById(R.id.textView31);
		mText32 = (TextView) findViewById(R.id.textView32);
		mText33 = (TextView) findViewById(R.id.textView33);
		mText34 = (TextView) findViewById(R.id.textView34);
		
		mText41= (TextView) findViewById(R.id.textView41);
		mText42= (TextView) findViewById(R.id.textView42);
		mText43= (TextView) findViewById(R.id.textView43);
		mText44= (TextView) findViewById(R.id.textView44);
		
		// Surface view whose holder mDrawer draws into.
		mVideo1 = (ITXVideoView) findViewById(R.id.videoSurfaceView1);		
		mBitmapView = new BitmapScreenView[NR_BITMAP_VIEW];
		mBitmapView[0] = (BitmapScreenView) findViewById(R.id.videoView1);		
		mBitmapView[1] = (BitmapScreenView) findViewById(R.id.videoView2);
		mBitmapView[2] = (BitmapScreenView) findViewById(R.id.videoView3);		
		mBitmapView[3] = (BitmapScreenView) findViewById(R.id.videoView4);		
		mBitmapView[4] = (BitmapScreenView) findViewById(R.id.videoView5);		
		mBitmapView[5] = (BitmapScreenView) findViewById(R.id.videoView6);
		mBitmapView[6] = (BitmapScreenView) findViewById(R.id.videoView7);
		mBitmapView[7] = (BitmapScreenView) findViewById(R.id.videoView8);
		mBitmapView[8] = (BitmapScreenView) findViewById(R.id.videoView9);
		mBitmapView[9] = (BitmapScreenView) findViewById(R.id.videoView10);
		mBitmapView[10] = (BitmapScreenView) findViewById(R.id.videoView11);
		mBitmapView[11] = (BitmapScreenView) findViewById(R.id.videoView12);
		mBitmapView[12] = (BitmapScreenView) findViewById(R.id.videoView13);
		mBitmapView[13] = (BitmapScreenView) findViewById(R.id.videoView14);
		mBitmapView[14] = (BitmapScreenView) findViewById(R.id.videoView15);
		mBitmapView[15] = (BitmapScreenView) findViewById(R.id.videoView16);
		
	    DisplayMetrics dm = getResources().getDisplayMetrics();
	    int mScreenHeight = dm.heightPixels;
	    int mScreenWidth = dm.widthPixels;
	    Log.i("rtsp", "display width: {}"+mScreenWidth);
	    
		// pick the per-view bitmap size from the display width
		int wi, he;
		// For example, a width of 2560 gives 512x288, 1920 gives 320x180, and 800 gives 160x90;
		// every size is 16:9.
		if(mScreenWidth >= 2560){
			wi = 512;
			he = 288;
		}else if(mScreenWidth > 1024){
			wi = 320;
			he = 180;
		}else{
			wi = 160;
			he = 90;
		}
	    for(int i=0;i<NR_BITMAP_VIEW;i++){
	    	mBitmapView[i].setSize(wi, he);
	    }
		// With a width of 1920, view 0 becomes 960 by 1920*9/16/2 = 540.
		if(FIRST_CHANNEL_LARGE)
			mBitmapView[0].setSize(mScreenWidth/2, mScreenWidth*9/16/2);
		
		// Fixed header labels for the statistics columns.
		updateText1("Num of Frames");
		updateText2("Live/Playback");
		updateText3("Timestamp");
		updateText4("Num of Drawed");

		updateText31("VA Event");
		updateText32("VA Event");
		
        // Must come before the drawers and before any task is made, since both take queues from
        // mDecoder.
        startDecoder();
        
        // Both drawers are built with the same decoder and output queue; setDrawer2 also needs
        // mBitmapView filled above.
        setDrawer1();
        setDrawer2();
        // Only the drawer of the tab now shown starts here; the tab
        // listener keeps exactly one drawer running.
        if("TabSurfaceview".equals(mTabHost.getCurrentTabTag()))
            mDrawer.startDraw();
        else
            mDrawer2.startDraw();
        
        // The other drawer is stopped before this one starts, so at most one drawer takes bitmaps
        // from the shared queue.
        mTabHost.setOnTabChangedListener( new TabHost.OnTabChangeListener(){
    		public void onTabChanged(String arg0) {
    			if(arg0.equals("TabSurfaceview")){
    				mDrawer2.stopDraw();
    			    mDrawer.startDraw();
    			}else{
    				mDrawer.stopDraw();
    				mDrawer2.startDraw();
    			}
    		}

     	});
        
		// onPause shuts the executor down, so a resumed activity needs a new one before
		// scheduling.
		if(scheduleExecutor.isShutdown()){
			scheduleExecutor=Executors.newSingleThreadScheduledExecutor();
		}
		// Runs every second with no initial delay on the executor thread; it only posts a message,
		// so the view updates happen on the main thread.
		scheduleExecutor.scheduleAtFixedRate(new Runnable(){
			@Override
			public void run() {
				mUpdateInfoHandler.sendEmptyMessage(0);
			}
		}, 0, 1, TimeUnit.SECONDS);
		
		
	}
	
	/**
	 * Returns early while no counts or no task exist. Counts are joined in rows of eight: for
	 * counts a to h the text is a-b-c-d-e:f-g-h followed by a newline, then the bit and frame
	 * rates.
	 */
	protected void updateRtspRate() {
		try{
			if( rtspFrameCnt == null || mRtspTask == null )
				return;
				StringBuilder sb = new StringBuilder();
				int allFrames = 0;
				for( int i=0; i<rtspFrameCnt.length; i++ ){
					sb.append(rtspFrameCnt[i]);
					switch(i%8){
					case 4:
						sb.append(":");
						break;
					case 7:
						sb.append("\n");
						break;
					default:
						sb.append("-");
					}
					allFrames += rtspFrameCnt[i];
				}
				// Both rates are double divisions, so an elapsed time of 0 gives Infinity or NaN
				// instead of throwing.
				rtspBps = (double)mRtspTask.getReceivedBytes() * 8 / mRtspTask.getElapsedMillis();
				rtspFps = (double)allFrames / mRtspTask.getElapsedMillis() * 1000;

				updateText21( sb
						.append(" bps:" + bpsFmt.format(rtspBps))
						.append("\n")
						.append(" / fps:" + bpsFmt.format(rtspFps))
						.toString() );
		}catch( Exception e ){
			Log.e("update",e.getMessage());
		}
	}

	/**
	 * Returns while mDecoder is null, which is the case after stopDecoder. It prints drawn counts
	 * in the same eight-per-row layout, then input size:output size:+ or - from isDoProcess, then
	 * the drawn rate and the decoder's moving average.
	 */
	protected void updateDrawDecodeRate() {
		try{
				StringBuilder sb = new StringBuilder();
				if( mDecoder==null )
					return;
				if( frameCntDrawed != null ){
					for( int i=0; i<frameCntDrawed.length; i++ ){
						sb.append(frameCntDrawed[i]);
						switch(i%8){
						case 4:
							sb.append(":");
							break;
						case 7:
							sb.append("\n");
							break;
						default:
							sb.append("-");
						}
					}
				}
				
				updateText24(sb
						.append(mDecoder.getInput_queue().size())
						.append(":")
						.append(mDecoder.getOutput_queue_bmdata().size())
						.append(":")
						.append(mDecoder.isDoProcess()?"+":"-")
						.append("\n")
						.append("fps:" + bpsFmt.format(fpsDrawed) + 
								", decFPS:" + bpsFmt.format(mDecoder.getDecodeFpsMovingAverage()))
						.toString() );
		}catch( Exception e ){
			Log.e("update",e.getMessage());
		}
	}

	/**
	 * The scheduler is shut down first so no new ticks arrive; ticks already posted can still run,
	 * which is why the update methods check for null.
	 */
	@Override
	protected void onPause() {
		scheduleExecutor.shutdown();
		
        // Destroys the decoder and sets mDecoder to null; the next onResume makes a new one.
        stopDecoder();
        if(wifiLock!=null){
        	wifiLock.release();
        	wifiLock=null;
        }
	    // Clearing the task and the thread makes the next stream button build a fresh task and
	    // thread.
	    if( mRtspTask != null ){
	    	try {
				mRtspTask.stop();
			} catch (ITXRTSPTask.CannotTransitStateException e) {
				e.printStackTrace();
			}
    		mRtspTask = null;
    		mRTSPThread = null;
	    }	    
        mDrawer.stopDraw();
        mDrawer2.stopDraw();
	    super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * Runs after onCreate, so mSpinner exists; getInt gives 0 when the key is missing.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Key written by onSaveInstanceState.
		int index = savedInstanceState.getInt("ServersIndex");
		mSpinner.setSelection(index);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		int index=mSpinner.getSelectedItemPosition();
		outState.putInt("ServersIndex", index);
	}

	// callback from another thread
	@Override
	public void onRtspTaskFrameReceived( int channelId, Object o ) {
		Message msg = new Message();  
        msg.arg1 = channelId;
        msg.obj = o;
        mRtspHandler.sendMessage(msg); 
	}
	
	@Override
	public void onRtspTaskCallback( Object userdata ) {
	}

	@Override
	public void onRtspTaskFirstFrameReceived(int channelId, Object userdata) {		
	}

	@Override
	public void onRtspTaskResponse(int rtspCode, Object userdata) {
	}

	@Override
	public void onRtspTaskEOFreceived(String errmsg) {
	}

	@Override
	public void clearQueueAfterStream() {
	}
	
	@Override
	public void onRtspTaskException(Exception e, Object userdata) {
	}

	// if this class is defined as NOT static class, may make leaked reference
	static class RtspHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while messages are still queued;
         * handleMessage then drops the message.
         */
        private final WeakReference<MainActivity> mActivity; 
		
		/**
		 * The no-argument Handler binds to the looper of the thread that creates it; these are
		 * built during activity field initialisation, on the main thread.
		 */
		RtspHandler(MainActivity mainviewActivity) {
			super();
			mActivity = new WeakReference<MainActivity>(mainviewActivity); 
		}

        @Override
        public void handleMessage(Message msg) {
        	MainActivity activity=mActivity.get();
        	if(activity!=null){
        		activity.rtspHandleMessage(msg);
        	}
        }
    }

	static class DrawHandler extends Handler {
        private final WeakReference<MainActivity> mActivity; 
		
		DrawHandler(MainActivity mainviewActivity) {
			super();
			mActivity = new WeakReference<MainActivity>(mainviewActivity); 
		}

        @Override
        public void handleMessage(Message msg) {        	
        }
    }

    /**
     * Forwards each scheduler tick to drawHandleMessage, which refreshes both rate lines.
     */
    static class UpdateInfoHandler extends Handler {
        private final WeakReference<MainActivity> mActivity; 
		
		UpdateInfoHandler(MainActivity mainviewActivity) {
			super();
			mActivity = new WeakReference<MainActivity>(mainviewActivity); 
		}
		@Override
        public void handleMessage(Message msg) {        	
        	MainActivity activity=mActivity.get();
        	if(activity!=null){
        		activity.drawHandleMessage(msg);
        	}
        }		
	}
	
	// update after RTSP get a frame 
	public void rtspHandleMessage( Message msg ){
		StringBuilder sb=new StringBuilder();
		switch (msg.arg1) {
		// Stores the RTP timestamp in slot 0 and shows it in full.
		case 1:
			if (msg.obj instanceof RtpPacket.RtpHeader) {
				RtpPacket.RtpHeader rh = (RtpPacket.RtpHeader)msg.obj;
				this.ts[0] = rh.getTS();
				updateText23(Long.toString(ts[0]));
			}
			break;
		// The channel id indexes ts, so it must be 0 to 15, or the store throws
		// ArrayIndexOutOfBoundsException. Only the last decimal digit of each slot is shown; a
		// timestamp of 1234 shows as 4.
		case 2:
			if (msg.obj instanceof ITXCodecHeader) {				
				ITXCodecHeader chdr = (ITXCodecHeader) msg.obj;
				this.ts[chdr.getChannelId()] = chdr.getTimeStamp();
				chdr.getSubSec();
				chdr.getTimeStamp();
				sb.append("\n");
				for( int i=0; i<this.ts.length; i++ ){
					sb.append(ts[i]%10);
					switch(i%8){
					case 4:
						sb.append(":");
						break;
					case 7:
						sb.append("\n");
						break;
					default:
						sb.append("-");
					}
				}				
				updateText23(sb.toString());
			}
			break;
		}
	}
	
	/**
	 * Last timestamp per channel, 16 slots to match NR_BITMAP_VIEW.
	 */
	private long[] ts = new long[16];
	/**
	 * Called once a second; refreshes the task rates, then the draw and decode rates.
	 */
	public void drawHandleMessage( Message msg ){
		updateRtspRate();
		updateDrawDecodeRate();
	}

	/**
	 * Its input queue is handed to each new RTSP task and its output queue to both drawers, so
	 * this must run before either.
	 */
	private void startDecoder() {
		mDecoder = new ITXDecoder2(NR_BITMAP_VIEW); 
		mDecoder.setPlayerListener(this);
		mDecoder.useDefaultQueue(true);
		mDecoder.startDecode();
	}
	/**
	 * Sets mDecoder to null last; updateDrawDecodeRate and the next onResume rely on that.
	 */
	private void stopDecoder() {
		mDecoder.destroyDecoderObject();
		mDecoder.stopDecode();
		mDecoder = null;
	}
	/**
	 * Draws from the decoder's output queue into mVideo1's surface holder.
	 */
	private void setDrawer1() {
		mDrawer = new ITXVideoViewDrawer();
		mDrawer.setDrawerListener(this);
		mDrawer.setBmQueue(mDecoder.getOutput_queue_bmdata());
		mDrawer.setItxDecoder(mDecoder);
		mDrawer.setDisplay(mVideo1.getHolder());
	}
	
	/**
	 * Registers every grid view under its own index on the shared output queue.
	 */
	private void setDrawer2() {
		mDrawer2 = new ITXVideoViewDrawer2();
		mDrawer2.setDrawerListener(this);
		mDrawer2.setBmQueue(mDecoder.getOutput_queue_bmdata());
		mDrawer2.setItxDecoder(mDecoder);
			for(int i=0;i<mBitmapView.length;i++)
				mDrawer2.setDisplay(mBitmapView[i],i);
	}
	

	/**
	 * Masks the CH MASK buttons step through with chMaskIdx; startRTSPTask and
	 * getPlayingInfoString read the current entry.
	 */
	private int[] channelmask = { 
			0x0001,
			0x0002,
			0x0004,
			0x0008,
			0x0003,
			0x0005,
			0x0009,
			0xffff,
			0x0fff,
			0x00ff,
			0x000f
	};
	
	/**
	 * Index into channelmask, kept from 0 to 10 for its 11 entries.
	 */
	private int chMaskIdx = 0;
	
	/**
	 * startRTSPTask must run first because it creates mRtspTask when none exists; the stream
	 * index, I-frame setting and playback parameters are then set before playback() is called.
	 */
	private View.OnClickListener mButtonListener1 = new View.OnClickListener() {
			public void onClick(View v) {
				setStatusText("PLAYBACK connecting...");
				MainActivity.this.startRTSPTask();
				mRtspTask.setStreamIndex(1);
				mRtspTask.setIFrameOnly(false);
				mRtspTask.setPbParameter(1407756772,true,1);
				try {
					mRtspTask.playback();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			}
	};
	/**
	 * Refuses when no task thread has been started.
	 */
	private View.OnClickListener mButtonListener2 = new View.OnClickListener() {
			public void onClick(View v) {
				if (mRTSPThread == null) {
					Toast.makeText(getApplicationContext(),"LIVE/PLAYBACK thread must be started",Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					mRtspTask.pause();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			}
	};
	/**
	 * If a task for the same server already exists it is reused, so the 1 passed to the
	 * constructor in startRTSPTaskCam only applies to a new task; a running task is stopped before
	 * live() is called.
	 */
	private View.OnClickListener mButtonListener3 = new View.OnClickListener() {
		public void onClick(View v) {
			startRTSPTaskCam();
			if( mRtspTask.isRunning() ){
				try {
					mRtspTask.stop();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			}
			try {
				mRtspTask.live();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Same order as playback: task setup, then stream settings, then live().
	 */
	private View.OnClickListener mButtonListener4 = new View.OnClickListener() {
		public void onClick(View v) {
			setStatusText("LIVE connecting...");
			MainActivity.this.startRTSPTask();
			mRtspTask.setStreamIndex(1);
			mRtspTask.setIFrameOnly(false);
			try {
				mRtspTask.live();
			} catch (ITXRTSPTask.CannotTransitStateException e) {
				e.printStackTrace();
			}
		}
};

	/**
	 * Guards on the task, not the thread, so it still works after a spinner change has cleared the
	 * thread reference.
	 */
	private View.OnClickListener mButtonListener5 = new View.OnClickListener() {
			public void onClick(View v) {
				if( mRtspTask == null )
					return;
				setStatusText("TEARDOWN ing...");
				try {
					mRtspTask.stop();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			}
	};
	private View.OnClickListener mButtonListener6 = new View.OnClickListener() {
		public void onClick(View v) {
			// Perform action on click
			Toast.makeText(getApplicationContext(),"no operation",Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Steps back with wraparound: index 0 becomes 10, and index 3 becomes 2.
	 */
	private View.OnClickListener mButtonListener11 = new View.OnClickListener() {
		public void onClick(View v) {
				if (mRTSPThread == null) {
					Toast.makeText(getApplicationContext(),"LIVE/PLAYBACK thread must be started",Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					chMaskIdx = (chMaskIdx>0)?((chMaskIdx-1)%channelmask.length):(channelmask.length-1);
					mRtspTask.setChMask(channelmask[chMaskIdx]);
					setStatusText("CH MASK shifting <<...");
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	};
	

	/**
	 * Steps forward with wraparound: index 10 becomes 0.
	 */
	private View.OnClickListener mButtonListener12 = new View.OnClickListener() {
		public void onClick(View v) {
			if (mRTSPThread == null) {
				Toast.makeText(getApplicationContext(),"LIVE/PLAYBACK thread must be started",Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				chMaskIdx = (chMaskIdx+1)%channelmask.length;
				mRtspTask.setChMask(channelmask[chMaskIdx]);
				setStatusText("CH MASK shifting >>...");
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
};
	/**
	 * Reverse play; the status text is only set when rev() does not throw.
	 */
	private View.OnClickListener mButtonListener13 = new View.OnClickListener() {
		public void onClick(View v) {
			if (mRTSPThread == null) {
				Toast.makeText(getApplicationContext(),"LIVE/PLAYBACK thread must be started",Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				mRtspTask.rev();
				setStatusText("REV....");
			} catch (ITXRTSPTask.CannotTransitStateException e) {
				e.printStackTrace();
			}
		}
	};
	private View.OnClickListener mButtonListener14 = new View.OnClickListener() {
		public void onClick(View v) {
			if (mRTSPThread == null) {
				Toast.makeText(getApplicationContext(),"LIVE/PLAYBACK thread must be started",Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				mRtspTask.ff();
			} catch (ITXRTSPTask.CannotTransitStateException e) {
				e.printStackTrace();
			}
		}
	};
	private View.OnClickListener mButtonListener15 = new View.OnClickListener() {
		public void onClick(View v) {
			// Perform action on click
			Toast.makeText(getApplicationContext(),"no operation",Toast.LENGTH_SHORT).show();
		}
	};
	private View.OnClickListener mButtonListener16 = new View.OnClickListener() {
		public void onClick(View v) {
			// Perform action on click
			if (mRTSPThread == null) {
				Toast.makeText(getApplicationContext(),"no operation",Toast.LENGTH_SHORT).show();
				return;
			}
		}
	};
	/**
	 * Reuses the task of the server chosen last and resends the connection info and channel mask;
	 * a new spinner choice ends that task (its thread disconnects) and gets a task of its own, as
	 * its client takes the address and account once, when its thread starts.
	 */
	private void startRTSPTask() {
		// Reads the connection fields from the chosen spinner entry.
		Server selected=(Server)mSpinner.getSelectedItem();
		String uri=selected.getUri();
		String uid=selected.getUid();
		String pwd=selected.getPassword();
		String mac=selected.getMacAddr();
		
		// Must run before the null check below, so that picking another server clears mRtspTask
		// and a new task is built.
		endTaskOfOtherServer(selected);
		if( mRtspTask == null ){
			mRtspTask = new ITXRTSPTask(uri,uid,pwd,0, mac, mDecoder.getInput_queue(), null);
			mRtspTask.setTaskListener(this);
		}
		// The first sync manager is handed to both drawers on every call, so a new task replaces
		// the drawers' old reference.
		mDrawer.setSyncManager(mRtspTask.getSyncManager().get(0));
		mDrawer2.setSyncManager(mRtspTask.getSyncManager().get(0));
   		try {
			// Mode 0 here, while startRTSPTaskCam passes 2; the info is sent again even to a
			// reused task.
			mRtspTask.setConnInfo(uri,uid,pwd,mac,0);
			// The current mask is applied again, so a new task matches the mask shown in the
			// status line.
			mRtspTask.setChMask(channelmask[chMaskIdx]);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
   		// Starts a thread only once per task; a reused task keeps its thread.
   		if (mRTSPThread == null) {
			mRTSPThread = new Thread(mRtspTask, "RTSPTASK");
			mRTSPThread.start();
		}
   		
   		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/** Ends the task of the server chosen before: its client keeps that server's address and account. */
	private void endTaskOfOtherServer(Server selected) {
		// The old task is told to stop running but its thread is not joined; clearing mRTSPThread
		// lets the next start spawn a thread for the new task.
		if( mRtspTask != null && selected != mTaskServer ){
			mRtspTask.setRunning(false);
			mRtspTask = null;
			mRTSPThread = null;
		}
		mTaskServer = selected;
	}

	private void startRTSPTaskCam() {
		Server selected=(Server)mSpinner.getSelectedItem();
		String uri=selected.getUri();
		String uid=selected.getUid();
		String pwd=selected.getPassword();
		String mac=selected.getMacAddr();
		
		endTaskOfOtherServer(selected);
		if( mRtspTask == null ){
			mRtspTask = new ITXRTSPTask(uri,uid,pwd,1, mac, mDecoder.getInput_queue(), null);
			mRtspTask.setTaskListener(this);
		}
		mDrawer.setSyncManager(mRtspTask.getSyncManager().get(0));
		mDrawer2.setSyncManager(mRtspTask.getSyncManager().get(0));
   		try {
			mRtspTask.setConnInfo(uri,uid,pwd,mac,2);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
   		if (mRTSPThread == null) {
			mRTSPThread = new Thread(mRtspTask, "RTSPTASK");
			// Unlike startRTSPTask, this thread is a daemon, so it does not keep the process
			// alive.
			mRTSPThread.setDaemon(true);
			mRTSPThread.start();
		}
   		
   		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Drops references so the views, decoder, task and drawers can be collected; System.gc is only
	 * a request to the runtime.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDecoder = null;
		mRtspTask = null;
		mRTSPThread = null;
		mDrawer = null;
		mDrawer2 = null;

		for (int i = 0; i < NR_BITMAP_VIEW; i++) {
			mBitmapView[i] = null;
		}

		mButtonListener1 = null;
		mButtonListener2 = null;
		mButtonListener3 = null;
		mButtonListener5 = null;
		
		System.gc(); 
	}

	/**
	 * Each updateText helper writes one TextView bound in onResume, so it must run on the main
	 * thread after onResume; calls from other threads go through the handlers.
	 */
	public void updateText0(String str) {
		mText0.setText(str);
	}

	public void updateText1(String str) {
		mText1.setText(str);
	}

	public void updateText2(String str) {
		mText2.setText(str);
	}

	public void updateText3(String str) {
		mText3.setText(str);
	}

	public void updateText4(String str) {
		mText4.setText(str);
	}

	private void updateText21(String str) {
		mText21.setText(str);
	}

	private void updateText22(String str) {
		mText22.setText(str);
	}

	private void updateText23(String str) {
		mText23.setText(str);
	}

	private void updateText24(String str) {
		mText24.setText(str);
	}
	
	private void updateText31(String str) {
		mText31.setText(str);
	}

	private void updateText32(String str) {
		mText32.setText(str);
	}

	private void updateText33(String str) {
		mText33.setText(str);
	}
	
	private void updateText34(String str) {
		mText34.setText(str);
	}
	
	private void updateText41(String str) {
		mText41.setText(str);
	}

	private void updateText42(String str) {
		mText42.setText(str);
	}

	private void updateText43(String str) {
		mText43.setText(str);
	}
	
	private void updateText44(String str) {
		mText44.setText(str);
	}

	/**
	 * Called from decoder or drawer code; the fields are copied into a message so the work is
	 * moved to the main thread.
	 */
	@Override
	public void playerCallback(int what, int arg1, int arg2, Object userdata) {
		// make new Message and notify to main handler 
    	Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = userdata;
        mDrawHandler.sendMessage(msg);         
	}
		
	/**
	 * Empty while no task exists. For example, with mask 0x000f, forward play and speed 2 the
	 * result is "chmask: f", a newline, then "FF,2x".
	 */
	private String getPlayingInfoString(){
		StringBuilder sb=new StringBuilder();
		if(mRtspTask!=null){
			int chMask = channelmask[chMaskIdx];
			boolean isForward=mRtspTask.isForward();
			int velocity=mRtspTask.getSpeed();
			sb.append("chmask: "+Integer.toHexString(chMask)+"\n");
			sb.append(isForward?"FF":"REV").append(",").append(velocity+"x");
		}
		return sb.toString();
	}
	

}

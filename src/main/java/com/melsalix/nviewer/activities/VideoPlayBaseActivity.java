package com.melsalix.nviewer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.melsalix.NfAuthChecker;
import com.melsalix.decoder.BitmapData;
import com.melsalix.decoder.ITXDecoder2;
import com.melsalix.httpapi.MyVolley;
import com.melsalix.httpapi.proc.IpexApiRequest;
import com.melsalix.httpapi.proc.NfApiAuthRequest;
import com.melsalix.httpapi.proc.NfApiInfoJsRequest;
import com.melsalix.httpapi.proc.NfApiLiveStatusRequest;
import com.melsalix.httpapi.proc.NfApiStringRequest;
import com.melsalix.httpapi.proc.NfApiSystemInfoRequest;
import com.melsalix.httpapi.proc.NfApiTimezoneRequest;
import com.melsalix.httpapi.proc.NfApiUserCovertRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.AudioStreamManager;
import com.melsalix.nviewer.activities.util.SequrinetLoginModule;
import com.melsalix.nviewer.activities.util.ServerInfo;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.stream.ITXRTSPTask;
import com.melsalix.stream.SendRequestMsg;
import com.melsalix.stream.SyncManager;
import com.melsalix.util.icodecHeader.ITXCodecHeader;
import com.melsalix.utils.CovertConfigure;
import com.melsalix.utils.MyTimeZoneManager;
import com.melsalix.videoview.DewarpGlSurfaceView;
import com.melsalix.videoview.VideoPlayView;
import com.torbezo.pdc.Pdc;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VideoPlayBaseActivity extends Activity  implements GestureDetector.OnGestureListener, ITXRTSPTask.RtspTaskListener {

	/**
	 * Negative codes go to the handler as Message.what values; the four dialog codes are also the
	 * ids that onCreateDialog builds dialogs for, so a handler case and its dialog share one
	 * constant.
	 */
	public static final int PERMISSION_DIALOG = -4;
	public static final int DISCONNECT_DIALOG = -5;
	public static final int RTSP_DISCONNECT_DIALOG = -6;
	/**
	 * The handler answers this code with a long toast; no dialog exists for it.
	 */
	public static final int RTSP_END_OF_FRAME = -7;
	public static final int DISCONNECT_RELAY_DIALOG = -8;
	/**
	 * On this code the handler queues mUserCovertRequest, which is the only place that request is
	 * sent.
	 */
	public static final int REQUEST_USER_CAMAUTH = -80;

	/**
	 * Codes from 251 upward are handled by the handler: CHANGE_ZOOM_RATIO syncs zoom_seekbar,
	 * CHANGE_DEFAULT_SCREEN leaves zoom mode, TRY_AGAIN_AFTER_END stores the non-HD preference and
	 * finishes, and PLAY_IFRAMEONLY switches I-frame-only play.
	 */
	public static final int CHANGE_ZOOM_RATIO = 251;
	public static final int CHANGE_DEFAULT_SCREEN = 252;
	public static final int TRY_AGAIN_AFTER_END = 253;
	public static final int PLAY_IFRAMEONLY = 254;
	public static final int NO_PTZ_AUTH = -3;
	/**
	 * reconnectToP2P and the DDNS listeners post this code with a Connection in msg.obj; the
	 * handler copies that Connection's host and ports into conn and starts RTSP with it.
	 */
	public static final int CONNECT_RTSP_BY_P2P = 257;
	/**
	 * enableContPTZ recomputes this from softwareVersion each time system info arrives, and then
	 * changePTZVisibility lets the subclass react.
	 */
	public boolean enablePTZ = false;
	
	/**
	 * Static reference to the most recently created instance, set in onCreate; the context field
	 * holds the same object.
	 */
	protected static Context mContext = null;
	protected Activity context;
	protected GestureDetector gestureScanner;
	public ScaleGestureDetector mScaleDetector;
	
	protected NfApiLiveStatusRequest liveStatusRequest;
	protected NfApiUserCovertRequest mUserCovertRequest;
	protected NfApiInfoJsRequest infoJsRequest;
	protected NfApiAuthRequest authRequest;
	protected NfApiTimezoneRequest tzRequest;
	protected NfApiSystemInfoRequest sysInfoRequest;
	public String softwareVersion;
	/**
	 * authListener fills this; checkUserAuthority(int) and the log, search and setup buttons ask
	 * it for authority modes 3 and 4.
	 */
	protected NfAuthChecker nfAuthChecker = new NfAuthChecker();

	protected String host;
	protected int rtspPort;
	protected URL url;
	protected Connection conn;
	/**
	 * Obtained in reconnectToP2P when a new address has to be resolved.
	 */
	ConnectController connCtrl;
	/**
	 * Progress dialog shown or dismissed by reconnectToP2P, and dismissed by the first-frame, DDNS
	 * and relay-timeout callbacks.
	 */
	ProgressDialog prg;
	
	/**
	 * Created anew on every onResume and set to null in closeActivity; the poll timer, the handler
	 * and the DDNS retry check for null before adding, so requests that turn up after a pause are
	 * dropped.
	 */
	protected RequestQueue mRequestQueue;
	protected RequestManager mRequestManager;
	/**
	 * Keys are the simple class names of the start-up requests. A request sets its key to false
	 * when it is queued and its success listener sets it to true, and isPrepared needs every value
	 * true. Queuing another request of the same class overwrites the key, so a retry resets it to
	 * false.
	 */
	protected Map<String, Boolean> httpInitJobs = new HashMap<String, Boolean>();

	/**
	 * Optional view; when it is non-null it gets the decoder output queue, and onPause closes and
	 * pauses it.
	 */
	protected DewarpGlSurfaceView mGLSurfaceView;

	/**
	 * Flipped by single taps and reset to false on each resume; a long back press toggles the
	 * overlays only while this is true.
	 */
	protected boolean showControlPanel;
	/**
	 * Created on each resume; the buttons show it only when it is not already on screen.
	 */
	protected Toast tNoPermission;
	protected Toast tLocalLinkErr;
	/**
	 * Created by startDecoder, then destroyed and set to null in closeActivity.
	 */
	protected ITXDecoder2 mDecoder;
	/**
	 * startRTSPTask creates the task and its thread; closeActivity and reconnectToP2P null both,
	 * so the next startRTSPTask builds a new task.
	 */
	protected ITXRTSPTask mRtspTask;
	protected Thread mRTSPThread;
	/**
	 * Created on each resume and cancelled in closeActivity; it runs the delayed live status
	 * polls.
	 */
	private Timer mTimer;
	/**
	 * While true, multi-touch events skip pinch zoom.
	 */
	protected boolean isPtzMode = false;
	/**
	 * getDDNSListener sets this; once it is true, reconnectToP2P resolves through
	 * ConnectController even for input mode "a".
	 */
	protected boolean ddnsModified = false;
	/**
	 * Passed to MyVolley.newRequestQueue each time onResume builds the queue.
	 */
	protected HttpStack httpstack = new NfOkHttpStack();
 
	/**
	 * While true, onTouchEvent sends every event to the gesture detector and onFling returns at
	 * once.
	 */
	protected boolean mNoTouchEvent = false;
	public boolean inZoom = false;

	/**
	 * 
	 * Event Listener 부분
	 * */
	protected Response.ErrorListener requestErrorInfoJsData = new Response.ErrorListener() {
		// Errors for info.js are ignored, so its httpInitJobs entry stays false and init keeps
		// waiting until a later request of this type succeeds.
		@Override
		public void onErrorResponse(VolleyError error) {
        }
    };

	/**
	 * Errors are ignored; the auth entry stays false, which keeps isPrepared false.
	 */
	protected Response.ErrorListener requestErrorAuthData = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
		}
	};

	/**
	 * Errors are ignored; the timezone entry stays false and ITX.mytzman keeps the manager made in
	 * onCreate.
	 */
	protected Response.ErrorListener requestErrorTimezoneData = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
		}		
	};

	/**
	 * Errors are ignored; the system info entry stays false, and ITX.macaddr and swver keep their
	 * earlier values.
	 */
	protected Response.ErrorListener requestErrorSystemInfoData = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
		}
	};
	
	//usrid0~7 중 현재 사용자의 covert 값을 취득한다 
	protected Response.Listener<String> userCovertListener = new Response.Listener<String>(){
		@Override
		public void onResponse(String response) {
			// Splits the body into CRLF-separated "key=value" lines and keeps only keys that
			// contain "usrid" or "covert"; for "usrid1=guest\r\ncovert1=0" options becomes
			// {usrid1=guest, covert1=0}.
			String arrSting[] = response.split("\r\n");

			Map<String, String> options = new HashMap<String, String>();
			for (String s : arrSting) {
				// A line without "=" gives one element and is skipped; a value that itself holds
				// "=" keeps only the text up to the next "=", so "a=b=c" stores "b".
				String kv[] = s.split("=");
				if (kv.length > 1 && 
						(kv[0].contains("usrid") || kv[0].contains("covert")))
					options.put(kv[0], kv[1]);
			}
				
			// Looks for the current user among usrid0 to usrid7 and takes the covert value with
			// the same index. A missing usridN key makes get return null, which matches no user.
			for (int i = 0; i < 8; i++) {
				if (ITX.userName.equals(options.get("usrid"+i))) {
					// When no usridN matches, the static field keeps whatever value it had before.
					CovertConfigure.info_cam_for_IPX = options.get("covert" + i);
                    break;
				}
			}
		}
	};
	/**
	 * Starts as a 20-slot queue, but startDecoder replaces it with the decoder's own input queue;
	 * doBuffering(true) clears and reuses whatever the field holds at that point.
	 */
	LinkedBlockingQueue inputqueue_decoder = new LinkedBlockingQueue(20);
	/**
	 * Holds at most one element, so with buffering off no more than one undecoded item waits
	 * between the RTSP task and the decoder.
	 */
	LinkedBlockingQueue inputqueue_decoder_nobuffer = new LinkedBlockingQueue(1);
	
	/**
	 * Called first in onResume's view setup, before initControlItems and before the gesture
	 * detector exists.
	 */
	protected abstract void setLayout();
	
	protected abstract void initControlItems();

	/**
	 * Receives ITX.current_view_cnt (1 after onResume, 1 after a double tap into single view).
	 */
	protected abstract void changeIconOn(int count);

	/**
	 * A single tap passes the flipped showControlPanel; a double tap into single view passes true.
	 */
	protected abstract void showHideControls(boolean bShow);
	
	/**
	 * init consults this once every HTTP job has reported; false posts PERMISSION_DIALOG and
	 * leaves isInit false.
	 */
	protected abstract boolean checkUserAuthority();
	
	/**
	 * Hook called with the raw live status body after every live status response, even when
	 * parsing threw.
	 */
	protected void liveStatusAlarmHandler(String response){}
	
	/**
	 * Hook called with the raw system info body after init has been tried.
	 */
	protected void checkedAlarmSupportHandler(String response){}
	
	/**
	 * Only the live status error listener calls this, after the shared requests have been queued
	 * again on the switched scheme.
	 */
	protected abstract void requestSubClassHttpData();
	
	/**
	 * Called after a fling has changed ITX.current_view_channel.
	 */
	protected abstract void ResetFisheyeControl();

	/**
	 * The default does nothing. doPlay and the double tap pass true only when SendRequestMsg.HD is
	 * "1"; PLAY_IFRAMEONLY passes false.
	 */
	protected void play1stStream(boolean asHD) {
		
	}
	
	/**
	 * onCreate resets both flags; while bFishEyeView is true, onTouchEvent hands every event to
	 * the gesture detector and skips pinch and pan.
	 */
	protected static boolean bFishEyeView = false;
	protected static boolean bIsFisheyeCam = false;
	
	/**
	 * Builds the bit mask of visible channels, where bit n stands for channel n+1. Single view
	 * sets one bit, and 4- and 9-views set 4 or 9 consecutive bits starting at the first channel
	 * of the current page. 16-view, or any other count, gives 0xFFFF.
	 */
	protected static int setChannelMask() {
		int nMask = 0xFFFF;
		if (ITX.current_view_cnt == 16) {
			nMask = 0xFFFF;
		} else if (ITX.current_view_cnt == 9) {
			// startVal is the zero-based first channel of the 9-channel page: channel 10 gives
			// (9/9)*9 = 9. With 16 channels the mask is 511*2^9 = 261632 (bits 9 to 17). With 8
			// channels it is 255 shifted by startVal, and with any other channel count it stays
			// 0xFFFF.
			int startVal = ((ITX.current_view_channel-1) / ITX.current_view_cnt) * ITX.current_view_cnt;
			if(ITX.infoDVRChannel == 8)
				nMask = (int) (255 * Math.pow(2, startVal));
			else if(ITX.infoDVRChannel == 16)		
				nMask = (int) (511 * Math.pow(2, startVal));
		} else if (ITX.current_view_cnt == 4) {
			// Channel 6 in 4-view: (5/4)*4 = 4, so 15*2^4 = 240, which is bits 4 to 7, channels 5
			// to 8.
			nMask = (int) (15 * Math.pow(2, ((ITX.current_view_channel-1) / ITX.current_view_cnt) * ITX.current_view_cnt));
		} else if (ITX.current_view_cnt == 1) {
			// Channel 5 in single view gives 2^4 = 16.
			nMask = (int) Math.pow(2, ITX.current_view_channel - 1);
		}
		return nMask;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mContext = this;
		// The stored "HD" preference picks the stream flag: "HD" sets SendRequestMsg.HD to "1",
		// and anything else, including the "NOTHD" default, sets "2". TRY_AGAIN_AFTER_END writes
		// "NOTHD", so the next start uses "2".
		SharedPreferences s_HD = context.getSharedPreferences("PrefName", 0);
		HDorNot = s_HD.getString("HD", "NOTHD");
		if(HDorNot.equals("HD")){
			SendRequestMsg.HD = "1";
		}else
			SendRequestMsg.HD="2";
		
		mDBAdapter = DBAdapter.getInstance(this);
		// A fresh manager for each creation; timezoneListener later replaces it with the zone
		// parsed from the device.
		ITX.mytzman = new MyTimeZoneManager();

		bFishEyeView = false;
		bIsFisheyeCam = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Cleared so that the HTTP listeners run init again on this resume, since closeActivity in
		// onPause stopped everything init started.
		isInit = false;
		mTimer = new Timer();
		showControlPanel = false;

		tNoPermission = Toast.makeText(this, "No permission", Toast.LENGTH_SHORT);
		tLocalLinkErr = Toast.makeText(this, "Local-link address can not be connecting to Setup page.", Toast.LENGTH_SHORT);

		// The launching intent must carry a Connection parcelable under "conn"; host, ports,
		// scheme and credentials for every request and for the RTSP address come from it.
		conn = getIntent().getExtras().getParcelable("conn");
		httpTryCount = 0;
		
		ITX.isIframeOnly = false;
		mytzman = ITX.mytzman;
		
		setLayout();
		initControlItems();
		
		// GestureDetector(this) sends taps, flings and scrolls to this activity's
		// OnGestureListener methods; double taps go to doubleTapListener.
		gestureScanner = new GestureDetector(this);
		gestureScanner.setOnDoubleTapListener(doubleTapListener);

        RequestManager.init(context);
        // A new queue is built on each resume because closeActivity sets the field to null;
        // MyVolley builds it on httpstack.
        mRequestQueue = MyVolley.newRequestQueue(context, httpstack);

		// The static credentials are trimmed, while the HTTP requests below use conn's values
		// untrimmed; userCovertListener compares against the trimmed ITX.userName.
		ITX.userName = conn.getUserId().trim();
		ITX.userPass = conn.getUserPw().trim();
		host = conn.getHost();
		rtspPort = conn.getRtspPort();

		// url 만들기
		try {
			// The URL is built from conn's scheme string, host and HTTP port with an empty path. A
			// MalformedURLException logs and calls finish, which only schedules the close, so the
			// steps below still run.
			url = new URL(conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), "");

			// 사용자 covert 정보 요청 만들기
			mUserCovertRequest = new NfApiUserCovertRequest(
					Request.Method.GET,
					conn.getUseSSLString(),
					conn.getHost(),
					conn.getHttpPort(),
					userCovertListener,
					userCovertErrorListener);
			// Built here but not queued; it is sent only when the handler receives
			// REQUEST_USER_CAMAUTH.
			mUserCovertRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			mUserCovertRequest.setTag(this);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			finish();
		}
		
		// Must come after the queue is created, because every request builder adds to
		// mRequestQueue.
		requestDefaultHttpData();
				
		chkPause = 0;
		isShowDialog = false;
		ITX.command = "OPTIONS";
		
		// Every resume starts in single view on channel 1, so setChannelMask gives 1 for the first
		// play.
		ITX.current_view_channel = 1;
		ITX.current_view_cnt = 1;
		ITX.View_run = true;
		ITX.checkDisplayNosignal = true;
		
		// startRTSPTask hands this manager's audio queue to the RTSP task; stopAudio runs in
		// closeActivity.
		audio = AudioStreamManager.getAudioStreamManager();
		audio.init(context);

		changeIconOn(ITX.current_view_cnt);
		// With auto login set to 1, the connection is saved with that flag: by MAC and camera
		// index when conn.getIsSequrinet() is true, by row id otherwise.
		if (conn.getAutoLogin()==1) {
			mDBAdapter.open();
			if(conn.getIsSequrinet()) {
				SharedPreferences pref = context.getSharedPreferences("PrefName", 0);
				ITX.DecryptBynaryToString(pref.getString("SequriID", ""));
				mDBAdapter.updateConnection_for_sequri(conn.getMac(), conn.getUserId(), conn.getUserPw(), 1, conn.getSequrinetCamIdx());
				// The ITX.serverList entry with the same camera index is replaced by a ServerInfo
				// whose first argument is the negated position, e.g. -3 at index 3. It keeps the
				// old host, ports, https flag and swver and takes the name and credentials from
				// conn.
				for (int i = 0; i < ITX.serverList.size(); i++) {
					if (ITX.serverList.get(i).idx == conn.getSequrinetCamIdx())
					{
						boolean tmp_ssl = ITX.serverList.get(i).https;
						String tmp_swver = ITX.serverList.get(i).swver;
						ITX.serverList.set(i, new ServerInfo(i * (-1), conn.getDvrServerName(), null, true,
								conn.getMac(), conn.getUserId(), conn.getUserPw(), conn.getSequrinetCamIdx(), ITX.serverList.get(i).host, ITX.serverList.get(i).httpport,
								ITX.serverList.get(i).rtspport, conn.getAutoLogin(), "m", tmp_swver, tmp_ssl));
					}
				}
			} else {
				mDBAdapter.updateConnection(conn.getRowId(), conn.getDvrServerName(), conn.getHost(), conn.getHttpPort(), conn.getRtspPort(), conn.getUserId(), conn.getUserPw(), 1, null, null, -1);
			}
			mDBAdapter.close();
		}
	}
	
    @Override
    protected void onPause()
    {
        super.onPause();

        // The GL view is closed and paused before closeActivity stops the decoder that feeds it;
        // an interruption while closing is only logged.
        try {
            if (mGLSurfaceView != null) {
                mGLSurfaceView.Close();
                mGLSurfaceView.onPause();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        closeActivity();
    }
    
    @Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * 
	 * Http Request 부분
	 * **/

	/**
	 * 여기엔 모든 장치에서 공통적으로 사용하는 API만을 요청해야 한다.
	 * */
	private void requestDefaultHttpData() {
		// Each call below builds a new request, sets its httpInitJobs key to false and queues it,
		// so init waits for all five. Calling this method again resets those keys until the new
		// responses arrive.
		requestLiveStatusData(liveStatusListener, requestErrorLiveStatusData);
        requestInfoJsData(infoJsListener, requestErrorInfoJsData);
        requestAuthData(authListener, requestErrorAuthData);
        requestTimezoneData(timezoneListener, requestErrorTimezoneData);
        requestSystemInfoData(getSystemInfoListener, requestErrorSystemInfoData);
	}

	
	/**
	 * 라이브 상태 요청하기
	 * */
	protected void requestLiveStatusData(Response.Listener<String> listener, Response.ErrorListener errorlistener) {
		// Pattern shared by the request builders: build from conn's scheme, host and HTTP port,
		// attach conn's credentials, tag with the activity so that closeActivity's cancelAll
		// removes it, record the job, then queue it. A MalformedURLException happens before the
		// job entry is written, so no entry is written for that request.
		try {
			liveStatusRequest = new NfApiLiveStatusRequest(Request.Method.GET,
					conn.getUseSSLString(),
					conn.getHost(), conn.getHttpPort(),
					listener, errorlistener);
			liveStatusRequest.setUserNamePassword(conn.getUserId(),conn.getUserPw());
			liveStatusRequest.setTag(this);
			// The field keeps this request object, and the poll task in liveStatusListener adds
			// the same object again every interval.
			httpInitJobs.put(liveStatusRequest.getClass().getSimpleName(), false);
            mRequestQueue.add(liveStatusRequest);			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	protected void requestInfoJsData(final Response.Listener<String> listener, final Response.ErrorListener errorlistener)
	{
		try {
			// The info.js request also gets the activity's handler, so it can post messages to it.
			infoJsRequest = new NfApiInfoJsRequest(Request.Method.GET,
					conn.getUseSSLString(),
					conn.getHost(), conn.getHttpPort(),
					listener, errorlistener, handler);
			infoJsRequest.setUserNamePassword(conn.getUserId(),conn.getUserPw());
			infoJsRequest.setTag(this);
			httpInitJobs.put(infoJsRequest.getClass().getSimpleName(), false);
            mRequestQueue.add(infoJsRequest);			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	protected void requestAuthData(final Response.Listener<String> listener, final Response.ErrorListener errorlistener) {
		try {
			authRequest = new NfApiAuthRequest(Request.Method.GET,
					conn.getUseSSLString(),
					conn.getHost(), conn.getHttpPort(),
					listener, errorlistener);
			authRequest.setUserNamePassword(conn.getUserId(),conn.getUserPw());
			authRequest.setTag(this);
			httpInitJobs.put(authRequest.getClass().getSimpleName(), false);
            mRequestQueue.add(authRequest);			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	protected void requestTimezoneData(final Response.Listener<String> listener, final Response.ErrorListener errorlistener) {
		try {
			tzRequest = new NfApiTimezoneRequest(Request.Method.GET,
					conn.getUseSSLString(),
					conn.getHost(), conn.getHttpPort(),
					listener, errorlistener);
			tzRequest.setUserNamePassword(conn.getUserId(),conn.getUserPw());
			tzRequest.setTag(this);
			httpInitJobs.put(tzRequest.getClass().getSimpleName(), false);
            mRequestQueue.add(tzRequest);			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	protected void requestSystemInfoData(final Response.Listener<String> listener, final Response.ErrorListener errorlistener) {
		try {
			// Unlike the other start-up requests this one is a POST, with makeParam's body.
			sysInfoRequest = new NfApiSystemInfoRequest(Request.Method.POST,
					conn.getUseSSLString(),
					conn.getHost(), conn.getHttpPort(),
					NfApiSystemInfoRequest.makeParam(),
					listener, errorlistener);
			sysInfoRequest.setUserNamePassword(conn.getUserId(),conn.getUserPw());
			httpInitJobs.put(sysInfoRequest.getClass().getSimpleName(), false);
			sysInfoRequest.setTag(this);
            mRequestQueue.add(sysInfoRequest);
			// httpTryCount goes up here as well as in the live status error listener, so each
			// retry round adds two.
			httpTryCount++;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
		
	/**
	 * Set to 0 on resume, and to 1 in closeActivity and before opening the log, search or setup
	 * screens.
	 */
	int chkPause;
	/**
	 * Set once dialog id 3 has been created; after that, handler message 3 with arg1 0 skips
	 * showing the RTSP disconnect dialog.
	 */
	boolean isShowDialog;
	/**
	 * Preference value read in onCreate, "NOTHD" when nothing is stored.
	 */
	protected String HDorNot;
	

	/**
	 * Fling thresholds in pixels and pixels per second: horizontal travel over 60, vertical drift
	 * of at most 250, horizontal speed over 200.
	 */
	private static final int SWIPE_MIN_DISTANCE = 60;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Must run before startRTSPTask, which hands mDecoder.getInput_queue() to the new RTSP task;
	 * the decoder's queue mode follows ITX.doBuffering.
	 */
	private void startDecoder() {
		mDecoder = new ITXDecoder2(16);
		mDecoder.useDefaultQueue(ITX.doBuffering);
		mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
		mDecoder.startDecode();
		
		// inputqueue_decoder now refers to the decoder's own input queue, which doBuffering(true)
		// later clears and installs again.
		inputqueue_decoder = (LinkedBlockingQueue)mDecoder.getInput_queue();
	}

	/**
	 * Called from onPause. It uses mVideoView, mTimer and audio without null checks, so these must
	 * already be set by the resume path. The drawer is stopped and its sync reset first, then the
	 * decoder is stopped and destroyed, timers and requests are cancelled, the RTSP thread is
	 * stopped, and audio is stopped last.
	 */
	protected void closeActivity() {
		chkPause = 1;
		mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);

		int chanum = chkPause;
		mVideoView.getDrawer().setRunning(false);

		if (mDecoder != null)  {
			Log.i("VideoDrawer", "closeActivity 1");
			mDecoder.stopDecode();

			Log.i("VideoDrawer", "closeActivity 2");
			mDecoder.destroyDecoderObject();
			
			Log.i("VideoDrawer", "closeActivity 3");
			mDecoder = null;
			Log.i("VideoDrawer", "closeActivity 4");
		}
		mTimer.cancel();
		if (relayTimer != null) {
			relayTimer.cancel();
			relayTimer = null;
		}

		if (mRequestQueue != null) {
			// cancelAll(this) drops every queued request tagged with the activity; nulling the
			// field makes the poll timer and the handler skip later adds.
			mRequestQueue.cancelAll(this);
			mRequestQueue = null;
		}

		if (mRtspTask != null) {
			Log.d("VideoPlayBaseActivity","RTSP task stop");
			// Client and transport are checked because a task can exist before it has connected;
			// the transport is disconnected and stopped before the task's running flag is cleared
			// and its thread interrupted.
			if (mRtspTask.getClient() != null && mRtspTask.getClient().getTransport() != null) {
				mRtspTask.getClient().getTransport().disconnect();
				mRtspTask.getClient().getTransport().stopTransport(false);
			}

			mRtspTask.setRunning(false);
			mRTSPThread.interrupt();
			mRtspTask = null;
			mRTSPThread = null;
		}
		audio.stopAudio();
	}
	
	/**
	 * True once init has started the stream, and reset on each resume. The listeners call init
	 * only while it is false; the poll task waits on it and onFling checks it.
	 */
	private boolean isInit = false;
	/**
	 * Runs only when isInit is false and every HTTP job has reported. Order matters: the decoder
	 * comes before the RTSP task, which needs its input queue; the drawer's handler and queue come
	 * before doPlay; and the HD capability is set last so that hideHDControll sees the final
	 * ITX.usableHD.
	 */
	private void init() {
		if (!isInit &&
			isPrepared()) {

			// On refusal isInit stays false, so each later success listener tries init again and
			// can post PERMISSION_DIALOG again.
			if (!checkUserAuthority()) {
				Message msg = handler.obtainMessage();
				msg.what = PERMISSION_DIALOG;
				msg.arg2 = 0;
				msg.obj = null;
				handler.sendMessage(msg);
				return;
			}

			startDecoder();
			
			mVideoView.getDrawer().setHandler(handler);
			Log.d("VideoPlayBaseActivity", "RTSP start");
			// The RTSP address is "host:port" from conn. ITX.macaddr comes from the system info
			// response, which has arrived by now because init requires every job to be done.
			startRTSPTask(0,
					conn.getHost()+":"+ conn.getRtspPort()+"",
					conn.getUserId(), conn.getUserPw(), ITX.macaddr);
			
			// Only frameCntReceived does anything, resetting the task's FPS to its default; the
			// other callbacks are ignored.
			mRtspTask.setS1SDKHandler(new ITXRTSPTask.s1SDKhandler() {
				
				@Override
				public void sendStatusMessageHandler() {
				}
				
				@Override
				public void responsHandler(com.melsalix.stream.rtsp.Response msg) {
				}
				
				@Override
				public void receiveEOF(byte cmd) {
				}
				
				@Override
				public void frameCntReceived(int[] msg) {
					mRtspTask.setFPSDefault();
				}
			});
	
			// The drawer and the GL view read decoded bitmaps from the same output queue.
			mVideoView.getDrawer().setQueue(
					mDecoder.getOutput_queue_bmdata());
			
	    	if (mGLSurfaceView != null) {
	    		mGLSurfaceView.setQueue(mDecoder.getOutput_queue_bmdata());
	    	}
			
	    	doPlay();
						
			isInit = true;		
			Log.d("VideoPlayBaseActivity", "Model : "+ITX.infoModel);
			
			// Stores the platform SDK level in ITX.SDK_VERSION.
			ITX.SDK_VERSION = Build.VERSION.SDK_INT;
			if (ITX.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB){
				ITX.usableHD = false;			
			}
		    
			// Model names containing "ATM_" or "ANF_" allow HD only when the upper-cased name
			// contains an H, e.g. "ATM_1600H" yes and "ANF_0800" no. "UTM_" and "OTM_" models
			// never allow HD, and any other model always does.
			if(ITX.infoModel.contains("ATM_")){
		    	ITX.usableHD = ITX.infoModel.toUpperCase().contains("H");
			}else if(ITX.infoModel.contains("ANF_")){
		    	ITX.usableHD = ITX.infoModel.toUpperCase().contains("H");
			}else if(ITX.infoModel.contains("UTM_")){
				ITX.usableHD = false;			
			}else if(ITX.infoModel.contains("OTM_")){
				ITX.usableHD = false;			
			}else{
				ITX.usableHD = true;			
			}
		    
			
			// Called after usableHD is final, so the subclass can hide its HD control.
			hideHDControll();
			
			Log.d("VideoPlayBaseActivity", "Init Complete");
		}
		
	}
	
	abstract  void hideHDControll();
	
	/**
	 * One-shot daemon timer that ends a relay session after 600000 ms (10 minutes); it is created
	 * only while null and cancelled in closeActivity.
	 */
	private Timer relayTimer = null;
	
	/**
	 * The handler's CHANGE_ZOOM_RATIO sets this to an even value from 0 to 30; it is left alone
	 * when null.
	 */
	SeekBar zoom_seekbar;
	/**
	 * Only sets currentModeZoom to the opposite of the argument: false (pinch start) enters zoom
	 * mode, and true (back key, CHANGE_DEFAULT_SCREEN) leaves it.
	 */
	protected void setVisibleControlls(boolean bzoom) {
		currentModeZoom = !bzoom;
	}
	
	//모든 초기 Http 요청이 응답을 받았는지 검사
	private boolean isPrepared() {
		// Returns false at the first unfinished job; an empty map counts as prepared.
		for ( Map.Entry<String, Boolean> entry : httpInitJobs.entrySet()) {
			if( !entry.getValue() ) return false;
			if(entry.getValue()) continue;
			else return false;
		}
		return true;
	}
	
	/**
	 * Sends the whole start-up set again on the other scheme after conn.switchSSL(), plus the
	 * subclass's own requests, until the try limit is passed.
	 */
	protected Response.ErrorListener requestErrorLiveStatusData = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
            // After closeActivity the queue is null, so errors that arrive late stop here.
            if( mRequestQueue == null) return;
            mRequestQueue.cancelAll(this);

			// Trace from onResume: requestDefaultHttpData makes httpTryCount 1. On the first error
			// 1 is not over 3, it becomes 2, and the resend makes it 3. The second error gives 4
			// and then 5. The third error sees 5 > 3, resets to 0 and posts
			// DISCONNECT_RELAY_DIALOG, which the handler shows only on a relay connection.
			if (httpTryCount > 3) {
				httpTryCount = 0;
				handler.sendEmptyMessage(DISCONNECT_RELAY_DIALOG);
				return;
			}
	    	conn.switchSSL();
			++httpTryCount;
			requestDefaultHttpData();
			requestSubClassHttpData();
		}
	};
	
	protected Response.Listener<String> infoJsListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// The parsed device data is stored before the job is marked done, so init runs with it
			// in place.
			NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(NfApiInfoJsRequest.parseInfoJs(response));
			httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), true);
            if( !isInit )
            	init();
		}
	};
	
	protected Response.Listener<String> authListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Map<String, String> auth = NfApiStringRequest.parseString(response);
            // Permissions are loaded into nfAuthChecker before the job flag is set, so init's
            // authority check sees them.
            nfAuthChecker.update(auth);
            httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), true);
            if( !isInit )
            	init();
        }
    };
    
	protected Response.Listener<String> timezoneListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Replaces the manager made in onCreate; the mytzman field copied in onResume keeps
			// referring to whichever object was current at that time.
			ITX.mytzman = NfApiTimezoneRequest.procTimeZone(NfApiStringRequest.parseString(response));
			httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), true);
            if( !isInit )
            	init();
		}
	};
	
	protected Response.Listener<String> getSystemInfoListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
			Map<String, String> systemInfo = NfApiStringRequest.parseString(response);
			// init reads macaddr for the RTSP task; swver is copied to softwareVersion so that
			// enableContPTZ can parse it.
			ITX.macaddr = systemInfo.get("macaddr");
        	ITX.swver = systemInfo.get("swver");
			softwareVersion = ITX.swver;
			Log.d("VideoPlayBaseActivity", "sw ver : "+ ITX.swver);
        	enableContPTZ();
			httpInitJobs.put(NfApiSystemInfoRequest.class.getSimpleName(), true);
            if( !isInit )
            	init();
            //checking supporting for Alarm
            checkedAlarmSupportHandler(response) ;
        }
    };
    
    /**
     * Derives enablePTZ from softwareVersion split on dots. The major number is the first two
     * characters of the first part, and it is used only when that part is longer than two
     * characters. Major 39 or higher enables PTZ. Otherwise a third part equal to 1 enables it;
     * majors 33, 35 and 36 need a six-character third part whose characters 2 to 3 are at least
     * 61, and majors 29, 31 and 32 need at least 21 there.
     */
    public void enableContPTZ() {
        if( softwareVersion != null ) {
            String arrSWver[] = softwareVersion.split("\\.");
            if( arrSWver.length > 0 ) {
                // "3901.2.0" gives major 39 and enables PTZ; "39.2.0" has a two-character first
                // part and disables it; "3502.0.236512" reads "65" from the third part, and 65 >=
                // 61 enables it.
                if( arrSWver[0].length() > 2 ) {
                    int valMajor = Integer.parseInt(arrSWver[0].substring(0,2));
        	       if (valMajor >= 39) {
        	    	   enablePTZ = true;
        	       } else {
        	    	   enablePTZ = false;
                        if( arrSWver[2] != null && Integer.parseInt(arrSWver[2])==1 ) {
                            enablePTZ = true;
                        } else if (valMajor == 33 || valMajor == 35 || valMajor == 36) {
                            if( arrSWver[2] != null && arrSWver[2].length() == 6 && Integer.parseInt(arrSWver[2].substring(2,4)) >= 61) {
                                enablePTZ = true;
                            }
                        } else if( valMajor == 31 || valMajor == 32 || valMajor == 29) {
                            if( arrSWver[2] != null && arrSWver[2].length() == 6 && Integer.parseInt(arrSWver[2].substring(2,4)) >= 21) {
                                enablePTZ = true;
                            }
                        }
        	    	}
                } else {
                    enablePTZ = false;
                }
            } else{
                enablePTZ = false;
            }
        }else {
            enablePTZ = false;
        }
         
        // Called for every outcome, so the subclass hook always sees the final flag.
        changePTZVisibility();
    }
 
    
	protected void changePTZVisibility() {	
	}
	
    /**
     * While this is set, onTouchEvent gives every event to the gesture detector and onFling
     * ignores swipes.
     */
    protected void SetNoTouchEvent(boolean bFlag)
    {
        mNoTouchEvent = bFlag;
    }
 
    /**
     * True while pinch zoom is active; it blocks flings and makes the back key restore the normal
     * picture.
     */
    private boolean currentModeZoom =false;
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Checked before anything else, so in this mode touchingFlag is not cleared on release
        // either.
        if(mNoTouchEvent) {
            return gestureScanner.onTouchEvent(event);
        }

        // 어안렌즈 화면이면
        if( bFishEyeView )
        	return gestureScanner.onTouchEvent(event);
        
        if (event.getAction() == MotionEvent.ACTION_UP) {			
			mVideoView.getDrawer().touchingFlag = false;
		}

        // With two or more pointers outside PTZ mode the event is always consumed; zoom runs only
        // in single view on a channel whose videoPlaying entry is 1.
        if (event.getPointerCount() > 1  && !isPtzMode) {
        	
    		if ((mVideoView.getDrawer().videoPlaying[ITX.current_view_channel-1] == 1)
    				&& ITX.current_view_cnt==1) {
    			Log.d("VideoPlayBaseActivity", "videoPlaying"+ mVideoView.getDrawer().videoPlaying[ITX.current_view_channel - 1]);
	            float dist = (float) Math.hypot(event.getX(0) - event.getX(1),event.getY(0) - event.getY(1));
	            // The first pinch event enters mode 1, sets zoom mode through
	            // setVisibleControlls(false), and records the finger distance and midpoint as the
	            // start and the zoom centre.
	            if (mVideoView.getDrawer().mode != 1) {
	            	mVideoView.getDrawer().mode = 1; 
	            	setVisibleControlls(false);
	            	zoomingStartLength = dist;
	            	mVideoView.getDrawer().touchingFlag = true;
	            	
	            	mVideoView.getDrawer().viewCenterX = (event.getX(0)+event.getX(1))/2.0f;
	            	mVideoView.getDrawer().viewCenterY = (event.getY(0)+event.getY(1))/2.0f;
	            }
	            // ratioUp equals 3*ratioA - 2, measured against the previous event's distance, so
	            // the change at each step is tripled: fingers going from 200 to 220 px give 1.1
	            // and a ratio of 1.3, and 200 to 180 gives 0.9 and 0.7. The first event of a pinch
	            // gives exactly 1.
	            float ratioA = dist / zoomingStartLength;
	            float ratioUp = ratioA + (ratioA - 1.0f) * 2;
	            
	            mVideoView.getDrawer().ratio = ratioUp;
	            zoomingStartLength = dist;
	        }
    		return true;
        }
        
        // In mode 2 single-finger drags pan the picture. A move is applied only when the
        // horizontal jump since the last event is under 100 px, but the last position is updated
        // either way, so one large jump is dropped and not carried into the next move.
        if (mVideoView != null && mVideoView.getDrawer().mode == 2) {
        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
        		mVideoView.getDrawer().touchingFlag = true;
	        	panningX = event.getX();
	    		panningY = event.getY();
        	} else if ( event.getAction() == MotionEvent.ACTION_MOVE) {
        		if (Math.abs(event.getX() - panningX) < 100)
	        		mVideoView.getDrawer().panning(event.getX()-panningX, event.getY() - panningY);
        		
	    		panningX = event.getX();
	    		panningY = event.getY();
        	} else if ( event.getAction() == MotionEvent.ACTION_UP) {
        		mVideoView.getDrawer().touchingFlag = false;
        	}     
	        return true;
        } else {
	        // Outside pan mode, single-touch events go to the gesture detector for flings and
	        // taps.
	        return gestureScanner.onTouchEvent(event);
        }
        		
    }
    


	/**
	 * Finger distance seen on the previous pinch event, used as the base for the next ratio.
	 */
	float zoomingStartLength = 1.0f;
	float zoomingLastLength = 1.0f;
	
	/**
	 * Last touch position during a pan.
	 */
	float panningX = 0.0f;
	float panningY = 0.0f;
	

	/**
	 * Treats the argument as a dp value and returns pixels for the display density: 10 on a
	 * density-2.0 screen gives 20.
	 */
	private int convertPxToDP(int Pixel) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Pixel, getResources().getDisplayMetrics());
	}
	

	/**
	 * Ignored until init completes, in zoom mode, or with touches disabled; it acts only in drawer
	 * mode 0 and when the vertical drift stays within 250 px.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (isInit == false)
			return true;
		
		if (currentModeZoom)
			return true;
	
		if (mNoTouchEvent)
			return true;
		
		ViewConfiguration.get(this);
		
		if (mVideoView.getDrawer().mode == 0) {
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;

			// A left swipe moves forward by one page of the current view count and wraps past the
			// last channel to 1: with 16 channels in 4-view, channel 13 + 4 = 17 becomes 1.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// swipping Left
				ITX.current_view_channel+= ITX.current_view_cnt;
				if (ITX.current_view_channel > ITX.infoDVRChannel)
					ITX.current_view_channel = 1;
				ResetFisheyeControl();

			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
					Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				
				// swipping Right
				ITX.current_view_channel-= ITX.current_view_cnt;
				// A right swipe moves back one page; going to 0 or below wraps to the last full
				// page, e.g. with 16 channels in 4-view, 1 - 4 = -3 becomes 13, and in single view
				// 1 becomes 16. In 9-view the wrap is forced to 10, the start of the second
				// 9-channel page.
				if (ITX.current_view_channel <= 0) {
					ITX.current_view_channel = ITX.infoDVRChannel - ITX.current_view_cnt +1;
					if(ITX.current_view_cnt==9)
						ITX.current_view_channel = 10;
				}
				ResetFisheyeControl();
			}

			// Reached for any fling in mode 0 that passed the drift check, even when neither swipe
			// matched: message 2 shows the progress bar and the stream restarts with the new
			// channel mask.
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg2 = 0;
			msg.obj = null;
			handler.sendMessage(msg);
			
			mRtspTask.setChMask(setChannelMask());
			try {
				// In play mode 2 a forward stream resumes from the drawer's last frame timestamp
				// divided by 1000. A backward stream calls playback with that time and the current
				// speed, then clears queued data and has the decoder skip a frame.
				if (ITX.play_mode == 2) {
					if (mRtspTask.isForward()){
						mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp()/1000);
						Log.d("VideoPlayBaseActivity", "dropFrameLastTimestamp : "+mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp()/1000);
						mRtspTask.play();
					}
					else {
						mRtspTask.playback(0, (int)(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp()/1000), 0, ITX.speed);
						clearQueueAfterStream();
						mDecoder.setSkipFrame();
					}
				}else
					mRtspTask.play();
				
			} catch (ITXRTSPTask.CannotTransitStateException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,  float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Taps are ignored while the progress bar is visible; otherwise they toggle the controls.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if( !progressbar.isShown() ) {
			showControlPanel = !showControlPanel;
			showHideControls(showControlPanel);
		}
		return false;
	}

	/**
	 * The mode number goes straight to nfAuthChecker; this class uses 3 for log and timeline
	 * search and 4 for setup.
	 */
	protected boolean checkUserAuthority(int mode) {
		if (nfAuthChecker.hasAuthority(mode))	return true;
		return false;
	}
	
	/**
	 * Starts or refreshes the stream for ITX.current_view_channel and the current view count,
	 * ending with the channel mask and play1stStream; the actVloss checks below can stop the
	 * stream first.
	 */
	public void doPlay() {
		// Channel numbers start at 1; a channel of 0 or less logs and returns before any array
		// access.
		int nSelectChannel = ITX.current_view_channel - 1;
		if( nSelectChannel < 0 ) {
			Log.e("VideoPlayBaseActivity", "nSelectChannel < 0");
			return;
		}
		if (ITX.current_view_cnt == 1) {
			if ((ITX.play_mode == 1 || ITX.play_mode == 2)
				&& ITX.actVloss[nSelectChannel].equals("1")) {
	
				// isNewVideo starts true and is cleared only here. So in single view under play
				// mode 1 or 2 with the channel's actVloss "1", the first call pushes a blank
				// 800x480 BitmapData into the decoder output queue and goes on to play. Every
				// later call on such a channel stops the stream and posts message 1, which hides
				// the progress bar.
				if(!isNewVideo) {
					doTearDown();
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.arg2 = 0;
					msg.obj = null;
					handler.sendMessage(msg);
					return ;
				} else {
					isNewVideo = false;
					BitmapData vloss_bmData = new BitmapData(800, 480, 16);
					ITXCodecHeader vloss_codecheader = new ITXCodecHeader();
					vloss_bmData.setItxHeader(vloss_codecheader);
					try 
					{
						mDecoder.getOutput_queue_bmdata().put(vloss_bmData);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			} 
		} else {
			int vloss_cnt = 0;
			for (int i = 0; i < ITX.current_view_cnt; i++) {
				// Counts the channels of the page whose actVloss is "0", skipping channels past
				// infoDVRChannel, so a 9-view page 10 to 18 on 16 channels checks only 10 to 16.
				if (((nSelectChannel + i) < ITX.infoDVRChannel)
						&& ITX.actVloss[i + nSelectChannel].equals("0")) {
					vloss_cnt++;
				}
			}

			// Only play mode 1 stops here; other modes go on to play even with a count of 0.
			if (ITX.play_mode == 1 && vloss_cnt == 0) {
				doTearDown();
				return ;
			}
		}
		
		// The RTSP auth flag and the sequence number (10) are reset before each new play request.
		ITX.isRtspAuth = false;
		ITX.RTSPSeqNb = 10;

		mRtspTask.setChMask(setChannelMask());
		// SendRequestMsg.HD "1" selects the HD path of play1stStream.
		if (SendRequestMsg.HD.equals("1")) {
			play1stStream(true);
		} else {
			play1stStream(false);
		}
	}
	
	/**
	 * Does nothing when there is no task; a state error from stop is only logged.
	 */
	public void doTearDown() {
		try 
		{
			 if (mRtspTask != null)
				 mRtspTask.stop();
		} 
		catch (ITXRTSPTask.CannotTransitStateException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the progress bar and sets ITX.command to "PAUSE" before asking the task to pause;
	 * mRtspTask must exist.
	 */
	public void doPause() {
		progressbar.setVisibility(View.VISIBLE);
		ITX.command = "PAUSE";
		try 
		{
			mRtspTask.pause();
		} 
		catch (ITXRTSPTask.CannotTransitStateException e) 
		{
			e.printStackTrace();
		}
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {

		// Dialog ids match the handler's codes; id 3 also sets isShowDialog, and unknown ids
		// return null.
		switch (id) {
		case PERMISSION_DIALOG:
			return displayAlertDialog(this, "No permission", "User authority setting has been changed by administrator.");
		case DISCONNECT_DIALOG:
			return displayAlertDialog(this, "HTTP Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
		case RTSP_DISCONNECT_DIALOG:
			return displayAlertDialog(this, "RTSP Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
		case DISCONNECT_RELAY_DIALOG:
			return displayRtspDisconnectDialog(this, "Disconnect", getString(R.string.rtsp_relay_expired));
		case 3:
			isShowDialog = true;
			return displayAlertDialog(this, "HTTP Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
		}
		return null;
	}
	
	
	/**
	 * Non-cancelable dialog whose Ok button clears ITX.Receiver_run and ITX.View_run and finishes
	 * the activity, so each such dialog ends the screen.
	 */
	public Dialog displayAlertDialog(Context context, String strMsg, String strMsgDetail) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);
		alertDialogBuilder.setTitle(strMsg);
		alertDialogBuilder.setMessage(strMsgDetail);
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ITX.Receiver_run = false;
				ITX.View_run = false;
				finish();
			}
		});
		alertDialogBuilder.setCancelable(false);

		return alertDialogBuilder.create();
	}
	
	/**
	 * Behaves like displayAlertDialog; onCreateDialog uses it for DISCONNECT_RELAY_DIALOG.
	 */
	protected Dialog displayRtspDisconnectDialog(Context context, String strMsg, String strMsgDetail) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setIcon(R.drawable.alert_dialog_icon);
		alertDialogBuilder.setTitle(strMsg);
		alertDialogBuilder.setMessage(strMsgDetail);
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ITX.Receiver_run = false;
				ITX.View_run = false;
				finish();
			}
		});
		alertDialogBuilder.setCancelable(false);

		return alertDialogBuilder.create();
	}


	/**
	 * The handler calls this on an RTSP error when the connection type is 4 and
	 * conn.getIsSequrinet() is true. It stops the current RTSP task and shows progress, then on a
	 * worker thread resolves a new address and posts CONNECT_RTSP_BY_P2P or an error.
	 */
	private void reconnectToP2P() {
		if (mRtspTask != null) {
			Log.d("VideoPlayBaseActivity","RTSP task stop");
			mRtspTask.getClient().getTransport().disconnect();
			mRtspTask.getClient().getTransport().stopTransport(false);

			mRtspTask.setRunning(false);
			mRTSPThread.interrupt();
			mRtspTask = null;
			mRTSPThread = null;
		}
		// Message 2 shows the progress bar, and is sent only when the bar is not already visible.
		if (!progressbar.isShown()) {
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg2 = 0;
			msg.obj = null;
			handler.sendMessage(msg);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The UI step runs asynchronously: an already showing prg is dismissed, otherwise
				// a "Please wait" dialog is shown, and the worker carries on without waiting for
				// it.
				context.runOnUiThread(new Runnable() {
					public void run() {
			        	if (prg != null && prg.isShowing())
			        		prg.dismiss();
			        	else {
			        		prg = new ProgressDialog(context);
			        		prg = ProgressDialog.show(context, "Please wait", getString(R.string.reconnect_live), false);
			        	}
			        } 
				});
				String contract_number = "100";
                // The fourth dot-separated part of the contract number picks the connection mode:
                // "58" or "115" passes 3, anything else 1. A value with fewer than four parts keeps
                // "100".
                if( conn.getContractNo().length() >= 4 && conn.getContractNo().split("\\.").length >= 4) contract_number = conn.getContractNo().split("\\.")[3];

				Log.e("vendor", contract_number);
				// An input mode other than "a", or a DDNS lookup already done, resolves through
				// ConnectController; input mode "a" first asks the device for its DDNS settings
				// through getDDNSInfo.
				if(!conn.getInputMode().equals("a") || ddnsModified)
		        {
		        	connCtrl = ConnectController.getInstance(context);
                    Connection newConn;
                    // The last argument is 3 for contract numbers "58" or "115" and 1 otherwise,
                    // passed as is.
                    if (contract_number.equals("58") || contract_number.equals("115")) {
                        newConn = connCtrl.setConnectionForSequrinet(conn
                                .getRowId(), conn.getMac(), conn.getDvrServerName(),
                                conn.getUserId(), conn.getUserPw(),
                                conn.getAutoLogin(), conn
                                        .getSequrinetCamIdx(), conn.getInputMode(),
                                3);
                    } else {
                        newConn = connCtrl.setConnectionForSequrinet(conn
                                .getRowId(), conn.getMac(), conn.getDvrServerName(),
                                conn.getUserId(), conn.getUserPw(),
                                conn.getAutoLogin(), conn
                                        .getSequrinetCamIdx(), conn.getInputMode(),
                                1);
                    }
		        	
		        	// A null result shows the RTSP disconnect dialog. Otherwise the new
		        	// Connection, given conn's SSL setting, goes to the handler on the main
		        	// thread, and HD is marked usable.
		        	if (newConn == null) {
		        		handler.sendEmptyMessage(RTSP_DISCONNECT_DIALOG);
		        	} else  {
			        	Message msg = Message.obtain();
		               	msg.what = CONNECT_RTSP_BY_P2P;
		                newConn.setUseSSL(conn.getUseSSL());
		                msg.obj = newConn;
		               	handler.sendMessage(msg);
		        		
		               	ITX.usableHD = true;
		           	}
		        } else {
		        	getDDNSInfo();
		        }
			}
		}).start();
	}
	
	
	/**
	 * The same POST as the start-up system info request, but routed to the DDNS listeners and not
	 * recorded in httpInitJobs, so it never holds up init.
	 */
	protected void getDDNSInfo() {
		try {
			sysInfoRequest = new NfApiSystemInfoRequest(Request.Method.POST,
					conn.getUseSSLString(),
					conn.getHost(), conn.getHttpPort(),
					NfApiSystemInfoRequest.makeParam(),
					getDDNSListener, getDDNSErrorListener);
			sysInfoRequest.setUserNamePassword(conn.getUserId(),conn.getUserPw());
			sysInfoRequest.setTag(this);
            mRequestQueue.add(sysInfoRequest);			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts start-up request rounds for the live status retry limit; it is reset to 0 on resume
	 * and when the limit is hit.
	 */
	private int httpTryCount = 0;
	
	/**
	 * Failures leave CovertConfigure.info_cam_for_IPX unchanged.
	 */
	private Response.ErrorListener userCovertErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
		}
	};
	
	private Response.ErrorListener update_deviceErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) 
		{
		}
	};
	
	/**
	 * Reads "code" from the JSON reply, 0 when it is absent. 200 needs nothing; 401 logs in again
	 * and, on success, calls editDVRinfo once more; a failed login shows an Ok-only dialog; other
	 * codes are ignored.
	 */
	private Response.Listener<JSONObject> update_deviceListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) 
		{
			int code = 0;
			try 
			{
				code = response.getInt("code");
			} 
			catch (JSONException e1) 
			{
			}
			
			if (code == 200)
			{
				
			} else if (code == 401) {
				SequrinetLoginModule logModule = new SequrinetLoginModule(
						context,
						new SequrinetLoginModule.AfterLogin() {

							@Override
							public void funcAfterLogin() {
								editDVRinfo(conn);
							}

							@Override
							public void failToLogin() {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								AlertDialog quitDialog = builder.setIcon(R.drawable.alert_dialog_icon)
										.setTitle(getString(R.string.logout))
										.setMessage(
												getString(R.string.logoutnetworkerror))
										.setPositiveButton("Ok",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												}).create();

								quitDialog.show();
							}

						});
				
				logModule.sequrinetLogin();
			}
		}
	};
	
	/**
	 * Sends the connection's name, MAC, host, ports and camera index as a PUT to
	 * "/service/ucg/info" with the stored X-AUTH-TOKEN ("" when none). It uses its own new request
	 * queue, so closeActivity's cancelAll does not touch it. The local DB row is updated right
	 * after queuing, without waiting for the reply.
	 */
	private void editDVRinfo(Connection dbConn)
	{
		SharedPreferences sp = context.getSharedPreferences("PrefName", 0);					
		String token = sp.getString("X-AUTH-TOKEN", "");
		// update DVR info to sequri
		JSONObject params = new JSONObject();
		try {
			params.put("camName", dbConn.getDvrServerName());
			params.put("camMacAddress", dbConn.getMac());
			params.put("camInfoIdx", 1);
			params.put("url", dbConn.getHost());
			params.put("camIdx", dbConn.getSequrinetCamIdx());
			params.put("httpPort", dbConn.getHttpPort());
			params.put("rtspPort", dbConn.getRtspPort());
				 				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		IpexApiRequest request = new IpexApiRequest(
				Request.Method.PUT,
				"/service/ucg/info",
				params,
				update_deviceListener,
				update_deviceErrorListener);
		try {
			// The token goes into the request's header map, which is then written back through
			// setHeaders; an AuthFailureError here is logged and the request is still queued.
			Map<String, String> headers = request.getHeaders();
			headers.put("X-AUTH-TOKEN", token);
			request.setHeaders(headers);
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}

		
        NfOkHttpStack httpstack = new NfOkHttpStack();
        RequestQueue mRequestQueue = MyVolley.newRequestQueue(context, httpstack);
        mRequestQueue.add(request);
        
        // The SequriID preference is passed through ITX.DecryptBynaryToString and stored with the
        // row.
        String sequri = ITX.DecryptBynaryToString(sp.getString("SequriID", ""));
		DBAdapter db = DBAdapter.getInstance(context);
		db.open();
		
		db.updateConnection_SequrinetIdx(dbConn.getDvrServerName(), dbConn.getHost(),
				 dbConn.getHttpPort(), dbConn.getRtspPort(), 
				 dbConn.getUserId(), dbConn.getUserPw(),
				 dbConn.getAutoLogin(), dbConn.getMac(), sequri, dbConn.getSequrinetCamIdx());
		db.close();
	}
	
	/**
	 * Takes the RTSP port from "netclntport", posts conn itself for CONNECT_RTSP_BY_P2P, sends the
	 * data to the server with editDVRinfo and sets ddnsModified, so later reconnects use
	 * ConnectController and skip this lookup.
	 */
	private Response.Listener<String> getDDNSListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
			Map<String, String> ddnsInfo = NfApiStringRequest.parseString(response);
			String ddnsdomain = ddnsInfo.get("ddnsdomain");
			String netclntport = ddnsInfo.get("netclntport");
			String webservport = ddnsInfo.get("webservport");
			
			// Integer.parseInt throws NumberFormatException when "netclntport" is missing or not
			// numeric.
			conn.setRtspPort(Integer.parseInt(netclntport));
			Message msg = Message.obtain();
			msg.what = CONNECT_RTSP_BY_P2P;
			msg.obj = conn;
			handler.sendMessage(msg);

            editDVRinfo(conn);

			ddnsModified = true;
			if (prg != null && prg.isShowing())
				prg.dismiss();
        }
    };
    
	/**
	 * A NoConnectionError flips conn's scheme and asks again, this time with GET, so repeated
	 * NoConnectionErrors keep alternating the scheme. Any other error connects with the current
	 * conn unchanged.
	 */
	private Response.ErrorListener getDDNSErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (error instanceof NoConnectionError) {
				conn.switchSSL();
				try {
					NfApiSystemInfoRequest sysInfoRequest = new NfApiSystemInfoRequest(Request.Method.GET,
							conn.getUseSSLString(),
							conn.getHost(), conn.getHttpPort(),
							NfApiSystemInfoRequest.makeParam(),
							getDDNSListener, getDDNSErrorListener);
					sysInfoRequest.setUserNamePassword(conn.getUserId(),conn.getUserPw());
					sysInfoRequest.setTag(this);
					// Skipped once closeActivity has set the queue to null.
					if( mRequestQueue != null)
                        mRequestQueue.add(sysInfoRequest);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else {
				Message msg = Message.obtain();
				msg.what = CONNECT_RTSP_BY_P2P;
				msg.obj = conn;
				handler.sendMessage(msg);
			}
		}
	};

	
	/**
	 * Both branches store the argument and the task is told the same value; mRtspTask must exist.
	 */
	public void changeIframeOnly(boolean isiframe) {
		if (isiframe) {
			ITX.isIframeOnly = isiframe;
		} else {
			ITX.isIframeOnly = isiframe;
		}
		mRtspTask.setIFrameOnly(isiframe);
	}
	
	/**
	 * Input에 사용되는 Queue를 Buffering과 No-Buffering용으로 갈아끼운다.
	 */
	public void doBuffering(boolean isbuffering) {
		// Nothing happens before startDecoder has created the decoder.
		if (mDecoder == null)
			return;
		if (isbuffering == true) {			
			mDecoder.setQueueSizeToStart(isbuffering);
			ITX.doBuffering = isbuffering;
						
			// Buffering reuses the decoder's original input queue (see startDecoder). It is
			// emptied first, then both the RTSP task's output and the decoder's input are pointed
			// at it, because the two must share one queue for frames to reach the decoder.
			inputqueue_decoder.clear();
			mRtspTask.setOutputQueue(inputqueue_decoder);
			mDecoder.setInput_queue(inputqueue_decoder);			
			mVideoView.getDrawer().setQueue(
					mDecoder.getOutput_queue_bmdata());
			
			// Only the buffering path resets the drawer's first-frame flag.
			mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
		} else {
			mDecoder.setQueueSizeToStart(isbuffering);			
			ITX.doBuffering = isbuffering;
			
			// With buffering off, the one-slot queue is emptied and shared the same way.
			inputqueue_decoder_nobuffer.clear();
			mRtspTask.setOutputQueue(inputqueue_decoder_nobuffer);
			mDecoder.setInput_queue(inputqueue_decoder_nobuffer);
			mVideoView.getDrawer().setQueue(
					mDecoder.getOutput_queue_bmdata());
		}
    		
    	if (mGLSurfaceView != null) {
    		mGLSurfaceView.setQueue(mDecoder.getOutput_queue_bmdata());
    	}

		// After the swap the drawer is stopped and the decoder interrupted; the "DoBuffering"
		// toast appears for either choice.
		mVideoView.getDrawer().setRunning(false);
    	mDecoder.interruptDecoder();
    	Toast.makeText(context, "DoBuffering", Toast.LENGTH_SHORT).show();     	
	}
	
	/**
	 * Back while zoomed leaves zoom mode, resets the picture and consumes the key; otherwise the
	 * default handling applies.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch ( keyCode ) {
		case KeyEvent.KEYCODE_BACK:
			if( currentModeZoom ) {
				setVisibleControlls(true);
				mVideoView.getDrawer().setDefaultScreen();
			}else {
				return super.onKeyUp(keyCode, event);
			}
			break;
		default:
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}
	/**
	 * Shared on/off state for the FPS and resolution overlays, flipped by a long back press.
	 */
	private boolean toggleInfoDraw = false;
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch ( keyCode ) {
		case KeyEvent.KEYCODE_BACK:
			// A long back press toggles both overlays only while the control panel is shown;
			// otherwise the default handling applies.
			if (showControlPanel) {
				toggleInfoDraw = !toggleInfoDraw;
				mVideoView.getDrawer().setbFpsDraw(toggleInfoDraw);
				mVideoView.getDrawer().setbResolutionDraw(toggleInfoDraw);
			} else {
				return super.onKeyLongPress(keyCode, event);
			}
			break;
		default:
			return super.onKeyLongPress(keyCode, event);
		}
		return true;
	}
	
	/**
	 * In drawer mode 0 a double tap on a 4-, 9- or 16-view picks the tapped cell, switches to
	 * single view on it and restarts play; the listener returns true in mode 0 and false
	 * otherwise.
	 */
	GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onDoubleTap(MotionEvent event) {

            int displayWidth = mVideoView.getWidth();
            int displayHeight = mVideoView.getHeight();

            float x = event.getX();
            float y = event.getY();
            // header height #25
            y -= 25;
            // ITX.maxFrame goes to 15, the same value the single-view button sets.
            ITX.maxFrame = 15;
            int modeA = mVideoView.getDrawer().mode;
            if (modeA == 0) {
	            if (ITX.current_view_cnt == 4) {
	            	// The cell column is int(x/width*2) and the row int(y/height*2), and column +
	            	// row*2 is added to the page's first channel. On an 800x480 view at channel 5,
	            	// a tap at (600,300) gives y 275, column 1 and row 1, so channel 8. A y made
	            	// negative by the offset truncates to row 0.
	            	ITX.current_view_channel += (int)((x / displayWidth) * 2) + ((int)(y / displayHeight * 2) * 2);
					ITX.current_view_cnt = 1;
					
					showHideControls(true);
					mRtspTask.setChMask(setChannelMask());
					changeIframeOnly(false);
					
					if (SendRequestMsg.HD.equals("1")) {
						play1stStream(true);
					} else {
						play1stStream(false);
					}
		
					// Forward streams restart from the drawer's last frame time with no end;
					// backward streams use that time as the end, with start 0.
					if(mRtspTask.isForward()) {
						mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp()/1000);
						mRtspTask.setPbEndTime(0);
					}else {
						mRtspTask.setPbStartTime(0);
						mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp()/1000);
					}
					
					try {
						mRtspTask.play();
					} catch (ITXRTSPTask.CannotTransitStateException e) {
						e.printStackTrace();
					}
				} else if (ITX.current_view_cnt == 9) {
					// 9-view uses a 3x3 grid, column + row*3; the audio mask is sent with the
					// current audio channel unchanged.
					ITX.current_view_channel += (int)((x / displayWidth) * 3) + ((int)(y / displayHeight * 3) * 3);
					ITX.current_view_cnt = 1;
					showHideControls(true);
					mRtspTask.setChMask(setChannelMask());				    				
					mRtspTask.setAudioChMask(setAudioChannelMask());
					
					changeIframeOnly(false);
					if (SendRequestMsg.HD == "1") {
						play1stStream(true);
					} else {
						play1stStream(false);
					}
		
					if(mRtspTask.isForward()) {
						mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp()/1000);
						mRtspTask.setPbEndTime(0);
					}else {
						mRtspTask.setPbStartTime(0);
						mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp()/1000);
					}
					
					try {
						mRtspTask.play();
					} catch (ITXRTSPTask.CannotTransitStateException e) {
						e.printStackTrace();
					}
	            }  else if (ITX.current_view_cnt == 16) {
	            	
					// 16-view uses a 4x4 grid, column + row*4, and also moves the audio channel to
					// the chosen channel before its mask is sent.
					ITX.current_view_channel += (int)((x / displayWidth) * 4) + ((int)(y / displayHeight * 4) * 4);
					ITX.current_view_cnt = 1;
					
					showHideControls(true);
	
					mRtspTask.setChMask(setChannelMask());
					ITX.current_audio_channel = ITX.current_view_channel;
					mRtspTask.setAudioChMask(setAudioChannelMask());
					changeIframeOnly(false);
					
					if (SendRequestMsg.HD == "1")
						play1stStream(true);
					else
						play1stStream(false);
		
					if(mRtspTask.isForward()) {
						mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp()/1000);
						mRtspTask.setPbEndTime(0);
					}else {
						mRtspTask.setPbStartTime(0);
						mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp()/1000);
					}
					
					try {
						mRtspTask.play();
					} catch (ITXRTSPTask.CannotTransitStateException e) {
						e.printStackTrace();
					}
	            } 
				// The icon update runs in mode 0 even when the view was already single.
				changeIconOn(ITX.current_view_cnt);
				return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }
    };

	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.live_view_1ch) {
				// 1ch and 4ch snap the channel to the first channel of its current page: from
				// 9-view ((ch-1)/9)*9+1, so 14 becomes 10; otherwise pages of 4, so 7 becomes 5.
				// View counts 9 and 16 always restart at channel 1. Each change sends the new mask
				// and play.
				if (ITX.current_view_cnt == 9)
					ITX.current_view_channel = ((ITX.current_view_channel - 1) / 9) * 9 + 1;
				else
					ITX.current_view_channel = ((ITX.current_view_channel - 1) / 4) * 4 + 1;
				ITX.current_view_cnt = 1;
				// ITX.maxFrame is 15 for single view, 3 for 4-view and 0 for 9- and 16-view,
				// passed through as is.
				ITX.maxFrame = 15;
				mRtspTask.setChMask(setChannelMask());
				try {
					mRtspTask.play();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			} else if (v.getId() == R.id.live_view_4ch) {
				if (ITX.current_view_cnt == 9)
					ITX.current_view_channel = ((ITX.current_view_channel - 1) / 9) * 9 + 1;
				else
					ITX.current_view_channel = ((ITX.current_view_channel - 1) / 4) * 4 + 1;
				ITX.current_view_cnt = 4;
				ITX.maxFrame = 3;
				mRtspTask.setChMask(setChannelMask());
				try {
					mRtspTask.play();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			} else if (v.getId() == R.id.live_view_9ch) {
				ITX.current_view_cnt = 9;
				ITX.current_view_channel = 1;
				ITX.maxFrame = 0;
				mRtspTask.setChMask(setChannelMask());
				try {
					mRtspTask.play();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			} else if (v.getId() == R.id.live_view_16ch) {
				ITX.current_view_cnt = 16;
				ITX.current_view_channel = 1;
				ITX.maxFrame = 0;
				mRtspTask.setChMask(setChannelMask());
				try {
					mRtspTask.play();
				} catch (ITXRTSPTask.CannotTransitStateException e) {
					e.printStackTrace();
				}
			} else if (v.getId() == R.id.live_view_disconnect) {
				// The disconnect button behaves like the back button.
				onBackPressed();
			} else if (v.getId() == R.id.live_view_logview) {
				// Log and timeline search need authority mode 3, and setup needs mode 4. Before
				// leaving, chkPause is set, the stream is stopped, and conn travels in the intent
				// under "conn". A missing permission shows the toast unless it is already on
				// screen.
				if (nfAuthChecker.hasAuthority(3)) {
					chkPause = 1;
					doTearDown();
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), SearchByLogActivity.class);
					intent.putExtra("conn", conn);
					startActivity(intent);
				} else if (!tNoPermission.getView().isShown()) {
					tNoPermission.show();
				}
			} else if (v.getId() == R.id.live_view_search) {
				if (nfAuthChecker.hasAuthority(3)) {
					chkPause = 1;
					doTearDown();
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), SearchByTimelineActivity.class);
					intent.putExtra("conn", conn);
					startActivity(intent);
				} else if (!tNoPermission.getView().isShown()) {
					tNoPermission.show();
				}
			} else if (v.getId() == R.id.live_view_setup) {
				if (nfAuthChecker.hasAuthority(4)) {
					chkPause = 1;
					doTearDown();
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), DVRSetupActivity.class);
					intent.putExtra("conn", conn);
					startActivity(intent);
				} else if (!tNoPermission.getView().isShown()) {
					tNoPermission.show();
				}
			}
		}
	};
    
    /**
     * Audio channel 0 gives mask 0; channel 3 gives 2^2 = 4.
     */
    protected int setAudioChannelMask() {
		if (ITX.current_audio_channel == 0) {
			return 0;
		} else {
			return (int) Math.pow(2, ITX.current_audio_channel - 1);
		}
	}
    
	/**
	 * Manager returned by AudioStreamManager.getAudioStreamManager() and initialized on each
	 * resume.
	 */
	AudioStreamManager audio;

    
    
    
	/**
	 * Processes the status and marks the job done, then schedules one repeat after
	 * HTTP_POLL_INTERVAL. Since each successful response schedules the next, polling repeats every
	 * 10 seconds while responses keep succeeding.
	 */
	protected Response.Listener<String> liveStatusListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			try {
				Map<String, String> status = NfApiStringRequest.parseString(response);
				NfApiLiveStatusRequest.procLiveStatus(status, NfApiStringRequest.checkResponse(status));
				httpInitJobs.put(NfApiLiveStatusRequest.class.getSimpleName(), true);
	
				// ---------------------------reqeust polling-------------------
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The timer thread sleeps in 100 ms steps until init has finished, then
						// adds the same liveStatusRequest object again, unless closeActivity has
						// set the queue to null.
						while( !isInit ) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						if (mRequestQueue != null) {
							mRequestQueue.add(liveStatusRequest);
						}
					}
				}, HTTP_POLL_INTERVAL);
				
				// init is tried after the poll is scheduled.
				if (!isInit) init();
			} catch (Exception e) {
				// Any failure in the block is only logged and leaves no next poll scheduled; this
				// includes scheduling on a timer that closeActivity cancelled, which throws
				// IllegalStateException.
				e.printStackTrace();
			}			
			
			
			// The alarm hook runs after the try block, whatever happened in it.
			liveStatusAlarmHandler(response); 
		}
	
	};

    
    //10 seconds
    protected static final long HTTP_POLL_INTERVAL = 10*1000;
    
    
	private DBAdapter mDBAdapter = null;

	private boolean isNewVideo = true;
	/**
	 * Reset by each RTSP start; handler message 1 uses it to show the connection-type toast once
	 * per start.
	 */
	private boolean isFristFrame = true;

	/**
	 * Created on the main thread together with the activity, so every message, including those
	 * sent from the RTSP task, timers and worker threads, is handled on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.what) 
			{
			case PERMISSION_DIALOG:
				showDialog(PERMISSION_DIALOG);
				break;
				
			// HTTP loss stops receiving and viewing before the final dialog.
			case DISCONNECT_DIALOG:
				progressbar.setVisibility(View.GONE);
				ITX.Receiver_run = false;
				ITX.View_run = false;
				showDialog(DISCONNECT_DIALOG);
				break;
				
			case RTSP_DISCONNECT_DIALOG:
				progressbar.setVisibility(View.GONE);
				ITX.Receiver_run = false;
				Log.e("VideoPlayBaseActivity" , "RTSP error occured");
				// Connection type 4 together with conn.getIsSequrinet() tries a new route through
				// reconnectToP2P in place of the dialog.
				if (ITX.eNT_Network_Connection == 4 && conn.getIsSequrinet()) {
					reconnectToP2P();
				}
				else
					showDialog(RTSP_DISCONNECT_DIALOG);
				break;
			case RTSP_END_OF_FRAME:
				Toast.makeText(context, getString(R.string.rtsp_no_data), Toast.LENGTH_LONG).show();
				break;
			case DISCONNECT_RELAY_DIALOG:
				// Shown only while the connection type is 3; otherwise the message is dropped.
				if (ITX.eNT_Network_Connection == 3) {
					progressbar.setVisibility(View.GONE);
					showDialog(DISCONNECT_RELAY_DIALOG);
				}
				break;
			case REQUEST_USER_CAMAUTH:
				if (mRequestQueue != null) {
					mRequestQueue.add(mUserCovertRequest);
				}
				break;
			case CONNECT_RTSP_BY_P2P: 
            	// The connection type is read again from Pdc, and conn takes the new host and
            	// ports for later requests. The RTSP task is then started or reused with the new
            	// address, newConn's credentials and conn's MAC before doPlay.
            	Connection newConn = (Connection)msg.obj;
            	ITX.eNT_Network_Connection = Pdc.pdc_get_int(Pdc.ePIK_CONNECTION_TYPE);
            	conn.setHost(newConn.getHost());
	               	conn.setRtspPort(newConn.getRtspPort());
	               	conn.setHttpPort(newConn.getHttpPort());
	               	startRTSPTask(0,
						   newConn.getHost()+":"+ newConn.getRtspPort()+"",
						   newConn.getUserId(),newConn.getUserPw(), conn.getMac());
	               	doPlay();
				break;
				
			// Message 1 hides the progress bar; the first one after an RTSP start also shows the
			// connection-type toast.
			case 1:
					progressbar.setVisibility(View.GONE);
					ITX.checkDisplayNosignal = true;
					if (isFristFrame) {
						isFristFrame = false;
						setLimitFunctionForP2P();
					}
				break;
			// Message 2 shows the progress bar and tells the drawer it is shown.
			case 2:
				progressbar.setVisibility(View.VISIBLE);
				ITX.checkDisplayNosignal = false;
				if (mVideoView.getDrawer() != null) {
					mVideoView.getDrawer().progressbarIsShown = true;
				}
				break;
			case 3:
				if (progressbar.isShown())
					progressbar.setVisibility(View.GONE);

				// For message 3, arg1 0 is a hard stop that shows the RTSP disconnect dialog
				// unless isShowDialog is set; 1 stops receiving and pauses; any other value shows
				// msg.obj as a toast.
				if (msg.arg1 == 0) {
					ITX.Receiver_run = false;
					ITX.PlaybackView_run = false;;
					
					dialogTitle = (String)msg.obj;
					if (!isShowDialog) {
						showDialog(RTSP_DISCONNECT_DIALOG);
					}
				} else if (msg.arg1 == 1) {
					ITX.Receiver_run = false;
					ITX.PlaybackView_run = false;
					
					dialogTitle = (String)msg.obj;
					doPause();
					progressbar.setVisibility(View.GONE);	
					
				} else if (msg.arg1 == 2) {
					Toast.makeText(VideoPlayBaseActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(VideoPlayBaseActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();

				}
				break;
			case CHANGE_ZOOM_RATIO:
				if (mVideoView != null && mVideoView.getDrawer() != null ) {
					// Maps the drawer's total zoom ratio to the seek bar: (ratio-1)*10 truncated,
					// odd values raised to even, 29 or more clamped to 30 and 1 or less to 0. A
					// ratio of 2.35 gives 13 and then 14; 3.95 gives 29 and then 30.
					double totalRatio = mVideoView.getDrawer().getTotalRatio();
					int seekbarProgress = (int)((totalRatio-1.0) * 10);
					
					if (seekbarProgress%2 == 1)
						seekbarProgress++;
					if (seekbarProgress >= 29)
						seekbarProgress = 30;
					else if (seekbarProgress<= 1)
						seekbarProgress = 0;
					if (zoom_seekbar != null)
						zoom_seekbar.setProgress(seekbarProgress);
				}
				break;
			case CHANGE_DEFAULT_SCREEN:
				setVisibleControlls(true);
				break;
			case TRY_AGAIN_AFTER_END:
				// Stores HD "NOTHD" so that the next onCreate sets SendRequestMsg.HD to "2", then
				// finishes.
				SharedPreferences s_HD = context.getSharedPreferences("PrefName", 0);
				SharedPreferences.Editor editor = s_HD.edit();
				editor.putString("HD", "NOTHD");
				editor.commit();
				Log.e("VideoPlayBaseActivity" , "TRY_AGAIN_AFTER_END");
				Toast.makeText(context, "Try Again please", Toast.LENGTH_LONG).show();
				context.finish();
				break;
			case PLAY_IFRAMEONLY:
				// When not I-frame-only, this turns I-frame-only on; when already I-frame-only on
				// stream index 1, it calls play1stStream(false). Both cases send play again, and
				// an I-frame-only stream on another index is left as it is.
				if (mRtspTask.getStreamIndex() == 1 || !ITX.isIframeOnly) {
					if (ITX.isIframeOnly)
						play1stStream(false);
					else
						changeIframeOnly(true);

					try {
						mRtspTask.play();
					} catch (ITXRTSPTask.CannotTransitStateException e) {
						e.printStackTrace();
					}
				}
				break;
			default: break;
			
			}			
		}
	};
	
    /**
     * Builds the RTSP task only when none exists, passing the decoder input queue and the audio
     * queue, so startDecoder must have run; an existing task only gets new connection info. A new
     * daemon thread starts when there is no thread or the task is not running.
     */
    private void startRTSPTask(int type, String value, String id, String pass, String mac){

    	isFristFrame = true;
    	if (mRtspTask == null) 
    	{
        	value = "rtsp://"+value;
    		mRtspTask = new ITXRTSPTask(value, id, pass, type, mac, mDecoder.getInput_queue(), audio.getAudioQueue());
            mRtspTask.setTaskListener(this);
    	  
            
    		// The drawer's sync source reads direction and speed from the current task, and falls
    		// back to forward and speed 0 once the field is null.
    		mVideoView.getDrawer().mSyncManager.setSyncSource(new SyncManager.SyncSource() {
				
				@Override
				public boolean isForward() {
					if (mRtspTask != null)
						return mRtspTask.isForward();
					else 
						return true;
				}
				
				@Override
				public int getSpeed() {
					if (mRtspTask != null)
						return mRtspTask.getSpeed();
					else
						return 0;
				}
			});
    	}
    	try {
			mRtspTask.setConnInfo(value, id, pass, mac, type);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
    	
    	if (mRTSPThread == null || !mRtspTask.isRunning()) 
        {	
        	mRTSPThread = new Thread(mRtspTask,"RTSPTASK");
        	mRTSPThread.setDaemon(true);
        	mRTSPThread.start();
        	// On a relay connection (type 3) a daemon timer stops the stream after 600000 ms (10
        	// minutes) and posts DISCONNECT_RELAY_DIALOG; it is created only while relayTimer is
        	// null.
        	if (relayTimer == null && ITX.eNT_Network_Connection == 3) {
					relayTimer = new Timer(true);
				relayTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						// stop live task after the relay play time
            			Log.d("VideoPlayBaseActivity", "Disconnect RTSP because Relay scenario.");
            			if (prg != null && prg.isShowing())
            				prg.dismiss();
            			
						doTearDown();
                    	handler.sendEmptyMessage(DISCONNECT_RELAY_DIALOG);
                    	
					}
				}, 600000L);
			}
        }
	
    }
    
    /**
     * Connection types 3 and 2 each get their own info toast; any other type is only logged.
     */
    protected void setLimitFunctionForP2P() {
    	Log.d("VideoPlayBaseActivity", "eNT_Network_Connection "+ITX.eNT_Network_Connection);
    	switch (ITX.eNT_Network_Connection) {
		case 3:
			Toast.makeText(this, getString(R.string.infomsgrelay), Toast.LENGTH_SHORT).show();
    		break;
		case 2:
			Toast.makeText(this, getString(R.string.infomsgp2p), Toast.LENGTH_SHORT).show();
			break;
		default:
			Log.e("VideoPlayBaseActivity", "pdc connection unknown type");
			break;
		}
    	
		
	}

	// ProgressBar
	ProgressBar progressbar;

	/**
	 * Copy of ITX.mytzman taken in onResume.
	 */
	MyTimeZoneManager mytzman;
	
	/**
	 * Set from msg.obj by handler message 3 when arg1 is 0 or 1.
	 */
	String dialogTitle;
	
	// Video View
	VideoPlayView mVideoView;

	@Override
	public void onRtspTaskCallback(Object msg) {
		
	}

	/**
	 * Called by the RTSP task for received frames.
	 */
	@Override
	public void onRtspTaskFrameReceived(int count, Object frame) {
		// Acts only while the stored connection type is still 0 and Pdc reports another type: the
		// new type is stored, message 1 hides the progress bar and prg is dismissed. Once the type
		// is stored, later frames skip this block.
		if (ITX.eNT_Network_Connection == 0 &&
				Pdc.pdc_get_int(Pdc.ePIK_CONNECTION_TYPE) != ITX.eNT_Network_Connection) {
			ITX.eNT_Network_Connection = Pdc.pdc_get_int(Pdc.ePIK_CONNECTION_TYPE);
			if (progressbar.isShown()) {
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.arg2 = 0;
				msg.obj = null;
				handler.sendMessage(msg);
			}
			if (prg  != null && prg.isShowing()) {
				prg.dismiss();
			}
		}		
	}

	/**
	 * Every RTSP task exception becomes RTSP_DISCONNECT_DIALOG on the main thread, which may
	 * reconnect instead of showing the dialog.
	 */
	@Override
	public void onRtspTaskException(Exception ex, Object o) {
		Message msg = handler.obtainMessage();
		msg.what = RTSP_DISCONNECT_DIALOG;
		msg.arg2 = 0;
		msg.obj = null;
		handler.sendMessage(msg);
	}

	@Override
	public void onRtspTaskResponse(int status, Object o) {				
		// A 403 reply pushes the same blank 800x480 BitmapData as doPlay into the decoder output
		// queue.
		if (status == 403) {
			BitmapData vloss_bmData = new BitmapData(800, 480, 16);
			ITXCodecHeader vloss_codecheader = new ITXCodecHeader();
			vloss_bmData.setItxHeader(vloss_codecheader);
			try 
			{
				mDecoder.getOutput_queue_bmdata().put(vloss_bmData);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		// Any reply hides the progress bar through message 1 while the bar is visible and
		// checkDisplayNosignal is set.
		if (progressbar.isShown() && ITX.checkDisplayNosignal) {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.arg2 = 0;
			msg.obj = null;
			handler.sendMessage(msg);
		}
	}
}

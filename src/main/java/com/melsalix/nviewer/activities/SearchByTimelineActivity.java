/*
 * Lets the user pick a channel, a day and a time of day, draws a per-channel bar showing which
 * ten-minute slots of that day hold recordings on the device, and starts playback from the chosen
 * moment. onCreate reads the Connection and start time from the intent, then queues three Volley
 * requests for device info, user authority and time zone. Each success listener marks its key in
 * httpInitJobs and calls init(), which acts only once every marked job is true. init derives the
 * date fields and requests the timeline for midnight of the selected day; the reply is adjusted
 * around any DST change, stored in strTimelineData and repainted on the UI thread through
 * mHandler. The date and time pickers refetch the timeline, touches on the bar move the selected
 * time, and the title buttons open live view or PlaybackActivity.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.views.Timeline;
import com.dorvero.bigbrother.views.TimelineLayout;
import com.melsalix.NfAuthChecker;
import com.melsalix.httpapi.proc.NfApiAuthRequest;
import com.melsalix.httpapi.proc.NfApiInfoJsRequest;
import com.melsalix.httpapi.proc.NfApiSearchByTimeLineRequest;
import com.melsalix.httpapi.proc.NfApiStringRequest;
import com.melsalix.httpapi.proc.NfApiTimezoneRequest;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.view.ChannelSelectDialogActivity;
import com.melsalix.utils.MySimpleTimeZone;
import com.melsalix.utils.MyTimeZoneManager;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SearchByTimelineActivity extends Activity {
	/**
	 * Handler message codes. DISCONNECT, PERMISSION_DENIED and IN_PROGRESS are also passed to
	 * showDialog as dialog ids. Keeping them negative or at 2 keeps them apart from DATE_DIALOG_ID
	 * (0) and TIME_DIALOG_ID (1) inside onCreateDialog.
	 */
	protected static final int INITIALIZE_OK = 0;
	private static final int DISCONNECT = -5;
	private static final int PERMISSION_DENIED = -4;
	private static final int IN_PROGRESS = 2;
	private static final int FAIL_GET_TIMELINE = -6;
	protected static final int PROGRESS_GONE = -7;
	protected static final int PROGRESS_SHOW = -8;
	private static final int TIMELINE_REPAINT = -9;

	private LinearLayout chSelectLayout;
	private LinearLayout timeSelectLayout;
	private LinearLayout dateSelectLayout;

	private Button btnLiveview;
	private Button btnPlay;

	private Connection conn;

	private Bundle instanceState;

	/**
	 * Channel number sent to PlaybackActivity as "chId". It is replaced by the value the channel
	 * dialog returns.
	 */
	private int playbackCh = 1;

	/**
	 * Timeline request shape: nCount slots per day at nResolution seconds each. 144 × 600 s =
	 * 86,400 s, exactly one day, which matches the ten-minute term that applyDST derives from
	 * nCount.
	 */
	private static int nResolution = 600;
	private static int nCount = 144;
	private final int PREV_STEP_TIMELINE_ACTIVITY = 1;
	public static final int DATE_DIALOG_ID = 0;
	public static final int TIME_DIALOG_ID = 1;

	protected RequestQueue mRequestQueue;
	protected RequestManager mRequestManager;
	/**
	 * Keyed by request class simple name. An entry is set to false when its request is queued and
	 * to true when its success listener runs; isPrepared reads it.
	 */
	protected Map<String, Boolean> httpInitJobs = new HashMap<String, Boolean>();

	// display
	private TextView mDateDisplay;
	private TextView mTimeDisplay;
	/**
	 * 0 makes onPause restart the package. The live-view and play buttons set it to 1 before
	 * starting another activity, so that navigation does not trigger the restart.
	 */
	int chkPause;
	Context context;

	private Calendar mCalendar;
	private boolean isAmongDST;
	private MySimpleTimeZone mTimeZone;

	/**
	 * Currently selected date and time in the device time zone. nMonthOfYear is zero-based as in
	 * Calendar.MONTH, so updateDisplay adds 1 when showing it.
	 */
	private int nHourOfDay;
	private int nMinute;
	private int nYear;
	private int nMonthOfYear;
	private int nDayOfMonth;
	private int nSecond;

	private View mTimelineLayout;
	private View mTimelineBar;
	private ImageView mTimeMargin;

	private int nTLLayoutLeft;
	private int nTLLayoutHeight;
	private int nTLLayoutWidth;
	private int nTLLayoutRight;
	private int nTLLayoutTop;
	private int nTLLayoutBottom;
	private int nTLStatusLeft;
	private int nTLStatusWidth;
	private int nTLStatusHeight;
	private int nTLStatusRight;
	private int nTLStatusTop;
	private int nTLStatusBottom;
	/**
	 * Horizontal bounds of the status bar in touch coordinates. drawTimelineBar sets them, and
	 * onTouchEvent clamps to them before turning x into minutes of the day.
	 */
	private int nTLScopeMinX;
	private int nTLScopeMinY;
	private int nTLScopeMaxX;
	private int nTLScopeMaxY;

	/**
	 * Recording flags for all channels, nCount characters per channel laid end to end. '0' marks
	 * an empty slot. Null when getTimelineData rejected the reply.
	 */
	private String strTimelineData;

	/**
	 * Start time in milliseconds. 0 means "use ITX.curr_gmttime", which is in seconds and is
	 * therefore multiplied by 1000.
	 */
	long timeMill = 0;

	ActivityManager am;
	private MyTimeZoneManager mytzman;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		context = this;
		setContentView(R.layout.search_by_timeline);

		Intent intent = getIntent();		
		Bundle extras = intent.getExtras(); 				
		this.instanceState = extras.getBundle("instanceState");
		conn = (Connection) extras.getParcelable("conn");
		timeMill = extras.getLong("selTime");

		// The shared RequestManager must be initialised before getInstance so the request queue
		// exists for the three requests queued below.
		RequestManager.init(this.getBaseContext());
		this.mRequestManager = RequestManager.getInstance();
		this.mRequestQueue = mRequestManager.getRequestQueue();

		chSelectLayout = (LinearLayout) findViewById(R.id.search_by_timeline_ch);
		chSelectLayout.setOnClickListener(clickListener);
		timeSelectLayout = (LinearLayout) findViewById(R.id.search_by_timeline_time);
		timeSelectLayout.setOnClickListener(clickListener);
		dateSelectLayout = (LinearLayout) findViewById(R.id.search_by_timeline_date);
		dateSelectLayout.setOnClickListener(clickListener);

		btnLiveview  = (Button) findViewById(R.id.title_btn_liveview);
		btnPlay      = (Button) findViewById(R.id.title_btn_play);
		btnLiveview.setOnClickListener(clickListener);
		btnPlay.setOnClickListener(clickListener);

		mDateDisplay = (TextView) findViewById(R.id.search_timeline_input_date);
		mTimeDisplay = (TextView) findViewById(R.id.search_timeline_input_time);

		chkPause = 0;
		this.am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

		mytzman = ITX.mytzman;

		if (timeMill == 0) {
			timeMill = ITX.curr_gmttime * 1000L;
		}
		// mytzman can still be null before the first time-zone reply. mCalendar then stays null,
		// initDateTime returns early, and init() repeats this step once the reply has set mytzman.
		if (mytzman != null) {
			mCalendar = mytzman.getCalendar(timeMill);
			isAmongDST = mytzman.isDateAmongDST(timeMill);
		}

		initDateTime(timeMill);

		mTimeMargin = (ImageView)findViewById(R.id.timeline_margin);
		mTimelineBar = findViewById(R.id.timeline_bar);
		mTimelineLayout = findViewById(R.id.timeline_layout);

		// Seeds every retry counter with 0. The error listeners read and add to these values, and
		// unboxing a missing entry would throw.
		this.httpTryCount.put(NfApiInfoJsRequest.class.getSimpleName(), 0);
		this.httpTryCount.put(NfApiAuthRequest.class.getSimpleName(), 0);
		this.httpTryCount.put(NfApiTimezoneRequest.class.getSimpleName(), 0);
		this.httpTryCount.put(NfApiSearchByTimeLineRequest.class.getSimpleName(), 0);

		// All three requests go out together and may answer in any order. Each success listener
		// calls init(), and only the call that finds every job finished does the work.
		requestInfoJs(this.infoJsListener, this.infoJsErrorListener);
		requestAuth(this.authListener, this.authErrorListener);
		requestTimezone(this.timezoneListener, this.timezoneErrorListener);
	}

	private void initialize() {
	}

	private Map<String, Integer> httpTryCount = new HashMap<String, Integer>();
	protected NfAuthChecker nfAuthChecker = new NfAuthChecker();

	private void defaultHttpErrorHandler() {
	}

	/**
	 * Queues a GET for the device's info.js using the connection's scheme, host, port and
	 * credentials. Its key is marked unfinished before queueing so init waits for it. If the
	 * constructor throws, the key is never added and isPrepared does not wait on it.
	 */
	private void requestInfoJs(Response.Listener<String> infoJsListener, Response.ErrorListener infoJsErrorListener) {
		// HTTP REQ to get the info.js of the device.
		try {
			NfApiInfoJsRequest infoJsReq = new NfApiInfoJsRequest(
					Method.GET, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), infoJsListener, infoJsErrorListener, mHandler);
			infoJsReq.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			// The activity is the tag, which is the key Volley's RequestQueue.cancelAll(tag) uses
			// to group requests.
			infoJsReq.setTag(this);
			httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), false);
			this.isInit = false;
			mRequestQueue.add(infoJsReq);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private void requestAuth(Response.Listener<String> authListener, Response.ErrorListener authErrorListener) {
		// HTTP REQ to get the user's authority.
		try {
			NfApiAuthRequest authReq = new NfApiAuthRequest(
					Method.GET, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), authListener, authErrorListener);
			authReq.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			authReq.setTag(this);
			httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), false);
			this.isInit = false;
			mRequestQueue.add(authReq);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	private void requestTimezone(Response.Listener<String> timezoneListener, Response.ErrorListener timezoneErrorListener) {
		// HTTP REQ to get the time zone of the device.
		try {
			NfApiTimezoneRequest timezoneReq = new NfApiTimezoneRequest(
					Method.GET, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), timezoneListener, timezoneErrorListener);
			timezoneReq.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			timezoneReq.setTag(this);
			httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), false);
			this.isInit = false;
			mRequestQueue.add(timezoneReq);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the day query built by makeParam from a start time in seconds plus nResolution and
	 * nCount. Every caller passes 00:00:00 of the selected day. This request is not tracked in
	 * httpInitJobs.
	 */
	private void requestSearchByTimeline(Response.Listener<String> searchByTimelineListener, Response.ErrorListener searchByTimelineErrorListener, long time) {
		try {
			NfApiSearchByTimeLineRequest searchByTimelineReq = new NfApiSearchByTimeLineRequest(
					Method.POST, 
					conn.getUseSSLString(), 
					conn.getHost(), 
					conn.getHttpPort(), 
					NfApiSearchByTimeLineRequest.makeParam(time, nResolution, nCount, 1), 
					searchByTimelineListener, 
					searchByTimelineErrorListener);
			searchByTimelineReq.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			searchByTimelineReq.setTag(this);
			mRequestQueue.add(searchByTimelineReq);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false as soon as any recorded job is false. Otherwise, including when the map is
	 * empty, it returns true.
	 */
	private boolean isPrepared() {
		for(Map.Entry<String, Boolean> entry: httpInitJobs.entrySet()) {
			if(entry.getValue() == false) {
				return false;
			} else if (entry.getValue() == true) {

			} else { return false; }
		}
		return true;
	}

	private boolean checkUserAuthority() {
		// The answer comes from the map that authListener stored into nfAuthChecker.
		return nfAuthChecker.hasAuthority(3);
	}

	/**
	 * Guards init so the timeline is fetched once per round of init requests. Each request method
	 * resets it to false when it queues.
	 */
	private boolean isInit = false;
	private void init() {

		if(!isInit && this.isPrepared()) {			
			// A denied check only queues the dialog; the timeline is still requested below. The
			// dialog's OK button then finishes the activity.
			if(!this.checkUserAuthority()) {
				mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));			
			}

			if (timeMill == 0) {
				timeMill = ITX.curr_gmttime * 1000L;
			}

			// Runs again here because the time-zone reply may be what made the jobs complete, and
			// mCalendar, isAmongDST and mTimeZone need the zone manager.
			if (mytzman != null) {
				mCalendar = mytzman.getCalendar(timeMill);
				isAmongDST = mytzman.isDateAmongDST(timeMill);
			}
			initDateTime(timeMill);
			
			requestSearchByTimeline(searchByTimelineListener, searchByTimelineErrorListener, getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone));
			isInit = true;
		} else {
			return;
		}
	}

	/**
	 * Any failure while loading info.js counts one attempt and shows the connection-lost dialog,
	 * which closes the screen. No retry is made.
	 */
	private Response.ErrorListener infoJsErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			String key = NfApiInfoJsRequest.class.getSimpleName();
			httpTryCount.put(key, httpTryCount.get(key) + 1);
			mHandler.sendMessage(Message.obtain(mHandler, DISCONNECT));
		}
	};

	private Response.ErrorListener authErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			String key = NfApiAuthRequest.class.getSimpleName();
			httpTryCount.put(key, httpTryCount.get(key) + 1);
			mHandler.sendMessage(Message.obtain(mHandler, DISCONNECT));
		}
	};

	private Response.ErrorListener timezoneErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			String key = NfApiTimezoneRequest.class.getSimpleName();
			httpTryCount.put(key, httpTryCount.get(key) + 1);
			mHandler.sendMessage(Message.obtain(mHandler, DISCONNECT));
		}
	};

	/**
	 * Success resets the retry counter so a later failure gets its own SSL-toggle retry.
	 * strTimelineData is set here on the network delivery thread, and drawing is handed to
	 * mHandler.
	 */
	private Response.Listener<String> searchByTimelineListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			httpTryCount.put(NfApiSearchByTimeLineRequest.class.getSimpleName(), 0);
			updateDisplay();
			strTimelineData = getTimelineData(response);
			mHandler.sendMessage(Message.obtain(mHandler, TIMELINE_REPAINT));
		}
	};

	private Response.ErrorListener searchByTimelineErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// NoConnectionError and ServerError take the retry path below. Other errors queue
			// DISCONNECT and then either PERMISSION_DENIED (HTTP 401) or FAIL_GET_TIMELINE.
			if (!(error instanceof NoConnectionError) && !(error instanceof ServerError)) {
				mHandler.sendMessage(Message.obtain(mHandler, DISCONNECT));
				if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
					mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
				} else {
					mHandler.sendMessage(Message.obtain(mHandler, FAIL_GET_TIMELINE));
				}
			} else {
				String key = NfApiSearchByTimeLineRequest.class.getSimpleName();
				// Example: an HTTPS query fails with NoConnectionError and the counter goes 0→1.
				// SSL is switched and the same day is requested again. If that also fails, the
				// counter returns to 0 and the disconnect dialog appears. conn keeps the switched
				// SSL setting either way.
				if (httpTryCount.get(key) == 0) {
					httpTryCount.put(key, 1);
					// toggle SSL and retry the same request
					conn.switchSSL();
					requestSearchByTimeline(searchByTimelineListener, searchByTimelineErrorListener, getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone));
				} else {
					httpTryCount.put(key, 0);
					mHandler.sendMessage(Message.obtain(mHandler, DISCONNECT));
				}
			}
		}
	};

	private Response.Listener<String> infoJsListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Hands the parsed info.js values to NfApiInfoJsRequest before marking the job done,
			// so init sees them.
			NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(NfApiInfoJsRequest.parseInfoJs(response));
			httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), true);
			init();
		}
	};

	private Response.Listener<String> authListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			Map<String, String> resMap = NfApiStringRequest.parseString(response);
			nfAuthChecker.update(resMap);
			httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), true);
			init();
		}
	};

	private Response.Listener<String> timezoneListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Stores the zone manager both in ITX, where other screens read it at creation, and in
			// this activity's own field.
			ITX.mytzman = NfApiTimezoneRequest.procTimeZone(NfApiStringRequest.parseString(response));
			mytzman = ITX.mytzman;
			httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), true);
			init();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Unless a navigation button set chkPause, leaving this screen asks ActivityManager to
		// restart this app's package.
		if (chkPause == 0) {      
			am.restartPackage(getPackageName());		
		}
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Builds the bar image for zero-based channel ch. The base drawable is scaled to the status
	 * width × 11 px. Pixel column i reads slot i*nCount/width of that channel's substring and
	 * paints rows 2–8 in one colour for '0' and another for any other character, including
	 * applyDST's 'A' and 'B'. The result is then stretched to full height. Example: width 288,
	 * column 100 → slot 50. nTLStatusWidth must already be set, since createScaledBitmap rejects a
	 * width of 0.
	 */
	private Bitmap fillTimeLine(int ch){
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.search_timeline_status_0);
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, nTLStatusWidth, 11, false);
		String sub;
		int i = 0;

		if (strTimelineData != null) {
			sub = strTimelineData.substring((ch * nCount), (ch + 1) * nCount);
			for (i = 0; i < nTLStatusWidth; ++i) {	
				if (sub.charAt( i*nCount/nTLStatusWidth) == '0') {
					resizedBitmap.setPixel(i, 2, 0xff8a8d93); 
					resizedBitmap.setPixel(i, 3, 0xff8a8d93);
					resizedBitmap.setPixel(i, 4, 0xff8a8d93);
					resizedBitmap.setPixel(i, 5, 0xff8a8d93); 
					resizedBitmap.setPixel(i, 6, 0xff8a8d93); 
					resizedBitmap.setPixel(i, 7, 0xff8a8d93);
					resizedBitmap.setPixel(i, 8, 0xff8a8d93);
				} else {
					resizedBitmap.setPixel(i, 2, 0xff40d0cb); 
					resizedBitmap.setPixel(i, 3, 0xff40d0cb);
					resizedBitmap.setPixel(i, 4, 0xff40d0cb);
					resizedBitmap.setPixel(i, 5, 0xff40d0cb); 
					resizedBitmap.setPixel(i, 6, 0xff40d0cb); 
					resizedBitmap.setPixel(i, 7, 0xff40d0cb);
					resizedBitmap.setPixel(i, 8, 0xff40d0cb);
				}
			}
		}
		return Bitmap.createScaledBitmap(resizedBitmap, nTLStatusWidth, nTLStatusHeight, false);
	}

	/**
	 * Live view clears the activity stack above it. The channel row opens a picker (request 1001).
	 * Play opens PlaybackActivity (request 3009). The date and time rows show the managed picker
	 * dialogs.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.title_btn_liveview) {
				chkPause = 1;      

				Intent intent = new Intent();
				intent.setClass(getBaseContext(), LiveViewActivity.class);
				intent.putExtra("conn", conn);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}  else if (v.getId() == R.id.search_by_timeline_ch) {            
				Intent intent = new Intent(context, ChannelSelectDialogActivity.class);
				startActivityForResult(intent, 1001);
			} else if (v.getId() == R.id.title_btn_play) {
				chkPause = 1;      

				long start_time;

				// The selected wall time in the device zone, in milliseconds for the intent extra.
				// ITX.start_time gets the same moment back in seconds.
				start_time = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, nHourOfDay, nMinute, nSecond, mTimeZone) * 1000L;
				ITX.start_time = start_time/1000L;

				Intent intent = new Intent();
				intent.setClass(getBaseContext(), PlaybackActivity.class);
				intent.putExtra("conn", conn);
				intent.putExtra("selTime", start_time);
				intent.putExtra("chId", playbackCh);
				intent.putExtra("back", 1);
				intent.putExtra("message", 0);
				intent.putExtra("IsSequrinet", conn.getIsSequrinet());
				startActivityForResult(intent, 3009);
			} else if (v.getId() == R.id.search_by_timeline_date) {
				showDialog(DATE_DIALOG_ID);
			} else if (v.getId() == R.id.search_by_timeline_time) {
				showDialog(TIME_DIALOG_ID);
			}
		}
	};

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// 5011 from playback is passed up the chain and this screen finishes with it.
		if (request == 3009 && result == 5011) {
			setResult(5011);
			finish();
		}

		// The channel picker returns the number as a String extra "ch". A normal return from
		// playback refetches the day in case recordings changed.
		if (request == 1001 && result == RESULT_OK) {
			playbackCh = Integer.parseInt(data.getStringExtra("ch"));
			TextView chview = (TextView) findViewById(R.id.search_timeline_input_ch);	 
			chview.setText(Integer.toString(playbackCh));
		} else if (request == 3009 && result == RESULT_OK) {
			requestSearchByTimeline(searchByTimelineListener, searchByTimelineErrorListener, getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone));
		}
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there. The
	 * Volley listeners post to it so that dialog and view changes happen on the UI thread.
	 */
	public Handler mHandler =  new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case INITIALIZE_OK:
				initialize();
				break;
			case DISCONNECT:
				showDialog(DISCONNECT);
				break;
			case PERMISSION_DENIED:
				showDialog(PERMISSION_DENIED);
				break;
			case PROGRESS_GONE:
				dismissDialog(IN_PROGRESS);
				break;
			case PROGRESS_SHOW:
				showDialog(IN_PROGRESS);
				break;
			case TIMELINE_REPAINT:
				drawTimelineBar();
				break;
			default:
			}
		}
	};

	/**
	 * Managed dialogs are built once per id and then reused. onPrepareDialog pushes the current
	 * date or time into the pickers each time they are shown. On API 23 and above the time picker
	 * uses 24-hour mode; below that it uses 12-hour mode.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		int sdkVersion = Build.VERSION.SDK_INT;
		switch(id) {
		case DATE_DIALOG_ID:
			if(sdkVersion >= 23) {
				return new DatePickerDialog(this, R.style.Theme_AppCompat_Light_Dialog_Alert, mDateSetListener, nYear, nMonthOfYear, nDayOfMonth);
			} else {
				return new DatePickerDialog(this, mDateSetListener, nYear, nMonthOfYear, nDayOfMonth);
			}
		case TIME_DIALOG_ID:
			if(sdkVersion >= 23) {
				ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
				return new TimePickerDialog(themeWrapper, mTimeSetListener, nHourOfDay, nMinute, true);
			} else {
				return new TimePickerDialog(this, mTimeSetListener, nHourOfDay, nMinute, false);
			}
		case PERMISSION_DENIED:
			return displayAlertDialog(this, "No permission", "User authority setting has been changed by administrator.");
		case DISCONNECT:
			return displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
		case FAIL_GET_TIMELINE:
			return displayAlertDialog(this, "Fail get time line", "Failed to retrieve data..\nPlease try again in a little while.");
		case IN_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Please wait while loading...");
			progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			return progressDialog;
		default:
			return null;
		}
	}

	/**
	 * Every error dialog is non-cancelable and its OK button finishes the activity, so each error
	 * ends this screen.
	 */
	public Dialog displayAlertDialog(Context context, String title, String errorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(errorMsg);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		builder.setCancelable(false);
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(nYear, nMonthOfYear, nDayOfMonth);
			break;
		case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(nHourOfDay, nMinute);
			break;
		}
	}

	/**
	 * Fills the selection fields from mCalendar and leaves them unchanged while mCalendar is null.
	 * When ITX.infoDst is not 1 and the zone has DST savings, month through second are read at
	 * lDateTime minus the savings, and mCalendar is then rebuilt at lDateTime. Example: with
	 * 3,600,000 ms savings the fields show one hour earlier. The year always comes from the
	 * unshifted calendar.
	 */
	private void initDateTime(long lDateTime) {
		if(mCalendar == null) return;
		nYear  = mCalendar.get(Calendar.YEAR);
		mTimeZone = (MySimpleTimeZone) mCalendar.getTimeZone();
		
		if(ITX.infoDst != 1 && mTimeZone.getDSTSavings() != 0) {
			mCalendar = mytzman.getCalendar(lDateTime - mTimeZone.getDSTSavings());
			nMonthOfYear = mCalendar.get(Calendar.MONTH);
			nDayOfMonth  = mCalendar.get(Calendar.DAY_OF_MONTH);
			nHourOfDay   = mCalendar.get(Calendar.HOUR_OF_DAY);
			nMinute 	 = mCalendar.get(Calendar.MINUTE);
			nSecond 	 = mCalendar.get(Calendar.SECOND);
			
			mCalendar = mytzman.getCalendar(lDateTime);
		} else {
			nMonthOfYear = mCalendar.get(Calendar.MONTH);
			nDayOfMonth  = mCalendar.get(Calendar.DAY_OF_MONTH);
			nHourOfDay   = mCalendar.get(Calendar.HOUR_OF_DAY);
			nMinute 	 = mCalendar.get(Calendar.MINUTE);
			nSecond 	 = mCalendar.get(Calendar.SECOND);	
		}
	}

	/**
	 * Converts a wall time in timeZone to epoch seconds, with month zero-based. set() leaves the
	 * millisecond field at the current clock value, and the integer division by 1000 discards it.
	 */
	private long getUnixTimestamp(int year, int month, int day, int hourOfDay, int minute, int second, MySimpleTimeZone timeZone) {
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.set(year, month, day, hourOfDay, minute, second);
		return calendar.getTimeInMillis() / 1000;
	}

	/**
	 * Parses the key/value reply and applies the DST shift to RTRes before checking it. RTRes is
	 * accepted only when return_code is "0x00000000" and its length is channels × nCount; for
	 * example, 16 channels need 16 × 144 = 2304 characters. Any other reply gives null.
	 */
	private String getTimelineData(String timelineStr) {
		long time = getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone);
		Map<String,String> resMap = NfApiStringRequest.parseString(timelineStr);
		this.applyDST(time*1000, resMap);

		if ((resMap.get("return_code") == null) || (resMap.get("RTRes") == null)) {
			return null;
		}
		if (resMap.get("return_code").equals("0x00000000") && resMap.get("RTRes").length() == ITX.infoDVRChannel * nCount) { 
			return resMap.get("RTRes");
		}
		return null;
	}
	
	/**
	 * Edits resMap only when the day starts and ends in different DST states, that is, when the
	 * day contains a transition. term is 86,400,000 / 144 = 600,000 ms per slot. The method relies
	 * on mytzman and mTimeZone being set, which holds after the time-zone reply and initDateTime.
	 */
	private void applyDST(long timeMill, Map<String,String> resMap){
		String timeLine = resMap.get("RTRes");
		if(timeLine == null) {
			return;
		}
		StringBuffer sbTimeLine = new StringBuffer(timeLine);
		
		final int DURATION_DAY = 24 * 60 * 60 * 1000;
		int term = DURATION_DAY/nCount;
		Calendar startCal = mytzman.getCalendar(timeMill);
		Calendar endCal = mytzman.getCalendar(timeMill + DURATION_DAY - 1);
		boolean bStartAmongDST = mTimeZone.inDaylightTime(startCal.getTime());
		boolean bEndAmongDST =  mTimeZone.inDaylightTime(endCal.getTime());
		if(bStartAmongDST != bEndAmongDST) {
			// DST savings expressed in slots. For example, 3,600,000 ms / 1000 / 60 / 10 = 6
			// slots.
			int n10Min = mTimeZone.getDSTSavings()/1000/60/10;
			if(bStartAmongDST) {
				long dstEndTime = mTimeZone.getDstEndTime();
				for(int ch = 0; ch < ITX.infoDVRChannel; ++ch) {
					// Starting at the slot given by dividing the transition value by term, each of
					// the next n10Min slots is compared with the slot n10Min later. A slot is
					// marked 'A' if both are recorded, or 'B' if only the later one is. The loop
					// stops at the channel's last slot.
					for(int i = (int)(ch * nCount + dstEndTime/term); i < (int)(ch * nCount + dstEndTime/term) + n10Min; ++i){
						int value = i + n10Min;
						if(value >= nCount * ITX.infoDVRChannel || value >= (ch+1)* nCount || i >= (ch+1)* nCount) {
							break;
						}
						// The comparison reads the untouched timeLine while writes go to
						// sbTimeLine, so marks made earlier in the loop never affect later
						// comparisons.
						if(timeLine.charAt(i) != '0' && timeLine.charAt(value) != '0'){
							sbTimeLine.setCharAt(i, 'A');
						} else if(timeLine.charAt(i) == '0' && timeLine.charAt(value)!='0'){
							sbTimeLine.setCharAt(i, 'B');
						} else if(timeLine.charAt(i) == '0' && timeLine.charAt(value)!='0'){
							sbTimeLine.setCharAt(i, 'C');
						}
					}
				}
				
			} else {
				long dstStartTime = mTimeZone.getDstStartTime();
				
				char chAppendTime[] = new char[n10Min];
				Arrays.fill(chAppendTime, '0');
				String strAppendTime = new String(chAppendTime);
				
				for(int ch = 0; ch < ITX.infoDVRChannel; ++ch) {
					for(int i = (int)(ch * nCount + dstStartTime/term); i < (int)(ch * nCount + dstStartTime/term) + n10Min; ++i){
						int value = i + n10Min;
						if(value >= nCount * ITX.infoDVRChannel || value >= (ch+1)* nCount || i >= (ch+1)* nCount) {
							break;
						}
						
						if(timeLine.charAt(i) != '0' && timeLine.charAt(value)!='0'){
							sbTimeLine.setCharAt(i, 'A');
						} else if(timeLine.charAt(i) == '0' && timeLine.charAt(value)!='0'){
							sbTimeLine.setCharAt(i, 'B');
						} else if(timeLine.charAt(i) == '0' && timeLine.charAt(value)!='0'){
							sbTimeLine.setCharAt(i, 'C');
						}
					}
				}
			}
			resMap.put("RTRes", sbTimeLine.toString());
		}
	}
	
	/**
	 * Shows the date as year.MM.DD and the time as HH:MM:SS, with the zero-based month shifted by
	 * 1.
	 */
	private void updateDisplay() {
		mDateDisplay.setText(
				new StringBuilder()
				.append(nYear).append(".")
				.append(pad(nMonthOfYear + 1)).append(".")
				.append(pad(nDayOfMonth)));
		mTimeDisplay.setText(
				new StringBuilder()
				.append(pad(nHourOfDay)).append(":")
				.append(pad(nMinute)).append(":")
				.append(pad(nSecond)));
	}

	/**
	 * A new date keeps the selected time of day and refetches that day's timeline.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = 
		new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			nYear = year;
			nMonthOfYear = monthOfYear;
			nDayOfMonth = dayOfMonth;
			
			retrieveTimeLine();
		}
	};

	/**
	 * A new time sets seconds to 0. It refetches the same day's timeline, because the query always
	 * starts at midnight.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			nHourOfDay = hourOfDay;
			nMinute = minute;
			nSecond = 0;
			
			retrieveTimeLine();
		}
	};
	
	/**
	 * Queues the query before updating the text. The reply later calls updateDisplay again and
	 * repaints the bar.
	 */
	private void retrieveTimeLine() {
		requestSearchByTimeline(searchByTimelineListener, searchByTimelineErrorListener, getUnixTimestamp(nYear, nMonthOfYear, nDayOfMonth, 0, 0, 0, mTimeZone));
		updateDisplay();
	}

	private String pad(int c) {
		return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	/**
	 * Measures the first status view and its grandparent layout to find the bar's on-screen x
	 * range. It then gives each channel view a Timeline image and a filled background bitmap, and
	 * places the marker at the selected time.
	 */
	private void drawTimelineBar() {
		View none_status  = TimelineLayout.mStatus[0];
		View real_layout  = (View)none_status.getParent().getParent();
		
		nTLLayoutLeft    = real_layout.getLeft();
		nTLLayoutHeight  = real_layout.getHeight();		
		
		nTLStatusLeft    = none_status.getLeft();
		nTLStatusWidth   = none_status.getWidth();
		nTLStatusHeight  = none_status.getHeight();		

		nTLScopeMinX     = nTLLayoutLeft +nTLStatusLeft;
		nTLScopeMaxX     = nTLScopeMinX  +nTLStatusWidth;
		nTLScopeMinY     = nTLStatusTop;
		nTLScopeMaxY     = nTLLayoutHeight;
		
		mTimeMargin.setMinimumWidth(nTLScopeMinX);
		
		final Timeline timeline = new Timeline(nTLStatusWidth, nTLStatusHeight);
		for (int i = 0; i < ITX.infoDVRChannel; i++) {
			TimelineLayout.mStatus[i].setImageDrawable(timeline);
			TimelineLayout.mStatus[i].setMinimumHeight(nTLStatusHeight);
			
			TimelineLayout.mStatus[i].setBackgroundDrawable(new BitmapDrawable(fillTimeLine(i)));
		}
		
		// Minutes of the day scaled to the bar width. Example: width 720 at 12:30 gives 720 × 750
		// / 1440 = 375 px past nTLScopeMinX. The padding is offset by 8 px.
		int timePos = nTLScopeMinX + nTLStatusWidth*(nHourOfDay*60+nMinute)/1440;
		mTimelineBar.setPadding(timePos-8, 0, -8, 0);
	}

	/**
	 * Down and move events do the same work. x is clamped to the bar, the marker is moved, and the
	 * position becomes minutes of the day; for example, 360 px into a 720 px bar is 720 minutes,
	 * or 12:00. Only the displayed time changes, and no request is sent. Every event is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {     
		float selTime = 0;

		float eventX = event.getX();
		float eventY = event.getY();
	
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (eventX < nTLScopeMinX) { 
					eventX = nTLScopeMinX;
				} else if (eventX > nTLScopeMaxX) { 
					eventX = nTLScopeMaxX;
				}
			
				mTimelineBar.setPadding((int) (eventX-8), 0, -8, 0);
				mTimelineBar.invalidate();			
				selTime = ((float)1440*(eventX-nTLScopeMinX) / (float)(nTLStatusWidth));
			
				nHourOfDay  = (int)selTime/60;
				nMinute     = (int)selTime%60;
				nSecond     = 0;

				updateDisplay();
			
				return true;

			case MotionEvent.ACTION_MOVE:
				if (eventX < nTLScopeMinX) { 
					eventX = nTLScopeMinX;
				} else if (eventX > nTLScopeMaxX) { 
					eventX = nTLScopeMaxX;
				}
			
				mTimelineBar.setPadding((int) (eventX-8), 0, -8, 0);
				mTimelineBar.invalidate();			
				selTime = ((float)1440*(eventX-nTLScopeMinX) / (float)(nTLStatusWidth));
			
				nHourOfDay  = (int)selTime/60;
				nMinute     = (int)selTime%60;
				nSecond     = 0;
			
				updateDisplay();
			
				return true;
		}
		return true;
	}
}

/*
 * Searches a recorder's event log over a start and end time, filtered by event type, and opens
 * playback at a chosen entry. On every resume it queues three startup GET requests (info, auth,
 * timezone) on a shared Volley queue. Each success marks its key in httpInitJobs as done and calls
 * init(), which goes ahead only once every registered job is done, and only once per instance. A
 * search POSTs filter bits and the two calendars, and the parsed reply reaches updateLogDisplay2
 * through mHandler on the main thread. The chosen filters and range are saved into instanceState
 * so they survive a round trip through PlaybackActivity.
 */
package com.melsalix.nviewer.activities;

import android.annotation.SuppressLint;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.LogItem;
import com.dorvero.bigbrother.views.LogListAdapter;
import com.melsalix.NfAuthChecker;
import com.melsalix.httpapi.NfApiSearchEventlogModel;
import com.melsalix.httpapi.proc.NfApiAuthRequest;
import com.melsalix.httpapi.proc.NfApiInfoJsRequest;
import com.melsalix.httpapi.proc.NfApiSearchEventLogRequest;
import com.melsalix.httpapi.proc.NfApiStringRequest;
import com.melsalix.httpapi.proc.NfApiTimezoneRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.utils.MyTimeZoneManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class SearchByLogActivity extends Activity
{

	/**
	 * Dialog ids for showDialog and onCreateDialog. They do not collide with IN_PROGRESS (4) or
	 * with the negative codes, which are also used as dialog ids.
	 */
	public final static int		DATE1_DIALOG_ID		= 0;
	public final static int		DATE2_DIALOG_ID		= 1;
	public final static int		TIME1_DIALOG_ID		= 2;
	public final static int		TIME2_DIALOG_ID		= 3;

	/**
	 * Handler message code that routes to initialize(). It shares the value 0 with
	 * DATE1_DIALOG_ID, but message codes and dialog ids are matched in separate switches.
	 */
	protected final static int	INITIALIZE_OK		= 0;

	/**
	 * Handler code for a toast. The message must carry the text in obj and the Toast duration in
	 * arg1.
	 */
	private final static int	TOAST_MESSAGE		= 1;

	// Error codes for SearchByLogActivity
	private final static int	PERMISSION_DENIED	= -4;
	/**
	 * These negative codes serve both as handler message types and as dialog ids, so
	 * showDialog(DISCONNECT) from a listener and a DISCONNECT message build the same alert.
	 */
	private final static int	DISCONNECT			= -5;
	private final static int	FAIL_GET_LOG		= -6;
	/**
	 * The two PROGRESS codes show and dismiss the IN_PROGRESS spinner dialog.
	 */
	protected static final int	PROGRESS_GONE		= -7;
	protected static final int	PROGRESS_SHOW		= -8;
	/**
	 * Carries the parsed search response map in msg.obj.
	 */
	private static final int	LOG_REPAINT			= -9;

	private static final int	IN_PROGRESS			= 4;

	/**
	 * Both are assigned in onResume from the RequestManager singleton. Every request of this
	 * screen goes through mRequestQueue, tagged with this activity.
	 */
	protected RequestManager	mRequestManager;
	protected RequestQueue		mRequestQueue;

	private Context				mContext;

	private final int			PREV_STEP_LOGVIEW_ACTIVITY	= 2;

	/**
	 * Snapshot of the five checkboxes and the range in ms. It first comes from the intent in
	 * onCreate, is restored by init, and is rewritten before each search and after each result. It
	 * is passed on to PlaybackActivity.
	 */
	private Bundle				instanceState;

	private TextView			mDateDisplay1, mDateDisplay2, mTimeDisplay1, mTimeDisplay2;
	private CheckBox			mAlarm, mMotion, mRecord, mEtc, mVA;
	private ListView			mLogList;

	private Button				btnLiveView;
	private ImageView			btnSearch;

	// connection information
	Connection					conn;

	private NfApiSearchEventlogModel	logModel;

	/**
	 * Backing list handed to logAdapter. It is cleared and refilled in place, so the adapter keeps
	 * seeing the same list object.
	 */
	private ArrayList<LogItem>	logItemList					= new ArrayList<LogItem>();
	private LogListAdapter		logAdapter;

	/**
	 * Start (cal1) and end (cal2) of the search range. The picker listeners change them field by
	 * field, and the search reads them when it is queued.
	 */
	private Calendar			cal1	= new GregorianCalendar();
	private Calendar			cal2	= new GregorianCalendar();

	/**
	 * Copied from ITX.mytzman at the end of onResume. init uses it to pick the time zone of each
	 * calendar.
	 */
	private MyTimeZoneManager	mytzman;

	// retry count for the initial connection requests
	int							connectionRetryCount	= 0;

	// retry count for the current log search
	private int					searchRetryCount		= 0;

	/**
	 * 0 makes onPause restart the app package. Every deliberate exit (live view button, alert Ok,
	 * opening playback) sets it to 1 first.
	 */
	int							chkPause;

	/**
	 * Selected time in ms from the selTime extra; getLong gives 0 when the extra is absent. init
	 * replaces 0 with the recorder's current time.
	 */
	long						timeMill;

	/**
	 * Once true, init returns at once, so a startup request that succeeds late on a retry cannot
	 * reset the form.
	 */
	private boolean				isInit					= false;

	ActivityManager				am;

	/**
	 * Filled from the auth response map; checkUserAuthority queries it.
	 */
	protected NfAuthChecker		nfAuthChecker			= new NfAuthChecker();
	/**
	 * Keys are the simple class names of the startup request types: false when queued, true after
	 * success. An empty map counts as prepared.
	 */
	protected Map<String, Boolean>	httpInitJobs			= new HashMap<String, Boolean>();

	/**
	 * msg.arg1 is passed straight through as the Toast duration.
	 */
	private void toastMessage(Message msg)
	{
		Toast.makeText(SearchByLogActivity.this, (String) msg.obj, msg.arg1).show();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * dialog and list updates posted here run on that thread.
	 */
	@SuppressLint("HandlerLeak")
	public Handler	mHandler	= new Handler()
								{
									public void handleMessage(Message msg)
									{
										switch (msg.what)
										{
										case TOAST_MESSAGE:
											toastMessage(msg);
											break;
										case PROGRESS_GONE:
											dismissDialog(IN_PROGRESS);
											break;
										case PROGRESS_SHOW:
											showDialog(IN_PROGRESS);
											break;
										case LOG_REPAINT:
											// Unchecked cast; searchLogListener is the only sender
											// of LOG_REPAINT and always attaches its parsed map.
											updateLogDisplay2((Map<String, String>) msg.obj);
											break;
										case FAIL_GET_LOG:
											showDialog(FAIL_GET_LOG);
											break;
										case PERMISSION_DENIED:
											showDialog(PERMISSION_DENIED);
											break;
										case INITIALIZE_OK:
											initialize();
											break;
                                        case DISCONNECT:
                                            showDialog(DISCONNECT);
                                            break;
										}

									}
								};

	/**
	 * Applies the parsed info to the shared DVR settings, marks its job done, then tries init.
	 */
	private Response.Listener<String>	infoJsListener	= new Response.Listener<String>()
	{
		@Override
		public void onResponse(String response)
		{
			NfApiInfoJsRequest.SetDVRInfoUsingInfoJs(NfApiInfoJsRequest.parseInfoJs(response));
			httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), true);
			init();
		}
	};

	private Response.Listener<String>	authListener	= new Response.Listener<String>()
	{
		@Override
		public void onResponse(String response)
		{
			// The response text is parsed into a key/value map that updates the auth checker
			// before init can run its permission check.
			Map<String, String> map = NfApiStringRequest.parseString(response);
			nfAuthChecker.update(map);
			httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), true);
			init();
		}
	};

	private Response.Listener<String>	timezoneListener	= new Response.Listener<String>()
	{
		@Override
		public void onResponse(String response)
		{
			// The result is stored in the shared ITX.mytzman, not in this activity's mytzman
			// field.
			ITX.mytzman = NfApiTimezoneRequest.procTimeZone(NfApiStringRequest.parseString(response));
			httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), true);
			init();
		}
	};

	/**
	 * On success the search retry counter is reset so the next search again gets three retries.
	 * Spinner dismissal is queued ahead of the repaint.
	 */
	private Response.Listener<String>	searchLogListener	= new Response.Listener<String>()
	{
		@Override
		public void onResponse(String response)
		{
			Map<String, String> map = NfApiStringRequest.parseString(response);
			searchRetryCount = 0;
			mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));
			mHandler.sendMessage(Message.obtain(mHandler, LOG_REPAINT, map));
		}
	};

	/**
	 * Any error retries. The counter is shared by all three startup error listeners, so there are
	 * three retries in total across them. For example, two info failures and one auth failure
	 * bring it to 3, and the next failure of any of them shows DISCONNECT.
	 */
	protected Response.ErrorListener	infoJsErrorListener	= new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			if (connectionRetryCount < 3)
			{
				connectionRetryCount++;
				// The switch flips the protocol stored on conn, so it also affects every later
				// request built from conn.
				conn.switchSSL();
				// Re-queueing sets this job's entry back to false before the request is added, so
				// init keeps waiting for it.
				requestInfoJs(infoJsListener, infoJsErrorListener);
			}
			else
				showDialog(DISCONNECT);
		}
	};

	/**
	 * Same retry scheme as the info request, using the shared connectionRetryCount.
	 */
	protected Response.ErrorListener	authErrorListener	= new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			if (connectionRetryCount < 3)
			{
				connectionRetryCount++;
				conn.switchSSL();
				requestAuth(authListener, authErrorListener);
			}
			else
				showDialog(DISCONNECT);
		}
	};

	/**
	 * Same retry scheme, using the shared connectionRetryCount.
	 */
	protected Response.ErrorListener	timezoneErrorListener	= new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			if (connectionRetryCount < 3)
			{
				connectionRetryCount++;
				conn.switchSSL();
				requestTimezone(timezoneListener, timezoneErrorListener);
			}
			else
				showDialog(DISCONNECT);
		}
	};

	private Response.ErrorListener	searchLogErrorListener	= new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			// Only connection and server errors are retried, on the other protocol, with their own
			// counter separate from the startup requests. Any other error ends the spinner; a 401
			// means the user lacks permission, and everything else counts as a failed fetch.
			if (!(error instanceof NoConnectionError) && !(error instanceof ServerError))
			{
				mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));
				// networkResponse is null when no HTTP reply arrived, so it is checked before the
				// status code is read.
				if (error.networkResponse != null && error.networkResponse.statusCode == 401)
					mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
				else
					mHandler.sendMessage(Message.obtain(mHandler, FAIL_GET_LOG));
			}
			else if (searchRetryCount < 3)
			{
				// retry with the other protocol
				searchRetryCount++;
				conn.switchSSL();
				// getLogData shows the spinner again and rebuilds the snapshot and filter from the
				// current widgets before queueing.
				getLogData();
			}
			else
			{
				// Reset so a later manual search starts again with three retries.
				searchRetryCount = 0;
				mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));
				mHandler.sendMessage(Message.obtain(mHandler, FAIL_GET_LOG));
			}
		}
	};

	/**
	 * The intent must carry extras: getParcelable runs on them without a null check. conn is read
	 * again in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 与えられたフラグに基づいてこのウィンドウのFlagメンバ変数を変更します。
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.log_view);

		// bundle
		Bundle extras = getIntent().getExtras();
		// Read again in onResume, so the value taken here is replaced.
		conn = extras.getParcelable("conn");
		instanceState = extras.getBundle("instanceState");
	}

	/**
	 * Runs on every resume: it rebuilds the HTTP stack, rebinds the views, resets the startup
	 * retry count and queues the three startup requests again.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		mContext = getBaseContext();

		Bundle extras = getIntent().getExtras();
		conn = extras.getParcelable("conn");
		timeMill = extras.getLong("selTime");

		// HTTP
		RequestManager.init(getBaseContext());
		NfOkHttpStack stack = new NfOkHttpStack();
		RequestManager.getInstance().setHttpStack(stack);
		mRequestManager = RequestManager.getInstance();
		mRequestQueue = mRequestManager.getRequestQueue();

		btnLiveView = (Button) findViewById(R.id.title_btn_liveview);
		btnSearch = (ImageView) findViewById(R.id.title_btn_search);

		btnLiveView.setOnClickListener(clickListener);
		btnSearch.setOnClickListener(clickListener);

		mDateDisplay1 = (TextView) findViewById(R.id.log_view_date1);
		mTimeDisplay1 = (TextView) findViewById(R.id.log_view_time1);

		mDateDisplay2 = (TextView) findViewById(R.id.log_view_date2);
		mTimeDisplay2 = (TextView) findViewById(R.id.log_view_time2);

		mDateDisplay1.setOnClickListener(clickListener);
		mDateDisplay2.setOnClickListener(clickListener);
		mTimeDisplay1.setOnClickListener(clickListener);
		mTimeDisplay2.setOnClickListener(clickListener);

		mAlarm = (CheckBox) findViewById(R.id.log_view_check_alarm);
		mMotion = (CheckBox) findViewById(R.id.log_view_check_motion);
		mRecord = (CheckBox) findViewById(R.id.log_view_check_record);
		mEtc = (CheckBox) findViewById(R.id.log_view_check_etc);
		mVA = (CheckBox) findViewById(R.id.log_view_check_va);

		mLogList = (ListView) findViewById(R.id.log_view_log_list);
		// The adapter is given logItemList itself, which is why the list is only ever changed in
		// place.
		logAdapter = new LogListAdapter(this, R.layout.log_view_log_list, logItemList);
		mLogList.setAdapter(logAdapter);

		mLogList.setOnItemClickListener(itemClickListener);

		connectionRetryCount = 0;

		// All three requests are queued at once. init does its work after whichever of them
		// succeeds last.
		requestInfoJs(infoJsListener, infoJsErrorListener);
		requestAuth(authListener, authErrorListener);
		requestTimezone(timezoneListener, timezoneErrorListener);

		chkPause = 0;

		am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

		mytzman = ITX.mytzman;

	}

	/**
	 * Builds a GET from conn's current protocol, host, port and credentials; this is the only
	 * startup request that also gets mHandler. If the constructor throws MalformedURLException,
	 * nothing is queued and the job's entry keeps its earlier value.
	 */
	private void requestInfoJs(Response.Listener<String> response,
			Response.ErrorListener errorListener)
	{
		int method = Request.Method.GET;
		String protocol = conn.getUseSSLString();
		String host = conn.getHost();
		int httpPort = conn.getHttpPort();
		NfApiInfoJsRequest requestHttpInfoJs = null;

		try
		{
			requestHttpInfoJs = new NfApiInfoJsRequest(method, protocol, host, httpPort, response,
					errorListener, mHandler);
			requestHttpInfoJs.setUserNamePassword(conn.getUserId(), conn.getUserPw());

			requestHttpInfoJs.setTag(this);

			httpInitJobs.put(NfApiInfoJsRequest.class.getSimpleName(), false);

			mRequestQueue.add(requestHttpInfoJs);

		}
		catch (MalformedURLException e)
		{
		}

	}

	/**
	 * Same shape as requestInfoJs, but for the auth request. On MalformedURLException nothing is
	 * queued.
	 */
	private void requestAuth(Response.Listener<String> response,
			Response.ErrorListener errorListener)
	{
		int method = Request.Method.GET;
		String protocol = conn.getUseSSLString();
		String host = conn.getHost();
		int httpPort = conn.getHttpPort();
		NfApiAuthRequest requestHttpAuth = null;

		try
		{
			requestHttpAuth = new NfApiAuthRequest(method, protocol, host, httpPort, response,
					errorListener);
			requestHttpAuth.setUserNamePassword(conn.getUserId(), conn.getUserPw());

			requestHttpAuth.setTag(this);

			httpInitJobs.put(NfApiAuthRequest.class.getSimpleName(), false);

			mRequestQueue.add(requestHttpAuth);

		}
		catch (MalformedURLException e)
		{
		}

	}

	/**
	 * Same shape as the other startup requests. Here the request is queued before its job entry is
	 * set to false.
	 */
	private void requestTimezone(Response.Listener<String> response, Response.ErrorListener errorListener)
	{
		int method = Request.Method.GET;
		String protocol = conn.getUseSSLString();
		String host = conn.getHost();
		int httpPort = conn.getHttpPort();
		NfApiTimezoneRequest timezoneRequest = null;

		try
		{
			timezoneRequest = new NfApiTimezoneRequest(method, protocol, host, httpPort, response,
					errorListener);
			timezoneRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());

			timezoneRequest.setTag(this);

			mRequestQueue.add(timezoneRequest);

			httpInitJobs.put(NfApiTimezoneRequest.class.getSimpleName(), false);

		}
		catch (MalformedURLException e)
		{
		}

	}

	/**
	 * Example: with three jobs registered, the first two successes return here, and the third one
	 * passes. A failed permission check only queues the PERMISSION_DENIED dialog; setup still
	 * continues.
	 */
	private void init()
	{
		if (isInit || !isPrepared())
		{
			return;
		}
		
		// show registered event log data

		if (!checkUserAuthority())
			mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));

		// ITX.curr_gmttime is in seconds: 1,000 becomes 1,000,000 ms.
		if (timeMill == 0)
			timeMill = ITX.curr_gmttime * 1000L;

		TimeZone timezone;
		if (ITX.infoTimeZone != Integer.MIN_VALUE)
			timezone = TimeZone.getTimeZone(ITX.GMT_TIME[ITX.infoTimeZone]);
		else
			timezone = TimeZone.getDefault();


		// A snapshot from the intent or from an earlier search restores the checkboxes and range,
		// and then searches at once.
		if(instanceState != null)
		{
			mAlarm.setChecked(instanceState.getBoolean("mAlarmIsChecked"));
			mMotion.setChecked(this.instanceState.getBoolean("mMotionIsChecked"));
			mRecord.setChecked(this.instanceState.getBoolean("mContinuousIsChecked"));
			mEtc.setChecked(this.instanceState.getBoolean("mEtcIsChecked"));
			mVA.setChecked(this.instanceState.getBoolean("mVAIsChecked"));
	
			cal1.setTimeInMillis(this.instanceState.getLong("startTimeInMills"));
			cal1.setTimeZone(mytzman.getTimezone(this.instanceState.getLong("startTimeInMills")));
	
			cal2.setTimeInMillis(this.instanceState.getLong("endTimeInMills"));
			cal2.setTimeZone(mytzman.getTimezone(this.instanceState.getLong("startTimeInMills")));
			
			// getLogData saves a new snapshot from the widgets just restored.
			getLogData();
		}
		else
		{
			// Fresh form: all filters off and both ends at the recorder's current time. The start
			// is then moved to midnight of that day in its zone, so 14:25:10 gives 00:00:00 to
			// 14:25:10.
			mAlarm.setChecked(false);
			mMotion.setChecked(false);
			mRecord.setChecked(false);
			mEtc.setChecked(false);
			mVA.setChecked(false);

			cal1.setTimeInMillis(ITX.curr_gmttime * 1000L);
			cal1.setTimeZone(mytzman.getTimezone(ITX.curr_gmttime * 1000L));

			cal2.setTimeInMillis(ITX.curr_gmttime * 1000L);
			cal2.setTimeZone(mytzman.getTimezone(ITX.curr_gmttime * 1000L));

			// The zone is set before these fields are changed, so midnight is computed in the
			// recorder's zone. The millisecond field is left as it was.
			cal1.set(Calendar.HOUR_OF_DAY, 0);
			cal1.set(Calendar.MINUTE, 0);
			cal1.set(Calendar.SECOND, 0);

		}
		initDateTimeDisplay();


		// Set after the display is filled, so later listener calls return early.
		isInit = true;
	}

	/**
	 * Returns false as soon as any job is still false. An empty map or one with every entry true
	 * yields true.
	 */
	private boolean isPrepared()
	{
		boolean prepared = true;

		for (Map.Entry<String, Boolean> e : httpInitJobs.entrySet())
		{
			if (e != null && e.getValue() == false)
			{
				prepared = false;
				break;
			}
		}

		return prepared;
	}

	/**
	 * A pause not caused by one of the deliberate exits, for example going to the home screen,
	 * makes ActivityManager restart this app's package.
	 */
	@Override
	protected void onPause()
	{
		if (chkPause == 0)
		{
			am.restartPackage(getPackageName());
		}
		super.onPause();
	}

	/**
	 * Shows year/MM/dd and HH:mm:ss. Calendar months count from 0, so month field 2 shows as 03.
	 */
	private void initDateTimeDisplay()
	{
		mDateDisplay1.setText(cal1.get(Calendar.YEAR) + "/" + pad(cal1.get(Calendar.MONTH) + 1)
				+ "/" + pad(cal1.get(Calendar.DAY_OF_MONTH)));
		mDateDisplay2.setText(cal2.get(Calendar.YEAR) + "/" + pad(cal2.get(Calendar.MONTH) + 1)
				+ "/" + pad(cal2.get(Calendar.DAY_OF_MONTH)));

		mTimeDisplay1.setText(pad(cal1.get(Calendar.HOUR_OF_DAY)) + ":"
				+ pad(cal1.get(Calendar.MINUTE)) + ":" + pad(cal1.get(Calendar.SECOND)));
		mTimeDisplay2.setText(pad(cal2.get(Calendar.HOUR_OF_DAY)) + ":"
				+ pad(cal2.get(Calendar.MINUTE)) + ":" + pad(cal2.get(Calendar.SECOND)));
	}

	/**
	 * Asks the checker for authority 3.
	 */
	private boolean checkUserAuthority()
	{
		return nfAuthChecker.hasAuthority(3);
	}

	/**
	 * Order matters: show the spinner, save the snapshot, build the filter, then queue the POST,
	 * which reads cal1 and cal2 at that moment.
	 */
	private void getLogData()
	{
		mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_SHOW));

		instanceState = new Bundle();
		this.instanceState.putBoolean("mAlarmIsChecked", mAlarm.isChecked());
		this.instanceState.putBoolean("mMotionIsChecked", mMotion.isChecked());
		this.instanceState.putBoolean("mContinuousIsChecked", mRecord.isChecked());
		this.instanceState.putBoolean("mEtcIsChecked", mEtc.isChecked());
		this.instanceState.putBoolean("mVAIsChecked", mVA.isChecked());

		this.instanceState.putLong("startTimeInMills", cal1.getTimeInMillis());
		this.instanceState.putLong("endTimeInMills", cal2.getTimeInMillis());

		getUnixTimestamp(cal1);
		getUnixTimestamp(cal2);

		// event type filter bits
		long filter = 0x00000000;

		if (mAlarm.isChecked())
			filter |= 0x01;

		if (mMotion.isChecked())
			filter |= 0x02;

		if (mRecord.isChecked())
			filter |= 0x04;

		if (mEtc.isChecked())
			filter |= 0x08 | 0x10 | 0x20 | 0x40;

		if (mVA.isChecked())
			filter |= 0x80;

		requestSearchEventLog(searchLogListener, searchLogErrorListener, filter);
		
	}

	/**
	 * POST with parameters from makeParam(filter, cal1, cal2, true). On MalformedURLException
	 * nothing is queued and neither listener runs.
	 */
	private void requestSearchEventLog(Response.Listener<String> response,
			Response.ErrorListener errorListener, long filter)
	{
		int method = Request.Method.POST;
		String protocol = conn.getUseSSLString();
		String host = conn.getHost();
		int httpPort = conn.getHttpPort();
		NfApiSearchEventLogRequest requestSearchEventlog = null;
		Map<String, String> url = NfApiSearchEventLogRequest.makeParam(filter, cal1, cal2, true);
		
		try
		{
			requestSearchEventlog = new NfApiSearchEventLogRequest(method, protocol, host, httpPort, url, response,
					errorListener);
			requestSearchEventlog.setUserNamePassword(conn.getUserId(), conn.getUserPw());

			requestSearchEventlog.setTag(this);

			
			mRequestQueue.add(requestSearchEventlog);
			
		}
		catch (MalformedURLException e)
		{
		}
		
	}
	
	/**
	 * Rebuilds the list from a model. result_count is parsed as an int, and each date string is
	 * seconds scaled to ms, so "12.5" becomes 12500. Items are numbered from 1.
	 */
	private void updateLogDisplay(NfApiSearchEventlogModel model)
	{
		
		// The search button stays disabled while the list is rebuilt and is enabled again at the
		// end.
		btnSearch.setEnabled(false);

		instanceState = new Bundle();
		this.instanceState.putBoolean("mAlarmIsChecked", mAlarm.isChecked());
		this.instanceState.putBoolean("mMotionIsChecked", mMotion.isChecked());
		this.instanceState.putBoolean("mContinuousIsChecked", mRecord.isChecked());
		this.instanceState.putBoolean("mEtcIsChecked", mEtc.isChecked());
		this.instanceState.putBoolean("mVAIsChecked", mVA.isChecked());

		this.instanceState.putLong("startTimeInMills", cal1.getTimeInMillis());
		this.instanceState.putLong("endTimeInMills", cal2.getTimeInMillis());
		
		int count = Integer.valueOf(model.result_count);
		if (count == 0)
		{
			logItemList.clear();

			Toast.makeText(this, "There is not available log data.", Toast.LENGTH_SHORT).show();

		} 
		else
		{
			logItemList.clear();
			for (int i = 0; i < count; i++)
			{
				long date = (long) (Double.parseDouble(model.dates.get(i)) * 1000);
				String log = model.logs.get(i);
				logItemList.add(new LogItem(i+1, date, log));
			}
		}

		logAdapter.notifyDataSetChanged();
		btnSearch.setEnabled(true);
	}

	/**
	 * Reads result_count and then keys date0, log0, date1, log1 and so on. A missing result_count
	 * counts as 0: the list is emptied and a toast is shown.
	 */
	private void updateLogDisplay2(Map<String, String> map)
	{
		btnSearch.setEnabled(false);

		instanceState = new Bundle();
		this.instanceState.putBoolean("mAlarmIsChecked", mAlarm.isChecked());
		this.instanceState.putBoolean("mMotionIsChecked", mMotion.isChecked());
		this.instanceState.putBoolean("mContinuousIsChecked", mRecord.isChecked());
		this.instanceState.putBoolean("mEtcIsChecked", mEtc.isChecked());
		this.instanceState.putBoolean("mVAIsChecked", mVA.isChecked());

		this.instanceState.putLong("startTimeInMills", cal1.getTimeInMillis());
		this.instanceState.putLong("endTimeInMills", cal2.getTimeInMillis());

		// Example: result_count "2" reads date0/log0 and date1/log1 into items 1 and 2.
		int count = 0;
		if(map.get("result_count") != null)
			count = Integer.valueOf(map.get("result_count"));

		if (count == 0)
		{
			logItemList.clear();

			Toast.makeText(this, "There is not available log data.", Toast.LENGTH_SHORT).show();

		} 
		else
		{
			logItemList.clear();
			for (int i = 0; i < count; i++)
			{
				// Dates are decimal seconds: "12.5" becomes 12500 ms after truncation.
				long date = (long) (Double.parseDouble(map.get("date"+i)) * 1000);
				String log = map.get("log"+i);
				LogItem l = null;
				try
				{
					// The log text is URL-decoded as UTF-8, so "+" becomes a space and "%2C" a
					// comma. If the charset is rejected, the raw text is kept, and the finally
					// block adds the item in either case.
					l = new LogItem(i+1, date, URLDecoder.decode(log, "utf-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					l = new LogItem(i+1, date, log);
				}
				finally
				{
					logItemList.add(l);
				}
			}
		}

		logAdapter.notifyDataSetChanged();
		btnSearch.setEnabled(true);
	}

	// get timestamp
	private long getUnixTimestamp(Calendar c)
	{
		if (c != null)
		{
			return c.getTimeInMillis() / 1000;
		}
		return 0;
	}

	/**
	 * Only the date fields change; the time of day stays. The picker's month is 0-based, like
	 * Calendar's.
	 */
	private DatePickerDialog.OnDateSetListener	mDateSetListener1	= new DatePickerDialog.OnDateSetListener()
													{
														public void onDateSet(DatePicker view,
																int year, int month, int day)
														{

															cal1.set(Calendar.YEAR, year);
															cal1.set(Calendar.MONTH, month);
															cal1.set(Calendar.DAY_OF_MONTH, day);

															updateDisplay(mDateDisplay1);
														}
													};
	private DatePickerDialog.OnDateSetListener	mDateSetListener2	= new DatePickerDialog.OnDateSetListener()
													{
														public void onDateSet(DatePicker view,
																int year, int month, int day)
														{
															cal2.set(Calendar.YEAR, year);
															cal2.set(Calendar.MONTH, month);
															cal2.set(Calendar.DAY_OF_MONTH, day);

															updateDisplay(mDateDisplay2);
														}
													};

	/**
	 * The seconds are forced to 0, since the picker offers only hours and minutes.
	 */
	private TimePickerDialog.OnTimeSetListener	mTimeSetListener1	= new TimePickerDialog.OnTimeSetListener()
																	{
																		public void onTimeSet(
																				TimePicker view,
																				int hourOfDay,
																				int minute)
																		{
																			cal1.set(
																					Calendar.HOUR_OF_DAY,
																					hourOfDay);
																			cal1.set(
																					Calendar.MINUTE,
																					minute);
																			cal1.set(
																					Calendar.SECOND,
																					0);

																			updateDisplay(mTimeDisplay1);
																		}
																	};
	private TimePickerDialog.OnTimeSetListener	mTimeSetListener2	= new TimePickerDialog.OnTimeSetListener()
																	{
																		public void onTimeSet(
																				TimePicker view,
																				int hourOfDay,
																				int minute)
																		{
																			cal2.set(
																					Calendar.HOUR_OF_DAY,
																					hourOfDay);
																			cal2.set(
																					Calendar.MINUTE,
																					minute);
																			cal2.set(
																					Calendar.SECOND,
																					0);

																			updateDisplay(mTimeDisplay2);
																		}
																	};

	/**
	 * Picks the label to refresh by view id; a view with any other id changes nothing.
	 */
	private void updateDisplay(View v)
	{
		if (v.getId() == R.id.log_view_date1)
		{
			mDateDisplay1.setText(cal1.get(Calendar.YEAR) + "/"
					+ pad(cal1.get(Calendar.MONTH) + 1) + "/"
					+ pad(cal1.get(Calendar.DAY_OF_MONTH)));
		} 
		else if (v.getId() == R.id.log_view_date2)
		{
			mDateDisplay2.setText(cal2.get(Calendar.YEAR) + "/"
					+ pad(cal2.get(Calendar.MONTH) + 1) + "/"
					+ pad(cal2.get(Calendar.DAY_OF_MONTH)));
		} 
		else if (v.getId() == R.id.log_view_time1)
		{
			mTimeDisplay1.setText(pad(cal1.get(Calendar.HOUR_OF_DAY)) + ":"
					+ pad(cal1.get(Calendar.MINUTE)) + ":" + pad(cal1.get(Calendar.SECOND)));
		} 
		else if (v.getId() == R.id.log_view_time2)
		{
			mTimeDisplay2.setText(pad(cal2.get(Calendar.HOUR_OF_DAY)) + ":"
					+ pad(cal2.get(Calendar.MINUTE)) + ":" + pad(cal2.get(Calendar.SECOND)));
		}
	}

	/**
	 * Pads to two digits: 7 gives "07", 12 gives "12".
	 */
	private String pad(int c)
	{
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * Dialogs made through showDialog are cached by the activity after first creation, so a
	 * picker's initial values come from the calendars as they were then.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dialog;
		int version = Build.VERSION.SDK_INT;
		
		switch (id)
		{
		case DATE1_DIALOG_ID:
			
			// From API 23 the date pickers use the Material light alert theme and the time pickers
			// use 24-hour mode; older versions use 12-hour mode.
			if(version >= Build.VERSION_CODES.M)
				return new DatePickerDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert, mDateSetListener1, cal1
					.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
			else
				return new DatePickerDialog(this, mDateSetListener1, cal1
						.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
		case DATE2_DIALOG_ID:
			if(version >= Build.VERSION_CODES.M)
				return new DatePickerDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert, mDateSetListener2, cal2
					.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH));
			else
				return new DatePickerDialog(this, mDateSetListener2, cal2
						.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH));
		case TIME1_DIALOG_ID:
			if(version >= Build.VERSION_CODES.M)
			{
				ContextThemeWrapper ctx = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
				return new TimePickerDialog(ctx, mTimeSetListener1, cal1
					.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE), true);
			}
			else
				return new TimePickerDialog(this, mTimeSetListener1, cal1
						.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE), false);
		case TIME2_DIALOG_ID:
			if(version >= Build.VERSION_CODES.M)
			{
				ContextThemeWrapper ctx = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
				return new TimePickerDialog(ctx, mTimeSetListener2, cal2
					.get(Calendar.HOUR_OF_DAY), cal2.get(Calendar.MINUTE), true);
			}
			else 
				return new TimePickerDialog(this, mTimeSetListener2, cal2
						.get(Calendar.HOUR_OF_DAY), cal2.get(Calendar.MINUTE), false);
		case PERMISSION_DENIED:
			return displayAlertDialog(
					this,
					"No permission",
					"User authority setting has been changed by administrator.");
		// DISCONNECT and FAIL_GET_LOG show the same title and text.
		case DISCONNECT:
			return displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
		case FAIL_GET_LOG:
			return displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
		// The spinner can be cancelled with back; the pending request goes on and its listener
		// still runs.
		case IN_PROGRESS:
			dialog = new ProgressDialog(this);
			dialog.setMessage("Please wait while loading...");

			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.setIndeterminate(true);
			return dialog;

		default:
			return null;
		}
	}

	/**
	 * The alert cannot be cancelled, so Ok is its only exit. Ok sets chkPause so onPause skips the
	 * restart, returns 5011 when ITX.loginGroup is null, and finishes. The empty intent is started
	 * only if resolveActivity finds a handler for it.
	 */
	public Dialog displayAlertDialog(Context context, String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				chkPause = 1;

				Intent intent = new Intent();
				
				if(ITX.loginGroup == null)
					setResult(5011);
				
				finish();
				
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (intent.resolveActivity(getPackageManager()) != null)
					startActivity(intent);
			}
		});

		builder.setCancelable(false);

		return builder.create();
	}

	/**
	 * 3009 is the request code used for PlaybackActivity. A 5011 result from it is passed up by
	 * setting the same result and finishing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 3009)
		{
			if(resultCode == 5011)
			{
				
				setResult(5011);
		    	finish();
			}
		}
	}

	/**
	 * Live view leaves without a restart. Search rejects a start later than the end, and equal
	 * times are allowed. Duration 0 is Toast.LENGTH_SHORT. The date and time labels open their
	 * pickers.
	 */
	View.OnClickListener						clickListener		= new View.OnClickListener()
																	{
																		public void onClick(
																				View v)
																		{
																			if (v.getId() == R.id.title_btn_liveview)
																			{
																				chkPause = 1;

																				finish();
																			} 
																			else if (v.getId() == R.id.title_btn_search)
																			{
																				if (cal1.getTimeInMillis() > cal2.getTimeInMillis())
																				{
																					Toast
																							.makeText(
																									mContext,
																									getString(R.string.searchbylogTimeerror),
																									0)
																							.show();
																					return;
																				}
	
																				getLogData();
	
																			} 
																			else if (v.getId() == R.id.log_view_date1)
																			{
																				showDialog(DATE1_DIALOG_ID);
																			} 
																			else if (v.getId() == R.id.log_view_date2)
																			{
																				showDialog(DATE2_DIALOG_ID);
																			} 
																			else if (v.getId() == R.id.log_view_time1)
																			{
																				showDialog(TIME1_DIALOG_ID);
																			} 
																			else if (v.getId() == R.id.log_view_time2)
																			{
																				showDialog(TIME2_DIALOG_ID);
																			}
																		}
																	};

	/**
	 * Entries without a channel are ignored. Otherwise the entry time is stored in ITX.start_time
	 * as seconds, and PlaybackActivity opens with the time in ms, the channel parsed as int, back
	 * set to 2 and the current snapshot. Its result comes back through onActivityResult with code
	 * 3009.
	 */
	AdapterView.OnItemClickListener				itemClickListener	= new AdapterView.OnItemClickListener()
																	{
																		public void onItemClick(
																				AdapterView<?> parent,
																				View view,
																				int position, long id)
																		{
																			long logMillisecond = logItemList
																					.get(position)
																					.getMilliseconds();

																			String ch = logItemList.get(position).getCh();
																			
																			if(ch == null)
																			{
																				return;
																			}
																			
																			Calendar cal = new GregorianCalendar();
																			cal.setTimeInMillis(logMillisecond);
																			// Changing the zone leaves the stored millisecond
																			// instant the same.
																			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
																			
																			ITX.start_time = getUnixTimestamp(cal);
																			
																			chkPause = 1;
																			
																			// 선택한 로그 있는 시간의 LiveView가 아니라 playback으로 한다.

															                Intent intent = new Intent();
															                intent.setClass(getBaseContext(), PlaybackActivity.class);
															                intent.putExtra("conn", conn);
															                intent.putExtra("selTime", cal.getTimeInMillis());
															                intent.putExtra("chId", Integer.parseInt(ch));
															                intent.putExtra("back", 2);
															                intent.putExtra("instanceState", instanceState);
															                startActivityForResult(intent, 3009);
																		}
																	};

	/**
	 * Has no body, so INITIALIZE_OK messages change nothing.
	 */
	private void initialize()
	{
	}
}

/*
 * Shows the saved DVR servers as a list and lets the user add, edit, delete and open live view on
 * them. Entries come from a local database through DBAdapter and, when an X-AUTH-TOKEN is stored
 * in the "PrefName" preferences, also from a remote account service reached with Volley. onResume
 * picks the source: logged out it calls getConnectionList alone; logged in it either fetches the
 * account's device list or reuses the shared ITX.serverList. Network replies bring the database in
 * line with the account list, then getConnectionList merges local rows into serverList and binds a
 * new ServerListAdapter. Opening a server builds a Connection for LoginModule, whose results come
 * back as messages on mHandler, and returning screens rebuild the list through onActivityResult.
 */
package com.melsalix.nviewer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.ImageLoader;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.melsalix.httpapi.MyVolley;
import com.melsalix.httpapi.proc.IpexApiRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.DiskLruImageCache;
import com.melsalix.nviewer.activities.util.LoginModule;
import com.melsalix.nviewer.activities.util.SequrinetLoginModule;
import com.melsalix.nviewer.activities.util.ServerInfo;
import com.melsalix.nviewer.activities.util.ServerListAdapter;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.nviewer.view.ConnectListDialogFragment;
import com.melsalix.nviewer.view.LoginFailConfirmDialog;
import com.melsalix.nviewer.view.SequrinetCoverDialog;
import com.melsalix.rtspDemo.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConnectListDialogFragment.OnCloseListDialogListener, so a choice in that list dialog
 * reaches onDialogListSelection. The delete dialogs are also shown with this fragment as their
 * target, and onActivityResult handles their request codes.
 */
@SuppressWarnings("deprecation")
public class ConnectionListFragment extends ListFragment
		implements ConnectListDialogFragment.OnCloseListDialogListener {

	private static final int ACTIVITY_ID_CONNECTION = 256;
	/**
	 * Cap on local rows. The add paths compare the row count of mDBCursor against it and show a
	 * toast once the count reaches 9999, so with 9998 rows one more can still be added.
	 */
	private static final int DVR_MAX = 9999;

// Activity Request Code
private static final int ADD_SERVER = 101;
	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on several of them
	 * and clears serverList before rebuilding it; EDIT_SERVER_SEQURI is also used for the setup
	 * screen.
	 */
	private static final int OPEN_LOGIN_SEQURI = 102;
	private static final int ADD_SERVER_SEQURI = 103;
	private static final int EDIT_SERVER_SEQURI = 104;
	private static final int NOTIFICATION_CENTER = 105;
	private static final int ADD_SERVER_BY_QRCODE = 108;
	private static final int LOGIN_SUCCESS = 200;
	/**
	 * Public message code handled by mHandler. A Connection carried in the message is sent to
	 * editDVRinfo, which updates both the account service and the local row. As a case label in
	 * the same switch as the LoginModule codes, its value must differ from theirs.
	 */
	public static final int MODIFY_DB_BY_P2P_GET_SYSTEMINFO = 109;

	/**
	 * Row id of the last server opened by a tap or by the popup's connect item; it is set just
	 * before tryLoginOpenLive runs.
	 */
	public long selected_row_id=0;
	/**
	 * HTTP stack for requestQueue, which is built in onResume. adaptServerListToDBAdapter builds
	 * its own stack and queue instead.
	 */
	HttpStack httpstack = new NfOkHttpStack();
	
	// 큰 이미지 복사를 위한 디스크 이미지 캐시 인스턴스
	DiskLruImageCache mDiskLrucache = null;
	
	// disk cache 최대 사이즈 : 10MB
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10;

	// 썸네일 이미지를 저장하기 위한 이미지 캐시 디렉토리 이름
	private static final String DISK_CACHE_SUBDIR = "thumbnails";

	/**
	 * Joins the app's internal cache directory with uniqueName, so "thumbnails" yields
	 * <cacheDir>/thumbnails. Nothing here creates the directory.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		final String cachePath = context.getCacheDir().getPath();

		return new File(cachePath + File.separator + uniqueName);
	}

	ImageLoader.ImageCache imageCache;


	/**
	 * Entries shown by the adapter, in display order. Some methods replace this object, which is
	 * why getConnectionList binds a new adapter around whichever list is current.
	 */
	ArrayList<ServerInfo> serverList = new ArrayList<ServerInfo>();

	/**
	 * Account-side cam index of the server being deleted. It is set when the delete dialog is
	 * confirmed and read later by delServerListListener to remove the matching local row, so it
	 * links the dialog to the reply.
	 */
	int sequrinetCamIdx = 0;

	/**
	 * Cursor over all connection rows from the last getConnectionList or getScreenShots call. The
	 * add paths use its row count, and onDestroyView closes it.
	 */
	private Cursor mDBCursor; // database cursor

	/**
	 * Row id taken from the adapter on long click. The popup actions use it, and so do the delete
	 * paths in onActivityResult and onDialogListSelection.
	 */
	private long selectedId; // row Id of item selected for operation

	private DBAdapter mDBAdapter = null;
	
	// Connection Controller 
	private ConnectController connCtrl;

	ServerListAdapter serveradapter;

	/**
	 * Static, so it outlives this fragment. It is set false after a fetched device list is
	 * published to ITX.serverList.
	 */
	private static boolean isFirst = false;
	private Intent intent = new Intent();

	/**
	 * Static login state seen by the previous onResume. A change from false to true starts a fresh
	 * fetch through adaptServerListToDBAdapter. onActivityResult resets it to false on
	 * LOGIN_SUCCESS, so the next onResume fetches again.
	 */
	private static boolean prevLoginState = false;
	
	/**
	 * URI from a QR-code launch. It is kept until the login callback in serverAddByQRCode reads
	 * its query parameters.
	 */
	Uri qrcodeInfo;

	private boolean sequrynetServerListReceived = false;

	/**
	 * Lets onResume show the info cover dialog at most once per fragment instance.
	 */
	private boolean sequrinetCover = true;

	Activity activity;

	/**
	 * Queue for the refresh, update and delete requests. It is created in onResume, so those
	 * requests depend on onResume having run.
	 */
	protected RequestQueue requestQueue;

	ActivityManager am;

	ProgressDialog prg = null;

	/**
	 * Connection being opened or edited. tryLoginOpenLive sets it and openLive passes it to
	 * LoginModule. mHandler replaces it with the Connection carried by fail and system-info
	 * messages, which the retry and update callbacks then read.
	 */
	private Connection conn;
	
	/**
	 * Preferences named "PrefName" that hold the X-AUTH-TOKEN and SequriID values. onResume,
	 * getSequrinetServerListFromDB and onActivityResult reassign it, and many listeners read it,
	 * so it must be set by onResume before they run.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor edit;

	View rootView;

	/**
	 * Private message codes for mHandler. They share one switch with LoginModule codes and
	 * MODIFY_DB_BY_P2P_GET_SYSTEMINFO, so every value in that switch has to be distinct.
	 */
	private final int OPEN_LIVE = 106;;
	private final int SHOW_TOAST = 107;


	/**
	 * Blocking dialog created in onCreate and shown while device lists load. The list listeners,
	 * getConnectionList and tryLoginOpenLive dismiss it.
	 */
	ProgressDialog progress;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// set flag indicating we have a menu to contribute
		setHasOptionsMenu(true);
		
		// The activity is kept here because listeners and network callbacks use it later; the
		// progress dialog is bound to it.
		activity = getActivity();
		progress = new ProgressDialog(activity);
		
		// The feature flag comes from a string resource: only the exact value "enable" turns the
		// account features on. When it is off, onResume hides their tab and buttons.
		ITX.modeSequrinet = getString(R.string.enablesequrinet).equals("enable")?true:false;
		Log.d("memory_curr",Runtime.getRuntime().totalMemory()+""); //현재 heap 크기
		Log.d("memory_limit2",Runtime.getRuntime().maxMemory()+""); //heap 크기 제한


	}

	

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// rootView is already set here, because the framework calls onCreateView before
		// onActivityCreated. A tap on the empty-list text opens the plain add screen when no token
		// is stored (default "none") and the account add screen otherwise. Only ACTION_UP acts,
		// and returning true consumes the whole gesture.
		TextView emptyView = (TextView) rootView.findViewById(R.id.txt_server_empty);
		emptyView.setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						if(event.getAction()==MotionEvent.ACTION_UP){
							if(prefs.getString("X-AUTH-TOKEN", "none").equals("none")){
								//login하지 않은 상태
								Intent intent = new Intent(getActivity(), AddConnectionActivity.class);
								startActivityForResult(intent, ADD_SERVER);
							}else{
								//sequri net 웹 정보를 통해 dvr 서버 추가하기
								Intent intent = new Intent(getActivity(), AddConnectionForSequrinet.class);
								intent.putExtra("funcNum", ADD_SERVER_SEQURI);
								startActivityForResult(intent, ADD_SERVER_SEQURI);
							}
						}
						
						return true;
					}
				});
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		// Inflated without a parent, so no layout params from the container are applied. The view
		// is kept in rootView because onActivityCreated, onResume and the list helpers all look up
		// views in it.
		rootView = inflater.inflate(R.layout.connection_list_fragment, null);
		
		// Fetched here so the list building in onResume can use it. Each user of the adapter opens
		// and closes it around its own queries.
		mDBAdapter = DBAdapter.getInstance(getActivity());

		// Inflate the layout for this fragment
		return rootView;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// id means row id
		selected_row_id = id;
		// position indexes serverList, the list backing the current adapter, so the two must stay
		// in step.
		this.tryLoginOpenLive(position);
	}

	/**
	 * Rebuilds the whole screen on each resume. It reads the login state, chooses the list source,
	 * sets every button's touch handler and sets the login text.
	 */
	@SuppressLint({ "CommitPrefEdits", "ClickableViewAccessibility", "SetTextI18n" })
	@Override
	public void onResume() {
		// Check if any progress dialog fragment exists and dismiss before exit.
    	Fragment fprev = getFragmentManager().findFragmentByTag("progress_dialog");
        if (fprev != null) {
        	((DialogFragment)fprev).dismiss();
        	getFragmentManager().beginTransaction().remove(fprev).commit();
        }
    
		super.onResume();

		connCtrl = ConnectController.getInstance(getActivity());
		
		// 롱클릭 ContentList항목
		final ListView lv = getListView();
		// Any touch down on the list hides the drop-down menu layout. Returning false leaves
		// clicks and long clicks to the list.
		lv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()) {

				case MotionEvent.ACTION_DOWN:
					LinearLayout tab_menu = (LinearLayout)rootView.findViewById(R.id.menu_layout);
					tab_menu.setVisibility(View.GONE);
					break;
				}
				return false;
			}
		});
		
		// A long click opens a popup with connect, edit and delete. selectedId is read from the
		// adapter before the popup shows, so the edit and delete actions find their row by id
		// rather than by position.
		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0,
					View view, final int position, long id) {
				
				final PopupMenu popup = new PopupMenu(getActivity(), view);
			    popup.inflate(R.menu.connection_list_ctx);
			    selectedId = serveradapter.getItemId(position);
			    
			    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			        @Override
			        public boolean onMenuItemClick(MenuItem item) {
			        	
			        	if(item.getItemId() == R.id.m_connect){
			        		
			        		selected_row_id = selectedId;
							tryLoginOpenLive(position);
			        					        		
			        	}else if(item.getItemId() == R.id.m_edit){
			        		
			        		// Plain entries open EditConnection with the row id. Account entries
			        		// are edited through AddConnectionForSequrinet instead, with their
			        		// fields copied into extras.
			        		if(!serverList.get(position).sequryLogo){
								intent.setClass(getActivity(), EditConnection.class);
								intent.putExtra("_id", selectedId);
								startActivityForResult(intent, ConnectListDialogFragment.ACTIVITY_EDIT);
							}else{
								// This reloads serverList from ITX.serverList and the database, so
								// the loop below finds the entry by rowID rather than by the old
								// position. If no rowID matches, the defaults above are sent, such
								// as rtsp port 554 and http port 80.
								getSequrinetServerListFromDB();
								
								int idx = 0;
								String host = null;
								int rtspport = 554;
								int httpport = 80;
								String servername = null;
								String userId = null;
								String userPw = null;
								String mac = null;
								int autoLogin = 0;
								String inputMode = "a";
								
								for(int i =0 ; i<serverList.size() ; i++){
									if(serverList.get(i).rowID == selectedId){
										idx = serverList.get(i).idx;
										host = serverList.get(i).host;
										rtspport = serverList.get(i).rtspport;
										httpport = serverList.get(i).httpport;
										servername = serverList.get(i).servername;
										// A stored user id equal to the text "null" means no
										// credentials, so both id and password are sent empty.
										if(serverList.get(i).userId.equals("null")){
											userId = "";
											userPw = "";
										}else{
											userId = serverList.get(i).userId;
											userPw = serverList.get(i).userPw;
										}
										mac = serverList.get(i).mac;
										autoLogin = serverList.get(i).auto_login;

										inputMode = serverList.get(i).inputMode;
									}
								}
								
								Intent intent = new Intent(activity, AddConnectionForSequrinet.class);
				    			intent.putExtra("funcNum", EDIT_SERVER_SEQURI);
				    			intent.putExtra("idx", idx);
				    			intent.putExtra("url", host);
				    			intent.putExtra("rtspport", rtspport);
				    			intent.putExtra("httpport", httpport);
				    			intent.putExtra("serverName", servername);
				    			intent.putExtra("userId", userId);
				    			intent.putExtra("userPw", userPw);
				    			intent.putExtra("mac", mac);
				    			intent.putExtra("autologin", autoLogin);
				    			intent.putExtra("inputmode", inputMode);
				    			
				    			startActivityForResult(intent, EDIT_SERVER_SEQURI);
							}
							
			        	}else if(item.getItemId() == R.id.m_delete){
                                                 // deleteDVRServer chooses between an account delete
                                                 // with a confirmation dialog and the local delete
                                                 // dialog.
                                                 deleteDVRServer(selectedId);
			        		
			        	}else{
			        		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
							      public void onDismiss(PopupMenu menu) {
							      }
							    });    
			        	}
			        	
			            return true;
			        }
			    });
			    
			    popup.show();				
				
				return true;

			}
		});
		
		// The drop-down menu starts hidden; the menu button set up below toggles it.
		LinearLayout tab_menu = (LinearLayout)rootView.findViewById(R.id.menu_layout);
		tab_menu.setVisibility(View.GONE);

		// Preferences are reread on each resume so that a login or logout made in another screen
		// shows up here.
		prefs = activity.getSharedPreferences("PrefName",Activity.MODE_PRIVATE);		
		edit = prefs.edit();
		
		String mobileToken = prefs.getString("mobileToken", "");
		
		// Volly 설정
		try {
			// Sets up the request manager and the queue used by getSequrinetServerList,
			// editDVRinfo and deleteDVRServer. An exception is logged and the rest of setup
			// continues.
			RequestManager.init(activity);
			requestQueue = MyVolley.newRequestQueue(activity, httpstack);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// An empty SequriID means no user, which drives loginState and the login text. The token,
		// with default "none", separately decides which list path runs.
		String userId = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));
		String authToken = prefs.getString("X-AUTH-TOKEN", "none");
		
		//qrcode 이용하여 서버 추가 할 경우,.. 로그인 되어 있다면 추가 부에 띄워주고 아니라면 로그인 먼저....

		Uri uri = activity.getIntent().getData();
		// A launch with data while a user is stored adds a server from the QR code.
		// serverAddByQRCode logs in and opens the add screen, and this resume returns here without
		// building the list or wiring the buttons below.
		if(uri != null && !userId.equals("")){

			serverAddByQRCode(uri);
			return;
		}

		boolean loginState = userId.equals("")?false:true;

		// Emptied so the paths below rebuild the list from scratch.
		if(serverList!=null && serverList.size() > 0){
			serverList.clear();
		}

		LinearLayout refreshLayout = (LinearLayout)rootView.findViewById(R.id.layout_refreshlist);
		LinearLayout replaceLayout = (LinearLayout)rootView.findViewById(R.id.layout_for_width_replace);

		//non login 상태
		if(authToken.equals("none")){
			// Without a token only local rows are listed, and the refresh button and its
			// placeholder are hidden.
			getConnectionList();
			refreshLayout.setVisibility(View.GONE);
			replaceLayout.setVisibility(View.GONE);
		}else{
			// The first resume after logging in (prevLoginState false, loginState true) fetches
			// the account list over the network. Later resumes reuse ITX.serverList through
			// getSequrinetServerListFromDB.
			if(!prevLoginState && loginState){
				//서버 process로부터 최초 로그인 시
				if(progress!=null && progress.isShowing()){
					progress.dismiss();
				}
				// Shown before the fetch starts; getConnectionList and the list listeners dismiss
				// it.
				progress.show();
				adaptServerListToDBAdapter();
			}else{
				getSequrinetServerListFromDB();	
			}

			refreshLayout.setVisibility(View.VISIBLE);
			replaceLayout.setVisibility(View.INVISIBLE);
		}

		// Stored after the decision above, so the next resume compares against this one.
		prevLoginState = loginState;

		refreshLayout.setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// Refresh clears the list and asks the service again.
						// ReqServerListListener rebuilds the list when the reply arrives.
						if(event.getAction()==MotionEvent.ACTION_UP){//새로고침


							if(serverList != null){
								serverList.clear();
								getSequrinetServerList();
							}							

						}

						return true;
					}
				});	

		ImageButton addDvrServer = (ImageButton)rootView.findViewById(R.id.addserver);
		addDvrServer.setOnTouchListener(
				new OnTouchListener() {
					@SuppressWarnings("static-access")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						if(event.getAction()==MotionEvent.ACTION_UP){
							// Logged out, the add screen opens only while the last cursor holds
							// fewer than DVR_MAX rows. Logged in, the account add screen opens
							// without that check.
							if(prefs.getString("X-AUTH-TOKEN", "none").equals("none")){
							//login하지 않은 상태
							if(mDBCursor.getCount()<DVR_MAX){
							Intent intent = new Intent(getActivity(), AddConnectionActivity.class);
							startActivityForResult(intent, ADD_SERVER);
								}else{
							        Toast.makeText(getActivity(), "DVR cannot be added more than 9999",Toast.LENGTH_SHORT).show();
				             	}
							}else{
								Intent intent = new Intent(getActivity(), AddConnectionForSequrinet.class);
								intent.putExtra("funcNum", ADD_SERVER_SEQURI);
								startActivityForResult(intent, ADD_SERVER_SEQURI);
							}
						}
						return true;
					}
				});

		// Thumbnail cache in the app cache's "thumbnails" folder, set up with DISK_CACHE_SIZE,
		// JPEG and 70. getScreenShots and the list listeners read bitmaps from it.
		mDiskLrucache = DiskLruImageCache.getDiskLruImageCache(activity, DISK_CACHE_SUBDIR, DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 70);

		// 어댑터 생성
		if(serveradapter==null){
			// The first resume creates the adapter. Later ones only hide the empty-state views
			// when rows are already shown.
			serveradapter = new ServerListAdapter(getActivity(), serverList);
			setListAdapter(serveradapter);
		}else if(serveradapter.getCount() > 0){
			TextView emptyView = (TextView) rootView.findViewById(R.id.txt_server_empty);
			emptyView.setVisibility(View.GONE);	
			LinearLayout loginBalloon = (LinearLayout) rootView.findViewById(R.id.txt_balloon);
			loginBalloon.setVisibility(View.GONE);
		}
		

		// The message and the non-cancelable flag apply to every later show of the shared progress
		// dialog.
		progress.setMessage("Please wait to Device Info...");
        progress.setCancelable(false);
        
        LinearLayout tabbtn_sequri = (LinearLayout) rootView.findViewById(R.id.tabbtn_sequri);
		// The account tab, the account settings button and the notification button are hidden when
		// account mode is off.
		if(!ITX.modeSequrinet){
			tabbtn_sequri.setVisibility(View.GONE);
		}
		
		TextView loginmsg = (TextView) rootView.findViewById(R.id.txt_loginmsg_serverlist);
		loginmsg.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction()==MotionEvent.ACTION_UP){
					TextView loginmsg = (TextView) rootView.findViewById(R.id.txt_loginmsg_serverlist);
					// The tag set near the end of onResume decides which screen opens. "login" (a
					// user is stored) opens the account settings and "logout" opens the login
					// screen, both with OPEN_LOGIN_SEQURI, so onActivityResult rebuilds the list
					// afterwards.
					if(loginmsg.getTag().equals("login")){
						Intent intent = new Intent(activity,SequrinetSettingActivity.class);
			    		startActivityForResult(intent, OPEN_LOGIN_SEQURI);	
					}else if(loginmsg.getTag().equals("logout")){
						Intent intent = new Intent(activity,SequrinetLoginActivity.class);
						startActivityForResult(intent, OPEN_LOGIN_SEQURI);
					}
					
				}
				
				return true;
			}
		});
		
		TextView needLogin = (TextView) rootView.findViewById(R.id.txt_need_login);
		needLogin.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){					
					Intent intent = new Intent(activity,SequrinetLoginActivity.class);
		    		startActivityForResult(intent, OPEN_LOGIN_SEQURI);
				}		
				return true;
			}
		});
		
		// The menu button belongs to the activity's window, not to rootView. It is made visible
		// and toggles menu_layout on each ACTION_UP, returning false so other handling still runs.
		ImageButton menu_btn = (ImageButton) activity.getWindow().findViewById(R.id.btnMap);
		menu_btn.setVisibility(View.VISIBLE);
		registerForContextMenu(menu_btn);
		menu_btn.setOnTouchListener(
				new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {

						case MotionEvent.ACTION_UP:

							LinearLayout tab_menu = (LinearLayout)rootView.findViewById(R.id.menu_layout);
							if(tab_menu.getVisibility() == View.VISIBLE)
								tab_menu.setVisibility(View.GONE);
							else
								tab_menu.setVisibility(View.VISIBLE);
							break;
						}
						return false;
					}
				});
		LinearLayout setup_config = (LinearLayout) rootView.findViewById(R.id.btn_setup_config);
		setup_config.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					Intent intent = new Intent(activity,NViewerSetupActivity.class);
					// The setup screen reuses EDIT_SERVER_SEQURI, so returning from it clears and
					// rebuilds the list as an edit does.
					startActivityForResult(intent, EDIT_SERVER_SEQURI);
				}				
				return true;
			}
		});
		

		LinearLayout sequrinet_config = (LinearLayout) rootView.findViewById(R.id.btn_setup_sequrinet);
		if(!ITX.modeSequrinet){
			sequrinet_config.setVisibility(View.GONE);
		}
		sequrinet_config.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					Intent intent = new Intent(activity,SequrinetSettingActivity.class);
		    		startActivityForResult(intent, OPEN_LOGIN_SEQURI);
				}				
				return true;
			}
		});
		
		LinearLayout notificationCenter = (LinearLayout) rootView.findViewById(R.id.btn_notificationcenter);
		// The notification button shows only in account mode with a stored token. Its handler
		// checks the token again at tap time and shows a short toast (duration 0 is
		// Toast.LENGTH_SHORT) when the token is missing.
		if(!ITX.modeSequrinet || authToken.equals("none")){
			notificationCenter.setVisibility(View.GONE);
		}else{
			notificationCenter.setVisibility(View.VISIBLE);
		}
		
		notificationCenter.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(prefs.getString("X-AUTH-TOKEN", "none").equals("none")){
						Toast.makeText(activity, getString(R.string.need_to_login_ipex), 0).show();
					}else{
						Intent intent = new Intent(activity,SequrinetPushNotificationCenterActivity.class);
						startActivityForResult(intent, NOTIFICATION_CENTER);
					}				
				}
				return true;
			}
		});
		

		// Attaches cached thumbnails, keyed by local row id, to the entries built above.
		getScreenShots();	

		TextView loginmsgTxt = (TextView) rootView.findViewById(R.id.txt_loginmsg_serverlist);
		// The text and its tag follow the stored user id; the touch handler above reads the tag.
		if(userId.equals("")){
			loginmsgTxt.setText(getString(R.string.serverlistloginmsg));
			loginmsgTxt.setTag("logout");
		}else{
			loginmsgTxt.setText(getString(R.string.loginedmsg)+userId);
			loginmsgTxt.setTag("login");
		}

		
		
		// The cover dialog is offered only once per fragment instance, only in account mode and
		// only while no token is stored. showSequrinetInfoDialog also checks a stored preference
		// before showing it.
		if(sequrinetCover && authToken.equals("none")
				&&ITX.modeSequrinet){
			showSequrinetInfoDialog();		
			sequrinetCover = false;
		}

	}

	/**
	 * Rebuilds serverList from the shared ITX.serverList instead of the network. The new list
	 * holds the same ServerInfo objects, so a thumbnail set from the disk cache key "s" plus the
	 * cam index is visible through both lists. getConnectionList then merges local rows and binds
	 * a new adapter around the new list object. Without a token only the login hint is shown and
	 * serverList is left as it is.
	 */
	private void getSequrinetServerListFromDB(){
		prefs = activity.getSharedPreferences("PrefName",Activity.MODE_PRIVATE);		
		String authToken = prefs.getString("X-AUTH-TOKEN", "");
		String userId = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));

		// The token default here is an empty string, so a missing token reads as logged out.
		if(!authToken.equals("")){

			serverList	= new ArrayList<ServerInfo>();
			DiskLruImageCache diskLruCache		= DiskLruImageCache.getDiskLruImageCache(activity, DISK_CACHE_SUBDIR, DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 70);
			for(int i = 0 ; i < ITX.serverList.size() ; i++){
				serverList.add(ITX.serverList.get(i));
				if(diskLruCache != null){
					Bitmap bitmap = diskLruCache.getBitmap("s"+serverList.get(i).idx);
					serverList.get(i).preview = bitmap;
					ITX.serverList.get(i).preview = bitmap;
				}
			}
			getConnectionList();

			TextView needLogin = (TextView) rootView.findViewById(R.id.txt_need_login);
			needLogin.setVisibility(View.GONE);

			ImageButton addServerBtn = (ImageButton) rootView.findViewById(R.id.addserver);
			addServerBtn.setVisibility(View.VISIBLE);

		}else{
			TextView needLogin = (TextView) rootView.findViewById(R.id.txt_need_login);
			needLogin.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Posts the user id to "/service/ucg/infos/user" with the token header and shows the progress
     * dialog. ReqServerListListener rebuilds serverList and the database from the reply, and
     * ReqServerListErrorListener dismisses the dialog with a toast. requestQueue must already
     * exist from onResume.
     */
    private void getSequrinetServerList(){

                String authToken = prefs.getString("X-AUTH-TOKEN", "");
		String userId = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));

		if(!authToken.equals("")){
			try {
				JSONObject data = new JSONObject();
				data.put("userId", userId);

				IpexApiRequest jsObjRequest = new IpexApiRequest(Method.POST, "/service/ucg/infos/user", data, ReqServerListListener, ReqServerListErrorListener);
				try {

					// The request's header map is extended with the token and set back. An
					// AuthFailureError here is only logged, and the request is still queued.
					Map<String,String> headers = jsObjRequest.getHeaders();
					headers.put("X-AUTH-TOKEN", authToken);
					jsObjRequest.setHeaders(headers);



				} catch (AuthFailureError e) {
					e.printStackTrace();
				}

				requestQueue.add(jsObjRequest);
				progress.show();

			} catch (Exception e) {
				e.printStackTrace();
			}

			TextView needLogin = (TextView) rootView.findViewById(R.id.txt_need_login);
			needLogin.setVisibility(View.GONE);

			ImageButton addServerBtn = (ImageButton) rootView.findViewById(R.id.addserver);
			addServerBtn.setVisibility(View.VISIBLE);

		}else{
			TextView needLogin = (TextView) rootView.findViewById(R.id.txt_need_login);
			needLogin.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Runs on the first resume after login. It queues the same device list request on a fresh
	 * queue with ReqServerDBListListener, which publishes the reply to ITX.serverList. Meanwhile
	 * it displays whatever ITX.serverList already holds, then checks whether the terms screen is
	 * needed; the reply later triggers another rebuild.
	 */
	public void adaptServerListToDBAdapter(){


		SharedPreferences prefs = activity.getSharedPreferences("PrefName",Activity.MODE_PRIVATE);

		String authToken = prefs.getString("X-AUTH-TOKEN", "");
		String userId = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));

		NfOkHttpStack stack = new NfOkHttpStack();
		RequestQueue rq = MyVolley.newRequestQueue(activity, stack);

		if(!authToken.equals("")){
			try {
				JSONObject data = new JSONObject();
				data.put("userId", userId);
				IpexApiRequest jsObjRequest = new IpexApiRequest(Method.POST, "/service/ucg/infos/user", data, ReqServerDBListListener, ReqServerDBListErrorListener);
				try {

					Map<String,String> headers = jsObjRequest.getHeaders();
					headers.put("X-AUTH-TOKEN", authToken);
					jsObjRequest.setHeaders(headers);


				} catch (AuthFailureError e) {
					e.printStackTrace();
				}
				rq.add(jsObjRequest);

				} catch (Exception e) {
				e.printStackTrace();
			}


			//Database servers
			getSequrinetServerListFromDB();

		}

		acceptAgreeService();
	}

	/**
	 * Opens the terms screen, clearing activities above it, only when MainActivity.isFirst is
	 * false, a token is stored and the "Acceptagree" flag in its own preferences file is not yet
	 * true. MODE_MULTI_PROCESS makes the file reread values written by another process.
	 */
	public void acceptAgreeService() {
		//약관 동의 팝업을 띄워준다.
		SharedPreferences preferences = getContext().getSharedPreferences("Acceptagree", getContext().MODE_MULTI_PROCESS);
		boolean acceptCheck = preferences.getBoolean("Acceptagree", false);

		String authToken = prefs.getString("X-AUTH-TOKEN", "none");
		boolean sequriAutoLogin = prefs.getBoolean("SequriAutologin", false);

		if (!MainActivity.isFirst){
			if (!authToken.equals("none") && !acceptCheck)
			{
				Intent intent = new Intent(activity, AcceptTermsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}

	/*****************************************************************
	 * VOLLEY SETTINGS
	 *****************************************************************/
	private Response.ErrorListener ReqServerListErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {

			// Any network failure of the refresh request ends the progress dialog and shows a
			// network error toast.
			progress.dismiss();
			Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
		}
	};



	/**
	 * Handles the refresh reply. On code 200 it brings the database in line with the account list,
	 * rebuilds serverList, fills stored credentials and updates the adapter. On 401 it logs in
	 * again and repeats the request, and other codes show a toast. After the status branch,
	 * including after a JSON error, getConnectionList merges local rows into whatever serverList
	 * now holds.
	 */
	private Response.Listener<JSONObject> ReqServerListListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {



			progress.dismiss();
			try {
				int status = response.getInt("code");

				if(status == 200){

					if(serverList == null){
						serverList = new ArrayList<ServerInfo>();
					}
					serverList.clear();

					JSONArray serverInfo = response.getJSONArray("data");
					String macAddress;
					int idx;
					String dvrname;

					// Column 5 of the account rows is collected as the stored cam indexes, so the
					// loop below inserts rows only for cam indexes not yet stored.
					mDBAdapter.open();
					Cursor dvrlistcursor = mDBAdapter.fetchAllConnectionInfo_for_sequri();

					ArrayList<Integer> dvrServerListIdx = new ArrayList<Integer>();
					while (dvrlistcursor.moveToNext())
					{

						if(dvrlistcursor.getCount()==-1)
						{
							break;
						}
						dvrServerListIdx.add(dvrlistcursor.getInt(5));
					}

					dvrlistcursor.close();

					for (int i = 0; i < serverInfo.length(); i++)
					{

						dvrname = serverInfo.getJSONObject(i).getString("camName");
						macAddress = serverInfo.getJSONObject(i).getString("camMacAddress");
						idx = serverInfo.getJSONObject(i).getInt("camIdx");

						int idxCount;
						idxCount =0;
						//Adapt camIdx (Sequrinet IDX) to DB.

						for(idxCount=0;idxCount<dvrServerListIdx.size(); idxCount++)
						{
							if(idx == dvrServerListIdx.get(idxCount))
							{
								break;
							}
						}

						// A cam index not found among the stored ones (the search ran to the end)
						// gets a new row from addConnection_for_sequri with the MAC, name, index
						// and current user id. Rows already stored are not touched here.
						if(idxCount == dvrServerListIdx.size()){
						String prefsUserId = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));

                        mDBAdapter.addConnection_for_sequri(macAddress, "",
                                "", 0, idx, dvrname, prefsUserId);

                         }

					}

						// serverList is rebuilt in the reply's order. Each entry gets rowID -i (0,
						// -1, -2, ...), a thumbnail from the cache key "s" plus its cam index, and
						// the "advanced" string. Credentials start empty and auto login starts at
						// 0 until they are filled below.
						for (int i = 0; i < serverInfo.length(); i++) {

							macAddress = serverInfo.getJSONObject(i).getString("camMacAddress");
							dvrname = serverInfo.getJSONObject(i).getString("camName");
							idx = serverInfo.getJSONObject(i).getInt("camIdx");

							String host = serverInfo.getJSONObject(i).getString("url");
							String userId = "";
							String userPw = "";

							Bitmap bitmap = null;

							if(mDiskLrucache != null){
								bitmap = mDiskLrucache.getBitmap("s"+String.valueOf(idx));
							}

							int auto_login = 0;
							boolean sequryLogo = true;

							int httpPort = serverInfo.getJSONObject(i).getInt("httpPort");
							int rtspPort = serverInfo.getJSONObject(i).getInt("rtspPort");

							String contractNo = serverInfo.getJSONObject(i).getString("contractNo");



							boolean https = serverInfo.getJSONObject(i).getBoolean("https");
							String isp2p = serverInfo.getJSONObject(i).getString("advanced");
							if(isp2p == null){
								isp2p = "a";
							}

							ServerInfo info = new ServerInfo(i*-1, dvrname, bitmap, sequryLogo, macAddress, userId, userPw, idx, host, httpPort, rtspPort, auto_login, isp2p, contractNo, https);

							serverList.add(i,info);

						}
						
						// Deletes stored rows owned by the current user (column 9) with a cam
						// index other than -1 (column 10) when no rebuilt entry has the same MAC
						// (column 8) and cam index. Rows of other users and rows with index -1 are
						// kept; for example, a stored row with index 7 is removed when the reply
						// lists only 3 and 5.
						Cursor allServerCursor = mDBAdapter.fetchAllConnectionInfo();
						
						String userId = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));
						
						while (allServerCursor.moveToNext()) {
							int serverIdx = allServerCursor.getInt(10);
							
							if(serverIdx != -1 && allServerCursor.getString(9).equals(userId)){
								
								int cursorIdx = 0;
								
								for(cursorIdx = 0 ; cursorIdx < serverList.size() ; cursorIdx++){
									if(serverList.get(cursorIdx).mac.equals(allServerCursor.getString(8))
											&& serverList.get(cursorIdx).idx == allServerCursor.getInt(10)){
										break;
									}
								}

								if(cursorIdx == serverList.size()){
									mDBAdapter.deleteConnection(allServerCursor.getLong(0));
								}
							}
						}
						
						// Credentials come from the row fetched by fetchConnection_for_Sequri with
						// 1 and the cam index. A stored id of 1 to 19 characters is copied as
						// stored, and any other length is passed through ITX.DecryptBynaryToString
						// first. In both cases, if that method gives "null" for the id, both id
						// and password are cleared. Column 4 supplies auto login.
						for(int i=0;i<serverList.size();i++){
							
							Cursor loginInfo = mDBAdapter.fetchConnection_for_Sequri((long)1, serverList.get(i).idx);
							
							if(loginInfo.getCount()!=0){

							String loginId = loginInfo.getString(2);							
							if(loginId.length()>0 && loginId.length()<20){
								if(ITX.DecryptBynaryToString(loginInfo.getString(2)).equals("null")){
									serverList.get(i).userId = "";
									serverList.get(i).userPw = "";
								}else{
									serverList.get(i).userId = loginInfo.getString(2);
									serverList.get(i).userPw = loginInfo.getString(3);
								}
							}else{
								if(ITX.DecryptBynaryToString(loginInfo.getString(2)).equals("null")){
									serverList.get(i).userId = "";
									serverList.get(i).userPw = "";
								}else{
									serverList.get(i).userId = ITX.DecryptBynaryToString(loginInfo.getString(2));
									serverList.get(i).userPw = ITX.DecryptBynaryToString(loginInfo.getString(3));
								}	
							}
							serverList.get(i).auto_login = loginInfo.getInt(4);

						}						
						
					}
						// serverList was cleared and refilled in place, so an existing adapter
						// still holds it and only needs notifyDataSetChanged.
						mDBAdapter.close();
					if(serveradapter == null){
						serveradapter = new ServerListAdapter(getActivity(), serverList);
						setListAdapter(serveradapter);								
					}else{

						serveradapter.notifyDataSetChanged();
					}

					sequrynetServerListReceived = true;

					TextView emptyView = (TextView) rootView.findViewById(R.id.txt_server_empty);
					// The login balloon shows only when the reply produced no entries.
					if(serverList.size()>0){
						emptyView.setVisibility(View.GONE);
						LinearLayout loginBalloon = (LinearLayout) rootView.findViewById(R.id.txt_balloon);
						loginBalloon.setVisibility(View.GONE);
					}else{
						LinearLayout loginBalloon = (LinearLayout) rootView.findViewById(R.id.txt_balloon);
						loginBalloon.setVisibility(View.VISIBLE);
					}

				}else if(status == 401){
					
					// On 401 the login module logs in again. Success repeats this request; failure
					// shows a logout dialog and lists local rows.
					new SequrinetLoginModule(activity,new SequrinetLoginModule.AfterLogin() {
						@Override
						public void funcAfterLogin() {
							getSequrinetServerList();
						}
						
						@Override
						public void failToLogin() {
							new AlertDialog.Builder(activity)
							.setIcon(R.drawable.alert_dialog_icon)
							.setTitle(getString(R.string.logout))
							.setMessage(getString(R.string.logoutnetworkerror))
							.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int whichButton) {
									
								}
							}).create().show();
							getConnectionList();
						}
					}).sequrinetLogin();
					
					
				}else if(status == 400){
					Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
				}else if(status == 500){
					Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
				}else if(status == 501){
					Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			getConnectionList();
		}
	};
	

	/**
	 * Handles the device list fetched on first login. On code 200 it makes the same database
	 * inserts and deletions as ReqServerListListener, builds a separate list with stored
	 * credentials, and replaces the contents of ITX.serverList with it. Any reply with a readable
	 * code, 200 or not, then redisplays through getSequrinetServerListFromDB, while a JSON error
	 * skips the redisplay.
	 */
	private Response.Listener<JSONObject> ReqServerDBListListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			
			try {
				int status = response.getInt("code");

				if(status == 200){					
					DBAdapter dbAdapter = DBAdapter.getInstance(activity);				
					ArrayList<ServerInfo> serverDBList = new ArrayList<ServerInfo>();
								
					DiskLruImageCache diskLruCache		= DiskLruImageCache.getDiskLruImageCache(activity, DISK_CACHE_SUBDIR, DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 70);
					
					serverDBList.clear();
					
					JSONArray serverInfo = response.getJSONArray("data");					

					String macAddress;
					int idx;
					String dvrname;					

					dbAdapter.open();
					Cursor dvrlistcursor = dbAdapter.fetchAllConnectionInfo_for_sequri();
					

					ArrayList<Integer> dvrServerListIdx = new ArrayList<Integer>();
					while (dvrlistcursor.moveToNext())
					{
						
						if(dvrlistcursor.getCount()==-1)
						{
							break;
						}
						dvrServerListIdx.add(dvrlistcursor.getInt(5));
					}
					dvrlistcursor.close();

				// One pass both inserts rows for missing cam indexes and builds one entry per
				// reply item. Here the thumbnail is looked up under "s" plus the item's position
				// i.
				for (int i = 0; i < serverInfo.length(); i++) 
					{
						
						dvrname = serverInfo.getJSONObject(i).getString("camName");
						String contractNo = serverInfo.getJSONObject(i).getString("contractNo");
						macAddress = serverInfo.getJSONObject(i).getString("camMacAddress");
						idx = serverInfo.getJSONObject(i).getInt("camIdx");

						String host = serverInfo.getJSONObject(i).getString("url");
						int httpPort = serverInfo.getJSONObject(i).getInt("httpPort");
						int rtspPort = serverInfo.getJSONObject(i).getInt("rtspPort");
						boolean https = serverInfo.getJSONObject(i).getBoolean("https");
						String isp2p = serverInfo.getJSONObject(i).getString("advanced");
						if(isp2p == null){
							isp2p = "a";
						}


						//Adapt camIdx (Sequrinet IDX) to DB.
						int idxCount;
						idxCount =0;

						for(idxCount=0;idxCount<dvrServerListIdx.size(); idxCount++)
						{
							if(idx == dvrServerListIdx.get(idxCount))
							{
								break;
							}
						}

						if(idxCount == dvrServerListIdx.size()){
							String prefsUserId = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));

							dbAdapter.addConnection_for_sequri(macAddress, "",
									"", 0, idx, dvrname, prefsUserId);
						}

						//Adapt camIdx (Sequrinet IDX) to DB END.



						String userId = "";
						String userPw = "";

						Bitmap bitmap = null;

						if(diskLruCache != null){
							bitmap = diskLruCache.getBitmap("s"+String.valueOf(i));
						}

						int auto_login = 0;
						boolean sequryLogo = true;

                        ServerInfo info = new ServerInfo(i*-1, dvrname, bitmap, sequryLogo, macAddress, userId, userPw, idx, host, httpPort, rtspPort, auto_login, isp2p, contractNo, https);
							serverDBList.add(i,info);

					}

					Cursor allServerCursor = dbAdapter.fetchAllConnectionInfo();

					String userId = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));


					//Remove disconnect server info start

					while (allServerCursor.moveToNext()) {


						int serverIdx = allServerCursor.getInt(10);

						if (serverIdx != -1 && allServerCursor.getString(9).equals(userId)) {

							int cursorIdx;
							cursorIdx = 0;
							for (cursorIdx = 0; cursorIdx < serverDBList.size(); cursorIdx++) {
								// Entries with a null MAC are skipped in the match, so they never
								// keep a stored row from being deleted.
								if (serverDBList.get(cursorIdx).mac == (null)) {
									continue;

								} else {
									if (serverDBList.get(cursorIdx).mac.equals(allServerCursor.getString(8))
											&& serverDBList.get(cursorIdx).idx == allServerCursor.getInt(10)) {
										break;
									}
								}
							}
							if (cursorIdx == serverDBList.size()) {
								dbAdapter.deleteConnection(allServerCursor.getLong(0));

							}
						}
					}
					//Remove invalid idx Server in prvListAdapters END


					for(int i=0;i<serverDBList.size();i++){

						Cursor loginInfo = dbAdapter.fetchConnection_for_Sequri((long)1, serverDBList.get(i).idx);

							if(loginInfo.getCount()!=0){

							String loginId = loginInfo.getString(2);
							String loginPw = loginInfo.getString(3);

							// Ids of 1 to 19 characters are used as stored, together with the
							// stored password. For other lengths both values are passed through
							// ITX.DecryptBynaryToString, and no "null" check is made on this path.
							if(loginId.length()>0 && loginId.length()<20){
									Log.e("GDPR_TEST", "User id : " +loginId);
									serverDBList.get(i).userId = loginInfo.getString(2);
									serverDBList.get(i).userPw = loginPw;



							}else{
									serverDBList.get(i).userId = ITX.DecryptBynaryToString(loginInfo.getString(2));
									serverDBList.get(i).userPw = ITX.DecryptBynaryToString(loginInfo.getString(3));
							}

							serverDBList.get(i).auto_login = loginInfo.getInt(4);

					}

					}
					dbAdapter.close();
					
					// ITX.serverList is cleared and refilled rather than replaced, so every holder
					// of that list object sees the new entries.
					ITX.serverList.clear();

					for(int i=0;i<serverDBList.size();i++){
						ITX.serverList.add(serverDBList.get(i));
					}
					isFirst=false;
					getSequrinetServerListFromDB();

				}

				getSequrinetServerListFromDB();
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
		}


	};
	
	
	/**
	 * A failure only logs and dismisses the progress dialog; the entries already shown from
	 * ITX.serverList stay.
	 */
	private Response.ErrorListener ReqServerDBListErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("ConnectionListFragment", "DB test error");

			if (progress.isShowing()) progress.dismiss();
		}
	};




	/**
	 * Merges every local database row into serverList, then binds a new ServerListAdapter and
	 * updates the empty-state views. Rows already shown are skipped, rows matching an entry by cam
	 * index can update the database, and the rest become new entries. It opens and closes
	 * mDBAdapter itself and dismisses the progress dialog, which makes it the usual last step of a
	 * rebuild.
	 */
	private void getConnectionList() {

		mDBAdapter.open();
		mDBCursor = mDBAdapter.fetchAllConnectionInfo();		
		
		String[] from = new String[] { "dvr_server_name" };
		int[] to = new int[] { R.id.item };
		
		if(serverList == null){
			serverList = new ArrayList<ServerInfo>();
		}
		
		String userId = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));
		
		// Only the entries present before the loop are compared. Entries added for earlier rows
		// are not checked against later rows.
		int sizeServerList = serverList.size();
		
		while (mDBCursor.moveToNext()) {
			

			boolean neo = true;
			
			for (int i = 0; i < sizeServerList; i++) {
				// When a row's cam index (column 10) equals an entry's idx, it compares MAC, name,
				// host, ports and credentials (columns 8, 1, 2, 3, 4, then 5 and 6 passed through
				// ITX.DecryptBynaryToString). Any difference makes the in-memory entry overwrite
				// the row through updateConnection_SequrinetIdx with the current user id.
				if (mDBCursor.getInt(10) == serverList.get(i).idx) {
					boolean needModified = false;
					if(!mDBCursor.getString(8).equals(serverList.get(i).mac)){
						needModified = true;
					}
					
					if(!mDBCursor.getString(1).equals(serverList.get(i).servername)){
						needModified = true;
					}
					
					if(!mDBCursor.getString(2).equals(serverList.get(i).host)){
						needModified = true;
					}
					
					if(mDBCursor.getInt(3) != serverList.get(i).httpport){
						needModified = true;
					}
					
					if(mDBCursor.getInt(4) != serverList.get(i).rtspport){
						needModified = true;
					}
					
					if(!ITX.DecryptBynaryToString(mDBCursor.getString(5)).equals(serverList.get(i).userId)){
						needModified = true;
					}
					
					if(!ITX.DecryptBynaryToString(mDBCursor.getString(6)).equals(serverList.get(i).userPw)){
						needModified = true;
					}
					
					if(needModified){
					mDBAdapter.updateConnection_SequrinetIdx(serverList.get(i).servername, 
						serverList.get(i).host, serverList.get(i).httpport, serverList.get(i).rtspport, 
						serverList.get(i).userId, serverList.get(i).userPw, serverList.get(i).auto_login, 
						serverList.get(i).mac, userId, serverList.get(i).idx);
					}
				}
				
				// A row counts as already shown when it belongs to the current user (column 9) and
				// some compared entry has its MAC; such a row is not added again.
				if(userId.equals(mDBCursor.getString(9)) && serverList.get(i).mac.equals(mDBCursor.getString(8))){
					neo = false;
				}
			}

			if (neo) {
				
		
				String userIdx = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));
				String serverUserId = "";
				String serverUserPw = "";
				// An entry gets the account logo when its owner column is not null and a user id
				// is stored.
				boolean sequryLogo = (mDBCursor.getString(9)!=null && !userIdx.equals("")?true:false);
				
				String id = mDBCursor.getString(5);
				String pw = mDBCursor.getString(6);
				
				// Stored ids and passwords longer than 20 characters are passed through
				// ITX.DecryptBynaryToString, and shorter ones are used as stored. The entry gets
				// no preview, auto login from column 7, and the trailing arguments "m", "" and
				// false.
				if(id.length()>20){
					serverUserId = ITX.DecryptBynaryToString(id);
				}else{
					serverUserId = id;
				}
				
				if(pw.length()>20){
					serverUserPw = ITX.DecryptBynaryToString(pw);
				}else{
					serverUserPw = pw;
				}
				
				ServerInfo info = new ServerInfo(mDBCursor.getLong(0),
						mDBCursor.getString(1), null, 
						sequryLogo, mDBCursor.getString(8), serverUserId, serverUserPw, 
						mDBCursor.getInt(10), mDBCursor.getString(2), 
						mDBCursor.getInt(3), 
						mDBCursor.getInt(4), mDBCursor.getInt(7), "m", "", false);
				
				//if same sequrilogo DVRserver.. get the pinned item.
				if(sequryLogo){					
					// Logo entries go before the first non-logo entry found after index 0. For
					// [logo, logo, plain] p becomes 2 and the row is inserted at 2, and for
					// [plain, logo, plain] p is also 2. If no non-logo entry exists after index 0,
					// the row is appended.
					int p = 0;
					for(int j=0 ; j<serverList.size() ; j++){
						if(serverList.get(j).sequryLogo){
							continue;
						}else{
							if(p==0){
								p = j;
							}
						}
					}
					
					if(p!=0){
						//get p redirect 					
						serverList.add(p, info);
					}else{
						serverList.add(info);
					}
				}else{
					serverList.add(info);
				}

			}
		}   	
   	
    	// A new adapter is built every time, because callers may have replaced the serverList
    	// object.
    	serveradapter = new ServerListAdapter(getActivity(), serverList);
    	setListAdapter(serveradapter);
    	
    	TextView emptyView = (TextView) rootView.findViewById(R.id.txt_server_empty);
		LinearLayout loginBalloon = (LinearLayout) rootView.findViewById(R.id.txt_balloon);
		// An empty list shows the login balloon, and a non-empty list hides both the balloon and
		// the empty-list text.
		if(serverList.size()==0){
			loginBalloon.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.GONE);	
			loginBalloon.setVisibility(View.GONE);
		}

		TextView needLogin = (TextView) rootView.findViewById(R.id.txt_need_login);
		needLogin.setVisibility(View.GONE);

		mDBAdapter.close();

		if(progress.isShowing()){
			progress.dismiss();
		}

	}		
	
	/**
	 * For each local row, looks up a thumbnail in mDiskLrucache under the row id in decimal, for
	 * example row 12 under "12". The thumbnail becomes the preview of entries whose rowID matches,
	 * and the adapter is refreshed, or created if missing, after each hit. mDiskLrucache must be
	 * set first, as onResume does.
	 */
	public void getScreenShots(){

		mDBAdapter.open();
		mDBCursor = mDBAdapter.fetchAllConnectionInfo();
		
		while (mDBCursor.moveToNext()) {
			long rowId = mDBCursor.getLong(0);			
			Bitmap bitmap = mDiskLrucache.getBitmap(Long.toString(rowId));
			
			if(bitmap != null && serverList != null){
				for(int i=0; i<serverList.size(); i++){
					ServerInfo info = serverList.get(i);
					if(info.rowID == rowId){					
						info.preview = bitmap;
					}
				}
				
				if(serveradapter == null){
					serveradapter = new ServerListAdapter(getActivity(), serverList);
					setListAdapter(serveradapter);
				}else{
           			serveradapter.notifyDataSetChanged();
				}
			}
		
		}
		mDBAdapter.close();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(prg != null)
			prg.dismiss();
	}

	@Override
	public void onPause() {		
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Closes the last cursor when the view goes away. The add paths read its count, so they
		// share this view's lifetime.
		if(mDBCursor != null )
		{
			mDBCursor.close();
		}		
	}

	/**
	 * Create menu items in the action bar for using the fragment.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater mf) {
		super.onCreateOptionsMenu(menu, mf);


		// Item ids 0, 1 and 3 match the cases of onOptionsItemSelected. Items 0 and 3 carry the
		// intents that method starts.
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_conn_add)
				.setIntent(new Intent(getActivity(), AddConnectionActivity.class));

		menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_conn_delall);

		menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_conn_pref)
				.setIntent(new Intent(getActivity(), NViewerSetupActivity.class));
	}

	/**
	 * Called when an item in the options menu is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);



		switch (item.getItemId()) {
		
		case 0: // 디바이스 추가 (DB)
			// Add goes through the same DVR_MAX check as the add button, against the last cursor's
			// row count.
			if(mDBCursor.getCount()<DVR_MAX){
				startActivityForResult(item.getIntent(), ADD_SERVER);
			}else{
				Toast.makeText(getActivity(), "DVR cannot be added more than 9999",Toast.LENGTH_SHORT).show();
			}
			break;
		case 1: // delete all
			// The delete-all confirmation targets this fragment with DELETE_ALL_DIALOG, which
			// onActivityResult maps to deleteAllServer.
			DialogFragment openf = ConnectListDialogFragment.newInstance(ConnectListDialogFragment.DELETE_ALL_DIALOG);
			openf.setTargetFragment(this, ConnectListDialogFragment.DELETE_ALL_DIALOG);
			openf.show(getFragmentManager(), "dialogAllT");
			break;
		case 3: // Preference 정보
			startActivity(item.getIntent());
			break;
		case 4: // Sequri_info
			startActivityForResult(item.getIntent(), OPEN_LOGIN_SEQURI);
			break;			
			
		default:
			break;
		}
		
		// Returning true for every item marks the selection as consumed here.
		return true;
	}
	
	/**
	 * Opens live view for the entry at position in serverList. It copies the entry into a new
	 * Connection held in conn and registers mHandler with LoginModule. It then posts OPEN_LIVE, so
	 * the connect attempt in openLive runs on a later pass of the message loop rather than inside
	 * the click.
	 */
	private void tryLoginOpenLive(int position){
		
		DBAdapter.getInstance(activity);		
		
		String mac = serverList.get(position).mac;
		int idx = serverList.get(position).idx;
		
		String servername = serverList.get(position).servername;
		String host = serverList.get(position).host;
		int httpport = serverList.get(position).httpport;
		int rtspport = serverList.get(position).rtspport;
		String userId = serverList.get(position).userId;
		String userPw = serverList.get(position).userPw;
		int auto_login = serverList.get(position).auto_login;
		
		String inputMode = serverList.get(position).inputMode;
		long rowID = serverList.get(position).rowID;
		
		String sequriUserId = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));
		
		boolean sequryLogo = serverList.get(position).sequryLogo;
		
		String swversion = serverList.get(position).swver;
		
		// A user id of 1 to 19 characters is written back to the row for this cam index, with the
		// password and auto login, before connecting.
		if(userId.length()>0 && userId.length()<20){
			mDBAdapter.open();
			mDBAdapter.updateConnection_for_sequri("", userId, userPw, auto_login, idx);
			mDBAdapter.close();
		}
		
		conn = new Connection(rowID, servername, 
				host, httpport, rtspport,
				userId, userPw, auto_login, sequryLogo,
				mac, idx, inputMode, serverList.get(position).https,swversion);
		conn.setContractNo(swversion);
		
		if(conn != null) {
			LoginModule.getInstance().setActivity_before_doConnect(getActivity(), mHandler);
		}
		
		
	   	


		// Any progress dialog is dismissed before live view starts.
		progress.dismiss();

		if (null == conn) {
			Message msg = Message.obtain();
			msg.what = SHOW_TOAST;
			msg.obj = activity.getString(R.string.msg_connect_fail);
			mHandler.sendMessage(msg);
		} else {
			// ITX.isFirst is raised before OPEN_LIVE is posted.
			ITX.isFirst = true;

			// live view 실행
			mHandler.sendEmptyMessage(OPEN_LIVE);
		}
	}
	
	/**
	 * Runs from mHandler. It registers the activity and handler again and asks LoginModule to
	 * connect with conn.
	 */
	private void openLive(){

		// 로그인 시도
		LoginModule.getInstance().setActivity_before_doConnect(getActivity(), mHandler);
		LoginModule.getInstance().tryConnect(conn);
	}
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
			case OPEN_LIVE:
				openLive();
				break;

			case SHOW_TOAST:
				String msg = (String) m.obj;
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                break;

    		case LoginModule.CONNECT_SUCCESS: // open live
				// Starts LiveViewActivity with a Connection built from the one in the message and
				// with the app cache path.
				Connection connection = new Connection((Connection) m.obj);

				// start live view
				Intent intent = new Intent(getActivity(), LiveViewActivity.class);
				intent.putExtra("ctxPath", activity.getCacheDir().getPath());
				intent.putExtra("conn", connection);
				startActivity(intent);
				break;
                
                case MODIFY_DB_BY_P2P_GET_SYSTEMINFO:

                                 // conn is replaced before editDVRinfo, so a 401 retry in
                                 // update_deviceListener, which reads conn, repeats the same
                                 // update.
                                 conn = (Connection)m.obj;


                                 editDVRinfo(conn);


                     break;
           		case LoginModule.CONNECT_FAIL:
					
           			conn = (Connection)m.obj;
					// On failure auto login is set to 1 and a retry dialog shows the Connection's
					// id and password. A retry with either value null or empty only shows a toast;
					// otherwise LoginModule connects again.
					conn.setAutoLogin(1);
						LoginFailConfirmDialog retryLogin = new LoginFailConfirmDialog(activity, 
								activity.getString(R.string.failtologintitle), activity.getString(R.string.failtologinmsg),
								conn.getUserId(), conn.getUserPw(), new LoginFailConfirmDialog.RetryLogin() {
					    @Override
					    public void retryLogin() {
					    	if(conn.getUserId() == null || conn.getUserPw() == null	|| conn.getUserId().equals("") || conn.getUserPw().equals("")){
					    		Toast.makeText(activity, activity.getString(R.string.failtoconnect), 0).show();
					    		return;
							}else{
								LoginModule.getInstance().doConnect(conn);
							}
					    }
					    @Override
					    public void failLogin() {
					
					    }
					  });
					retryLogin.show();
				
           			break;

				default:
					break;
			}
		}
	};
	
	/**
	 * Every returning screen or dialog ends here. Delete codes remove rows and account codes clear
	 * serverList, and a LOGIN_SUCCESS result resets prevLoginState so the next onResume fetches
	 * again. The list is then rebuilt from local rows only without a token, or from ITX.serverList
	 * plus local rows with one; the framework calls onResume after this, which rebuilds again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		prefs = activity.getSharedPreferences("PrefName",Activity.MODE_PRIVATE);		
		String authToken = prefs.getString("X-AUTH-TOKEN", "none");
		
		switch (requestCode) {
		// Plain edits need no action here, because the rebuild below rereads the database.
		case ConnectListDialogFragment.ACTIVITY_EDIT:	//  edit
			break;
		case ConnectListDialogFragment.DELETE_DIALOG:	// delete
			deleteServer(selectedId);
			break;
		case ConnectListDialogFragment.DELETE_ALL_DIALOG:	// delete all
			deleteAllServer();
			break;	
		case OPEN_LOGIN_SEQURI:
			if(serverList!=null){
				serverList.clear();
			}
			break;
		case ADD_SERVER_SEQURI:
			//webServer 통해 로그인 후 추가하는 방안.
			if(serverList!=null){
				serverList.clear();
			}
			break;
		case EDIT_SERVER_SEQURI:
			if(serverList!=null){
				serverList.clear();
			}
			break;
		}	
		
		if(resultCode == LOGIN_SUCCESS)
			prevLoginState = false;
		
		//if non login status
		if(authToken.equals("none")){
			serverList.clear();
			getConnectionList();
		}else{
			getSequrinetServerListFromDB();
		}
	}

	/**
	 * Choice 2 deletes the long-pressed row and then rebuilds, from the database when logged out
	 * and from a new device list request when logged in. Other choices do nothing.
	 */
	@Override
	public void onDialogListSelection(int which) {
		if (which == 2) { // delete
			mDBAdapter.open();
			mDBAdapter.deleteConnection(selectedId);
			mDBAdapter.close();
			
			String authToken = prefs.getString("X-AUTH-TOKEN", "none");
			
			//if non login status
			if(authToken.equals("none")){
				getConnectionList();
			}else{
				getSequrinetServerList();
			}
		}

	}


	/**
	 * Deletes one local row without rebuilding, because onActivityResult rebuilds after calling
	 * it.
	 */
	private void deleteServer(long id) {
		mDBAdapter.open();
		mDBAdapter.deleteConnection(id);
		mDBAdapter.close();	
				
		String authToken = prefs.getString("X-AUTH-TOKEN", "none");		
	}

	/**
	 * Removes every stored row, account rows included, then rebuilds. When logged in, the refresh
	 * reply inserts rows again for the account's cam indexes.
	 */
	private void deleteAllServer() {
		mDBAdapter.open();
		mDBAdapter.deleteAllConnection();
		mDBAdapter.close();
		
		String authToken = prefs.getString("X-AUTH-TOKEN", "none");
		
		//if non login status
		if(authToken.equals("none")){
			getConnectionList();
		}else{
			getSequrinetServerList();
		}
	}

	private void insertTestServer() {
		mDBAdapter.open();
		mDBAdapter.insertTestData();
		mDBAdapter.close();
	}
	
	/**
	 * Sends the Connection's name, MAC, host, cam index and ports, with camInfoIdx fixed at 1, as
	 * a PUT to "/service/ucg/info". It then writes the same values and the credentials to the
	 * local row for that cam index at once, without waiting for the reply. A JSON error while
	 * filling the body is only logged, and the request is still sent.
	 */
	private void editDVRinfo(final Connection connInfo){
		
		SharedPreferences prefs = activity.getSharedPreferences("PrefName",Activity.MODE_PRIVATE);		
		String authToken = prefs.getString("X-AUTH-TOKEN", "");
		
				JSONObject data = new JSONObject();
				try {
					data.put("camName", connInfo.getDvrServerName());
					data.put("camMacAddress", connInfo.getMac());
					data.put("camInfoIdx", 1);
					data.put("url", connInfo.getHost());
					data.put("camIdx", connInfo.getSequrinetCamIdx());
					data.put("httpPort", connInfo.getHttpPort());
					data.put("rtspPort",connInfo.getRtspPort());

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				IpexApiRequest request = new IpexApiRequest(Method.PUT, "/service/ucg/info", data, update_deviceListener, update_deviceErrorListener);
				try {
					Map<String,String> headers = request.getHeaders();
					headers.put("X-AUTH-TOKEN", authToken);
					request.setHeaders(headers);
					
				} catch (AuthFailureError e) {		
					e.printStackTrace();
				}
				
				requestQueue.add(request);
				
				String userId = ITX.DecryptBynaryToString(prefs.getString("SequriID", ""));

				mDBAdapter.open();
				mDBAdapter.updateConnection_SequrinetIdx(connInfo.getDvrServerName(), connInfo.getHost(), 
						connInfo.getHttpPort(), connInfo.getRtspPort(), connInfo.getUserId(), 
						connInfo.getUserPw(), connInfo.getAutoLogin(), connInfo.getMac(), userId, connInfo.getSequrinetCamIdx());
				mDBAdapter.close();
	}
		
	private Response.ErrorListener update_deviceErrorListener = new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError arg0) {
		}
	};

	/**
	 * Only 401 is acted on: after a new login the update is repeated with conn, and a failed login
	 * shows a logout dialog. A reply without a readable code leaves status at 0 and does nothing;
	 * the local row was already updated.
	 */
	private Response.Listener<JSONObject> update_deviceListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject obj) {
			int status = 0;
			try {
				status = obj.getInt("code");
			} catch (Exception e) {
			}
				
			if (status == 200) {

			} else if (status == 401) {//토큰이 유효하지 않을때;	
				
				new SequrinetLoginModule(activity,new SequrinetLoginModule.AfterLogin() {
					@Override
					public void funcAfterLogin() {
						editDVRinfo(conn);
					}
					
					@Override
					public void failToLogin() {
						new AlertDialog.Builder(activity)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(getString(R.string.logout))
						.setMessage(getString(R.string.logoutnetworkerror))
						.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
								
							}
						}).create().show();

					}
				}).sequrinetLogin();
								
			}
		}
	};

	/**
	 * The cover dialog shows unless the "showSequriCover" preference has been set false; a missing
	 * value counts as true.
	 */
	private void showSequrinetInfoDialog(){
		SharedPreferences prefs = activity.getSharedPreferences("PrefName",Activity.MODE_PRIVATE);		
		boolean sequriAutologin = prefs.getBoolean("showSequriCover", true);
		
		if(sequriAutologin){
		
			SequrinetCoverDialog osd = new SequrinetCoverDialog(activity);
			osd.show();
		}
	}

        /**
         * Finds the entry whose rowID equals selectedId. An account entry, while a token is
         * stored, gets a confirmation dialog that removes its cam index from ITX.serverList and
         * sends a DELETE to "/service/ucg/info/" plus the index; delServerListListener then
         * removes the local row. Other entries go through ConnectListDialogFragment, whose answer
         * arrives through onDialogListSelection or onActivityResult.
         */
        private void deleteDVRServer(final long selectedId) {
          final String authToken = prefs.getString("X-AUTH-TOKEN", "none");
       int index = 0;
       while(index<serverList.size() && serverList.get(index).rowID !=selectedId){
		index++;
       }
        if(serverList.get(index).sequryLogo && !authToken.equals("none")){

         AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
	 dlg.setIcon(R.drawable.alert_dialog_icon)
		.setTitle(R.string.confirm_conn_delete)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {

                          // The cam index is saved in sequrinetCamIdx because
                          // delServerListListener needs it once the reply arrives.
                          for(int i=0;i<serverList.size(); i++){
			    if(serverList.get(i).rowID ==selectedId){
			          sequrinetCamIdx = serverList.get(i).idx;
				for(int j=0;j<ITX.serverList.size();j++){
					if(sequrinetCamIdx==ITX.serverList.get(j).idx){
						ITX.serverList.remove(j);
				}
			}
		}

	}

		        JSONObject data = new JSONObject();
		        IpexApiRequest request = new IpexApiRequest(Method.DELETE, "/service/ucg/info/"+sequrinetCamIdx, data, delServerListListener, delServerListErrorListener);
		        try {
		                Map<String,String> headers = request.getHeaders();
		                headers.put("X-AUTH-TOKEN", authToken);
		                request.setHeaders(headers);
		       			 } catch (AuthFailureError e) {

		                    e.printStackTrace();
		                   }
		        requestQueue.add(request);
		   }
		})
			.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {


			// Cancel only closes the dialog; nothing has been removed at that point.
			dialog.cancel();
		    }
		});

		dlg.create().show();

	}else{
            DialogFragment dialogf = ConnectListDialogFragment.newInstance(ConnectListDialogFragment.DELETE_DIALOG);
            dialogf.setTargetFragment(this, ConnectListDialogFragment.DELETE_DIALOG);
            dialogf.show(getFragmentManager(), "dialogT");

        	}
}

     /**
      * Network failures of the delete request only show a toast.
      */
     private Response.ErrorListener delServerListErrorListener = new Response.ErrorListener() {
            @Override
                public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
        };

     /**
      * On 200 the local row with the saved cam index is deleted and the list is shown again from
      * ITX.serverList plus local rows. On 401 a new login repeats deleteDVRServer, which shows the
      * confirmation again. Other codes map to the same toasts as in ReqServerListListener.
      */
     private Response.Listener<JSONObject> delServerListListener = new Response.Listener<JSONObject>() {
          @Override
               public void onResponse(JSONObject response) {
               try {

         int status = response.getInt("code");

       if(status == 200){

     mDBAdapter.open();
       mDBAdapter.deleteConnection_SequrinetIdx(sequrinetCamIdx);
     mDBAdapter.close();

     serverList.clear();

     getSequrinetServerListFromDB();

     Toast.makeText(activity, "ServerList delete success", Toast.LENGTH_SHORT).show();

     }else if(status == 401){

       new SequrinetLoginModule(activity,new SequrinetLoginModule.AfterLogin() {
	 @Override
	  public void funcAfterLogin() {
                	deleteDVRServer(selectedId);
               }

         @Override
                  public void failToLogin() {
            new AlertDialog.Builder(activity)
		 .setIcon(R.drawable.alert_dialog_icon)
	       .setTitle(getString(R.string.logout))
	       .setMessage(getString(R.string.logoutnetworkerror))
	       .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
		}
		}).create().show();
		  getConnectionList();
                }
             }).sequrinetLogin();


     }else if(status == 400){
	 Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
  }else if(status == 500){
	 Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
  }else if(status == 501){
	Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
  }else{
        Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        		}
      } catch (JSONException e) {
        e.printStackTrace();
           }
      }
   };

	
	/**
	 * Logs in first, then opens the account add screen with the QR query parameters "id", "ddns",
	 * "p1" and "p2" passed as the mac, url, httpport and rtspport strings. The launch intent's
	 * data is cleared before the screen opens, so the next onResume does not start this again. If
	 * login fails, only local rows are listed.
	 */
	private void serverAddByQRCode(Uri uri){
		qrcodeInfo = uri;
		
		SequrinetLoginModule sequrinetLogin = new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {




			@Override
			public void funcAfterLogin() {

				Intent intent = new Intent(activity, AddConnectionForSequrinet.class);
    			intent.putExtra("funcNum", ADD_SERVER_BY_QRCODE);
    			intent.putExtra("mac", qrcodeInfo.getQueryParameter("id"));
    			intent.putExtra("url", qrcodeInfo.getQueryParameter("ddns"));
    			intent.putExtra("httpport", qrcodeInfo.getQueryParameter("p1"));
    			intent.putExtra("rtspport", qrcodeInfo.getQueryParameter("p2"));
    			
    			//QRCode 로 접근 했다는 정보 삭제하기.
    			activity.getIntent().setData(null);
    			startActivityForResult(intent, ADD_SERVER_BY_QRCODE);
			}

			@Override
			public void failToLogin() {
				getConnectionList();
			}
		});
		
		sequrinetLogin.sequrinetLogin();
	}
}

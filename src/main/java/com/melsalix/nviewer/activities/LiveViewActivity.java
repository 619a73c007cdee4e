/*
 * Live view screen for a networked video recorder. It lays out the video surfaces and control
 * panels, starts live RTSP playback through the inherited stream objects (mRtspTask, mDecoder,
 * mVideoView, audio), switches between 1, 4, 9 and 16-channel layouts, and sends PTZ, focus,
 * preset and alarm-out commands as HTTP requests on a shared Volley queue. initControlItems must
 * run before onResume, because onResume and initTouchEvent use views it finds (hdOnOff, focusAuto,
 * focusDefault). A timer started in onResume polls the live status every five seconds, and
 * liveStatusAlarmHandler turns each reply into button colours and visibility. Shared state lives
 * in static ITX fields (current channel, view count, permissions) and in the response gates
 * ptzResponseFlag and alarmResponseFlag.
 */
package com.melsalix.nviewer.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.httpapi.proc.NfApiAlarmRequest;
import com.melsalix.httpapi.proc.NfApiCameraNameRequest;
import com.melsalix.httpapi.proc.NfApiFocusRequest;
import com.melsalix.httpapi.proc.NfApiPtzRequest;
import com.melsalix.httpapi.proc.NfApiStringRequest;
import com.melsalix.httpapi.proc.NfApiSystemInfoRequest;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.AudioBackChannel;
import com.melsalix.nviewer.activities.util.CheckPermissionDialog;
import com.melsalix.nviewer.activities.util.DiskLruImageCache;
import com.melsalix.nviewer.activities.util.JoystickView;
import com.melsalix.nviewer.view.PTZHelpDialog;
import com.melsalix.stream.ITXRTSPTask.CannotTransitStateException;
import com.melsalix.stream.SendRequestMsg;
import com.melsalix.utils.CovertConfigure;
import com.melsalix.videoview.DewarpGlSurfaceView;
import com.melsalix.videoview.OnImageSaveListener;
import com.melsalix.videoview.VideoPlayView;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live-mode subclass of the shared video play activity. It drives inherited fields such as conn
 * (connection settings), mRtspTask, mDecoder, mVideoView, progressbar and tNoPermission rather
 * than creating them itself.
 */
public class LiveViewActivity extends VideoPlayBaseActivity implements GestureDetector.OnGestureListener{
	
	/**
	 * Request codes passed to startActivityForResult when the log and timeline search screens are
	 * opened. onActivityResult here checks only the result code, never the request code.
	 */
	public static final int SEARCH_BY_TIMELINE_ACTIVITY = 5001;
	public static final int SEARCH_BY_LOG_ACTIVITY = 5001;
	public static final int PLAYBACK_FOR_RESULT = 3009;
	/**
	 * Result code a child activity can return to make onActivityResult close this live view as
	 * well.
	 */
	public static final int RTSP_DISCONNECT_BY_RELAY = 5011;
	
	/**
	 * Set just before a store-preset request is queued and cleared by ptzListener once it has
	 * shown the "preset set" toast. Because it is static, the value outlives this activity
	 * instance.
	 */
	private static boolean PTZ_PRESET_SET_FLAG;
	
	/** play mode : 1 (LIVE), 0 (PLAYBACK) **/
	protected final int playMode = 1;
	
	/** Cont PTZ Status **/
	private final int CONT_PTZ_STOP = 14;
	/**
	 * Preset command codes passed to setPtzParams together with the chosen preset number; only SET
	 * and GOTO are sent from the preset buttons.
	 */
	private final int PTZ_CMD_SET_PRESET = 15;
	private final int PTZ_CMD_CLEAR_PRESET = 16;
	private final int PTZ_CMD_GOTO_PRESET = 17;
	/**
	 * Command codes for continuous moves sent by the joystick and the press-and-hold zoom, iris
	 * and focus buttons. CONT_PTZ_STOP doubles as the idle value of contPtzMode, so a comparison
	 * against it tells whether a move is running.
	 */
	private final int CONT_PTZ_UP = 26;
	private final int CONT_PTZ_DOWN = 27;
	private final int CONT_PTZ_LEFT = 24;
	private final int CONT_PTZ_RIGHT = 25;
	private final int CONT_PTZ_LEFTUP = 30;
	private final int CONT_PTZ_LEFTDOWN = 31;
	private final int CONT_PTZ_ZOOMIN = 29;
	private final int CONT_PTZ_ZOOMOUT = 28;
	private final int CONT_PTZ_RIGHTUP = 32;
	private final int CONT_PTZ_RIGHTDOWN = 33;
	private final int CONT_PTZ_IRIS_OPEN = 34;
	private final int CONT_PTZ_IRIS_CLOSE = 35;
	private final int CONT_PTZ_FOCUS_FAR = 37;
	private final int CONT_PTZ_FOCUS_NEAR = 36;
	
	/** 권한 요청 코드 **/
	private final int WRITE_EXTERNAL_STORAGE = 1002;
	/**
	 * Permission request codes. onRequestPermissionsResult acts only on WRITE_EXTERNAL_STORAGE,
	 * repeating the capture; after the microphone permission is granted the user has to tap the
	 * mic button again.
	 */
	private final int RECORD_AUDIO = 1003;
	
	/** 마이크 오디오 백채널 **/
    AudioBackChannel audioBackChannel = new AudioBackChannel();
    
    
	/** 버튼 **/
	View btnBack, btnCapture, btnPtz, btn1ch, btn4ch, btn9ch, btn16ch, btnCaptureLive, mSetup, mDisconnect, mLogview, mSearch, mAiEvent;					// 이전 버튼, 캡쳐 버튼, ptz 버튼
	/**
	 * Scratch reference reused while the alarm-out buttons are looked up and recoloured; it ends
	 * up pointing at the last button touched.
	 */
	Button alarmch = null;
	View title, title_btn_help_ptz;															// 채널 정보, Help ptz
	View liveViewController, liveViewPtzController;						// live view controller, live view ptz controller
	
	Button audiobtn, alarmbtn, presetList, preset_set, preset_go, fisheyeOnBtn , fishSetupPosBtn;	// audio, alarm, preset button menu
	View preset_scroll;
	ImageView hdOnOff, btn_zoom_on, btn_zoom_off, micbtn;
	

	/**
	 * Screen size in pixels, read on every resume; it bounds where the P2P warning label may be
	 * dragged.
	 */
	int screenWidth, screenHeight, TitleBarHeight;
	
	Activity activity;

	// resource id definitions
	private int resId;

	
	/** PTZ  request/response variable **/	
	NfApiPtzRequest ptzRequest;
	NfApiFocusRequest focusRequest;
	NfApiAlarmRequest alarmRequest;
	private NfApiSystemInfoRequest request;
	
	View ctrlUp, ctrlLeft, ctrlCenter, ctrlRight, ctrlDown;	// PTZ controller Button
	View zoomIn, zoomOut, irisOpen, irisClose, focusFar, focusNear;
	View zoomIn_con, zoomOut_con, irisOpen_con, irisClose_con, focusFar_con, focusNear_con;
	View focusAuto, focusDefault;
	ArrayAdapter<CharSequence> adapterSpnPositionStepItem;	// drop down item adapter
	/**
	 * Channel index sent with the alarm-out request. Alarm output i maps to i-1 when
	 * ITX.infoAlarmAoutCam is 0 and to i+15 otherwise, so output 1 becomes 0 or 16.
	 */
	int requestChannel;										// request channel
	/**
	 * Step size for the step PTZ commands, kept between 1 and 10 by the up and down step buttons;
	 * the spinner listener sets it to position + 1.
	 */
	int positionStep = 1;	
	
	/**
	 * Model number and firmware fields taken from swver by checkedAlarmSupportHandler. While both
	 * are empty, liveStatusAlarmHandler matches neither the length-1 nor the length-2-or-more
	 * branch, so the alarm and mic buttons stay as initControlItems left them (hidden).
	 */
	String modelNum = "", fwver="";
	/**
	 * ptzResponseFlag lets only one step PTZ or focus request be in flight. Each step click clears
	 * it, and it opens again in ptzListener, focusListener, ptzRetryErrorListener, or when a retry
	 * request cannot be built.
	 */
	boolean ptzResponseFlag = true, alarmResponseFlag = true;

	/**
	 * micFlag mirrors whether the audio back channel is recording, so every path that leaves the
	 * screen can stop it first. mActivityFinish is set once on disconnect; it stops the status
	 * timer task from queuing more requests and makes further disconnect touches do nothing.
	 */
	boolean micFlag = false, mActivityFinish = false;
	
	// 최초의 좌표값을 저장하기 위한 변수
	float pointX=0, pointY=0;
	
	// 마지막 라이브 상태 응답
	String liveResponse;
	
	/**
	 * Both are taken from RequestManager in onResume. Every click and touch handler adds to
	 * mRequestQueue, so they depend on onResume having run.
	 */
	protected RequestQueue mRequestQueue;
    protected RequestManager mRequestManager;

	/** Live view timer 실시간 감지**/
	private Timer mLiveStatusTimer = null;
	
	/**
	 * Maps a zero-based spinner position to a step size, so position 0 selects step 1 and position
	 * 9 selects step 10.
	 */
	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		  public void onItemSelected(AdapterView<?> parent,
		        View view, int pos, long id) {
		  		positionStep = pos+1;
		  }
		  
		  public void onNothingSelected(AdapterView<?> parent) {
		      // Do nothing.
		  }
	};

	/**
	 * Shared result callback for snapshots. The capture paths also call it directly with false,
	 * and a null result, when imageSave reports that it could not start.
	 */
	OnImageSaveListener imageSaveListener = new OnImageSaveListener(){

		@Override
		public void onImageSaveProc(boolean isSuccess, Object result) {
			String msgSave = "";
			if(isSuccess)
				msgSave = "Snapshot Save Success as " + result;
			else
				msgSave = "Snapshot Save Fail";
			Toast.makeText(LiveViewActivity.this, msgSave,Toast.LENGTH_SHORT).show();			
		}
		
	};
	
	/** 1ch, 4ch, 9ch, 16ch Click Listener **/
	OnClickListener itemClickListener = new OnClickListener() {
		
		// One dispatcher for the layout buttons, PTZ entry and exit, capture, setup, disconnect
		// and the step PTZ and focus buttons, chosen by view id.
		public void onClick(View v){
			
			// 로딩중 애니메이션 실행중일 시 선택되지 않도록 구현
			if(progressbar.isShown()){
				return;
			}
			
			if ( v.getId() == R.id.live_view_ptz) { 
				
				// When both ptzMan and ptzUsr are 2, any login may open the PTZ panel. Otherwise
				// MANAGER needs ptzMan 1, USER needs ptzUsr 1, and VIEWER or any other group is
				// let in without a check.
				if (ITX.ptzMan == 2 && ITX.ptzUsr == 2) {
					isPtzMode = true;
					setVisibilityLiveViewControll(View.GONE);
					liveViewPtzController.setVisibility(View.VISIBLE);
					liveViewPtzController.setSelected(true);
				} else {
					switch (ITX.loginGroup) {
						case "MANAGER":
							if(ITX.ptzMan == 1){
								isPtzMode = true;
								setVisibilityLiveViewControll(View.GONE);
								liveViewPtzController.setVisibility(View.VISIBLE);
								liveViewPtzController.setSelected(true);
							}else{
								tNoPermission.show();
							}
							break;
						case "USER":
							if(ITX.ptzUsr == 1){
								isPtzMode = true;
								setVisibilityLiveViewControll(View.GONE);
								liveViewPtzController.setVisibility(View.VISIBLE);
								liveViewPtzController.setSelected(true);
							}else{
								tNoPermission.show();
							}
							break;
						case "VIEWER":
						default:
							isPtzMode = true;
							setVisibilityLiveViewControll(View.GONE);
							liveViewPtzController.setVisibility(View.VISIBLE);
							liveViewPtzController.setSelected(true);
							break;
					}
				}
				
			}else if(v.getId() == R.id.live_view_1ch ){
				
				// The PTZ button is shown only when the "full" string resource equals "full";
				// builds whose resource differs keep it hidden.
				if(getString(R.string.full).equals("full")){
					btnPtz.setVisibility(View.VISIBLE);
				}
				if(ITX.usableHD)
					hdOnOff.setVisibility(View.VISIBLE);
				btn_zoom_on.setVisibility(View.VISIBLE);
				
				btnCaptureLive.setVisibility(View.VISIBLE);
				
				// 1ch View 초기설정
				if(ITX.current_view_cnt == 9){
					ITX.current_view_channel = ((ITX.current_view_channel-1)/ 9 * 9 ) + 1;
				}else{
					ITX.current_view_channel = ((ITX.current_view_channel-1)/ 4 * 4) + 1;
				}
				ITX.current_view_cnt = 1;
				mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
				changeIconOn(ITX.current_view_cnt); // change icon
				// Each layout sets its own ITX.maxFrame (15 here, 3 for 4-view, 0 for 9 and
				// 16-view). The channel mask is computed after the view count and first channel
				// have been updated.
				ITX.maxFrame = 15;
				mRtspTask.setChMask(setChannelMask());
				
				// HD 모드 설정
				if(SendRequestMsg.HD.equals("1")){
					play1stStream(true);
				}
				else{
					play1stStream(false);
					changeIframeOnly(false);
				}
				
				// ITX Task play
				try {
					// Restarts playback so the new mask and stream take effect. A
					// CannotTransitStateException is only printed, leaving the old stream running.
					mRtspTask.play();
				} catch (CannotTransitStateException e) {
					e.printStackTrace();
				}
				
			}else if(v.getId() == R.id.live_view_4ch ){
				
				if(getString(R.string.full).equals("full")){
					btnPtz.setVisibility(View.INVISIBLE);
				}
				
				hdOnOff.setVisibility(View.GONE);
				btn_zoom_on.setVisibility(View.GONE);
				btnCaptureLive.setVisibility(View.GONE);
				
				if(bIsFisheyeCam){
					fisheyeOnBtn.setVisibility(View.GONE);
					fishSetupPosBtn.setVisibility(View.GONE);
				}
				
				if(ITX.current_view_cnt == 9){
					ITX.current_view_channel = ((ITX.current_view_channel-1)/ 9 * 9 ) + 1;
				}else{
					ITX.current_view_channel = ((ITX.current_view_channel-1)/ 4 * 4) + 1;
				}
				ITX.current_view_cnt = 4;
				mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
				changeIconOn(ITX.current_view_cnt); // change icon	
				ITX.maxFrame = 3;
				mRtspTask.setChMask(setChannelMask());
				
				// infoSwver becomes the fourth dot-separated field of ITX.swver; for "a.b.c.58" it
				// is "58". It stays empty when swver is null.
				String infoSwver="";
				if(ITX.swver != null)
					infoSwver = ITX.swver.split("\\.")[3];
				
				// Connection type 4 and type 2 get full frames. Type 3 gets I-frames only unless
				// the fourth swver field is "58" or "58A". Any other type keeps the current
				// I-frame setting.
				if (ITX.eNT_Network_Connection == 4) {
					changeIframeOnly(false);
				}
				else {
					switch(ITX.eNT_Network_Connection) {
						case 2:
							changeIframeOnly(false);
							break;
						case 3:
							if(infoSwver.equals("58") || infoSwver.equals("58A"))
								changeIframeOnly(false);
							else
								changeIframeOnly(true);
							break;
						default:
					}
				}
				
				play1stStream(false);

				// ITX Task play
				try {
					mRtspTask.play();
				} catch (CannotTransitStateException e) {
					e.printStackTrace();
				}
			}else if(v.getId() == R.id.live_view_9ch ){
				
				btnPtz.setVisibility(View.INVISIBLE);
				hdOnOff.setVisibility(View.GONE);
				btn_zoom_on.setVisibility(View.GONE);
				btnCaptureLive.setVisibility(View.GONE);
				if(bIsFisheyeCam){
					fisheyeOnBtn.setVisibility(View.GONE);
					fishSetupPosBtn.setVisibility(View.GONE);
				}
				
				ITX.current_view_cnt = 9;
				mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
				changeIconOn(ITX.current_view_cnt); // change icon
				// 9-view and 16-view always restart from channel 1 and request I-frames only.
				ITX.current_view_channel = 1;
				ITX.maxFrame = 0;
				mRtspTask.setChMask(setChannelMask());	
				
				changeIframeOnly(true);
				
				play1stStream(false);

				// ITX Task play
				try {
					mRtspTask.play();
				} catch (CannotTransitStateException e) {
					e.printStackTrace();
				}
				
			}else if( v.getId() == R.id.live_view_16ch ){
				
				btnPtz.setVisibility(View.INVISIBLE);
				hdOnOff.setVisibility(View.GONE);
				btn_zoom_on.setVisibility(View.GONE);
				btnCaptureLive.setVisibility(View.GONE);
				if(bIsFisheyeCam){
					fisheyeOnBtn.setVisibility(View.GONE);
					fishSetupPosBtn.setVisibility(View.GONE);
				}
				
				ITX.current_view_cnt = 16;
				mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
				changeIconOn(ITX.current_view_cnt); // change icon
				ITX.current_view_channel = 1;
				ITX.maxFrame = 0;
				mRtspTask.setChMask(setChannelMask());	
				
				changeIframeOnly(true);
				
				play1stStream(false);
				
				// ITX Task play
				try {
					mRtspTask.play();
				} catch (CannotTransitStateException e) {
					e.printStackTrace();
				}
				
			}else if(v.getId() == R.id.live_view_disconnect){
				//Mic On일때 Off
				if(micFlag){
					audioBackChannel.stopRecording();
					micFlag = false;
				}
				
				onPause();
				onBackPressed();
			}else if(v.getId() == R.id.live_view_setup){
				// Setup needs authority level 4. chkPause is set before doTearDown so the
				// inherited code can tell that the stream was stopped on purpose for another
				// screen.
				if (nfAuthChecker.hasAuthority(4)) {
					//Mic On일때 Off
					if(micFlag){
						audioBackChannel.stopRecording();
						micFlag = false;
					}
					
					chkPause = 1;
					doTearDown();
					
					Intent intent = new Intent();
					intent.setClass(getBaseContext(), DVRSetupActivity.class);
					intent.putExtra("conn", conn);
					startActivity(intent);
				} else {
					if (!tNoPermission.getView().isShown()) {
						tNoPermission.show();
					}
				}

			}else if( v.getId() == R.id.title_btn_back ) {
				// 이전 버튼 clicks
				isPtzMode = false;
				setVisibilityLiveViewControll(View.VISIBLE);
				liveViewPtzController.setVisibility(View.GONE);

			} else if( v.getId() == R.id.title_btn_capture || v.getId() == R.id.title_btn_capture_live ){
				// Covert channels are not captured; a "no data" toast appears instead.
				if (CovertConfigure.getCovert(ITX.current_view_channel-1)) {
					Toast.makeText(getBaseContext(), getString(R.string.rtsp_no_data), Toast.LENGTH_LONG).show();
				} else {
					// check api version
					if (Build.VERSION.SDK_INT > 22) {
						// check permission
						int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
							// Show an explanation to the user before requesting the permission.
							String title = getString(R.string.storage_permission_title);
							String message = getString(R.string.storage_permission_msg);

							new CheckPermissionDialog(context, WRITE_EXTERNAL_STORAGE, title, message, new CheckPermissionDialog.TryCheckPermission() {
								@Override
								public void proceed() {
									ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
								}

								@Override
								public void back() {

								}
							}).show();
						} else {
							// Channel numbers are one-based in ITX and zero-based for the drawer,
							// hence the -1.
							if (!mVideoView.getDrawer().imageSave(ITX.current_view_channel-1,getBaseContext(), imageSaveListener)){
								imageSaveListener.onImageSaveProc(false,null);
							}
						}
					} else {
						if (!mVideoView.getDrawer().imageSave(ITX.current_view_channel-1,getBaseContext(), imageSaveListener)){
							imageSaveListener.onImageSaveProc(false,null);
						}
					}
				}
			}else if( v.getId() == R.id.controller_up ){
				// controller up 
				if(ptzResponseFlag){
					ptzRequest.setPtz(ITX.current_view_channel-1, 2, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}else if( v.getId() == R.id.controller_left ){
				// controller left
				if(ptzResponseFlag){
					ptzRequest.setPtz(ITX.current_view_channel-1, 0, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}else if( v.getId() == R.id.controller_right ){
				// controller right
				if(ptzResponseFlag){
					ptzRequest.setPtz(ITX.current_view_channel-1, 1, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}else if( v.getId() == R.id.controller_down ){
				// controller down
				if(ptzResponseFlag){
					ptzRequest.setPtz(ITX.current_view_channel-1, 3, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}else if( v.getId() == R.id.zoom_in ){
				// zoom in
				if(ptzResponseFlag){
					ptzRequest.setPtz(ITX.current_view_channel-1, 5, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
				
			}else if( v.getId() == R.id.zoom_out ){
				// zoom out 
				if(ptzResponseFlag){
					ptzRequest.setPtz(ITX.current_view_channel-1, 4, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}
			}else if( v.getId() == R.id.iris_open ){
				// iris open  
				if(ptzResponseFlag){
					ptzRequest.setPtz(ITX.current_view_channel-1, 10, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}	
			}else if( v.getId() == R.id.iris_close ){
				// iris close  
				if(ptzResponseFlag){
					ptzRequest.setPtz(ITX.current_view_channel-1, 11, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}	
			}else if( v.getId() == R.id.focus_far ){
				// focus far 
				if(ptzResponseFlag){
					ptzRequest.setPtz(ITX.current_view_channel-1, 13, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}	
			}else if( v.getId() == R.id.focus_near ){
				// focus near 
				if(ptzResponseFlag){
					ptzRequest.setPtz(ITX.current_view_channel-1, 12, positionStep, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					ptzResponseFlag = false;
				}	
			}else if( v.getId() == R.id.focus_auto ){
				// focus auto 
				if(ptzResponseFlag){
					// Focus one-push and focus-home go through focusRequest but share the PTZ
					// gate, so a focus command and a step PTZ command cannot overlap.
					focusRequest.setChannel(ITX.current_view_channel-1);
					focusRequest.setCmd("image_focus_one_push");
					mRequestQueue.add(focusRequest);
					ptzResponseFlag = false;
				}	
			}else if( v.getId() == R.id.focus_default ){
				// focus default 
				if(ptzResponseFlag){
					focusRequest.setChannel(ITX.current_view_channel-1);
					focusRequest.setCmd("image_focus_home");
					mRequestQueue.add(focusRequest);
					ptzResponseFlag = false;
				}	
			}

		}
	};
	
	/** Live view PTZ preset 동작 제어 **/
	OnClickListener presetItemClickListener = new OnClickListener() {

		@SuppressLint("SetTextI18n")
		public void onClick(View v) {

			// Toggles the preset list. ITX.ptz_list holds whether it is open, and the list button
			// background follows it.
			if ( v.getId() == R.id.preset_list ) {

				presetList = (Button)findViewById(R.id.preset_list);
				preset_scroll = findViewById(R.id.preset_scrollview);

				if(ITX.ptz_list) {
					presetList.setBackgroundResource(R.drawable.live_view_quality_non_off);
					ITX.ptz_list = false;
					preset_scroll.setVisibility(View.GONE);
				} else {
					presetList.setBackgroundResource(R.drawable.live_view_quality_non_on);
					ITX.ptz_list = true;
					preset_scroll.setVisibility(View.VISIBLE);
				}
			} else if ( v.getId() == R.id.preset_set ) {

				// Preset number 0 means nothing has been chosen, so set and go show a toast
				// instead of sending.
				if(ITX.current_ptz_preset_num == 0) {
					Toast.makeText(context, getResources().getString(R.string.ptz_preset_set_null), Toast.LENGTH_SHORT).show();
				}else {
					if (ptzRequest != null) {
						// Stores the selected preset; the static flag makes the success listener
						// announce it with a toast.
						ptzRequest.setPtzParams(ITX.current_view_channel-1, PTZ_CMD_SET_PRESET, String.valueOf(ITX.current_ptz_preset_num), "0");
						PTZ_PRESET_SET_FLAG = true;
						mRequestQueue.add(ptzRequest);
					}
				}

			} else if ( v.getId() == R.id.preset_go ) {
				if( ITX.current_ptz_preset_num == 0 ) {
					Toast.makeText(context, getResources().getString(R.string.ptz_preset_set_null), Toast.LENGTH_SHORT).show();
				} else {
					if (ptzRequest != null) {
						ptzRequest.setPtzParams(ITX.current_view_channel-1, PTZ_CMD_GOTO_PRESET, String.valueOf(ITX.current_ptz_preset_num), "0");
						mRequestQueue.add(ptzRequest);
					}
				}
			} else {

				// Any other view is one of the preset buttons made in initControlItems, whose id
				// equals its preset number (0–255). Choosing one closes the list and labels the
				// list button, for example "PRESET 12"; id 0 clears the choice back to "PRESET".
				ITX.current_ptz_preset_num = v.getId();

				presetList = (Button)findViewById(R.id.preset_list);
				presetList.setBackgroundResource(R.drawable.live_view_quality_non_off);

				ITX.ptz_list = false;
				preset_scroll.setVisibility(View.GONE);

				if(ITX.current_ptz_preset_num == 0) {
					presetList.setText("PRESET");
				} else {
					presetList.setText("PRESET " + ITX.current_ptz_preset_num);
				}

			}

		}
	};
	
	/** Alarm ALarm Out Channel 동작 제어 **/
	OnClickListener alarmItemClickListener = new OnClickListener() {

		public void onClick(View v) {

			// Searches alarmch1 … alarmchN, where N is ITX.infoAlarmAoutDVR, for the button whose
			// resource id matches the clicked view.
			for(int i=1; i < ITX.infoAlarmAoutDVR+1; i++){
				
				resId = getResources().getIdentifier("alarmch"+i, "id", getPackageName());
				
				if(v.getId() == resId){
					
						ITX.current_alarm_channel = i;
					
						if(ITX.infoAlarmAoutCam==0){
							requestChannel = i-1;
							alarmRequest.setAlarmParams(requestChannel);
							mRequestQueue.add(alarmRequest);
						}else{
							requestChannel = i+15;
							alarmRequest.setAlarmParams(requestChannel);
							mRequestQueue.add(alarmRequest);
						}	
						
						// 실시간 라이브 상태 정보를 가져와 버튼에 실시간으로 반영한다.
						requestLiveStatusData(liveStatusListener,requestErrorLiveStatusData);
						liveStatusAlarmHandler(liveResponse);
						
						// An entry of "1" in actAlarmOutDVR marks an active output and gets the
						// highlight colour; any other digit gets the normal colour.
						if(Integer.parseInt(ITX.actAlarmOutDVR[i-1]) == 1){
							// 선택시 강조 색상으로 변경
							((Button)v).setTextColor(Color.rgb(17,145,226));
						}else{
							// 선택 해재시 기본 색상으로 변경.
							((Button)v).setTextColor(Color.rgb(63,70,80));
						}
						
				}
			}			
			
		}
		
	};	

	/** Audio 채널 동작 제어 **/
	OnClickListener audioItemClickListener = new OnClickListener() {

		@SuppressLint("SetTextI18n")
		public void onClick(View v) {

			// First resets all 17 audio buttons to the normal colour, then acts on the clicked
			// one. audioch0 turns audio off; audiochN selects channel N, starts playback if
			// needed, updates the audio channel mask and restarts the task.
			int id = v.getId();
			int resId = 0;
			Button audiobtn = (Button)findViewById(R.id.audiobtn);

			// Requires ids audioch0 to audioch16 to exist in the layout; a missing one gives a
			// null button and the colour call fails.
			for(int i=0; i < 17; i++){

				resId = getResources().getIdentifier("audioch"+i, "id", getPackageName());

				Button audioItem = ((Button)findViewById(resId));
				audioItem.setTextColor(Color.rgb(63,70,80));
			}			

			for(int i=0; i < 17; i++){

				resId = getResources().getIdentifier("audioch"+i, "id", getPackageName());

				if( i == 0 && resId == id ){
					audio.pauseAudio();
	    			audiobtn.setText("AUDIO\nOFF");
	    			audiobtn.invalidate();
				}else if( id == resId ){
					// The label shows the chosen channel, for example "AUDIO\n3CH" for audioch3.
					ITX.current_audio_channel = i;
					audiobtn.setText("AUDIO\n"+ITX.current_audio_channel
							+ "CH");
	    			audiobtn.invalidate();

	    			if (!audio.getAudioPlaying()) {
	    				audio.playAudio();
	    			}
					if(mRtspTask != null){
						mRtspTask.setAudioChMask(setAudioChannelMask());	
						// ITX Task play
						try {
							mRtspTask.play();
						} catch (CannotTransitStateException e) {
							e.printStackTrace();
						}
					}
				}
			}//end for
			
			ScrollView audioLayout = (ScrollView)findViewById(R.id.audiochlayout);
			audioLayout.setVisibility(View.GONE);
			
			((Button)v).setTextColor(Color.rgb(17,145,226));
		}
	};
	
	/** Continuous PTZ 상태 **/
	private int contPtzMode = CONT_PTZ_STOP;
	/**
	 * contPrevMode, together with systemtimeForPTZ, throttles continuous commands. When the mode
	 * changes, a STOP is sent and the time is reset to 0 so the next event sends the new move at
	 * once; the same mode is then re-sent at most every 500 ms.
	 */
	private int contPrevMode = contPtzMode;
	private long systemtimeForPTZ = 0;
	/**
	 * true while the step-button panel is shown instead of the joystick; the fine-control icon
	 * toggles it.
	 */
	private boolean fine_control = false;
	
	/** HTTP API response listener **/
	private Response.Listener<String> getMacAddrListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Stores the value under the "macaddr" key of the parsed system info reply.
			ITX.macaddr = NfApiStringRequest.parseString(response).get("macaddr");
		}
	};
	
	private Response.Listener<String> ptzListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Opens the step-command gate again and, after a preset store, shows the confirmation
			// once.
			ptzResponseFlag = true;
			if(PTZ_PRESET_SET_FLAG){
				Toast.makeText(context, getResources().getString(R.string.ptz_preset_set), Toast.LENGTH_SHORT).show();
				PTZ_PRESET_SET_FLAG = false;
			}
		}
	};
	
	private Response.Listener<String> focusListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			System.out.println(response);
			ptzResponseFlag = true;
		}
	};
	
	private Response.Listener<String> camnameListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Hands the reply to NfApiCameraNameRequest.parseCameraName; this activity keeps
			// nothing from it.
			NfApiCameraNameRequest.parseCameraName(response);
		}
	};
	
	private Response.Listener<String> alarmListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			// Marks the alarm request as answered.
			alarmResponseFlag = true;
		}
	};
	
	/** HTTP API error listener **/
	private Response.ErrorListener getConnectionRetryErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Final error listener for retried requests: it only logs, so a second failure ends
			// the attempt.
			Log.e("LiveViewActivity", "Connection error");
		}
	};
	
	/** Retry error for step PTZ and focus requests; frees the next request. **/
	private Response.ErrorListener ptzRetryErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e("LiveViewActivity", "Connection error");
			ptzResponseFlag = true;
		}
	};
	
	/**
	 * When the first system-info POST fails with no connection or a server error, it is retried
	 * once as a GET whose error goes to the log-only listener. Other errors are ignored.
	 */
	private Response.ErrorListener getMacAddrErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if(error instanceof NoConnectionError || error instanceof ServerError){
				try {
					request = new NfApiSystemInfoRequest(Method.GET, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), NfApiSystemInfoRequest.makeParam(), getMacAddrListener, getConnectionRetryErrorListener);
					request.setUserNamePassword(conn.getUserId(), conn.getUserPw());
					// Inside the anonymous listener, this is the listener object, not the
					// activity, so the retry carries a different tag from the first request.
					request.setTag(this);
					mRequestQueue.add(request);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	// SSL 설정을 바꿔 재요청
	private Response.ErrorListener ptzErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// The retry copies the failed request's parameters into a new request on the switched
			// scheme and keeps it in the ptzRequest field, so later PTZ commands use it too. Its
			// errors go to ptzRetryErrorListener, which allows only one switch per failure.
			try {
				conn.switchSSL();
				ptzRequest = new NfApiPtzRequest(ptzRequest, Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), ptzListener, ptzRetryErrorListener);
				ptzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				ptzRequest.setTag(this);
				mRequestQueue.add(ptzRequest);
			} catch (MalformedURLException | AuthFailureError e) {
				// If the retry cannot be built, the gate opens again so further PTZ commands are
				// not blocked.
				ptzResponseFlag = true;
				e.printStackTrace();
			}
		}
	};
	
	private Response.ErrorListener focusErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			try {
				conn.switchSSL();
				// Same one-time scheme switch for focus requests; the rebuilt request replaces
				// focusRequest.
				focusRequest = new NfApiFocusRequest(focusRequest, Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), focusListener, ptzRetryErrorListener);
				focusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				focusRequest.setTag(this);
				mRequestQueue.add(focusRequest);
			} catch (MalformedURLException | AuthFailureError e) {
				ptzResponseFlag = true;
				e.printStackTrace();
			}
		}
	};
	
	private Response.ErrorListener camnameErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			try {
				conn.switchSSL();
				// Retries the camera-name request once on the switched scheme, ending in the
				// log-only listener.
				NfApiCameraNameRequest cameraNameRequest = new NfApiCameraNameRequest(Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), camnameListener, getConnectionRetryErrorListener);
				cameraNameRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				cameraNameRequest.setTag(this);
				mRequestQueue.add(cameraNameRequest);
			} catch (MalformedURLException e) {
				ptzResponseFlag = true;
				e.printStackTrace();
			}
		}
	};
	
	private Response.ErrorListener alarmErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			try {
				conn.switchSSL();
				// Rebuilds the alarm request from the failed one on the switched scheme and keeps
				// it for later alarm clicks.
				alarmRequest = new NfApiAlarmRequest(alarmRequest, Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), alarmListener, getConnectionRetryErrorListener);
				alarmRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
				alarmRequest.setTag(this);
				mRequestQueue.add(alarmRequest);
			} catch (MalformedURLException | AuthFailureError e) {
				alarmResponseFlag = true;
				e.printStackTrace();
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Removes the title bar, keeps the screen on and goes full screen. It also stores the
		// activity reference used by dialogs and view lookups in callbacks.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide Tile Bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // display always on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);   // Hide Status Bar
		activity = this;
	}
	
	/** api 사용 및 변수 등 초기화 **/
	@Override
	protected void onResume() {
		super.onResume();
		// Marks the shared state as live play (1) and turns the buffering indicator off.
		ITX.play_mode = 1;		// play mode is "LIVE"
		ITX.doBuffering = false;// Buffering indicator off

    	// The status bar height and the screen size are read again on each resume, so a rotation
    	// while paused is picked up.
    	TitleBarHeight = getStatusBarHeight();

    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
    	screenWidth = display.getWidth();
    	screenHeight = display.getHeight();
    	
    	// Create custom adapter object ( this is the List View Custom Adapter)
		SharedPreferences set = getSharedPreferences("PrefName", 0);
		List<CharSequence> strs = new ArrayList<CharSequence>();
		
		strs.add("OFF");
		for(int i = 1; i <= 16; i++)
			strs.add(Integer.toString(i));
		
		ArrayAdapter<CharSequence> adapter;

		adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinnerlayout, strs);
		
    	// Runs on every resume, so touch listeners are attached again each time; it needs hdOnOff
    	// and the other views found by initControlItems.
    	initTouchEvent();
    	
    	// API Connection
    	try {
    		// Queues a system info request at once; its reply supplies the MAC address, and its
    		// failure handler retries once with GET.
    		RequestManager.init(getBaseContext());
    		mRequestManager = RequestManager.getInstance();
    		mRequestQueue = mRequestManager.getRequestQueue();
    		request = new NfApiSystemInfoRequest(Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), NfApiSystemInfoRequest.makeParam(), getMacAddrListener, getMacAddrErrorListener);
    		request.setUserNamePassword(conn.getUserId(), conn.getUserPw());
    		request.setTag(this);
    		mRequestQueue.add(request);
    	} catch (MalformedURLException e) {
    		e.printStackTrace();
    	}

    	// init ptz request
    	try {
    		// Built but not queued: the PTZ handlers change its parameters and add this same
    		// object for each command.
    		ptzRequest = new NfApiPtzRequest(Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), ptzListener, ptzErrorListener);
    		ptzRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
    		ptzRequest.setTag(this);
    	} catch (MalformedURLException e) {
    		e.printStackTrace();
    	}
    	
    	// init focus request
    	try {
    		focusRequest = new NfApiFocusRequest(Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), focusListener, focusErrorListener);
    		focusRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
    		focusRequest.setTag(this);
    		// The one-push and home focus buttons are shown only when ITX.infoModel contains
    		// "IPX". Any error in this block, including a missing view, is logged and skipped.
    		if(!ITX.infoModel.contains("IPX")){
    			focusAuto.setVisibility(View.GONE);
    			focusDefault.setVisibility(View.GONE);
    		}else{

    			focusAuto.setVisibility(View.VISIBLE);
    			focusDefault.setVisibility(View.VISIBLE);

    		}
    	} catch (Exception e) {
    		Log.e("LiveViewActivity","Live Overlay" + e.toString());
    	}
    	
    	
    	// NfApiCameraNameRequest
    	try {
    		// Camera names are requested once per resume; an error switches the scheme and retries
    		// once.
    		NfApiCameraNameRequest cameraNameRequest = new NfApiCameraNameRequest(Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), camnameListener, camnameErrorListener);
    		cameraNameRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
    		mRequestQueue.add(cameraNameRequest);
    	} catch (Exception e) {
    		Log.e("LiveViewActivity","Cam name error");
    	}
    	
    	// init alarm request 
		try {
			alarmRequest = new NfApiAlarmRequest(Method.POST, conn.getUseSSLString(), conn.getHost(), conn.getHttpPort(), alarmListener, alarmErrorListener);
			alarmRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
			alarmRequest.setTag(this);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// The polling task skips its work once disconnect has started, so no new status requests
		// are queued while the screen closes.
		TimerTask getSystemInfo = new TimerTask() {
			
			@Override
			public void run() {
				if(mActivityFinish)
					return;
				
				requestLiveStatusData(liveStatusListener,requestErrorLiveStatusData);
			}
			
			@Override
			public boolean cancel() {
				return super.cancel();
			}
		};

		// System info is requested once per resume; the status poll then repeats on the timer.
		requestSystemInfoData(getSystemInfoListener, requestErrorSystemInfoData);
		
		// A daemon timer runs the first status poll at once and then every 5000 ms. onPause
		// cancels it, and a cancelled Timer cannot be scheduled again, which is why each resume
		// creates a new one.
		mLiveStatusTimer = new Timer(true);
		mLiveStatusTimer.schedule(getSystemInfo, 0,5000);
		
		
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void initTouchEvent(){

		title_btn_help_ptz = findViewById(R.id.title_btn_help_ptz);
		title_btn_help_ptz.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The help dialog opens on finger lift; every touch is consumed.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					PTZHelpDialog helpDialog = new PTZHelpDialog(activity);
					helpDialog.show();
				}
				
				return true;
			}
		});	
		
		final ImageView fine_control_icon = (ImageView)findViewById(R.id.finecontrol);
		
		// Fine control
		fine_control_icon.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Toggles between step mode (step-size bar, step arrows and step focus buttons)
				// and joystick mode (joystick and press-and-hold focus buttons); the icon image
				// shows which mode is active.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					LinearLayout positionStepLayout = (LinearLayout)findViewById(R.id.ptz_position_step);
					JoystickView joystickView = (JoystickView)findViewById(R.id.joystickView);
					TableLayout ptz_controller = (TableLayout)findViewById(R.id.ptz_controller);
					TableLayout focus_controller_con = (TableLayout)findViewById(R.id.focus_controller_con);
					TableLayout focus_controller = (TableLayout)findViewById(R.id.focus_controller);

					if(fine_control){
						fine_control = false;
						positionStepLayout.setVisibility(View.GONE);
						ptz_controller.setVisibility(View.GONE);
						focus_controller.setVisibility(View.INVISIBLE);
						joystickView.setVisibility(View.VISIBLE);
						focus_controller_con.setVisibility(View.VISIBLE);
						fine_control_icon.setImageResource(R.drawable.ptz_fine_ctrl_off);
					}else{
						fine_control = true;
						positionStepLayout.setVisibility(View.VISIBLE);
						ptz_controller.setVisibility(View.VISIBLE);
						focus_controller.setVisibility(View.VISIBLE);
						joystickView.setVisibility(View.GONE);
						focus_controller_con.setVisibility(View.INVISIBLE);
						fine_control_icon.setImageResource(R.drawable.ptz_fine_ctrl_on);
					}
				}
				return true;
			}

		});
		
		((JoystickView)findViewById(R.id.joystickView)).setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
		    @Override
		    public void onValueChanged(int angle, int power, int direction) {
				// Directions 1–8 map to the eight move codes. Any other value, as when the stick
				// returns to centre, becomes STOP and is queued at once; if a move was running,
				// the change check below queues a second STOP.
				contPrevMode = contPtzMode;
		    	
				// 방향: 1(오른쪽)부터 반시계 방향으로 8까지
		        switch (direction) {
		        case 1:
		        	contPtzMode = CONT_PTZ_RIGHT;
		            break;
		        case 2:
		        	contPtzMode = CONT_PTZ_RIGHTUP;
		            break;
		        case 3:
		        	contPtzMode = CONT_PTZ_UP;
		            break;
		        case 4:
		            contPtzMode = CONT_PTZ_LEFTUP;
		            break;
		        case 5:
		        	contPtzMode = CONT_PTZ_LEFT;
		            break;
		        case 6:
		            contPtzMode = CONT_PTZ_LEFTDOWN;
		            break;
		        case 7:
		        	contPtzMode = CONT_PTZ_DOWN;
		            break;
		        case 8:
		        	contPtzMode = CONT_PTZ_RIGHTDOWN;
		            break;
		        default:
		        	contPtzMode = CONT_PTZ_STOP;
		            ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, power, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
		            break;
		        }
		        
		        // 1. 최초 명령 전달. 방향 바뀜.
				if(contPrevMode != contPtzMode){
					// On a new direction only STOP is sent and the time is zeroed, so the next
					// callback sends the move itself. Trace: prev STOP, now RIGHT → STOP sent; the
					// next RIGHT callback finds now - 0 ≥ 500 → RIGHT sent and time stored;
					// callbacks within the following 500 ms send nothing.
					ptzRequest.setPtz(ITX.current_view_channel-1, CONT_PTZ_STOP, power, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					systemtimeForPTZ = 0;
				}
				// 2. 0.5초 지나면서 명령지속.
				else if(System.currentTimeMillis() - systemtimeForPTZ >= 500){
					ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, power, 0, 0, 0);
					ptzRequest.setTag("count");
					mRequestQueue.add(ptzRequest);
					systemtimeForPTZ = System.currentTimeMillis();
				}				
		    }
		}, 100);

		TextView warning_msg_p2p = (TextView)findViewById(R.id.warning_msg_p2p);
		warning_msg_p2p.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				 if (event.getAction() == MotionEvent.ACTION_DOWN) {
					 // Keeps the finger's offset inside the label so the label moves with the
					 // finger without jumping.
					 pointX = event.getX();
					 pointY = event.getY();
				 }

				 if (event.getAction() == MotionEvent.ACTION_MOVE) {
					 
                     // 마진 적용 범위 회피용
					 if((int)(event.getRawX() - pointX) < 0 || (int)(event.getRawY() - v.getHeight()) < 0 
							 || (int)(event.getRawX() + v.getWidth() - pointX) > screenWidth || (int)(event.getRawY() + v.getHeight() - v.getHeight()) > screenHeight){
						 
					 }else {

						 // New box is left = rawX - pointX, top = rawY - height, right = left +
						 // width, bottom = rawY. With rawX 300, pointX 20 and width 200 this gives
						 // left 280 and right 480.
						 v.layout((int) (event.getRawX() - pointX), (int) (event.getRawY() - v.getHeight()),
								 (int) (event.getRawX() + v.getWidth() - pointX), (int) (event.getRawY() + v.getHeight()
								 - v.getHeight()));
					 }

			     }

				return false;
			}
		});
		
		
		btn_zoom_on = (ImageView)findViewById(R.id.btn_zoom_on);
		btn_zoom_on.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					
					// Entering digital zoom resets the bar to 0 (scale 1.0);
					// setVisibleControlls(false) then swaps in the zoom controls, but only for a
					// single playing channel.
					zoom_seekbar.setProgress(0);
					setVisibleControlls(false);
				}

				return true;
			}
		});
		
		btn_zoom_off = (ImageView)findViewById(R.id.btn_zoom_off);
		btn_zoom_off.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Leaving zoom restores the menus and resets the drawer to the unscaled
					// picture.
					setVisibleControlls(true);
					mVideoView.getDrawer().setDefaultScreen();
				}
				return true;
			}
		});
		
		zoom_seekbar = (SeekBar)findViewById(R.id.zoom_seekbar);
		zoom_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Scale is 1 + progress/10, so progress 5 gives 1.5. Only user moves apply it;
				// setProgress calls elsewhere scale the canvas themselves.
				if (fromUser)
					mVideoView.getDrawer().doScaleCanvas(1 + ((double)progress/10));	
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		
		zoomIn_con = findViewById(R.id.zoom_in_con);
		zoomIn_con.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {

				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 1. 직전 명령 백업
					contPrevMode = contPtzMode;
					// 2. 현재 명령 부여
					contPtzMode = CONT_PTZ_ZOOMIN;
					// 3. 시각적 효과 제시
					((ImageView)zoomIn_con).setImageResource(R.drawable.ptz_zoom_in_t);
					((ImageView)zoomOut_con).setImageResource(R.drawable.ptz_zoom_out_nt);
					
				// 땔 때
				}else if (event.getAction() == MotionEvent.ACTION_UP){
					// 1. 멈춤 명령
					contPtzMode = CONT_PTZ_STOP;
					ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, 50, 0, 0, 0);
					mRequestQueue.add(ptzRequest);

					// 2. 시각적 효과
					((ImageView)zoomIn_con).setImageResource(R.drawable.ptz_zoom_in_n);
					((ImageView)zoomOut_con).setImageResource(R.drawable.ptz_zoom_out_n);
					
				// 누르고 있을 때
				 }else if (event.getAction() == MotionEvent.ACTION_MOVE){
					 // 1. 최초 명령 전달. 방향 바뀜.
					if(contPrevMode != contPtzMode){
						// The first MOVE after a new press sends STOP and zeroes the time;
						// updating contPrevMode here makes the next MOVE take the 500 ms repeat
						// branch.
						ptzRequest.setPtz(ITX.current_view_channel-1, CONT_PTZ_STOP, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						systemtimeForPTZ = 0;
						contPrevMode = contPtzMode;
					}
					// 2. 0.5초 지나면서 명령지속.
					else if(System.currentTimeMillis() - systemtimeForPTZ >= 500){
						ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						systemtimeForPTZ = System.currentTimeMillis();
					}
				 }


				 return true;
			}
		});
		
		
		zoomOut_con = findViewById(R.id.zoom_out_con);
		zoomOut_con.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 1. 직전 명령 백업
					contPrevMode = contPtzMode;
					
					// 2. 현재 명령 부여
					contPtzMode = CONT_PTZ_ZOOMOUT;
					
					// 3. 시각적 효과 제시
					((ImageView)zoomIn_con).setImageResource(R.drawable.ptz_zoom_in_nt);
					((ImageView)zoomOut_con).setImageResource(R.drawable.ptz_zoom_out_t);
				// 땔 때	
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
						// 1. 멈춤 명령
						contPtzMode = CONT_PTZ_STOP;
						ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						// 2. 시각적 효과
						((ImageView)zoomIn_con).setImageResource(R.drawable.ptz_zoom_in_n);
						((ImageView)zoomOut_con).setImageResource(R.drawable.ptz_zoom_out_n);

				}else if (event.getAction() == MotionEvent.ACTION_MOVE){

					// 1. 최초 명령 전달. 방향 바뀜.
					if(contPrevMode != contPtzMode){
						ptzRequest.setPtz(ITX.current_view_channel-1, CONT_PTZ_STOP, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						systemtimeForPTZ = 0;
						contPrevMode = contPtzMode;
					}
					// 2. 0.5초 지나면서 명령지속.
					else if(System.currentTimeMillis() - systemtimeForPTZ >= 500){
						ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						systemtimeForPTZ = System.currentTimeMillis();
					}
				 }

				 return true;
			}
		});
		
		irisOpen_con = findViewById(R.id.iris_open_con);
		irisOpen_con.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 1. 직전 명령 백업
					contPrevMode = contPtzMode;
					// 2. 현재 명령 부여
					contPtzMode = CONT_PTZ_IRIS_OPEN;
					// 3. 시각적 효과 제시
					((ImageView)irisOpen_con).setImageResource(R.drawable.ptz_iris_open_t);
					((ImageView)irisClose_con).setImageResource(R.drawable.ptz_iris_close_nt);
				// 땔 때
				}else if (event.getAction() == MotionEvent.ACTION_UP){
					// 1. 멈춤 명령
					contPtzMode = CONT_PTZ_STOP;
					ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, 50, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					// 2. 시각적 효과
					((ImageView)irisOpen_con).setImageResource(R.drawable.ptz_iris_open_n);
					((ImageView)irisClose_con).setImageResource(R.drawable.ptz_iris_close_n);
					
				// 누르고 있을 때
				}else if (event.getAction() == MotionEvent.ACTION_MOVE){
					// 1. 최초 명령 전달. 방향 바뀜.
					if(contPrevMode != contPtzMode){
						ptzRequest.setPtz(ITX.current_view_channel-1, CONT_PTZ_STOP, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						systemtimeForPTZ = 0;
						contPrevMode = contPtzMode;
					}
					// 2. 0.5초 지나면서 명령지속.
					else if(System.currentTimeMillis() - systemtimeForPTZ >= 500){
						ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						systemtimeForPTZ = System.currentTimeMillis();
					}
				 }


				 return true;
			}
		});
		
		
		irisClose_con = findViewById(R.id.iris_close_con);
		irisClose_con.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {

				
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 1. 직전 명령 백업
					contPrevMode = contPtzMode;

					// 2. 현재 명령 부여
					contPtzMode = CONT_PTZ_IRIS_CLOSE;
					// 3. 시각적 효과 제시
					((ImageView)irisOpen_con).setImageResource(R.drawable.ptz_iris_open_nt);
					((ImageView)irisClose_con).setImageResource(R.drawable.ptz_iris_close_t);
				}else if (event.getAction() == MotionEvent.ACTION_UP){
						// 1. 멈춤 명령
						contPtzMode = CONT_PTZ_STOP;
						ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						// 2. 시각적 효과
						((ImageView)irisOpen_con).setImageResource(R.drawable.ptz_iris_open_n);
						((ImageView)irisClose_con).setImageResource(R.drawable.ptz_iris_close_n);
				// 누르고 있을 때
				}else if (event.getAction() == MotionEvent.ACTION_MOVE){
					// 1. 최초 명령 전달. 방향 바뀜.
					if(contPrevMode != contPtzMode){
						ptzRequest.setPtz(ITX.current_view_channel-1, CONT_PTZ_STOP, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						systemtimeForPTZ = 0;
						contPrevMode = contPtzMode;
					}
					// 2. 0.5초 지나면서 명령지속.
					else if(System.currentTimeMillis() - systemtimeForPTZ >= 500){
						ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						systemtimeForPTZ = System.currentTimeMillis();
					}
				 }


				 return true;
			}
		});
		
		
		
		focusFar_con = findViewById(R.id.focus_far_con);
		focusFar_con.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {

				
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 1. 직전 명령 백업
					contPrevMode = contPtzMode;
					// 2. 현재 명령 부여
					contPtzMode = CONT_PTZ_FOCUS_FAR;
					// 3. 시각적 효과 제시
					((ImageView)focusFar_con).setImageResource(R.drawable.ptz_focus_far_t);
					((ImageView)focusNear_con).setImageResource(R.drawable.ptz_focus_near_nt);
				// 땔 때
				}else if (event.getAction() == MotionEvent.ACTION_UP){
					// 1. 멈춤 명령
					contPtzMode = CONT_PTZ_STOP;
					ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, 50, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					
					// 2. 시각적 효과
					((ImageView)focusFar_con).setImageResource(R.drawable.ptz_focus_far_n);
					((ImageView)focusNear_con).setImageResource(R.drawable.ptz_focus_near_n);
				// 누르고 있을 때	
				}else if (event.getAction() == MotionEvent.ACTION_MOVE){
					// 1. 최초 명령 전달. 방향 바뀜.
					if(contPrevMode != contPtzMode){
						ptzRequest.setPtz(ITX.current_view_channel-1, CONT_PTZ_STOP, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						systemtimeForPTZ = 0;
						contPrevMode = contPtzMode;
					}
					// 2. 0.5초 지나면서 명령지속.
					else if(System.currentTimeMillis() - systemtimeForPTZ >= 500){
						ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						systemtimeForPTZ = System.currentTimeMillis();
					}
				 }


				 return true;
			}
		});

		focusNear_con = findViewById(R.id.focus_near_con);
		focusNear_con.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 1. 직전 명령 백업
					contPrevMode = contPtzMode;
					// 2. 현재 명령 부여
					contPtzMode = CONT_PTZ_FOCUS_NEAR;
					// 3. 시각적 효과 제시
					((ImageView)focusFar_con).setImageResource(R.drawable.ptz_focus_far_nt);
					((ImageView)focusNear_con).setImageResource(R.drawable.ptz_focus_near_t);
				// 땔 때
				}else if (event.getAction() == MotionEvent.ACTION_UP){
					// 1. 멈춤 명령
					contPtzMode = CONT_PTZ_STOP;
					ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, 50, 0, 0, 0);
					mRequestQueue.add(ptzRequest);
					// 2. 시각적 효과
					((ImageView)focusFar_con).setImageResource(R.drawable.ptz_focus_far_n);
					((ImageView)focusNear_con).setImageResource(R.drawable.ptz_focus_near_n);
				
				// 누르고 있을 때	
				}else if (event.getAction() == MotionEvent.ACTION_MOVE){
					// 1. 최초 명령 전달. 방향 바뀜.
					if(contPrevMode != contPtzMode){
						ptzRequest.setPtz(ITX.current_view_channel-1, CONT_PTZ_STOP, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						systemtimeForPTZ = 0;
						contPrevMode = contPtzMode;
					}
					// 2. 0.5초 지나면서 명령지속.
					else if(System.currentTimeMillis() - systemtimeForPTZ >= 500){
						ptzRequest.setPtz(ITX.current_view_channel-1, contPtzMode, 50, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						systemtimeForPTZ = System.currentTimeMillis();
					}
				 }


				 return true;
			}
		});
		
		((ImageView)findViewById(R.id.btn_zoom_in)).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Each tap moves the bar by 2, so the scale changes by 0.2; SeekBar clamps
					// progress to its own range. From progress 4 a tap gives 6 and scale 1.6.
					zoom_seekbar.setProgress(zoom_seekbar.getProgress()+2);
					mVideoView.getDrawer().doScaleCanvas(1 + ((double)zoom_seekbar.getProgress()/10));
				}
				return false;
            }
		});

		((ImageView)findViewById(R.id.btn_zoom_out)).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					zoom_seekbar.setProgress(zoom_seekbar.getProgress()-2);
					mVideoView.getDrawer().doScaleCanvas(1 + ((double)zoom_seekbar.getProgress()/10));
				}
				return false;
            }
		});
		
		hdOnOff.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Toggles between the two streams: HD "1" means stream index 1, "2" means
					// index 2, as set in play1stStream.
					if(SendRequestMsg.HD.equals("1")){
						SendRequestMsg.HD = "2";
						v.setBackgroundResource(R.drawable.live_view_quality_hd_hq_off);
						play1stStream(false);
						changeIframeOnly(false);
					} else {
						// On SDK_VERSION 16 or lower, switching to stream 1 is refused for a fixed
						// list of camera model strings on the current channel; the early return
						// leaves the stream unchanged.
						if (ITX.SDK_VERSION <=16 
								&& (ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INX-5007P")
										|| ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INB-5007PRH")
										|| ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("IND-5007PRH")
										|| ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INDi-5007PR")
										|| ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("Sunell 4M camera")
										|| ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INDi-3007PR")
										|| ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("IND-3007PRH")
										|| ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INB-3007PRH")
										|| ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INB-3005PR")
										|| ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("IND-3005PR")
										|| ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("INDi-3005PR")
										|| ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("NMZ-3000")
										|| ITX.CAMERA_MODEL[ITX.current_view_channel-1].equals("IND-5005PR")))
						{
							// Do not support!
							Toast.makeText(activity, getString(R.string.warning_hd_not_support), Toast.LENGTH_SHORT).show();
							return true;
						} else {
							SendRequestMsg.HD = "1";
							v.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
							play1stStream(true);
							changeIframeOnly(false);
						}
					}
					try {
						// Posts message 2 to the inherited handler just before playback restarts
						// with the new stream index.
						Message msgStartTask = handler.obtainMessage();
						msgStartTask.what= 2;
						msgStartTask.arg2= 0;
						msgStartTask.obj = null;
						handler.sendMessage(msgStartTask);	
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});	
		
		((ImageView)findViewById(R.id.position_step_control_down)).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_UP){
					// The step buttons keep positionStep within 1 to 10 and show the new value.
					if(positionStep > 1){
						positionStep --;
						TextView text = (TextView) findViewById(R.id.position_step_txt);
						text.setText(Integer.toString(positionStep));
						text.invalidate();
					}
				}
				
				return true;
			}
		});
		
		((ImageView)findViewById(R.id.position_step_control_up)).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(positionStep < 10){
						positionStep ++;
						TextView text = (TextView) findViewById(R.id.position_step_txt);
						text.setText(Integer.toString(positionStep));
						text.invalidate();
					}
				}
				
				return true;
			}
		});

	  	// 오디오 채널 버튼 동작에 대한 리스너 설정
		((Button)findViewById(R.id.audioch0)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch1)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch2)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch3)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch4)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch5)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch6)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch7)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch8)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch9)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch10)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch11)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch12)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch13)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch14)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch15)).setOnClickListener(audioItemClickListener);
		((Button)findViewById(R.id.audioch16)).setOnClickListener(audioItemClickListener);
			
		audiobtn = (Button)findViewById(R.id.audiobtn);
		audiobtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)	{
				ScrollView audioLayout = (ScrollView)findViewById(R.id.audiochlayout);
				// The audio button only opens and closes the channel list; choosing a channel
				// happens in audioItemClickListener.
				if(audioLayout.getVisibility() == View.GONE){
					audioLayout.setVisibility(View.VISIBLE);
				}
				else{
					audioLayout.setVisibility(View.GONE);
				}
			}
		});
		
		alarmbtn = (Button)findViewById(R.id.alarmbtn);
		alarmbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScrollView alarmLayout = (ScrollView)findViewById(R.id.alarmchlayout);
				
				// On each tap, binds alarmch1 … alarmchN to the alarm listener and hides
				// alarmch(N+1) … alarmch16, so the list always matches the current
				// ITX.infoAlarmAoutDVR before it opens.
				for(int i=1; i < ITX.infoAlarmAoutDVR +1 ; i++ ){
					resId = getResources().getIdentifier("alarmch"+i, "id", getPackageName());
					alarmch = (Button)findViewById(resId);
					alarmch.setOnClickListener(alarmItemClickListener);
				}
				
				for(int i=ITX.infoAlarmAoutDVR+1; i < 17 ; i++ ){
					int unusedResId = getResources().getIdentifier("alarmch"+i, "id", getPackageName());
					findViewById(unusedResId).setVisibility(View.GONE);
				}
				
				if(alarmLayout.getVisibility() == View.GONE){
					alarmLayout.setVisibility(View.VISIBLE);
				}
				else{
					alarmLayout.setVisibility(View.GONE);
				}
			}
		});

		fisheyeOnBtn = (Button)findViewById(R.id.liveController_button_FisheyeOn);
		fisheyeOnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				FisheyeOnOff();

			}
		});

		fishSetupPosBtn = (Button)findViewById(R.id.liveController_button_FisheyeSetup);
		fishSetupPosBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Cycles the dewarp orientation 0 → 1 → 2 → 0, with the label naming the new one
				// (wall, ceiling, ground).
				if(mGLSurfaceView.GetCameraOrientation() == 0){
					//벽
					mGLSurfaceView.SetCameraOrientation(1);
					fishSetupPosBtn.setText(getResources().getString(R.string.fisheye_ceiling));
				}
				else if(mGLSurfaceView.GetCameraOrientation() == 1){
					//천장
					mGLSurfaceView.SetCameraOrientation(2);
					fishSetupPosBtn.setText(getResources().getString(R.string.fisheye_ground));
				}
				else{
					//바닥
					mGLSurfaceView.SetCameraOrientation(0);
					fishSetupPosBtn.setText(getResources().getString(R.string.fisheye_wall));
				}

			}
		});

		
		// Fisheye controls start hidden; liveStatusAlarmHandler shows them when a square
		// single-channel image is detected.
		fisheyeOnBtn.setVisibility(View.GONE);
		fishSetupPosBtn.setVisibility(View.GONE);
		
		
		micbtn = (ImageView)findViewById(R.id.micbtn);
		micbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same run-time permission pattern as capture, here for recording; once granted,
				// each tap toggles the back channel and the mic image.
				if (Build.VERSION.SDK_INT > 22) {
					// check permission
					int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
					if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

						String title = getString(R.string.microphone_permission_title);
						String message = getString(R.string.microphone_permission_msg);

						new CheckPermissionDialog(context, RECORD_AUDIO, title, message, new CheckPermissionDialog.TryCheckPermission() {
							@Override
							public void proceed() {
								ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO);
							}

							@Override
							public void back() {

							}
						}).show();

					} else {
						if(!micFlag){
							v.setBackgroundResource(R.drawable.live_mic_on);
							audioBackChannel.startRecording();
							micFlag = true;
						}else{
							v.setBackgroundResource(R.drawable.live_mic_off);
							audioBackChannel.stopRecording();
							micFlag = false;
						}

					}
				} else {
					if(!micFlag){
						v.setBackgroundResource(R.drawable.live_mic_on);
						audioBackChannel.startRecording();
						micFlag = true;
					}else{
						v.setBackgroundResource(R.drawable.live_mic_off);
						audioBackChannel.stopRecording();
						micFlag = false;
					}
				}

			}
		});
		
	}
	
	
	
	/**
	 * Switches between the normal drawer and the dewarp GL surface by giving the inactive one a
	 * zero-width LinearLayout parameter and stopping its drawing. Entering fisheye applies the
	 * current orientation again and labels the setup button to match.
	 */
	public void FisheyeOnOff(){
		// OpenGL off
		if(bFishEyeView){
			LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT); 
			mGLSurfaceView.setLayoutParams(lp);
			mGLSurfaceView.SetDraw(false);
	
			lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);  
			mVideoView.setLayoutParams(lp);
			mVideoView.getDrawer().SetDraw(true);
			
			showHideControls(true);
			bFishEyeView = false;
			fisheyeOnBtn.setText(getResources().getString(R.string.fisheye_off));
		}
		else{
	
			if(mGLSurfaceView.GetCameraOrientation() == 1){
				mGLSurfaceView.SetCameraOrientation(1);
				fishSetupPosBtn.setText(getResources().getString(R.string.fisheye_ceiling));
			}
			else if(mGLSurfaceView.GetCameraOrientation() == 0){
				mGLSurfaceView.SetCameraOrientation(0);
				fishSetupPosBtn.setText(getResources().getString(R.string.fisheye_wall));
			}
			else{
				mGLSurfaceView.SetCameraOrientation(2);
				fishSetupPosBtn.setText(getResources().getString(R.string.fisheye_ground));
			}
			
			LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT); 
			mVideoView.setLayoutParams(lp);
			mVideoView.getDrawer().SetDraw(false);
	
			lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
			mGLSurfaceView.setLayoutParams(lp);			
			mGLSurfaceView.SetDraw(true);
			
			showHideControls(false);
			bFishEyeView = true;	
			
			fisheyeOnBtn.setText(getResources().getString(R.string.fisheye_on));
		}
	}
	
	public void doPlay(){
		// After the base start, connection type 4 hides the P2P warning and other types apply the
		// limited-function layout; then the RTSP task is put into live mode.
		super.doPlay();

		// P2P play : limit functions descriptions
		if (ITX.eNT_Network_Connection == 4) {
			TextView tv = (TextView)activity.findViewById(R.id.warning_msg_p2p);
			tv.setVisibility(View.GONE);
		} 
		else {
			setLimitFunctionForP2P();
		}	

		// ITX Task start
		try {
			mRtspTask.live();
		} catch (CannotTransitStateException e) {
			e.printStackTrace();
		}
	}

	protected void setLimitFunctionForP2P(){
		super.setLimitFunctionForP2P();
	}
	
    public int getStatusBarHeight() { 
        int result = 0;
        // Returns 0 on extra-large screens or when the platform has no "status_bar_height"
        // dimension; otherwise the size in pixels.
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        } 
        return result;
    }
	
	// Override Method
	public void hideHDControll() {
		// When HD is not usable, "NOTHD" is stored under the "HD" key in "PrefName" and the HD
		// toggle is hidden; the focus buttons follow the same "IPX" rule as onResume.
		if(!ITX.usableHD){
			SharedPreferences settings = context.getSharedPreferences("PrefName", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("HD","NOTHD");
			editor.commit();
			hdOnOff.setVisibility(View.GONE);
		}

		if(!ITX.infoModel.contains("IPX")){
			focusAuto.setVisibility(View.GONE);
			focusDefault.setVisibility(View.GONE);
		}else{

			focusAuto.setVisibility(View.VISIBLE);
			focusDefault.setVisibility(View.VISIBLE);

		}
	}
	
	// Override Method
	protected void onPause() {
		String roomname = null;
		String cameraname = null;
		
		// Preview key: the connection's row id, or "s" plus the camera index when that index is
		// not -1. A snapshot is saved only when the cache has no bitmap under the key yet.
		roomname = Long.toString(conn.getRowId());
		if(conn.getSequrinetCamIdx() != -1)
			roomname = "s" + conn.getSequrinetCamIdx();
		cameraname = "";
		// The cache opens with an empty camera name, JPEG format and quality 70.
		DiskLruImageCache mDiskLruImageCache = DiskLruImageCache.getDiskLruImageCache(context, cameraname,  0, Bitmap.CompressFormat.JPEG, 70);
		Bitmap mBitmap = mDiskLruImageCache.getBitmap(roomname);
		if(mBitmap==null){
			mVideoView.getDrawer().imageSaveForPreview(context, roomname);
		}

		// Stops the status poll before the base pause tears anything down.
		if(mLiveStatusTimer != null)
			mLiveStatusTimer.cancel();

		super.onPause();

	}
	
	// Override Method
	protected void onDestroy() {
		super.onDestroy();
	}
	
	// Override Method
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RTSP_DISCONNECT_BY_RELAY){
			finish();
		}
	}
	
	@Override
	protected boolean checkUserAuthority(){
		// Live view checks user authority at level 0.
		return super.checkUserAuthority(0);
	}
	
	protected void setLayout(){
        try{
        	setContentView(R.layout.live_view_overlay_surface);
        }catch(Exception e){
        	
        	// Logs and rethrows, so a layout that fails to inflate still stops the activity.
        	Log.e("LiveViewActivity","setLayout",e);

        	throw e;
        }
		
        mVideoView = (VideoPlayView)findViewById(R.id.itxsurfaceview);
        mGLSurfaceView = (DewarpGlSurfaceView)findViewById(R.id.itxsurfaceview_OpenGl);
        // Pinch gestures go to ScaleListener, which passes the zoom to native code.
        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());	

		progressbar = (ProgressBar)findViewById(R.id.progressbar);
	}
	
	protected void ResetFisheyeControl(){
		fisheyeOnBtn.setVisibility(View.GONE);
		fishSetupPosBtn.setVisibility(View.GONE);
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		if(requestCode == WRITE_EXTERNAL_STORAGE) {
			// Repeats the capture once storage permission is granted; a denial is only logged.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				if (!mVideoView.getDrawer().imageSave(ITX.current_view_channel-1,getBaseContext(), imageSaveListener)){
					imageSaveListener.onImageSaveProc(false,null);
				}

			} else {
				// PERMISSION_NOT_GRANTED
				Log.e("LiveViewActivity", "Write external storage Permission error");
			}
		}
	}

	protected void setVisibleControlls(boolean isVisible){
		
		if(!isVisible){
			
			// Hiding the controls for zoom happens only when the current channel is playing
			// (videoPlaying 1) in single view. The menus are shown first, then the zoom bar
			// replaces the channel controller and menu.
			if(mVideoView.getDrawer().videoPlaying[ITX.current_view_channel-1] == 1 && ITX.current_view_cnt == 1 ) {
				
				
				super.setVisibleControlls(false);
				setVisibilityLiveViewControll(View.VISIBLE);
				((RelativeLayout)findViewById(R.id.zoom_controller)).setVisibility(View.VISIBLE);
				((RelativeLayout)findViewById(R.id.channel_controller)).setVisibility(View.GONE);
				((TableLayout)findViewById(R.id.live_view_menu)).setVisibility(View.GONE);
				
			}
			
		} else{
			
			// Restores the normal layout: zoom bar hidden, channel controller and menu shown.
			super.setVisibleControlls(true);
			setVisibilityLiveViewControll(View.VISIBLE);
			((RelativeLayout)findViewById(R.id.zoom_controller)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.channel_controller)).setVisibility(View.VISIBLE);
			((TableLayout)findViewById(R.id.live_view_menu)).setVisibility(View.VISIBLE);
		
		}
		
	}

	@SuppressLint("SetTextI18n")
	protected void initControlItems() {
		
		getString(R.string.full);
		liveViewController = findViewById(R.id.live_view_controller);
		
		hdOnOff = (ImageView)findViewById(R.id.btn_hd_on_off);
		// Shows the HD state carried in the inherited HDorNot value.
		if(HDorNot.equals("HD")){
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
		}
		
		btnPtz =  findViewById(R.id.live_view_ptz);
		btnPtz.setOnClickListener(itemClickListener);
		
		btn1ch = findViewById(R.id.live_view_1ch);
		btn1ch.setOnClickListener(itemClickListener);

		btn4ch = findViewById(R.id.live_view_4ch);
		btn4ch.setOnClickListener(itemClickListener);
		// Layout buttons follow the recorder's channel count: under 4 hides 4-view, under 8 hides
		// 9-view, under 16 hides 16-view.
		if( ITX.infoDVRChannel < 4 ) {
			btn4ch.setVisibility(View.GONE);
		}

		btn9ch = findViewById(R.id.live_view_9ch);
		btn9ch.setOnClickListener(itemClickListener);
		if( ITX.infoDVRChannel < 8 ) {
			btn9ch.setVisibility(View.GONE);
		}
		
		btn16ch = findViewById(R.id.live_view_16ch);
		btn16ch.setOnClickListener(itemClickListener);
		if( ITX.infoDVRChannel < 16 ) {
			btn16ch.setVisibility(View.GONE);
		}

		preset_scroll = findViewById(R.id.preset_scrollview);
		presetList = (Button)findViewById(R.id.preset_list);
		presetList.setOnClickListener(presetItemClickListener);

		preset_set = (Button)findViewById(R.id.preset_set);
		preset_set.setOnClickListener(presetItemClickListener);

		preset_go = (Button)findViewById(R.id.preset_go);
		preset_go.setOnClickListener(presetItemClickListener);

		alarmbtn = (Button)findViewById(R.id.alarmbtn);

		// Alarm and mic stay hidden until liveStatusAlarmHandler decides from firmware and
		// permissions.
		alarmbtn.setVisibility(View.GONE);

		micbtn = (ImageView)findViewById(R.id.micbtn);
		
		micbtn.setVisibility(View.GONE);

		
		//Disconnect
		mDisconnect = findViewById(R.id.live_view_disconnect);
		mDisconnect.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView txt_disconnect = (TextView) findViewById(R.id.txt_disconnect);
				ImageView img_disconnect = (ImageView) findViewById(R.id.img_disconnect);
				
				// DOWN highlights the button, UP disconnects and CANCEL only restores the look.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					txt_disconnect.setTextColor(Color.rgb(57,181,255));
					img_disconnect.setImageResource(R.drawable.live_view_disconnect_on);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					
					// A second UP after disconnect has started returns at once, so closeActivity
					// and finish run only once.
					if(mActivityFinish)
						return false;
					
					mActivityFinish = true;
					
					//Mic On일때 Off
					if(micFlag){
						audioBackChannel.stopRecording();
						micFlag = false;
					}
					
					txt_disconnect.setTextColor(Color.WHITE);
					img_disconnect.setImageResource(R.drawable.live_view_disconnect_off);
					closeActivity();

					finish();
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					txt_disconnect.setTextColor(Color.WHITE);
					img_disconnect.setImageResource(R.drawable.live_view_disconnect_off);
				}
				
				return true;
			}
		});
		
		//LogView
		mLogview = findViewById(R.id.live_view_logview);
		mLogview.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView txt_logview = (TextView) findViewById(R.id.txt_logview);
				ImageView img_logview = (ImageView) findViewById(R.id.img_logview);
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					txt_logview.setTextColor(Color.rgb(57,181,255));
					img_logview.setImageResource(R.drawable.live_view_logview_on);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					// The log search needs authority level 3. The stream is torn down before the
					// search screen opens, and the microphone is stopped first.
					if (nfAuthChecker.hasAuthority(3)) {
						chkPause = 1;
						//Mic On일때 Off
						if(micFlag){
							audioBackChannel.stopRecording();
							micFlag = false;
						}
						
						doTearDown();
						
						Intent intent = new Intent();
						intent.setClass(getBaseContext(), SearchByLogActivity.class);
						intent.putExtra("conn", conn);
						startActivityForResult(intent, SEARCH_BY_LOG_ACTIVITY);
					} else {
						if (!tNoPermission.getView().isShown()) {
							tNoPermission.show();
						}
					}
					
					txt_logview.setTextColor(Color.WHITE);
					img_logview.setImageResource(R.drawable.live_view_logview_off);
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					txt_logview.setTextColor(Color.WHITE);
					img_logview.setImageResource(R.drawable.live_view_logview_off);
				}
				
				return true;
			}
		});
		
		//Search
		mSearch = findViewById(R.id.live_view_search);
		mSearch.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView txt_search = (TextView) findViewById(R.id.txt_search);
				ImageView img_search = (ImageView) findViewById(R.id.img_search);
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					txt_search.setTextColor(Color.rgb(57,181,255));
					img_search.setImageResource(R.drawable.live_view_search_on);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					if (nfAuthChecker.hasAuthority(3)) {
						//Mic On일때 Off
						if(micFlag){
							audioBackChannel.stopRecording();
							micFlag = false;
						}
						
						chkPause = 1;
						
						doTearDown();

						Intent intent = new Intent();
						intent.setClass(getBaseContext(), SearchByTimelineActivity.class);
						intent.putExtra("conn", conn);
						intent.putExtra("IsSequrinet", conn.getIsSequrinet());
						startActivityForResult(intent, SEARCH_BY_TIMELINE_ACTIVITY);
						
					} else {
						if (!tNoPermission.getView().isShown()) {
							tNoPermission.show();
						}
					}
					txt_search.setTextColor(Color.WHITE);
					img_search.setImageResource(R.drawable.live_view_search_off);
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					txt_search.setTextColor(Color.WHITE);
					img_search.setImageResource(R.drawable.live_view_search_off);
				}
				
				return true;
			}
		});

		// Ai Search
		mAiEvent = findViewById(R.id.live_view_aievent);
		mAiEvent.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView txt_aisearch = (TextView) findViewById(R.id.liveviewcontrol_textview_aievent);
				ImageView img_aisearch = (ImageView) findViewById(R.id.liveviewcontrol_imageview_aievent);

				// The AI event list opens without an authority check, passing the connection and
				// the time zone value.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					txt_aisearch.setTextColor(Color.rgb(57,181,255));
					img_aisearch.setImageResource(R.drawable.live_view_search_on);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					//Mic On일때 Off
					if(micFlag){
						audioBackChannel.stopRecording();
						micFlag = false;
					}

					chkPause = 1;
					doTearDown();
					Intent intent = new Intent(activity, AIEventListActivity.class);
					intent.putExtra("conn", conn);
					intent.putExtra("timezone", ITX.mytzman);
					startActivity(intent);

					txt_aisearch.setTextColor(Color.WHITE);
					img_aisearch.setImageResource(R.drawable.live_view_search_off);
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					txt_aisearch.setTextColor(Color.WHITE);
					img_aisearch.setImageResource(R.drawable.live_view_search_off);
				}

				return true;
			}
		});
		
		//Setup
		mSetup = findViewById(R.id.live_view_setup);
		mSetup.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView txt_setup = (TextView) findViewById(R.id.txt_setup);
				ImageView img_setup = (ImageView) findViewById(R.id.img_setup);
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					txt_setup.setTextColor(Color.rgb(57,181,255));
					img_setup.setImageResource(R.drawable.live_view_setup_on);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					// Setup is refused with a local-link toast when the host contains "%wlan" or
					// "p2p"; otherwise it needs authority level 4, as in the click listener.
					if ((conn.getHost().contains("%wlan") || conn.getHost().contains("p2p")) == false) {
						if (nfAuthChecker.hasAuthority(4)) {
							//Mic On일때 Off
							if(micFlag){
								audioBackChannel.stopRecording();
								micFlag = false;
							}

							chkPause = 1;
							doTearDown();

							Intent intent = new Intent();
							intent.setClass(getBaseContext(), DVRSetupActivity.class);
							intent.putExtra("conn", conn);
							startActivity(intent);
						} else {
							if (!tNoPermission.getView().isShown()) {
								tNoPermission.show();
							}
						}
					}
					else{
						if (!tLocalLinkErr.getView().isShown()) {
							tLocalLinkErr.show();
						}
					}
					txt_setup.setTextColor(Color.WHITE);
					img_setup.setImageResource(R.drawable.live_view_setup_off);
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					txt_setup.setTextColor(Color.WHITE);
					img_setup.setImageResource(R.drawable.live_view_setup_off);
				}
				
				return true;
			}
		});
		
		// Preset button 앞에 넣을 Linear layout View의 Id를 설정해준다.
		LinearLayout layout = (LinearLayout) findViewById(R.id.preset_num_layout);
		// Builds 256 preset buttons whose ids equal their preset numbers, which
		// presetItemClickListener reads back. Button 0 is labelled "preset" and clears the
		// selection.
		int numberOfButtons = 256;
		Button[] bt = new Button[numberOfButtons];
		// Sizes come from the system display density: at density 2.0 the padding is 10 px and the
		// width 120 px.
		int btPadding = (int) (Resources.getSystem().getDisplayMetrics().density*5);
		int btW = (int) (Resources.getSystem().getDisplayMetrics().density*60);

		bt[0] = new Button(activity);
		bt[0].setId(0);
		bt[0].setGravity(Gravity.CENTER);
		bt[0].setBackgroundColor(Color.parseColor("#00ffffff"));
		bt[0].setLayoutParams(new LayoutParams(btW, LayoutParams.WRAP_CONTENT));
		bt[0].setPadding(0, btPadding, 0, btPadding);
		bt[0].setText("preset");
		bt[0].setTextColor(Color.parseColor("#000000"));
		bt[0].setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		bt[0].setOnClickListener(presetItemClickListener);
		layout.addView(bt[0]);

		for(int i=1; i<numberOfButtons; i++)
		{
			bt[i] = new Button(activity);
			bt[i].setId(i);
			bt[i].setGravity(Gravity.CENTER);
			bt[i].setBackgroundColor(Color.parseColor("#00ffffff"));
			bt[i].setLayoutParams(new LayoutParams(btW, LayoutParams.WRAP_CONTENT));
			bt[i].setPadding(0, btPadding, 0, btPadding);
			bt[i].setText(String.valueOf(i));
			bt[i].setTextColor(Color.parseColor("#000000"));
			bt[i].setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			bt[i].setOnClickListener(presetItemClickListener);
			layout.addView(bt[i]);
		}

		// PTZ contoller layout
		liveViewPtzController = findViewById(R.id.live_view_ptz_controller);
		
		btnBack =  findViewById(R.id.title_btn_back);
		btnBack.setOnClickListener(itemClickListener);
		
		title = findViewById(R.id.title);
		// controller capture btn
		btnCapture = findViewById(R.id.title_btn_capture);
		btnCaptureLive = findViewById(R.id.title_btn_capture_live);
		
		btnCapture.setOnClickListener(itemClickListener);
		btnCaptureLive.setOnClickListener(itemClickListener);
		
		// controller default button setup
		ctrlUp = findViewById(R.id.controller_up);
		// Step arrow: DOWN shows pressed images, UP sends one step command (only if the gate is
		// open) and restores the images, CANCEL only restores them.
		ctrlUp.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)ctrlUp).setImageResource(R.drawable.ptz_controller_up_t);
					((ImageView)ctrlLeft).setImageResource(R.drawable.ptz_controller_left_nt);
					((ImageView)ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
					((ImageView)ctrlRight).setImageResource(R.drawable.ptz_controller_right_nt);
					((ImageView)ctrlDown).setImageResource(R.drawable.ptz_controller_down_nt);
				// 땔 때
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
						if(ptzResponseFlag){
							ptzRequest.setPtz(ITX.current_view_channel-1, 2, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
							
						((ImageView)ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
						((ImageView)ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
						((ImageView)ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
						((ImageView)ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
						((ImageView)ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);

				// 취소
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

					((ImageView)ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
					((ImageView)ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
					((ImageView)ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
					((ImageView)ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
					((ImageView)ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				}
				return true;
			}
		});
		
		ctrlLeft = findViewById(R.id.controller_left);
		ctrlLeft.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)ctrlUp).setImageResource(R.drawable.ptz_controller_up_nt);
					((ImageView)ctrlLeft).setImageResource(R.drawable.ptz_controller_left_t);
					((ImageView)ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
					((ImageView)ctrlRight).setImageResource(R.drawable.ptz_controller_right_nt);
					((ImageView)ctrlDown).setImageResource(R.drawable.ptz_controller_down_nt);
				// 땔 때	
				}else if (event.getAction() == MotionEvent.ACTION_UP) {

						if(ptzResponseFlag){
							ptzRequest.setPtz(ITX.current_view_channel-1, 0, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
							
						((ImageView)ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
						((ImageView)ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
						((ImageView)ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
						((ImageView)ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
						((ImageView)ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				// 취소
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					((ImageView)ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
					((ImageView)ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
					((ImageView)ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
					((ImageView)ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
					((ImageView)ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				}
				return true;
			}
		});
		
		// The centre arrow has no listener; only the other arrows change its image.
		ctrlCenter = findViewById(R.id.controller_center);
		
		ctrlRight = findViewById(R.id.controller_right);
		ctrlRight.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)ctrlUp).setImageResource(R.drawable.ptz_controller_up_nt);
					((ImageView)ctrlLeft).setImageResource(R.drawable.ptz_controller_left_nt);
					((ImageView)ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
					((ImageView)ctrlRight).setImageResource(R.drawable.ptz_controller_right_t);
					((ImageView)ctrlDown).setImageResource(R.drawable.ptz_controller_down_nt);
				// 땔 때
				}else if (event.getAction() == MotionEvent.ACTION_UP) {

						if(ptzResponseFlag){
							ptzRequest.setPtz(ITX.current_view_channel-1, 1, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
							
						((ImageView)ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
						((ImageView)ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
						((ImageView)ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
						((ImageView)ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
						((ImageView)ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);

				// 취소
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					((ImageView)ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
					((ImageView)ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
					((ImageView)ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
					((ImageView)ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
					((ImageView)ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				}
				return true;
			}
		});
		
		ctrlDown = findViewById(R.id.controller_down);
		ctrlDown.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)ctrlUp).setImageResource(R.drawable.ptz_controller_up_nt);
					((ImageView)ctrlLeft).setImageResource(R.drawable.ptz_controller_left_nt);
					((ImageView)ctrlCenter).setImageResource(R.drawable.ptz_controller_center_t);
					((ImageView)ctrlRight).setImageResource(R.drawable.ptz_controller_right_nt);
					((ImageView)ctrlDown).setImageResource(R.drawable.ptz_controller_down_t);
				// 땔 때
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if(ptzResponseFlag){
							ptzRequest.setPtz(ITX.current_view_channel-1, 3, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
							
						((ImageView)ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
						((ImageView)ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
						((ImageView)ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
						((ImageView)ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
						((ImageView)ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				// 취소
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					((ImageView)ctrlUp).setImageResource(R.drawable.ptz_controller_up_n);
					((ImageView)ctrlLeft).setImageResource(R.drawable.ptz_controller_left_n);
					((ImageView)ctrlCenter).setImageResource(R.drawable.ptz_controller_center_n);
					((ImageView)ctrlRight).setImageResource(R.drawable.ptz_controller_right_n);
					((ImageView)ctrlDown).setImageResource(R.drawable.ptz_controller_down_n);
				}
				
				
				return true;
			}
		});

		zoomIn = findViewById(R.id.zoom_in);
		// Same tap-on-release pattern for step zoom in; the zoom-out, iris and focus buttons below
		// follow it with their own codes.
		zoomIn.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)zoomIn).setImageResource(R.drawable.ptz_zoom_in_t);
					((ImageView)zoomOut).setImageResource(R.drawable.ptz_zoom_out_nt);
				// 땔 때	
				}else if (event.getAction() == MotionEvent.ACTION_UP) { 

						if(ptzResponseFlag){
							ptzRequest.setPtz(ITX.current_view_channel-1, 5, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
							
						((ImageView)zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
						((ImageView)zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
				// 취소
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					((ImageView)zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
					((ImageView)zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
				}
				return true;
			}
		});
		
		zoomOut = findViewById(R.id.zoom_out);
		zoomOut.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)zoomIn).setImageResource(R.drawable.ptz_zoom_in_nt);
					((ImageView)zoomOut).setImageResource(R.drawable.ptz_zoom_out_t);
				// 땔 때	
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					if(ptzResponseFlag){
						ptzRequest.setPtz(ITX.current_view_channel-1, 4, positionStep, 0, 0, 0);
						mRequestQueue.add(ptzRequest);
						ptzResponseFlag = false;
					}
							
						((ImageView)zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
						((ImageView)zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);

				// 취소
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					((ImageView)zoomIn).setImageResource(R.drawable.ptz_zoom_in_n);
					((ImageView)zoomOut).setImageResource(R.drawable.ptz_zoom_out_n);
				}
				return true;
			}
		});
		
		irisOpen = findViewById(R.id.iris_open);
		irisOpen.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)irisOpen).setImageResource(R.drawable.ptz_iris_open_t);
					((ImageView)irisClose).setImageResource(R.drawable.ptz_iris_close_nt);
				// 땔 때	
				}else if (event.getAction() == MotionEvent.ACTION_UP) { 

						if(ptzResponseFlag){
							ptzRequest.setPtz(ITX.current_view_channel-1, 10, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
					
						((ImageView)irisOpen).setImageResource(R.drawable.ptz_iris_open_n);
						((ImageView)irisClose).setImageResource(R.drawable.ptz_iris_close_n);
				// 취소	
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					((ImageView)irisOpen).setImageResource(R.drawable.ptz_iris_open_n);
					((ImageView)irisClose).setImageResource(R.drawable.ptz_iris_close_n);	
				}
				return true;
			}
		});
		
		irisClose = findViewById(R.id.iris_close);
		irisClose.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)irisOpen).setImageResource(R.drawable.ptz_iris_open_nt);
					((ImageView)irisClose).setImageResource(R.drawable.ptz_iris_close_t);
				// 땔 때	
				}else if (event.getAction() == MotionEvent.ACTION_UP) { 

						if(ptzResponseFlag){
							ptzRequest.setPtz(ITX.current_view_channel-1, 11, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
							
						((ImageView)irisOpen).setImageResource(R.drawable.ptz_iris_open_n);
						((ImageView)irisClose).setImageResource(R.drawable.ptz_iris_close_n);
				// 취소
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					((ImageView)irisOpen).setImageResource(R.drawable.ptz_iris_open_n);
					((ImageView)irisClose).setImageResource(R.drawable.ptz_iris_close_n);	
				}
				return true;
			}
		});
		
		focusFar = findViewById(R.id.focus_far);
		focusFar.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)focusFar).setImageResource(R.drawable.ptz_focus_far_t);
					((ImageView)focusNear).setImageResource(R.drawable.ptz_focus_near_nt);
				// 땔 때	
				}else if (event.getAction() == MotionEvent.ACTION_UP) { 
						if(ptzResponseFlag){
							ptzRequest.setPtz(ITX.current_view_channel-1, 13, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
					
						((ImageView)focusFar).setImageResource(R.drawable.ptz_focus_far_n);
						((ImageView)focusNear).setImageResource(R.drawable.ptz_focus_near_n);
				// 취소
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					((ImageView)focusFar).setImageResource(R.drawable.ptz_focus_far_n);
					((ImageView)focusNear).setImageResource(R.drawable.ptz_focus_near_n);	
				}
				return true;
			}
		});
		
		focusNear = findViewById(R.id.focus_near);
		focusNear.setOnTouchListener(new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 누를 때
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)focusFar).setImageResource(R.drawable.ptz_focus_far_nt);
					((ImageView)focusNear).setImageResource(R.drawable.ptz_focus_near_t);
				// 땔 때	
				}else if (event.getAction() == MotionEvent.ACTION_UP) { 

						if(ptzResponseFlag){
							ptzRequest.setPtz(ITX.current_view_channel-1, 12, positionStep, 0, 0, 0);
							mRequestQueue.add(ptzRequest);
							ptzResponseFlag = false;
						}
							
						((ImageView)focusFar).setImageResource(R.drawable.ptz_focus_far_n);
						((ImageView)focusNear).setImageResource(R.drawable.ptz_focus_near_n);
				// 취소
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					((ImageView)focusFar).setImageResource(R.drawable.ptz_focus_far_n);
					((ImageView)focusNear).setImageResource(R.drawable.ptz_focus_near_n);	
				}
				return true;
			}
		});
		
		// One-push and home focus are plain clicks routed through itemClickListener.
		focusAuto = findViewById(R.id.focus_auto);
		focusAuto.setOnClickListener(itemClickListener);
		
		focusDefault = findViewById(R.id.focus_default);
		focusDefault.setOnClickListener(itemClickListener);
		// Create custom adapter object ( this is the List View Custom Adapter)
		adapterSpnPositionStepItem = ArrayAdapter.createFromResource(this, R.array.ptz_position_step_item, R.layout.ptz_positionstep_spinner_textlayout);
		adapterSpnPositionStepItem.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
	    
	}

	/**
	 * Used as a menu-key toggle for the control panel. In PTZ mode the PTZ panel is shown only in
	 * "full" builds. Returning false tells Android not to show an options menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) { 
        super.onCreateOptionsMenu(menu);
        
        if(!progressbar.isShown()) {
			showControlPanel = !showControlPanel;
			if (showControlPanel) {
				if (isPtzMode) {
					if (getString(R.string.full).equals("full")){
						liveViewPtzController.setVisibility(View.VISIBLE);
					}
				} else {
					setVisibilityLiveViewControll(View.VISIBLE);
				}
			} else {
				setVisibilityLiveViewControll(View.GONE);
				if(getString(R.string.full).equals("full")){
					liveViewPtzController.setVisibility(View.GONE);
				}
			}
        }
	    return false;
	}
	
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = super.onCreateDialog(id);
	    
	    // Adds the NO_PTZ_AUTH dialog only when the base class made none for the id. Its OK button
	    // leaves PTZ mode and brings back the normal menus; it cannot be cancelled.
	    if (dialog == null) {
	    	switch (id) {
	    	case NO_PTZ_AUTH:
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setIcon(R.drawable.alert_dialog_icon);
		        builder.setTitle("No permission");
		        builder.setMessage("User authority setting has been changed by administrator.");
		        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		isPtzMode = false;
		        		liveViewPtzController.setVisibility(View.GONE);
						setVisibilityLiveViewControll(View.VISIBLE);
		        	} });
		        
		        builder.setCancelable(false);
		        dialog = builder.create();
		        
	    		break;
	    	}
	    }
	    return dialog;
	}

	@Override
	protected void showHideControls(boolean isZoomShown) {
		
		ScrollView audioLayout =(ScrollView)findViewById(R.id.audiochlayout);
		// When the audio list is open, the call only closes it and changes nothing else.
		if(audioLayout.getVisibility() == View.VISIBLE){
			audioLayout.setVisibility(View.GONE);
		}else{
			// Showing controls: in PTZ mode the PTZ panel replaces the menus. Otherwise the PTZ
			// panel hides and, in single view, the PTZ, HD and zoom buttons return and digital
			// zoom resets.
			if(isZoomShown){
				if(getString(R.string.full).equals("full")){
					if (isPtzMode) {
						if (liveViewPtzController != null) {
							liveViewPtzController.setVisibility(View.VISIBLE);
						}
						setVisibilityLiveViewControll(View.GONE);
					} else {
						if (liveViewPtzController != null) {
							liveViewPtzController.setVisibility(View.GONE);

							if(ITX.current_view_cnt == 1){ // add zoom function
								
								btnPtz.setVisibility(View.VISIBLE);
								if(ITX.usableHD)
									hdOnOff.setVisibility(View.VISIBLE);
								
								btn_zoom_on.setVisibility(View.VISIBLE);
								
								setVisibleControlls(true);
								mVideoView.getDrawer().setDefaultScreen();
								
							}
							
						}
						setVisibilityLiveViewControll(View.VISIBLE);
					}
				}else{
					setVisibilityLiveViewControll(View.VISIBLE);
				}
			} else {
				if(getString(R.string.full).equals("full")){
					liveViewPtzController.setVisibility(View.GONE);
				}
				
				// zoom 모드가 아닐 때만 메뉴를 숨긴다.
				if(!((RelativeLayout)findViewById(R.id.zoom_controller)).isShown())
					setVisibilityLiveViewControll(View.GONE);
				
				// add zoom function
				if(ITX.current_view_cnt == 1) {
					
					// In single view with connection type 4, the PTZ button stays available even
					// while the other controls are hidden.
					if(ITX.eNT_Network_Connection == 4) {
						btnPtz.setVisibility(View.VISIBLE);
					}
					if(ITX.usableHD)
						hdOnOff.setVisibility(View.VISIBLE);
					
					btn_zoom_on.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Sets all four layout icons to off, then lights the one matching the count; a count other
	 * than 1, 4, 9 or 16 leaves all of them off.
	 */
	public void changeIconOn(int preCount) {
		ImageView btn1ch, btn4ch, btn9ch, btn16ch;
		
		btn1ch = (ImageView)findViewById(R.id.live_view_1ch);
		btn4ch = (ImageView)findViewById(R.id.live_view_4ch);
		btn9ch = (ImageView)findViewById(R.id.live_view_9ch);
		btn16ch = (ImageView)findViewById(R.id.live_view_16ch);		
		
		btn1ch.setBackgroundResource(R.drawable.live_view_1ch_off);
		btn4ch.setBackgroundResource(R.drawable.live_view_4ch_off);
		btn9ch.setBackgroundResource(R.drawable.live_view_9ch_off);
		btn16ch.setBackgroundResource(R.drawable.live_view_16ch_off);
		
		if( preCount == 1 ){
			btn1ch.setBackgroundResource(R.drawable.live_view_1ch_on);
		}else if( preCount == 4 ){
			btn4ch.setBackgroundResource(R.drawable.live_view_4ch_on);
		}else if( preCount == 9 ){
			btn9ch.setBackgroundResource(R.drawable.live_view_9ch_on);
			btn9ch.invalidate();
		}else if( preCount == 16 ){
			btn16ch.setBackgroundResource(R.drawable.live_view_16ch_on);
		}		
	}
	
	 @Override
    public boolean onKeyLongPress (int keyCode, KeyEvent event){
		 return super.onKeyLongPress(keyCode, event);
	 }
	 
	 /** 스트림 변경 후 디코더/오디오 큐 정리 **/
	 public void clearQueueAfterStream() {
			// After a stream change, drops queued encoded and decoded frames, tells the sync
			// manager to clear its queues and treat the next frame as the first, wakes the
			// decoder, and clears queued audio so old data is not played.
			mDecoder.input_queue.clear();
			mDecoder.output_queue_bmdata.clear();
			mVideoView.getDrawer().mSyncManager.setOutputQueueclearFlag(true);
			mVideoView.getDrawer().mSyncManager.setInputQueueclearFlag(true);
			mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
			mDecoder.interruptDecoder();
			
			audio.clearAudioQueue();
	 }
	 
	 /** Live View Menu **/
	 private void setVisibilityLiveViewControll(int visibility){
		// Shows or hides the menu table and the channel controller together.
		TableLayout live_view_menu =(TableLayout)findViewById(R.id.live_view_menu);
		RelativeLayout channel_controller =(RelativeLayout)findViewById(R.id.channel_controller);
		
		live_view_menu.setVisibility(visibility);
		channel_controller.setVisibility(visibility);
	 }
	 
	 @Override
	 protected int setAudioChannelMask() {
		 return super.setAudioChannelMask();
	 }

	@Override
	protected void changePTZVisibility() {
		super.changePTZVisibility();

		LinearLayout positionStepLayout = (LinearLayout)findViewById(R.id.ptz_position_step);
		JoystickView joystickView = (JoystickView)findViewById(R.id.joystickView);
		TableLayout ptz_controller = (TableLayout)findViewById(R.id.ptz_controller);
		TableLayout focus_controller_con = (TableLayout)findViewById(R.id.focus_controller_con);
		TableLayout focus_controller = (TableLayout)findViewById(R.id.focus_controller);
		final ImageView fine_control_icon = (ImageView)findViewById(R.id.finecontrol);

		// enablePTZ (from the base class) selects joystick mode. Otherwise the step panel is shown
		// and the fine-control icon is hidden, so the user cannot switch to the joystick.
		if(enablePTZ){
			positionStepLayout.setVisibility(View.GONE);
			ptz_controller.setVisibility(View.GONE);
			focus_controller.setVisibility(View.INVISIBLE);
			joystickView.setVisibility(View.VISIBLE);
			focus_controller_con.setVisibility(View.VISIBLE);
			fine_control_icon.setImageResource(R.drawable.ptz_fine_ctrl_off);
		}else{
			positionStepLayout.setVisibility(View.VISIBLE);
			ptz_controller.setVisibility(View.VISIBLE);
			focus_controller.setVisibility(View.VISIBLE);
			joystickView.setVisibility(View.GONE);
			focus_controller_con.setVisibility(View.INVISIBLE);
			fine_control_icon.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	protected void play1stStream(boolean HD) {
		super.play1stStream(HD);
		// Stream 1 is chosen for HD and, on SDK_VERSION 16 or lower, also set to I-frames only.
		// Stream 2 gets full frames only in single view; in multi-view it keeps the I-frame
		// setting chosen by the caller.
		if(HD) {
			SendRequestMsg.HD = "1";
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);

			// set hd state
			mRtspTask.setStreamIndex(1);
			if(ITX.SDK_VERSION <= 16){
				changeIframeOnly(true);
			}
		} else {
			SendRequestMsg.HD = "2";
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_off);
			mRtspTask.setStreamIndex(2);
			if(ITX.current_view_cnt != 1)
				return;
			else
				changeIframeOnly(false);

		}
	}

	@Override
	protected void requestSubClassHttpData() {
		// This Activity doesn't use this method.
	}

	@Override
	protected void liveStatusAlarmHandler(String response) {
		/** Alarm Out Channel 정보 LIVE Status에서 불러오는 부분 **/
		Map<String, String> responseMap = NfApiStringRequest.parseString(response);
		String actAlarmOutDvr = responseMap.get("act_alarm_out_dvr");

		if (actAlarmOutDvr != null) {
			ITX.infoActAlarmOutDVR = responseMap.get("act_alarm_out_dvr");

			if (ITX.actAlarmOutDVR == null) {
				ITX.actAlarmOutDVR = new String[ITX.infoAlarmAoutDVR];
			} else {

				if (ITX.actAlarmOutDVR.length != ITX.infoAlarmAoutDVR) {
					ITX.actAlarmOutDVR = new String[ITX.infoAlarmAoutDVR];
				}
			}

			for (int i = 0; i < ITX.infoAlarmAoutDVR; i++) {
				if (ITX.infoActAlarmOutDVR.charAt(i) >= i) {
					ITX.actAlarmOutDVR[i] = Character.toString(ITX.infoActAlarmOutDVR.charAt(i));
				}
			}
		}
		/** Alarm Out 채널 실시간 반영 **/
		for (int i = 0; i < ITX.infoAlarmAoutDVR; i++) {
			Integer.toString(i + 1).trim();
			// Recolours each alarm-out button from the stored states; Integer.parseInt needs every
			// entry to hold a digit string.
			int alarmResId = getResources().getIdentifier("alarmch" + (i + 1), "id", getPackageName());

			if (Integer.parseInt(ITX.actAlarmOutDVR[i]) == 1) {
				// 선택시 강조 색상으로 변경
				alarmch = (Button) findViewById(alarmResId);
				alarmch.setTextColor(Color.rgb(17, 145, 226));
			} else {
				alarmch = (Button) findViewById(alarmResId);
				// 선택 해재시 기본 색상으로 변경.
				alarmch.setTextColor(Color.rgb(63, 70, 80));
			}
		}

		// 권한에 대한 메뉴 제어
		ITX.loginGroup = responseMap.get("login_group");
		// A one-character firmware field shows the plain "ALARM OUT" label and the mic with no
		// permission check. Two or more characters go through model and firmware rules, unless the
		// app_name resource equals one fixed name.
		if (fwver.length() == 1) {
			alarmbtn.setText("ALARM\nOUT");
			alarmbtn.setVisibility(View.VISIBLE);
			micbtn.setVisibility(View.VISIBLE);
		} else if (fwver.length() >= 2 && !getString(R.string.app_name).equals("iDVR-PRO Viewer")) {
			// 모델 번호와 펌웨어 버전에 따라 알람 아웃 지원 여부를 결정한다.
			if (modelNum.substring(0, 2).equals("20") || modelNum.substring(0, 2).equals("22")) {
				// The third and fourth characters of the firmware field are read as a number. With
				// swver "2201.0.1061.58", modelNum "2201" starts with "22" and fwver "1061" gives
				// 61 ≥ 60, so the alarm button follows the login group.
				if (Integer.parseInt(fwver.substring(2, 4)) >= 60) {
					// MANAGER needs eventman 1 and USER needs eventusr 1, both read from the same
					// reply; VIEWER and any other group see the button.
					switch (ITX.loginGroup) {
						case "MANAGER":
							ITX.eventMan = Integer.parseInt(responseMap.get("eventman"));

							if (ITX.eventMan == 1) {
								alarmbtn.setText("ALARM\nOUT\n(NVR)");
								alarmbtn.setVisibility(View.VISIBLE);
							} else {
								alarmbtn.setVisibility(View.GONE);
							}
							break;
						case "USER":
							ITX.eventUsr = Integer.parseInt(responseMap.get("eventusr"));

							if (ITX.eventUsr == 1) {
								alarmbtn.setText("ALARM\nOUT\n(NVR)");
								alarmbtn.setVisibility(View.VISIBLE);
							} else {
								alarmbtn.setVisibility(View.GONE);
							}
							break;
						case "VIEWER":
						default:
							alarmbtn.setText("ALARM\nOUT\n(NVR)");
							alarmbtn.setVisibility(View.VISIBLE);
							break;
					}
				} else {
					alarmbtn.setVisibility(View.GONE);
				}
			} else if (modelNum.substring(0, 2).equals("39") || modelNum.substring(0, 2).equals("43")
					|| modelNum.substring(0, 2).equals("56") || modelNum.substring(0, 2).equals("49")
					|| modelNum.substring(0, 2).equals("70")) {

				// These model prefixes allow the NVR alarm button with no firmware check, still
				// gated by login group.
				switch (ITX.loginGroup) {
					case "MANAGER":
						ITX.eventMan = Integer.parseInt(responseMap.get("eventman"));

						if (ITX.eventMan == 1) {
							alarmbtn.setText("ALARM\nOUT\n(NVR)");
							alarmbtn.setVisibility(View.VISIBLE);
						} else {
							alarmbtn.setVisibility(View.GONE);
						}
						break;
					case "USER":
						ITX.eventUsr = Integer.parseInt(responseMap.get("eventusr"));

						if (ITX.eventUsr == 1) {
							alarmbtn.setText("ALARM\nOUT\n(NVR)");
							alarmbtn.setVisibility(View.VISIBLE);
						} else {
							alarmbtn.setVisibility(View.GONE);
						}
						break;
					case "VIEWER":
					default:
						alarmbtn.setText("ALARM\nOUT\n(NVR)");
						alarmbtn.setVisibility(View.VISIBLE);
						break;
				}
			} else if (ITX.infoModel.contains("IPX") &&  Integer.parseInt(modelNum.substring(0, 2)) > 50) {
				switch (ITX.loginGroup) {
					case "MANAGER":
						ITX.eventMan = Integer.parseInt(responseMap.get("eventman"));

						if (ITX.eventMan == 1) {
							alarmbtn.setText("ALARM\nOUT\n(NVR)");
							alarmbtn.setVisibility(View.VISIBLE);
						} else {
							alarmbtn.setVisibility(View.GONE);
						}
						break;
					case "USER":
						ITX.eventUsr = Integer.parseInt(responseMap.get("eventusr"));

						if (ITX.eventUsr == 1) {
							alarmbtn.setText("ALARM\nOUT\n(NVR)");
							alarmbtn.setVisibility(View.VISIBLE);
						} else {
							alarmbtn.setVisibility(View.GONE);
						}
						break;
					case "VIEWER":
					default:
						alarmbtn.setText("ALARM\nOUT\n(NVR)");
						alarmbtn.setVisibility(View.VISIBLE);
						break;
				}
			} else if (modelNum.substring(0, 2).equals("31") || modelNum.substring(0, 2).equals("32") || modelNum.substring(0, 2).equals("29")) {
				// The prefixes "31", "32" and "29" need firmware digits of 21 or more and show the
				// DVR label.
				if (Integer.parseInt(fwver.substring(2, 4)) >= 21) {
					switch (ITX.loginGroup) {
						case "MANAGER":
							ITX.eventMan = Integer.parseInt(responseMap.get("eventman"));

							if (ITX.eventMan == 1) {
								alarmbtn.setText("ALARM\nOUT\n(DVR)");
								alarmbtn.setVisibility(View.VISIBLE);
							} else {
								alarmbtn.setVisibility(View.GONE);
							}
							break;
						case "USER":
							ITX.eventUsr = Integer.parseInt(responseMap.get("eventusr"));

							if (ITX.eventUsr == 1) {
								alarmbtn.setText("ALARM\nOUT\n(DVR)");
								alarmbtn.setVisibility(View.VISIBLE);
							} else {
								alarmbtn.setVisibility(View.GONE);
							}
							break;
						case "VIEWER":
						default:
							alarmbtn.setText("ALARM\nOUT\n(DVR)");
							alarmbtn.setVisibility(View.VISIBLE);
							break;
					}
				} else {
					alarmbtn.setVisibility(View.GONE);
				}
			} else if (modelNum.substring(0, 2).equals("45") || modelNum.substring(0, 2).equals("46") || modelNum.substring(0, 2).equals("47")
					|| modelNum.substring(0, 2).equals("53")|| modelNum.substring(0, 2).equals("52") || modelNum.substring(0, 2).equals("54") || modelNum.substring(0, 2).equals("69")) {
				// The remaining listed prefixes show the DVR label with no firmware check. A
				// prefix matching no rule leaves the alarm button as it was.
				switch (ITX.loginGroup) {
					case "MANAGER":
						ITX.eventMan = Integer.parseInt(responseMap.get("eventman"));

						if (ITX.eventMan == 1) {
							alarmbtn.setText("ALARM\nOUT\n(DVR)");
							alarmbtn.setVisibility(View.VISIBLE);
						} else {
							alarmbtn.setVisibility(View.GONE);
						}
						break;
					case "USER":
						ITX.eventUsr = Integer.parseInt(responseMap.get("eventusr"));
						if (ITX.eventUsr == 1) {
							alarmbtn.setText("ALARM\nOUT\n(DVR)");
							alarmbtn.setVisibility(View.VISIBLE);
						} else {
							alarmbtn.setVisibility(View.GONE);
						}
						break;
					case "VIEWER":
					default:
						alarmbtn.setText("ALARM\nOUT\n(DVR)");
						alarmbtn.setVisibility(View.VISIBLE);
						break;
				}
			}
			// In the same firmware branch, the mic follows micMan for MANAGER and micUsr for USER;
			// VIEWER and other groups always see it.
			switch (ITX.loginGroup) {
				case "MANAGER":
					if (ITX.micMan == 1) {
						micbtn.setVisibility(View.VISIBLE);
					} else {
						micbtn.setVisibility(View.GONE);
					}
					break;
				case "USER":
					if (ITX.micUsr == 1) {
						micbtn.setVisibility(View.VISIBLE);
					} else {
						micbtn.setVisibility(View.GONE);
					}
					break;
				case "VIEWER":
				default:
					micbtn.setVisibility(View.VISIBLE);
					break;
			}
		}

		// The AI event button follows the recorder's AI detection flag on every poll.
		if(!ITX.infoIsAiDetect){
			mAiEvent.setVisibility(View.GONE);
		}else{
			mAiEvent.setVisibility(View.VISIBLE);
		}

		if (mRtspTask != null) {
			// Fisheye controls appear only for a square, non-empty image (for example 1920×1920)
			// in single view, on a channel with no video loss ("0") that is not covert. The
			// visibility checks avoid resetting views that are already in the right state.
			if (mRtspTask.getImageHeight() != 0 && mRtspTask.getImageHeight() == mRtspTask.getImageWidth()
					&& ITX.current_view_cnt == 1  && ITX.actVloss[ITX.current_view_channel-1].equals("0")
					&& ITX.infoCovertCh[ITX.current_view_channel-1] == 0)
			{
				if(fisheyeOnBtn.getVisibility() != View.VISIBLE) {
					fisheyeOnBtn.setVisibility(View.VISIBLE);
					fishSetupPosBtn.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(fisheyeOnBtn.getVisibility() != View.GONE) {
					fisheyeOnBtn.setVisibility(View.GONE);
					fishSetupPosBtn.setVisibility(View.GONE);
				}
			}
		}

		// The reply is kept so the alarm click handler can recolour buttons from it before the
		// next poll answers.
		liveResponse = response;
	}

	@Override
	protected void checkedAlarmSupportHandler(String response) {
		// 모델 번호와 펌웨어 버전 추출
		Map<String, String> responseMap = NfApiStringRequest.parseString(response);
		// swver is split on dots: field 0 becomes the model number and field 2 the firmware field
		// used by liveStatusAlarmHandler. A reply without swver leaves both unchanged.
		String swVer = responseMap.get("swver");

		if (swVer != null) {
			ITX.swver = responseMap.get("swver");
			modelNum = ITX.swver.split("\\.")[0];
			fwver = ITX.swver.split("\\.")[2];
		}
	}

	/* Pinch zoom listener */
	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Passes (1 - scale factor) * 100 to native zoom, so a factor of 1.1 gives -10 and 0.9
			// gives 10. inZoom stays true during the pinch, and the zoom is reset to 0 when it
			// ends.
			inZoom = true;
			nativeSetZoom((1 - detector.getScaleFactor()) * 100);
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			inZoom = false;
			nativeSetZoom(0f);
		}
	}

	/**
	 * Live view ignores the end-of-stream and first-frame callbacks from the RTSP task.
	 */
	@Override
	public void onRtspTaskEOFreceived(String responseCode) {
		// nothing
	}

	@Override
	public void onRtspTaskFirstFrameReceived(int chID, Object data) {
		// nothing
	}

    private static native void nativeSetZoom(float zoom);
    
    private static native byte[] seedEncrypte(byte[] data, int len);
    private static native byte[] seedDecrypte(byte[] data);
	private static native void InitNecryption();
}

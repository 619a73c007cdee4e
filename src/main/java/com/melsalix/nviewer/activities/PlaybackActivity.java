/*
 * Runs recorded-video playback for one channel or a grid of channels. Each onResume reads the
 * selected time, channel and return step from the intent extras, sets up the zoom, HD, audio and
 * draggable-warning handlers, and checks network connectivity. doPlay starts playback at the
 * selected time. itemClickListener then turns grid, direction, pause and speed buttons into calls
 * on the inherited mRtspTask, usually restarting from the drawer's last frame timestamp divided by
 * 1000. State is shared through static ITX fields (channel, view count, speed, play mode, audio
 * channel) and SendRequestMsg.HD, which this class both reads and writes.
 */
package com.melsalix.nviewer.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.CheckPermissionDialog;
import com.melsalix.stream.ITXRTSPTask.CannotTransitStateException;
import com.melsalix.stream.SendRequestMsg;
import com.melsalix.utils.CovertConfigure;
import com.melsalix.utils.MyTimeZoneManager;
import com.melsalix.videoview.DewarpGlSurfaceView;
import com.melsalix.videoview.OnImageSaveListener;
import com.melsalix.videoview.VideoPlayView;

import java.util.ArrayList;

/**
 * Fields used below but not declared here (mRtspTask, mDecoder, mVideoView, mGLSurfaceView, audio,
 * handler, conn, context, progressbar, zoom_seekbar, bFishEyeView, bIsFisheyeCam, inZoom) are
 * inherited from VideoPlayBaseActivity.
 */
public class PlaybackActivity extends VideoPlayBaseActivity implements GestureDetector.OnGestureListener{
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 60;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	ActivityManager am;
	/**
	 * Return-step code from the "back" extra. It is compared with the PREV_STEP_ constants to pick
	 * the exit path and to decide whether the live-view button is hidden.
	 */
	int back;

	View playbackController;
	/**
	 * Copied into ITX.play_mode in onResume. The HD toggle compares ITX.play_mode against it
	 * before moving the playback start or end time.
	 */
	protected final int playMode = 2;
	View ctrlBox;
	View playbackStatusInfo;

	View btnBack;
	View title;
	View btnLiveview;
	View channelController;
	View btn1ch;
	View btn4ch;
	View btn9ch;
	View btn16ch;

	// 4 방향 제어
	View ctrlFasterBackward;
	View ctrlPlayBackward;
	View ctrlPause;
	View ctrlPlayForkward;
	View ctrlFasterForward;
	View btnCapturePlayback;

	private MyTimeZoneManager mytzman;
	private Bundle instanceState;
	/**
	 * Selected time from the "selTime" extra. doPlay divides it by 1000 before calling playback,
	 * and the exit paths pass it back unchanged with the "selTime" key.
	 */
	long selTime;
	int chId;
	/**
	 * Set to 1 on each exit path (back, title back, live view, lost network) before onPause runs.
	 */
	int chkPause;

	/**
	 * Local copy of the playback speed. Button handlers refresh it from mRtspTask.getSpeed() and
	 * then copy it into ITX.speed, which setInfoStatus reads.
	 */
	int speed;
	View infoStaus;
	View infoSpeed;

	View titleBarController;
	int screenWidth, screenHeight;

	ImageView btn_zoom_off;
	ImageView btn_zoom_on;
	ImageView hdOnOff;

	/**
	 * Values of the "back" extra that select where back navigation goes: 1 and 4 return to the
	 * timeline search, 2 to the log search, 3 to the push path.
	 */
	private final int PREV_STEP_TIMELINE_ACTIVITY  = 1;
	private final int PREV_STEP_LOGVIEW_ACTIVITY   = 2;
	private final int PREV_STEP_PUSH_ACTIVITY      = 3;
	private final int PREV_STEP_AIDTECT_ACTIVITY   = 4;

	Spinner audioChSpinner;
	Button audiobtn;

	/**
	 * Request code passed to ActivityCompat.requestPermissions when the capture button needs
	 * storage permission.
	 */
	private final int WRITE_EXTERNAL_STORAGE = 1002;

	/**
	 * Set just before a reverse, fast-forward or play command. clearQueueAfterStream consumes it:
	 * it tells the sync manager to treat the next frame as the first, then resets the flag to
	 * false.
	 */
	boolean needIsFirstFrametrue = false;

	/**
	 * Alternating guards: the first faster-backward press calls setFasterBackward, clears its own
	 * flag and re-arms the forward one, and the forward button does the mirror. Repeated presses
	 * in the same direction therefore skip that setup call.
	 */
	boolean fastBackwardFlag = true;
	boolean fastForwardFlag = true;
	Button fisheyeOnBtn;
	Button fishSetupPosBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	/**
	 * Position of the finger inside the P2P warning view, recorded on ACTION_DOWN and subtracted
	 * on ACTION_MOVE so the view keeps the same offset under the finger while dragged.
	 */
	float pointX = 0;
	float pointY = 0;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onResume() {
		int message;
		// Launch parameters are re-read on every resume. Speed is reset to 1 and mirrored into
		// ITX.speed each time, so the status icons start from normal speed.
		Bundle extras = this.getIntent().getExtras();
		ITX.doBuffering = true;
		instanceState = extras.getBundle("instanceState");
		selTime = extras.getLong("selTime");
		chId = extras.getInt("chId");
		back = extras.getInt("back");
		message = extras.getInt("message");
		speed = 1;
		ITX.speed = speed;
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// A "message" extra of -1 only triggers the DST toast; any other value is ignored.
		if (message == -1) {
			Toast.makeText(this, "DST Applied", Toast.LENGTH_SHORT).show();
		}
		// Runs after the extras and screen size are stored. ITX.current_view_channel and
		// ITX.play_mode are written only after it returns.
		super.onResume();

		ITX.current_view_channel = chId;
		ITX.play_mode = playMode;

		btn_zoom_on = (ImageView) findViewById(R.id.btn_zoom_on);
		// On release, resets the zoom seekbar to 0 and enters zoom mode through
		// setVisibleControlls(false). Returning true consumes every touch event on this button.
		btn_zoom_on.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					zoom_seekbar.setProgress(0);
					setVisibleControlls(false);

				}
				return true;
			}
		});

		btn_zoom_off = (ImageView) findViewById(R.id.btn_zoom_off);
		// On release, restores the normal controls and returns the drawer to its default screen,
		// which undoes any canvas scaling.
		btn_zoom_off.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setVisibleControlls(true);
					mVideoView.getDrawer().setDefaultScreen();
				}
				return true;
			}
		});

		// Seek bar 이벤트 리스너					
		zoom_seekbar = (SeekBar) findViewById(R.id.zoom_seekbar);
		// Maps seekbar progress to a canvas scale of 1 + progress/10, so progress 5 gives 1.5.
		// Only user drags are applied here; the zoom buttons change progress in code and then call
		// doScaleCanvas themselves.
		zoom_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					mVideoView.getDrawer().doScaleCanvas(1 + ((double) progress / 10));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// zoom in
		((ImageView) findViewById(R.id.btn_zoom_in)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Adds two steps and rereads the progress, so the value actually used is
					// whatever the SeekBar accepted after clamping. For example, 4 becomes 6,
					// giving scale 1.6. Returning false leaves the event unconsumed.
					zoom_seekbar.setProgress(zoom_seekbar.getProgress() + 2);
					mVideoView.getDrawer().doScaleCanvas(1 + ((double) zoom_seekbar.getProgress() / 10));

				}

				return false;
			}
		});

		// zoom out
		((ImageView) findViewById(R.id.btn_zoom_out)).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Subtracts two steps. The SeekBar keeps progress at 0 or above, so repeated
					// presses bottom out at scale 1.0.
					zoom_seekbar.setProgress(zoom_seekbar.getProgress() - 2);
					mVideoView.getDrawer().doScaleCanvas(1 + ((double) zoom_seekbar.getProgress() / 10));

				}

				return false;
			}
		});

		// warning_msg_p2p_playback (P2P 모드일경우 경고 메세지)
		((TextView) findViewById(R.id.warning_msg_p2p_playback)).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pointX = event.getX();
					pointY = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// The new frame is left = rawX - pointX, top = rawY - height, right = left +
					// width, and bottom = rawY (the +height and -height cancel). With rawX 300,
					// pointX 20 and width 200, the view spans x 280 to 480. It moves only if all
					// four edges stay within the screen size read in onResume.
					if ((int) (event.getRawX() - pointX) >= 0 &&
							(int) (event.getRawY() - v.getHeight()) >= 0 &&
							(int) (event.getRawX() + v.getWidth() - pointX) <= screenWidth &&
							(int) (event.getRawY() + v.getHeight() - v.getHeight()) <= screenHeight) {
						v.layout((int) (event.getRawX() - pointX), (int) (event.getRawY() - v.getHeight()), (int) (event.getRawX() + v.getWidth() - pointX), (int) (event.getRawY() + v.getHeight() - v.getHeight()));
					}
				}

				return false;
			}
		});

		hdOnOff = (ImageView) findViewById(R.id.btn_hd_on_off_playback);
		hdOnOff.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// HD "1" means the HD stream is active, so this press switches to the other
					// stream with full frames. Otherwise HD is requested, unless the SDK and
					// camera-model check below rejects it.
					if (SendRequestMsg.HD.equals("1")) {
						play1stStream(false);
						changeIframeOnly(false);
					} else {
						// SDK 16 이하에서 HD 미지원 카메라 모델
						if ((ITX.SDK_VERSION <= 16) && ((ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("INX-5007P")) ||
								(ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("INB-5007PRH")) || (ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("IND-5007PRH"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("INDi-5007PR")) || (ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("Sunell 4M camera"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("INDi-3007PR")) || (ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("IND-3007PRH"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("INB-3007PRH")) || (ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("INB-3005PR")) || (ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("IND-3005PR"))
								|| (ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("INDi-3005PR")) || (ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("NMZ-3000")) || (ITX.CAMERA_MODEL[ITX.current_view_channel - 1].equals("IND-5005PR")))) {
							// Models in the list above cannot switch to HD when ITX.SDK_VERSION is
							// 16 or lower. The model is looked up at current_view_channel - 1
							// because channels are numbered from 1, and the handler returns before
							// play is re-issued.
							Toast.makeText(context, getString(R.string.warning_hd_not_support), Toast.LENGTH_SHORT).show();
							return true;
						} else {
							play1stStream(true);
						}
					}
					try {
						// Restarts from the last rendered frame. When playing forward the new
						// start time is that timestamp / 1000; when playing backward it becomes
						// the end time. play() then re-requests the stream, and a
						// CannotTransitStateException is only printed.
						if (ITX.play_mode == PlaybackActivity.this.playMode) {
							if (mRtspTask.isForward()) {
								mRtspTask.setPbStartTime((int) (mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000));
							} else {
								mRtspTask.setPbEndTime((int) (mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000));
							}
						}
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});

		audioChSpinner = (Spinner) findViewById(R.id.audioch_select_spinner_pb);
		// Builds "OFF" followed by "1" to "16", 17 items in all, so a spinner position equals the
		// audio channel number and position 0 means off.
		ArrayList<String> spinnerItems = new ArrayList<String>();
		String slabel = "";
		spinnerItems.add("OFF");
		for (int n = 1; n <= 16; n++) {
			slabel = Integer.toString(n);
			spinnerItems.add(slabel);
		}

		ArrayAdapter<String> audioChAdapter = new ArrayAdapter<String>(this, R.layout.spinnerlayout, spinnerItems);
		audioChSpinner.setAdapter(audioChAdapter);

		audioChSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 pauses audio. Any other position starts audio if needed, sets the
				// audio channel mask and re-issues play on the task when one exists.
				ITX.current_audio_channel = position;

				if (position == 0)
					audio.pauseAudio();
				else {
					if (!audio.getAudioPlaying())
						audio.playAudio();
					if (mRtspTask != null) {
						mRtspTask.setAudioChMask(setAudioChannelMask());
						Log.d("PlaybackActivity", "Audio ch change " + ITX.current_audio_channel);
						try {
							mRtspTask.play();
						} catch (CannotTransitStateException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// audio update
		((Button) findViewById(R.id.audioch0)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch1)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch2)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch3)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch4)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch5)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch6)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch7)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch8)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch9)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch10)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch11)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch12)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch13)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch14)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch15)).setOnClickListener(audioItemClickListener);
		((Button) findViewById(R.id.audioch16)).setOnClickListener(audioItemClickListener);

		audiobtn = (Button) findViewById(R.id.audiobtn);
		// Toggles the audio channel list between GONE and VISIBLE. showHideControls also closes
		// this list on the next tap.
		audiobtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScrollView audioLayout = (ScrollView) findViewById(R.id.audiochlayout);
				if (audioLayout.getVisibility() == View.GONE)
					audioLayout.setVisibility(View.VISIBLE);
				else
					audioLayout.setVisibility(View.GONE);
			}
		});

		// When opened from the push or AIDTECT step, the live-view title button is hidden.
		if (PREV_STEP_PUSH_ACTIVITY == back|| PREV_STEP_AIDTECT_ACTIVITY == back) {
			Button btnLiveView = (Button) findViewById(R.id.title_btn_liveview);
			btnLiveView.setVisibility(View.GONE);
		}

		// The HD icon reflects the shared SendRequestMsg.HD value, which play1stStream sets to "1"
		// or "2".
		if (SendRequestMsg.HD.equals("1")) {
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
		}
		//NetworkCheck
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo notwork = mConnectivityManager.getActiveNetworkInfo();
		// With no active or no connected network, this shows a toast, marks chkPause, runs onPause
		// and onBackPressed, then opens ConnectionListActivity with the "conn" extra and
		// FLAG_ACTIVITY_CLEAR_TOP.
		if (notwork == null || !notwork.isConnected()) {
			Toast.makeText(this, getString(R.string.network_connect_fail), Toast.LENGTH_SHORT).show();
			chkPause = 1;
			onPause();
			onBackPressed();
			Intent intent = new Intent();
			intent.setClass(getBaseContext(), ConnectionListActivity.class);
			intent.putExtra("conn", conn);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// Highlights the icon for the current grid size and hides the HD button when ITX.usableHD
		// is false.
		changeIconOn(ITX.current_view_cnt);
		hideHDControll();
	}

	@Override
	protected boolean checkUserAuthority() { return super.checkUserAuthority(3); }

	@Override
	public void onBackPressed() {
		chkPause = 1;
		super.onBackPressed();

		Intent intent = new Intent();
		if (PREV_STEP_TIMELINE_ACTIVITY == back || PREV_STEP_AIDTECT_ACTIVITY == back) {
			intent.setClass(getBaseContext(), SearchByTimelineActivity.class);
			intent.putExtra("selTime", selTime);
			intent.putExtra("conn", conn);
			intent.putExtra("instanceState", instanceState);
			setResult(RESULT_OK);
			onPause();
			finish();
		} else if (PREV_STEP_LOGVIEW_ACTIVITY == back) {
			intent.setClass(getBaseContext(), SearchByLogActivity.class);
			context.finish();
		} else if (PREV_STEP_PUSH_ACTIVITY == back) {
			intent.setClass(getBaseContext(), SequrinetPushNotificationCenterActivity.class);
			intent.putExtra("conn", conn);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			context.finish();
		} else {
			intent.putExtra("selTime", selTime);
			intent.putExtra("conn", conn);
			intent.putExtra("instanceState", instanceState);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public void hideHDControll() {
		if (!ITX.usableHD) {
			SharedPreferences pref = context.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();

			edit.putString("HD", "NOTHD");
			edit.commit();

			hdOnOff.setVisibility(View.GONE);
		}
	}

	@Override
	protected void showHideControls(boolean mControlsVisible2) {

		ScrollView audioLayout = (ScrollView) findViewById(R.id.audiochlayout);

		if (audioLayout.getVisibility() == View.VISIBLE) {
			audioLayout.setVisibility(View.GONE);
		} else {
			if (mControlsVisible2) {
				if (!((RelativeLayout) findViewById(R.id.zoom_controller)).isShown()) {
					ctrlBox.setVisibility(View.VISIBLE);
					playbackStatusInfo.setVisibility(View.VISIBLE);
					playbackController.setVisibility(View.VISIBLE);
					if (ITX.current_view_cnt == 1) {
						if (ITX.usableHD)
							hdOnOff.setVisibility(View.VISIBLE);
						btn_zoom_on.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (!((RelativeLayout) findViewById(R.id.zoom_controller)).isShown()) {
					playbackController.setVisibility(View.GONE);
				}

				if (ITX.current_view_cnt == 1) {
					if (ITX.usableHD)
						hdOnOff.setVisibility(View.VISIBLE);
					btn_zoom_on.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Shared toggle for the playback panel, flipped by the menu key and by taps on the video
	 * surface.
	 */
	private boolean showControlPanel = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		showControlPanel = !showControlPanel; // 컨트롤 패널 보여줌.
		if (!progressbar.isShown()) {
			if (ITX.current_view_cnt == 1) {
				if (showControlPanel) {
					playbackController.setVisibility(View.VISIBLE);
				} else {
					playbackController.setVisibility(View.GONE);
				}
			}
		}
		return false;
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.playback_overlay_surface);

		mVideoView = (VideoPlayView) findViewById(R.id.itxsurfaceview);
		// useSync 설정.
		mVideoView.getDrawer().setUseSync(true);

		mGLSurfaceView = (DewarpGlSurfaceView) findViewById(R.id.itxsurfaceview_OpenGl);

		mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
	}

	@Override
	protected void ResetFisheyeControl() {
		fisheyeOnBtn.setVisibility(View.GONE);
		fishSetupPosBtn.setVisibility(View.GONE);
	}

	@Override
	protected void setVisibleControlls(boolean visible) {
		if (!visible) {
			if (mVideoView.getDrawer().videoPlaying[ITX.current_view_channel - 1] == 1 && ITX.current_view_cnt == 1) {
				// Zoom시 컨트롤러 엎기
				super.setVisibleControlls(false);
				playbackController.setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.zoom_controller)).setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.channel_controller)).setVisibility(View.GONE);
				((RelativeLayout) findViewById(R.id.playback_ctrl_box)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.layout_playback_controll)).setVisibility(View.GONE);
				((ScrollView) findViewById(R.id.audiochlayout)).setVisibility(View.GONE);
				((Button) findViewById(R.id.audiobtn)).setVisibility(View.GONE);
			}
		} else {
			// Zoom시 컨트롤러 업기
			super.setVisibleControlls(true);
			playbackController.setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.zoom_controller)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.channel_controller)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.playback_ctrl_box)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.layout_playback_controll)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.audiobtn)).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void requestSubClassHttpData() {
	}

	@Override
	protected void liveStatusAlarmHandler(String aliveStatus) {
		if (mRtspTask != null) {
			// 정사각형 영상(피쉬아이)일 때만 피쉬아이 버튼 표시
			if (mRtspTask.getImageHeight() != 0
					&& mRtspTask.getImageHeight() == mRtspTask.getImageWidth() && ITX.current_view_cnt == 1
					&& ITX.actVloss[ITX.current_view_channel - 1].equals("0")
					&& ITX.infoCovertCh[ITX.current_view_channel - 1] == 0) {
				if (fisheyeOnBtn.getVisibility() != View.VISIBLE) {
					fisheyeOnBtn.setVisibility(View.VISIBLE);
					fishSetupPosBtn.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (fisheyeOnBtn.getVisibility() != View.GONE) {
					fisheyeOnBtn.setVisibility(View.GONE);
					fishSetupPosBtn.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Pinch zoom for the native renderer. The value sent is (1 - scaleFactor) × 100, so spreading
	 * to a factor of 1.1 sends -10 and pinching to 0.9 sends 10. inZoom is true between onScale
	 * and onScaleEnd, and ending the gesture sends 0.
	 */
	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			inZoom = true;
			nativeSetZoomPlayback((1 - detector.getScaleFactor()) * 100);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			inZoom = false;
			nativeSetZoomPlayback(0);
		}
	}

	@Override
	public void changeIconOn(int viewCnt) {

		final ImageView ch1 = (ImageView) findViewById(R.id.playback_view_1ch);
		final ImageView ch4 = (ImageView) findViewById(R.id.playback_view_4ch);
		final ImageView ch9 = (ImageView) findViewById(R.id.playback_view_9ch);
		final ImageView ch16 = (ImageView) findViewById(R.id.playback_view_16ch);

		ch1.setBackgroundResource(R.drawable.live_view_1ch_off);
		ch4.setBackgroundResource(R.drawable.live_view_4ch_off);
		ch9.setBackgroundResource(R.drawable.live_view_9ch_off);
		ch16.setBackgroundResource(R.drawable.live_view_16ch_off);

		if (viewCnt == 1) {
			ch1.setBackgroundResource(R.drawable.live_view_1ch_on);
		} else if (viewCnt == 4) {
			ch4.setBackgroundResource(R.drawable.live_view_4ch_on);
		} else if (viewCnt == 9) {
			ch9.setBackgroundResource(R.drawable.live_view_9ch_on);
		} else if (viewCnt == 16) {
			ch16.setBackgroundResource(R.drawable.live_view_16ch_on);
		}
	}
	@Override
	protected void initControlItems() {
		// init
		playbackController = findViewById(R.id.playback_controller);
		titleBarController = findViewById(R.id.title_bar);
		btnBack = findViewById(R.id.title_btn_back);
		btnBack.setOnClickListener(itemClickListener);

		title = findViewById(R.id.title);
		btnLiveview = findViewById(R.id.title_btn_liveview);
		btnLiveview.setOnClickListener(itemClickListener);

		channelController = findViewById(R.id.channel_controller);
		btn1ch = findViewById(R.id.playback_view_1ch);
		btn1ch.setOnClickListener(itemClickListener);
		btn4ch = findViewById(R.id.playback_view_4ch);
		btn4ch.setOnClickListener(itemClickListener);
		if (ITX.infoDVRChannel < 4)
			btn4ch.setVisibility(View.GONE);
		btn9ch = findViewById(R.id.playback_view_9ch);
		btn9ch.setOnClickListener(itemClickListener);
		if (ITX.infoDVRChannel < 8)
			btn9ch.setVisibility(View.GONE);
		btn16ch = findViewById(R.id.playback_view_16ch);
		btn16ch.setOnClickListener(itemClickListener);
		if (ITX.infoDVRChannel < 16)
			btn16ch.setVisibility(View.GONE);


		ctrlBox = findViewById(R.id.playback_ctrl_box);
		ctrlFasterBackward = findViewById(R.id.playback_faster_backward);
		ctrlFasterBackward.setOnClickListener(itemClickListener);

		ctrlPlayBackward = findViewById(R.id.playback_play_backward);
		ctrlPlayBackward.setOnClickListener(itemClickListener);

		ctrlPause = findViewById(R.id.playback_pause);
		ctrlPause.setOnClickListener(itemClickListener);

		ctrlPlayForkward = findViewById(R.id.playback_play_forward);
		ctrlPlayForkward.setOnClickListener(itemClickListener);

		ctrlFasterForward = findViewById(R.id.playback_faster_forward);
		ctrlFasterForward.setOnClickListener(itemClickListener);

		playbackStatusInfo = findViewById(R.id.playback_stauts_info);

		btnCapturePlayback = findViewById(R.id.title_btn_capture_playback);

		btnCapturePlayback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Capture does nothing when CovertConfigure.getCovert reports the current channel,
				// at index current_view_channel - 1.
				if( CovertConfigure.getCovert( ITX.current_view_channel - 1)){
						return;
				}
				// On API levels above 22, storage permission is checked first. If it is not
				// granted, a dialog explains why and its proceed action requests
				// WRITE_EXTERNAL_STORAGE with code 1002; its back action does nothing. No snapshot
				// is taken on that press.
				if (Build.VERSION.SDK_INT > 22) {
					if (ContextCompat.checkSelfPermission(context,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {

						final String TITLE = getString(R.string.storage_permission_title);
						final String MSG = getString(R.string.storage_permission_msg);

						CheckPermissionDialog cpd = new CheckPermissionDialog(
								context, WRITE_EXTERNAL_STORAGE, TITLE, MSG,
								new CheckPermissionDialog.TryCheckPermission() {

									@Override
									public void proceed() {
										ActivityCompat
												.requestPermissions(
														context,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														WRITE_EXTERNAL_STORAGE);

									}

									@Override
									public void back() {
									}
								});
						cpd.show();
					}else{
						// A false return from imageSave is reported right away through the same
						// listener as a failed save.
						if(!mVideoView.getDrawer().imageSave( ITX.current_view_channel - 1, getBaseContext(), imageSaveListener))
							imageSaveListener.onImageSaveProc(false, null);
					}
				} else {
					if(!mVideoView.getDrawer().imageSave( ITX.current_view_channel - 1, getBaseContext(), imageSaveListener))
						imageSaveListener.onImageSaveProc(false, null);
				}
			}
		});

		infoStaus = findViewById(R.id.playback_status);
		infoSpeed = findViewById(R.id.speed_rate);

		fisheyeOnBtn = (Button) findViewById(R.id.liveController_button_FisheyeOn);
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
				// Cycles the dewarp orientation 0 → 1 → 2 → 0, labelling it wall, ceiling and
				// ground. Any value other than 0 or 1 goes back to 0.
				if( mGLSurfaceView.GetCameraOrientation() == 0 )
				{
					mGLSurfaceView.SetCameraOrientation(1);
					fishSetupPosBtn.setText(getResources().getString(R.string.fisheye_ceiling));
				}
				else if( mGLSurfaceView.GetCameraOrientation() == 1 )
				{
					mGLSurfaceView.SetCameraOrientation(2);
					fishSetupPosBtn.setText(getResources().getString(R.string.fisheye_ground));
				}
				else
				{
					mGLSurfaceView.SetCameraOrientation(0);
					fishSetupPosBtn.setText(getResources().getString(R.string.fisheye_wall));
				}
			}
		});

		// 초기화시에는 무조건 안보이게
		fisheyeOnBtn.setVisibility(View.GONE);
		// Later liveStatusAlarmHandler calls reveal the fisheye buttons once a square frame
		// arrives.
		fishSetupPosBtn.setVisibility(View.GONE);
	}

	private GestureDetector gestureScanner = null;

	/**
	 * Resets all 17 audio buttons to black and colours the pressed one blue at the end. Audio 0
	 * pauses audio and shows "AUDIO\nOFF" but leaves ITX.current_audio_channel and the list as
	 * they are. Buttons 1 to 16 set the channel, label the button, for example "AUDIO\n3CH", start
	 * audio if needed, update the mask, re-issue play and close the list.
	 */
	View.OnClickListener audioItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((Button) PlaybackActivity.this.findViewById(R.id.audioch0)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch1)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch2)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch3)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch4)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch5)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch6)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch7)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch8)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch9)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch10)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch11)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch12)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch13)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch14)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch15)).setTextColor(Color.BLACK);
			((Button) PlaybackActivity.this.findViewById(R.id.audioch16)).setTextColor(Color.BLACK);

			Button audiobtn = (Button) PlaybackActivity.this.findViewById(R.id.audiobtn);

			if (v.getId() == R.id.audioch0) {
				audio.pauseAudio();
				audiobtn.setText("AUDIO\nOFF");
				audiobtn.invalidate();
			} else {
				if (v.getId() == R.id.audioch1)
					ITX.current_audio_channel = 1;
				else if (v.getId() == R.id.audioch2)
					ITX.current_audio_channel = 2;
				else if (v.getId() == R.id.audioch3)
					ITX.current_audio_channel = 3;
				else if (v.getId() == R.id.audioch4)
					ITX.current_audio_channel = 4;
				else if (v.getId() == R.id.audioch5)
					ITX.current_audio_channel = 5;
				else if (v.getId() == R.id.audioch6)
					ITX.current_audio_channel = 6;
				else if (v.getId() == R.id.audioch7)
					ITX.current_audio_channel = 7;
				else if (v.getId() == R.id.audioch8)
					ITX.current_audio_channel = 8;
				else if (v.getId() == R.id.audioch9)
					ITX.current_audio_channel = 9;
				else if (v.getId() == R.id.audioch10)
					ITX.current_audio_channel = 10;
				else if (v.getId() == R.id.audioch11)
					ITX.current_audio_channel = 11;
				else if (v.getId() == R.id.audioch12)
					ITX.current_audio_channel = 12;
				else if (v.getId() == R.id.audioch13)
					ITX.current_audio_channel = 13;
				else if (v.getId() == R.id.audioch14)
					ITX.current_audio_channel = 14;
				else if (v.getId() == R.id.audioch15)
					ITX.current_audio_channel = 15;
				else if (v.getId() == R.id.audioch16)
					ITX.current_audio_channel = 16;

				audiobtn.setText("AUDIO\n" + ITX.current_audio_channel + "CH");
				audiobtn.invalidate();

				if (!audio.getAudioPlaying())
					audio.playAudio();

				if (mRtspTask != null) {
					mRtspTask.setAudioChMask(setAudioChannelMask());
					Log.d("PlaybackActivity", "Audio ch change " + ITX.current_audio_channel);
					try {
						mRtspTask.play();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}
				}
				ScrollView audioLayout = (ScrollView) PlaybackActivity.this.findViewById(R.id.audiochlayout);
				audioLayout.setVisibility(View.GONE);
			}

			((Button) v).setTextColor(Color.rgb(17,145,226));
		}
	};

	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Every button in this listener is ignored while the progress bar is visible.
			if (progressbar.isShown()) {
				return;
			}

			// A tap on the video surface toggles the playback panel, but only in single-channel
			// view.
			if (v.getId() == R.id.itxsurfaceview) {
				if (ITX.current_view_cnt == 1) {
					showControlPanel = !showControlPanel;
					if (showControlPanel)
						playbackController.setVisibility(View.VISIBLE);
					else
						playbackController.setVisibility(View.GONE);
				}
			}
			else if (v.getId() == R.id.title_btn_back) {
				// close
				chkPause = 1;
				// Same return routes as onBackPressed, with two differences: step 3 goes to
				// ConnectionListActivity with CLEAR_TOP and SINGLE_TOP instead of the notification
				// center, and onPause runs before the branch.
				onPause();	
				Intent intent = new Intent();
				if (PREV_STEP_TIMELINE_ACTIVITY == back || PREV_STEP_AIDTECT_ACTIVITY == back) {
					intent.setClass(getBaseContext(), SearchByTimelineActivity.class);
					intent.putExtra("selTime", selTime);
					intent.putExtra("conn", conn);
					intent.putExtra("instanceState", instanceState);
					setResult(RESULT_OK);
					onPause();
					finish();
				} else if (PREV_STEP_LOGVIEW_ACTIVITY == back) {
					intent.setClass(getBaseContext(), SearchByLogActivity.class);
					onPause();
					context.finish();
				} else if (PREV_STEP_PUSH_ACTIVITY == back) {
					intent.setClass(getBaseContext(), ConnectionListActivity.class);
					intent.putExtra("conn", conn);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					context.finish();
				} else {
					intent.putExtra("selTime", selTime);
					intent.putExtra("conn", conn);
					intent.putExtra("instanceState", instanceState);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
			else if (v.getId() == R.id.title_btn_liveview) {
				// Pauses and opens LiveViewActivity with the "conn" extra and CLEAR_TOP.
				chkPause = 1;
				onPause();
				// livePlayView
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), LiveViewActivity.class);
				intent.putExtra("conn", conn);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
			else if (v.getId() == R.id.playback_view_1ch) {
				// Each layout switch first posts what = 2 with arg2 0 to the inherited handler.
				Message msg;
				if (!progressbar.isShown()) {
					msg = handler.obtainMessage();
					msg.what = 2;
					msg.arg2 = 0;
					msg.obj = null;

					handler.sendMessage(msg);
				}

				ctrlBox.setVisibility(View.VISIBLE);
				playbackStatusInfo.setVisibility(View.VISIBLE);
				if (ITX.usableHD)
					hdOnOff.setVisibility(View.VISIBLE);
				btn_zoom_on.setVisibility(View.VISIBLE);
				btnCapturePlayback.setVisibility(View.VISIBLE);

				// Moves to the first channel of the current page: pages of 9 from a 9-grid,
				// otherwise pages of 4. From channel 12 in a 9-grid this gives (11/9)*9+1 = 10;
				// from channel 7 otherwise, (6/4)*4+1 = 5.
				if (ITX.current_view_cnt == 9)
					ITX.current_view_channel = ((ITX.current_view_channel - 1) / 9) * 9 + 1;
				else
					ITX.current_view_channel = ((ITX.current_view_channel - 1) / 4) * 4 + 1;
				ITX.current_view_cnt = 1;
				mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
				ITX.maxFrame = 15;

				changeIconOn(ITX.current_view_cnt);

				// Single-channel view keeps the HD stream if HD was active. Otherwise it uses the
				// other stream with full frames.
				if (SendRequestMsg.HD.equals("1")) {
					play1stStream(true);
				} else
				{
					play1stStream(false);
					changeIframeOnly(false);
				}

				// The channel mask is set before restarting. Forward playback restarts at the last
				// frame timestamp / 1000 with end 0; backward playback gets start 0 and that value
				// as the end.
				mRtspTask.setChMask(setChannelMask());
				if (mRtspTask.isForward()) {
					mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000);
					mRtspTask.setPbEndTime(0);
				} else {
					mRtspTask.setPbStartTime(0);
					mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000);
				}
				try {
					mRtspTask.play();
				} catch (CannotTransitStateException e) {
					e.printStackTrace();
				}
			}
			else if (v.getId() == R.id.playback_view_4ch) {
				Message msg;
				if (!progressbar.isShown()) {
					msg = handler.obtainMessage();
					msg.what = 2;
					msg.arg2 = 0;
					msg.obj = null;
					handler.sendMessage(msg);
				}
				hdOnOff.setVisibility(View.GONE);
				
				btn_zoom_on.setVisibility(View.GONE);
				btnCapturePlayback.setVisibility(View.GONE);
				if (ITX.current_view_cnt == 9)
					ITX.current_view_channel = ((ITX.current_view_channel - 1) / 9) * 9 + 1;
				else
					ITX.current_view_channel = ((ITX.current_view_channel - 1) / 4) * 4 + 1;
				ITX.current_view_cnt = 4;
				mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
				ITX.maxFrame = 15;
				changeIconOn(ITX.current_view_cnt);

				mRtspTask.setChMask(setChannelMask());
				// strVer is the fourth dot-separated field of ITX.swver, so "a.b.c.58" gives "58".
				// It stays empty when swver is null.
				String strVer = "";
				if(ITX.swver != null)
					strVer = ITX.swver.split("\\.")[3];
				// Connection types 4 and 2 get full frames. Type 3 gets I-frames only unless
				// strVer is "58" or "58A". Any other type leaves the current setting unchanged.
				if (ITX.eNT_Network_Connection == 4) {
					changeIframeOnly(false);
				} else {
					switch (ITX.eNT_Network_Connection) {
						case 2:
							changeIframeOnly(false);
							break;
						case 3:
							if(strVer.equals("58") || strVer.equals("58A")) {
								changeIframeOnly(false);
							} else {
								changeIframeOnly(true);
							}
							break;
						default:
							break;
					}
				}
				play1stStream(false);
				if (mRtspTask.isForward()) {
					mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000);
					mRtspTask.setPbEndTime(0);
				} else {
					mRtspTask.setPbStartTime(0);
					mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000);
				}
				try {
					mRtspTask.play();
				} catch (CannotTransitStateException e) {
					e.printStackTrace();
				}
				if (bIsFisheyeCam) {
					fisheyeOnBtn.setVisibility(View.GONE);
					fishSetupPosBtn.setVisibility(View.GONE);
				}
			}
			else if (v.getId() == R.id.playback_view_9ch) {
				Message msg;
				if (!progressbar.isShown()) {
					msg = handler.obtainMessage();
					msg.what = 2;
					msg.arg2 = 0;
					msg.obj = null;

					handler.sendMessage(msg);
				}

				hdOnOff.setVisibility(View.GONE);
				btn_zoom_on.setVisibility(View.GONE);
				// The 9-channel grid always restarts at channel 1 with maxFrame 0 and I-frames
				// only, then sets the start or end time from the last frame as the other grids do.
				ITX.current_view_cnt = 9;
				mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
				ITX.current_view_channel = 1;

				ITX.maxFrame = 0;

				changeIconOn(ITX.current_view_cnt);

				mRtspTask.setChMask(setChannelMask());
				play1stStream(false);

				changeIframeOnly(true);

				if (mRtspTask.isForward()) {
					mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000);
					mRtspTask.setPbEndTime(0);
				} else {
					mRtspTask.setPbStartTime(0);
					mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000);
				}
				try {
					mRtspTask.play();
				} catch (CannotTransitStateException e) {
					e.printStackTrace();
				}
				if (bIsFisheyeCam) {
					fisheyeOnBtn.setVisibility(View.GONE);
					fishSetupPosBtn.setVisibility(View.GONE);
				}
				btnCapturePlayback.setVisibility(View.GONE);
			}
			else if (v.getId() == R.id.playback_view_16ch) {
				Message msg;
				if (!progressbar.isShown()) {
					msg = handler.obtainMessage();
					msg.what = 2;
					msg.arg2 = 0;
					msg.obj = null;

					handler.sendMessage(msg);
				}
				hdOnOff.setVisibility(View.GONE);

				btn_zoom_on.setVisibility(View.GONE);
				// Same as the 9-channel case, except maxFrame is 15.
				ITX.current_view_cnt = 16;
				mDecoder.setCurrentViewCnt(ITX.current_view_cnt);
				ITX.current_view_channel = 1;

				ITX.maxFrame = 15;

				changeIconOn(ITX.current_view_cnt);

				mRtspTask.setChMask(setChannelMask());
				play1stStream(false);

				changeIframeOnly(true);
				if (mRtspTask.isForward()) {
					mRtspTask.setPbStartTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000);
					mRtspTask.setPbEndTime(0);
				} else {
					mRtspTask.setPbStartTime(0);
					mRtspTask.setPbEndTime(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000);
				}
				try {
					mRtspTask.play();
				} catch (CannotTransitStateException e) {
					e.printStackTrace();
				}
				if (bIsFisheyeCam) {
					fisheyeOnBtn.setVisibility(View.GONE);
					fishSetupPosBtn.setVisibility(View.GONE);
				}
				btnCapturePlayback.setVisibility(View.GONE);
			}
			else if (v.getId() == R.id.playback_faster_backward) {
				// The setFasterBackward call runs only on the first press after a forward
				// speed-up. The reverse request itself runs only while already playing backward.
				// The status icon is refreshed in every case.
				if (fastBackwardFlag) {
					mRtspTask.setFasterBackward(0, 1);
					fastBackwardFlag = false;
					fastForwardFlag = true;
				}

				// forward 재생시에는 fast reverse 동작 막기
				if (!mRtspTask.isForward()) {
					Message msg;
					if (!progressbar.isShown()) {
						msg = handler.obtainMessage();
						msg.what = 2;
						msg.arg2 = 0;
						msg.obj = null;

						handler.sendMessage(msg);
					}
					
					// The speed is read before rev and again after it. Only the second reading
					// reaches ITX.speed, so the icon shows whatever rate the task reports after
					// the step.
					speed = mRtspTask.getSpeed();
					needIsFirstFrametrue = true;
					try {
						mRtspTask.rev(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000);
						clearQueueAfterStream();
						mDecoder.setSkipFrame();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}
					speed = mRtspTask.getSpeed();
					ITX.speed = speed;
				}

				setInfoStatus();

			}
			else if (v.getId() == R.id.playback_play_backward) {
				// Plays backward with start 0 and end at the last frame timestamp / 1000. The
				// decoder queues are cleared directly rather than through clearQueueAfterStream,
				// so needIsFirstFrametrue stays set until the next fast-forward or reverse clears
				// it.
				Message msg;
				if (!progressbar.isShown()) {
					msg = handler.obtainMessage();
					msg.what = 2;
					msg.arg2 = 0;
					msg.obj = null;

					handler.sendMessage(msg);
				}

				speed = mRtspTask.getSpeed();

				try {
					Log.d("PlaybackActivity", "timestamp " + mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp());
					mRtspTask.playback(0, (int) (mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000), 0, 1);
					needIsFirstFrametrue = true;
					mDecoder.getInput_queue().clear();
					mDecoder.getOutput_queue_bmdata().clear();
				} catch (CannotTransitStateException e) {
					e.printStackTrace();
				}

				speed = mRtspTask.getSpeed();
				ITX.speed = speed;

				setInfoStatus();
			}
			else if (v.getId() == R.id.playback_pause) {
				// Pause sets speed 0 in both places and shows the pause icon with the rate badge
				// hidden; setInfoStatus is not called.
				speed = 0;
				ITX.speed = speed;
				try {
					mRtspTask.pause();
				} catch (CannotTransitStateException e) {
					e.printStackTrace();
				}
				infoStaus.setBackgroundResource(R.drawable.playback_speed_pause);
				infoSpeed.setVisibility(View.INVISIBLE);
			} else if (v.getId() == R.id.playback_play_forward) {
				Message msg;
				if (!progressbar.isShown()) {
					msg = handler.obtainMessage();
					msg.what = 2;
					msg.arg2 = 0;
					msg.obj = null;

					handler.sendMessage(msg);
				}

				// Forces ITX.direction true and ITX.speed to 1, then restarts forward from the
				// last frame timestamp / 1000. The local speed is read from the task but not
				// copied back to ITX.speed, so setInfoStatus shows normal speed.
				if (!ITX.direction) {
					ITX.direction = true;
				}
				ITX.speed = 1;
				speed = mRtspTask.getSpeed();

				try {
					mRtspTask.setPbParameter((int) (mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000), true, 0);
					mRtspTask.playback((int) (mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000), 0, 1, 1);
					mDecoder.getInput_queue().clear();
					mDecoder.getOutput_queue_bmdata().clear();
					needIsFirstFrametrue = true;

				} catch (CannotTransitStateException e) {
					e.printStackTrace();
				}

				setInfoStatus();
			}
			else if (v.getId() == R.id.playback_faster_forward) {
				// Mirror of the faster-backward case: after the guarded setFasterForward call, ff
				// runs only while already playing forward, and the status is refreshed only inside
				// that branch.
				if (fastForwardFlag) {
					mRtspTask.setFasterForward(1, 1);
					fastForwardFlag = false;
					fastBackwardFlag = true;
				}

				// reverse 재생시에는 fast forward 동작 막기
				// forward일때만 수행
				if (mRtspTask.isForward()) {
					Message msg;
					if (!progressbar.isShown()) {
						msg = handler.obtainMessage();
						msg.what = 2;
						msg.arg2 = 0;
						msg.obj = null;

						handler.sendMessage(msg);
					}

					speed = mRtspTask.getSpeed();
					needIsFirstFrametrue = true;
					try {
						mRtspTask.ff(mVideoView.getDrawer().mSyncManager.getLastFrameTimeStamp() / 1000);
						clearQueueAfterStream();
						mDecoder.setSkipFrame();
					} catch (CannotTransitStateException e) {
						e.printStackTrace();
					}

					speed = mRtspTask.getSpeed();
					ITX.speed = speed;
					setInfoStatus();

				}
			}
		}
	};
	/**
	 * Reports the capture result as a toast. On success the toast includes the object passed in,
	 * using string concatenation.
	 */
	OnImageSaveListener imageSaveListener = new OnImageSaveListener(){
		String msgSave;
		@Override
		public void onImageSaveProc(boolean isSuccess, Object object) {
			if( isSuccess){
				msgSave = "Snapshot Save Success as "+object;
			}
			else{
				msgSave = "Snapshot Save Fail";
			}
			Toast.makeText(PlaybackActivity.this, msgSave, Toast.LENGTH_SHORT).show();
			
		}
		
	};
	@Override
	public void doPlay() {
		super.doPlay();
		if (ITX.eNT_Network_Connection != 4) {
			setLimitFunctionForP2P();
		}
		try {
			Log.d("PlaybackActivity", "playback time " + selTime);
			mRtspTask.setChMask(setChannelMask());
			mRtspTask.playback((int) (selTime / 1000), 0, 1, 1);
		} catch (CannotTransitStateException e) {
			e.printStackTrace();
		}
		setInfoStatus();

	}

	@Override
	protected void setLimitFunctionForP2P() {
		super.setLimitFunctionForP2P();
	}
	/**
	 * The icon depends on the task's direction and on whether ITX.speed is 1. Speeds 2, 4, 8, 16,
	 * 32 and 64 show a matching badge, and speed 1 hides it. Any other value, such as 0 or 3,
	 * leaves the badge as it was.
	 */
	private void setInfoStatus() {
		if (mRtspTask.isForward()) {
			if (ITX.speed == 1)
				infoStaus.setBackgroundResource(R.drawable.playback_speed_play_forward);
			else
				infoStaus.setBackgroundResource(R.drawable.playback_speed_faster_forward);
		} else {
			if (ITX.speed == 1)
				infoStaus.setBackgroundResource(R.drawable.playback_speed_play_backward);
			else
				infoStaus.setBackgroundResource(R.drawable.playback_speed_faster_backward);
		}

		switch (ITX.speed) {
			case 1:
				infoSpeed.setVisibility(View.INVISIBLE);
				break;
			case 2:
				infoSpeed.setVisibility(View.VISIBLE);
				infoSpeed.setBackgroundResource(R.drawable.playback_speed_x2);
				break;
			case 4:
				infoSpeed.setVisibility(View.VISIBLE);
				infoSpeed.setBackgroundResource(R.drawable.playback_speed_x4);
				break;
			case 8:
				infoSpeed.setVisibility(View.VISIBLE);
				infoSpeed.setBackgroundResource(R.drawable.playback_speed_x8);
				break;
			case 16:
				infoSpeed.setVisibility(View.VISIBLE);
				infoSpeed.setBackgroundResource(R.drawable.playback_speed_x16);
				break;
			case 32:
				infoSpeed.setVisibility(View.VISIBLE);
				infoSpeed.setBackgroundResource(R.drawable.playback_speed_x32);
				break;
			case 64:
				infoSpeed.setVisibility(View.VISIBLE);
				infoSpeed.setBackgroundResource(R.drawable.playback_speed_x64);
				break;
		}
	}
	/**
	 * Both callbacks are overridden without calling super, so first-frame and end-of-stream events
	 * cause no action on this screen.
	 */
	@Override
	public void onRtspTaskFirstFrameReceived(int stream_number, Object udata) {

	}
	@Override
	public void onRtspTaskEOFreceived(String message) {
		return;
	}

	@Override
	public void clearQueueAfterStream(){
		mDecoder.getInput_queue().clear();
		mDecoder.getOutput_queue_bmdata().clear();
		mVideoView.getDrawer().mSyncManager.setOutputQueueclearFlag(true);
		mVideoView.getDrawer().mSyncManager.setInputQueueclearFlag(true);
		audio.clearAudioQueue();
		// FF,FR 이후 첫 프레임부터 다시 동기화
		if( needIsFirstFrametrue ) {
			mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
			needIsFirstFrametrue = false;
		}
		mVideoView.getDrawer().timer.interrupt();
		mDecoder.interruptDecoder();
	}
	
	@Override
	protected int setAudioChannelMask() {
		return super.setAudioChannelMask();
	}

	@Override
	protected void play1stStream(boolean hdstream) {
		super.play1stStream(hdstream);
		if( hdstream ) {
			SendRequestMsg.HD = "1";
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_on);
			mRtspTask.setStreamIndex(1);
			if( ITX.SDK_VERSION <= 16)
				changeIframeOnly(true);
		}
		else {
			SendRequestMsg.HD = "2";
			hdOnOff.setBackgroundResource(R.drawable.live_view_quality_hd_hq_off);
			mRtspTask.setStreamIndex(2);
			changeIframeOnly(false);
		}
		
	}
	@Override
	protected Dialog displayRtspDisconnectDialog(Context cxt, final String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
		builder.setIcon(R.drawable.alert_dialog_icon);
		builder.setTitle(title);
		builder.setMessage(msg);


		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* AlertDialog inside OK Button Action */
				ITX.Receiver_run = false;
				ITX.View_run = false;
				PlaybackActivity.this.setResult( 5011 );
				PlaybackActivity.this.finish();
			}
		});


		builder.setCancelable(false);

		return builder.create();
	}
	/**
	 * Swaps the flat view and the GL dewarp view by giving the hidden one width 0 and the visible
	 * one full size, and turns drawing off or on to match. When turning dewarp on, the orientation
	 * is set to its current value (1, 0, or 2 for anything else) so the label matches it. The
	 * controls are then hidden.
	 */
	public void FisheyeOnOff()
	{
		if( bFishEyeView )
		{
			mGLSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
			mGLSurfaceView.SetDraw(false);
			mVideoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mVideoView.getDrawer().SetDraw(true);
			showHideControls(true);	
			bFishEyeView = false;
			fisheyeOnBtn.setText(getResources().getString(R.string.fisheye_off));
		}
		else
		{
			if( mGLSurfaceView.GetCameraOrientation() == 1 ) {
				mGLSurfaceView.SetCameraOrientation(1);
				fishSetupPosBtn.setText(getResources().getString(R.string.fisheye_ceiling));
			}
			else if( mGLSurfaceView.GetCameraOrientation() == 0 ) {
				mGLSurfaceView.SetCameraOrientation(0);
				fishSetupPosBtn.setText(getResources().getString(R.string.fisheye_wall));
			}
			else {
				mGLSurfaceView.SetCameraOrientation(2);
				fishSetupPosBtn.setText(getResources().getString(R.string.fisheye_ground));
			}
			
			mVideoView.setLayoutParams(new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT));
			mVideoView.getDrawer().SetDraw(false);
			mGLSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mGLSurfaceView.SetDraw(true);
			
			showHideControls(false);
			bFishEyeView = true;
			fisheyeOnBtn.setText(getResources().getString(R.string.fisheye_on));
		}
	}
	
	
	/**
	 * Native pinch-zoom hook; ScaleListener passes 0 when a pinch ends.
	 */
	private native static void nativeSetZoomPlayback(float s);
	

}

/*
 * Runs a screen for searching AI detection events recorded by a DVR and playing back the moment
 * each one happened. The user picks channels, an event type (intrusion or illegal parking),
 * per-type object options and a start and end time. getLogData turns these into a numeric event
 * mask and a sixteen-character channel string, and requestSearchEventAI posts them through Volley.
 * A successful reply is parsed into a flat key/value map and handed to mHandler, which fills the
 * events list shown in the RecyclerView. Paging depends on mLogID, which the scroll listener sends
 * back to the server. Tapping a row starts an RTSP playback near the event's time and offers a
 * jump to PlaybackActivity.
 */
package com.melsalix.nviewer.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.LazyHeaderFactory;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.httpapi.proc.IpexApiRequest;
import com.melsalix.httpapi.proc.NfApiSearchEventAIRequest;
import com.melsalix.httpapi.proc.NfApiStringRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.Model.EventModel;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.SequrinetLoginModule;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.stream.ITXRTSPTask;
import com.melsalix.utils.MyTimeZoneManager;
import com.melsalix.videoview.VideoPlayView;

import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on VideoPlayBaseActivity for the decoder, RTSP task, video view and audio, and fills in
 * its hooks. Several of those hooks are empty here because this screen only plays short event
 * clips.
 */
public class AIEventListActivity extends VideoPlayBaseActivity {
    private static final String      TAG                = "AIEventListActivity";
    private RecyclerView recyclerview;
    private CompleteRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Sent as the "back" extra when PlaybackActivity is opened from the playback button.
     */
    private final int PREV_STEP_AIDTECT_ACTIVITY = 4;
    private RequestQueue mRequestQueue;
    private RequestManager mRequestManager;
    /**
     * Data behind CompleteRecyclerViewAdapter. A first page (mLogID 0) replaces its contents, and
     * later pages are appended to the end.
     */
    private ArrayList<EventModel> events;
    /**
     * Built only by getLogData. Paging requests reuse it, so a page fetched by scrolling keeps the
     * filter of the search that started it even if the buttons have changed since.
     */
    private long eventLogMask;
    /**
     * Paging cursor. It is 0 for a new search and is then set from the reply's next_logid. The
     * scroll listener asks for more only while it is above 0.
     */
    private int mLogID = 0;
    // retries of the current search on the other protocol
    private int searchRetryCount = 0;
    /**
     * One-based channel of the last tapped row. It is sent as "chId" to PlaybackActivity.
     */
    public int selectChennel;
    /**
     * Event time of the last tapped row, in seconds. It is multiplied by 1000 when passed as
     * "selTime".
     */
    public long selectTimeStampsec;
    ImageView ImageNovideo;
    Connection conn;
    MyTimeZoneManager mtimezone;
    int chkPause;
    /**
     * A one-shot flag. When it is true, the next clearQueueAfterStream marks the sync manager's
     * first frame and then clears the flag.
     */
    boolean needIsFirstFrametrue = false;
    /**
     * These codes serve both as mHandler message codes and as showDialog ids. They must stay
     * distinct from the date and time dialog ids 0 to 3, because onCreateDialog switches on one
     * shared id space.
     */
    private static final int PERMISSION_DENIED = -4;
    private static final int DISCONNECT = -5;
    private static final int FAIL_GET_LOG = -6;
    private static final int TOAST_MESSAGE = 1;
    private static final int LOG_REPAINT = -9;
    protected static final int INITIALIZE_OK = 0;
    protected static final int PROGRESS_GONE = -7;
    private static final int IN_PROGRESS = 4;
    protected static final int PROGRESS_SHOW = -8;
    private ProgressDialog prg;
    private SharedPreferences prefs;
    /**
     * Holds the push-list data. The first successful reply sets it, and later replies append their
     * "data" array elements to it.
     */
    JSONArray Jsondata = null;
    /**
     * Row drawn with the selected background. The value -1 means no row is highlighted.
     */
    private int ItemSelectedPosition = -1;
    /**
     * Page number that getPushList is repeated with after a successful re-login.
     */
    private int pageNo = 0;

    ImageView expandAllbtn, channelExpandbtn,typeExpandbtn,optionExpandbtn;
    private LinearLayout explinearLayout, chExplinearLayout,typeExplinearLayout,optionexpand_instruct,optionexpand_illegal;
    RelativeLayout expandRelativeLayout,expandRelativeChannel,expandRelativeType,expandRelativeOption;
    Button gotoPlaybackBtn,fromDatebtn,fromTimebtn,toDatebtn,toTimebtn;

    Button selectOpHumanDetect, selectOpVecleDetect, selectOpBike, selectOpBus, selectOpCar, selectOpAnimalDetect;
    Button selectOpillegalall, selectOpillegalBike, selectOpillegalbus, selectOpillegalcar;
    Button selectTypeInstruction,selectTypeillegal;
    TextView selectChTextview,selectTypeTextview,selectOptionTextview;
    /**
     * Index 0 is the "all channels" button and indexes 1 to 16 are the channel buttons. A button's
     * selected flag is the only record of whether its channel is chosen.
     */
    Button[] selectedChennel;
    /**
     * True while the filter panel is open and the result list is hidden. ControlExpanding flips
     * it.
     */
    private boolean bAllExpand;
    private boolean bChExpand;
    private boolean bTypeExpand;
    private boolean bOptionExpand;




    /**
     * Ids handled by onCreateDialog for the start date, end date, start time and end time pickers.
     */
    public static final int DATE1_DIALOG_ID = 0;
    public static final int DATE2_DIALOG_ID = 1;
    public static final int TIME1_DIALOG_ID = 2;
    public static final int TIME2_DIALOG_ID = 3;


    /**
     * cal1 is the start of the search range and cal2 is the end. onCreate replaces both with
     * calendars from the passed time zone manager.
     */
    private Calendar cal1 = new GregorianCalendar();
    private Calendar cal2 = new GregorianCalendar();

    private Button starttimeBtn;
    private Button endtimeBtn;
    private Button searchBtn;


    /**
     * Filled by getLogData with one '1' or '0' per channel 1 to 16, in channel order.
     */
    public String chMask = "";

    /**
     * Channel button rows that onCreate hides according to the DVR's channel count.
     */
    LinearLayout chnnelGroup48,chnnelGroup912,chnnelGroup1316;
    @Override
    public void clearQueueAfterStream() {
        mDecoder.getInput_queue().clear();
        mDecoder.getOutput_queue_bmdata().clear();
        mVideoView.getDrawer().mSyncManager.setOutputQueueclearFlag(true);
        mVideoView.getDrawer().mSyncManager.setInputQueueclearFlag(true);
        audio.clearAudioQueue();
        if (needIsFirstFrametrue) {
            mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
            needIsFirstFrametrue = false;
        }
        mVideoView.getDrawer().timer.interrupt();

        mDecoder.interruptDecoder();
    }

    /**
     * Glide transformation that draws a detection box and its label onto an event image. The box
     * corners are fractions of the image size. For example, on a 1000×800 image, mX1 0.2 and mY1
     * 0.5 place the top-left corner at (200, 400).
     */
    public class FillSpace extends BitmapTransformation {
        private float radius = 0f;
        private String mObjectName = "";
        private float mX1=0;
        private float mY1=0;
        private float mX2=0;
        private float mY2=0;

        /**
         * The label and the two corner fractions, (mx1, my1) top-left and (mx2, my2) bottom-right,
         * are kept for drawing in roundCrop.
         */
        FillSpace(String objectName,float mx1, float my1, float mx2, float my2) {
            mObjectName = objectName;
            mX1 = mx1;
            mY1 = my1;
            mX2 = mx2;
            mY2 = my2;
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return roundCrop(pool, toTransform);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
        }

        /**
         * Copies the source into a bitmap of the same size, then draws the red box outline, a
         * filled red label tab and white label text on top. A null source returns null.
         */
        private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
            if (source == null) return null;
            // Tries a pooled ARGB_8888 bitmap of matching size first. It falls back to a new
            // bitmap when the pool returns none.
            Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();

            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
            // radius stays 0, so this draws the whole source as a plain square-cornered rectangle.
            canvas.drawRoundRect(rectF, radius, radius, paint);

            Paint paint1 = new Paint();
            // The outline is 10 pixels wide and is centred on the box edges.
            paint1.setStrokeWidth(10);
            paint1.setAntiAlias(true);
            paint1.setColor(Color.RED);
            paint1.setStyle(Paint.Style.STROKE);
            canvas.drawRect(source.getWidth() * mX1, source.getHeight() * mY1, source.getWidth() * mX2, source.getHeight() * mY2, paint1);

            paint1.setColor(Color.RED);
            paint1.setStyle(Paint.Style.FILL_AND_STROKE);


            // When the box top is below 10% of the height, the tab sits just above the box.
            // Otherwise it sits just inside the box, so it stays on the image. The tab height is
            // the image height divided by 24 in integer division, for example 720/24 = 30. With
            // mY1 0.5 the tab then runs from y 330 to 360.
            if (mY1 > 0.1) {
                // The tab spans the left half of the box. For example, width 1280 with mX1 0.25
                // and mX2 0.75 gives x from 320 to 640.
                canvas.drawRect(source.getWidth() * mX1, source.getHeight() * mY1 - (source.getHeight() / 24), source.getWidth() * ((mX2 - mX1) / 2 + mX1), source.getHeight() * mY1, paint1);
            } else {
                canvas.drawRect(source.getWidth() * mX1, source.getHeight() * mY1, source.getWidth() * ((mX2 - mX1) / 2 + mX1), source.getHeight() * mY1 + (source.getHeight() / 24), paint1);
            }


            // Integer division, so a 1280-pixel-wide image gets 32-pixel text.
            int fontSize = source.getWidth() / 40;
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(Color.WHITE);
            p.setStrokeWidth(20);
            p.setTextSize(fontSize);

            // Above the box, the text baseline is the box top, so the text sits inside the tab.
            // Inside the box, the baseline drops by fontSize - 5, for example 27 pixels for
            // 32-pixel text.
            if (mY1 > 0.1) {
                canvas.drawText(mObjectName, source.getWidth() * mX1, source.getHeight() * mY1, p);
            } else {
                canvas.drawText(mObjectName, source.getWidth() * mX1, source.getHeight() * mY1 + fontSize - 5, p);
            }

            return result;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FillSpace;
        }

        @Override
        public int hashCode() {
            return ID.hashCode();
        }

        /**
         * Instance fields that are set when each FillSpace is constructed, so ID_BYTES is ready
         * before updateDiskCacheKey runs.
         */
        private final String ID = "com.bumptech.glide.transformations.FillSpace";
        private final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));
    }


    public void UpdateNextpage(){
        // Repeats the stored search with the current cursor, the same request the scroll listener
        // sends. If mLogID is 0 this refetches the first page, and updateLogDisplay2 then clears
        // the list.
        requestSearchEventAI(searchLogListener, searchLogErrorListener, eventLogMask, chMask, mLogID);
    }



    /**
     * No-connection and server errors flip the connection's SSL setting and run the whole search
     * again from page one, up to three times in a row. Other errors, or a fourth such failure,
     * close the progress dialog and show either a permission dialog (HTTP 401) or a generic
     * failure dialog.
     */
    private Response.ErrorListener searchLogErrorListener = new Response.ErrorListener() {
        public void onErrorResponse(VolleyError error) {
            if ((error instanceof NoConnectionError || error instanceof ServerError) && searchRetryCount < 3) {
                searchRetryCount++;
                // The SSL setting is toggled before the retry. requestSearchEventAI reads the
                // protocol from conn each time, so the retry uses the other protocol. getLogData
                // also rebuilds both masks from the current buttons.
                conn.switchSSL();
                getLogData();
            } else {
                // Resets the counter so the next search starts with a full three retries.
                searchRetryCount = 0;
                // PROGRESS_GONE makes the handler call removeDialog(IN_PROGRESS).
                mHandler.sendMessage(Message.obtain(mHandler, PROGRESS_GONE));

                // A NoConnectionError usually has no networkResponse, so it is checked before
                // reading the status code.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    mHandler.sendMessage(Message.obtain(mHandler, PERMISSION_DENIED));
                } else {
                    mHandler.sendMessage(Message.obtain(mHandler, FAIL_GET_LOG));
                }
            }
        }
    };


    private Response.Listener<String> searchLogListener = new Response.Listener<String>() {
        public void onResponse(String str) {
            // The map is expected to hold log_count, next_logid and per-row keys such as
            // log0_time, which updateLogDisplay2 reads.
            Map<String,String> data = NfApiStringRequest.parseString(str);
            // A reply resets the retry counter, so a later failure again gets three protocol
            // switches.
            searchRetryCount = 0;
            // List updates go through mHandler. mHandler is built with the no-argument constructor
            // during activity construction, so it runs on the main thread.
            mHandler.sendMessage(Message.obtain(mHandler, LOG_REPAINT, data));
        }
    };


    /**
     * Any transport failure of the push-list request closes its progress dialog and shows a short
     * network-error toast.
     */
    private Response.ErrorListener getPushListErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (prg != null && prg.isShowing()) {
                prg.dismiss();
            }
            Toast.makeText(AIEventListActivity.this, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
    };


    private Response.Listener<JSONObject> getPushListListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // The progress dialog is closed first, whatever the result code.
            if (prg != null && prg.isShowing()) {
                prg.dismiss();
            }

            // If "code" is missing or not an int, resCode stays 0 and the reply ends in the
            // generic network-error toast.
            int resCode = 0;

            try {
                resCode = response.getInt("code");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (resCode == 200) {
                try {
                    JSONArray jas = response.getJSONArray("data");

                    // Pages accumulate. A later page is appended element by element to the array
                    // from the first successful reply.
                    if (Jsondata != null) {
                        for (int i = 0; i < jas.length(); i++) {
                            Jsondata.put(jas.get(i));
                        }
                    } else {
                        Jsondata = jas;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (resCode == 401) {
                // A 401 starts a new login. On success a fresh progress dialog is shown and the
                // same page is requested again. On failure an alert is shown whose Ok button
                // finishes the activity.
                SequrinetLoginModule.AfterLogin afterlogin = new SequrinetLoginModule.AfterLogin() {

                    @Override
                    public void funcAfterLogin() {
                        prg = ProgressDialog.show(AIEventListActivity.this, "Please wait", "please wait", false, true);
                        getPushList(pageNo);
                    }

                    @Override
                    public void failToLogin() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AIEventListActivity.this);
                        builder.setIcon(R.drawable.alert_dialog_icon);
                        builder.setTitle(getString(R.string.logout));
                        builder.setMessage(getString(R.string.logoutnetworkerror));
                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        AIEventListActivity.this.finish();
                                    }
                                });

                        builder.create().show();
                    }

                };

                new SequrinetLoginModule(AIEventListActivity.this, afterlogin).sequrinetLogin();

            } else if (resCode == 400) {
                Toast.makeText(AIEventListActivity.this, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
            } else if (resCode == 500) {
                Toast.makeText(AIEventListActivity.this, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
            } else if (resCode == 501) {
                Toast.makeText(AIEventListActivity.this, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AIEventListActivity.this, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }

        }
    };


    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case INITIALIZE_OK:
                    initialize();
                    break;
                case TOAST_MESSAGE:
                    toastMessage(msg);
                    break;
                case PROGRESS_GONE:
                    // removeDialog drops the cached progress dialog, so the next
                    // showDialog(IN_PROGRESS) builds a fresh one through onCreateDialog.
                    removeDialog(IN_PROGRESS);
                    break;
                case PROGRESS_SHOW:
                    showDialog(IN_PROGRESS);
                    break;
                case PERMISSION_DENIED:
                    showDialog(PERMISSION_DENIED);
                    break;
                case DISCONNECT:
                    showDialog(DISCONNECT);
                    break;
                case FAIL_GET_LOG:
                    showDialog(FAIL_GET_LOG);
                    break;
                case LOG_REPAINT:
                    // msg.obj is the map that searchLogListener posted.
                    updateLogDisplay2((Map<String,String>) msg.obj);
                    break;

                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView. setFeatureInt can only install
        // the custom title after the layout is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_aieventlist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        Bundle extras = getIntent().getExtras();
        conn = getIntent().getParcelableExtra("conn");
        mtimezone = getIntent().getParcelableExtra("timezone");
        // Both ends start at the current time in the DVR's time zone, and the start is then moved
        // ten minutes back. A screen opened at 14:30 searches from 14:20 to 14:30 by default.
        cal1 = mtimezone.getCalendar(cal1.getTimeInMillis()); // get Start calendar with timezone set
        cal2 = mtimezone.getCalendar(cal2.getTimeInMillis()); // get End calendar with timezone set
        cal1.add(Calendar.MINUTE, -10);

        selectedChennel = new Button[17];
        bAllExpand = true;
        bChExpand = false;
        bTypeExpand = false;
        bOptionExpand = false;
        gotoPlaybackBtn = (Button) findViewById(R.id.aieventlist_button_playback);
        ImageNovideo = (ImageView) findViewById(R.id.aieventlist_image_novideo);
        recyclerview = (RecyclerView) findViewById(R.id.AIEventList_recyclerview);
        explinearLayout = (LinearLayout) findViewById(R.id.aievent_linearlayout_expand);
        chExplinearLayout = (LinearLayout) findViewById(R.id.aievent_linearlayout_channelexpand);
        expandRelativeLayout = (RelativeLayout) findViewById(R.id.aievent_relativelayout_expand);
        typeExplinearLayout = (LinearLayout) findViewById(R.id.aievent_linearlayout_typeexpand);
        optionexpand_instruct = (LinearLayout) findViewById(R.id.aievent_linearlayout_optionexpand_instruct);
        optionexpand_illegal = (LinearLayout) findViewById(R.id.aievent_linearlayout_optionexpand_illegalPark);
        expandAllbtn = (ImageView) findViewById(R.id.aievnet_imageview_expandall);

        expandRelativeChannel = (RelativeLayout) findViewById(R.id.aievent_relativeLayout_channel);
        expandRelativeType = (RelativeLayout) findViewById(R.id.aievent_relativeLayout_type);
        expandRelativeOption = (RelativeLayout) findViewById(R.id.aievent_relativeLayout_option);


        fromDatebtn = (Button) findViewById(R.id.aievent_button_startdate);
        fromTimebtn = (Button) findViewById(R.id.aievent_button_starttime);
        toDatebtn = (Button) findViewById(R.id.aievent_button_todate);
        toTimebtn = (Button) findViewById(R.id.aievent_button_totime);

        channelExpandbtn = (ImageView) findViewById(R.id.aievent_imageview_channel);
        typeExpandbtn = (ImageView) findViewById(R.id.aievent_imageview_type);
        optionExpandbtn = (ImageView) findViewById(R.id.aievent_imageview_option);


        // Every sub-panel starts collapsed while the main filter panel is open, which matches
        // bAllExpand being true.
        chExplinearLayout.setVisibility(View.GONE);
        typeExplinearLayout.setVisibility(View.GONE);
        optionexpand_instruct.setVisibility(View.GONE);
        optionexpand_illegal.setVisibility(View.GONE);

        selectedChennel[0] = (Button) findViewById(R.id.aievent_button_channelall);
        selectedChennel[1] = (Button) findViewById(R.id.aievent_button_channel1);
        selectedChennel[2] = (Button) findViewById(R.id.aievent_button_channel2);
        selectedChennel[3] = (Button) findViewById(R.id.aievent_button_channel3);
        selectedChennel[4] = (Button) findViewById(R.id.aievent_button_channel4);
        selectedChennel[5] = (Button) findViewById(R.id.aievent_button_channel5);
        selectedChennel[6] = (Button) findViewById(R.id.aievent_button_channel6);
        selectedChennel[7] = (Button) findViewById(R.id.aievent_button_channel7);
        selectedChennel[8] = (Button) findViewById(R.id.aievent_button_channel8);
        selectedChennel[9] = (Button) findViewById(R.id.aievent_button_channel9);
        selectedChennel[10] = (Button) findViewById(R.id.aievent_button_channel10);
        selectedChennel[11] = (Button) findViewById(R.id.aievent_button_channel11);
        selectedChennel[12] = (Button) findViewById(R.id.aievent_button_channel12);
        selectedChennel[13] = (Button) findViewById(R.id.aievent_button_channel13);
        selectedChennel[14] = (Button) findViewById(R.id.aievent_button_channel14);
        selectedChennel[15] = (Button) findViewById(R.id.aievent_button_channel15);
        selectedChennel[16] = (Button) findViewById(R.id.aievent_button_channel16);

        selectTypeInstruction = (Button) findViewById(R.id.aievent_button_typeinstruction);
        selectTypeillegal = (Button)findViewById(R.id.aievent_button_typeillegal);

        selectOpHumanDetect = (Button) findViewById(R.id.aievent_button_option_humandetection);
        selectOpVecleDetect = (Button) findViewById(R.id.aievent_button_option_vehicledetection);
        selectOpBike = (Button) findViewById(R.id.aievent_button_option_bike);
        selectOpBus = (Button) findViewById(R.id.aievent_button_option_bus);
        selectOpCar = (Button) findViewById(R.id.aievent_button_option_car);
        selectOpAnimalDetect = (Button) findViewById(R.id.aievent_button_option_animaldetection);
        selectOpillegalall = (Button)findViewById(R.id.aievent_button_option_illegalall);
        selectOpillegalBike = (Button)findViewById(R.id.aievent_button_option_illegal_bike);
        selectOpillegalbus = (Button)findViewById(R.id.aievent_button_option_illegal_bus);
        selectOpillegalcar = (Button)findViewById(R.id.aievent_button_option_illegal_car);

        selectChTextview = (TextView)findViewById(R.id.aievent_textview_selectch);
        selectTypeTextview = (TextView)findViewById(R.id.aievent_textview_selecttype);
        selectOptionTextview = (TextView)findViewById(R.id.aievent_textview_selectoption);

        chnnelGroup48=(LinearLayout)findViewById(R.id.aievent_button_channel_group58);
        chnnelGroup912=(LinearLayout)findViewById(R.id.aievent_button_channel_group912);
        chnnelGroup1316=(LinearLayout)findViewById(R.id.aievent_button_channel_group1316);

        // All seventeen buttons start selected. White text marks a selected button and black an
        // unselected one throughout the screen.
        for (int i = 0; i < 17; i++) {
            SetChEventClick(selectedChennel[i]);
            selectedChennel[i].setSelected(true);
            selectedChennel[i].setTextColor(Color.parseColor("#ffffff"));
        }

        // Must run before SetOptionInfo, because it sets the default selected state of the option
        // buttons that SetOptionInfo reads.
        ClieckEvent();
        gotoPlaybackBtn.setVisibility(View.GONE);

        // Intrusion is the default type, so the intrusion branch of getLogData and SetOptionInfo
        // is used until the user switches.
        selectTypeInstruction.setSelected(true);
        selectTypeillegal.setSelected(false);

        events = new ArrayList<EventModel>();
        this.recyclerview.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerview.setNestedScrollingEnabled(false);
        this.recyclerViewAdapter = new CompleteRecyclerViewAdapter();
        this.recyclerview.setAdapter(recyclerViewAdapter);

        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                // Fires whenever the last row is fully visible. With an empty list both sides are
                // -1, but mLogID is still 0 then, so no request is sent.
                if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1) {
                    // last item reached: load the next page if there is one
                    if (mLogID > 0)
                        requestSearchEventAI(searchLogListener, searchLogErrorListener, eventLogMask, chMask, mLogID);
                }
            }
        });




        SetNoTouchEvent(true);
        // Fills the channel, type and option summary lines from the default selections.
        SetChannelInfo();
        SetTypeInfo();
        SetOptionInfo();

        initDateTimeDisplay();


        // Hides the buttons of channels the DVR lacks. Hidden buttons keep the selected state they
        // got above, so on an 8-channel DVR the default chMask is still sixteen '1' characters.
        if (ITX.infoDVRChannel <= 4) {
            chnnelGroup48.setVisibility(View.GONE);
            chnnelGroup912.setVisibility(View.GONE);
            chnnelGroup1316.setVisibility(View.GONE);
        } else if (ITX.infoDVRChannel <= 8) {
            selectedChennel[9].setVisibility(View.GONE);
            selectedChennel[10].setVisibility(View.GONE);
            selectedChennel[11].setVisibility(View.GONE);
            selectedChennel[12].setVisibility(View.GONE);
            chnnelGroup1316.setVisibility(View.GONE);
        } else if (ITX.infoDVRChannel < 16) {
            chnnelGroup1316.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the selected channels as runs. For example, with 1, 2, 3, 5, 7 and 8 selected out of
     * 8, it writes "1 - 3, 5, 7 - 8 CH". Channel 4 closes the 1–3 run, 6 closes the single 5, and
     * the 7–8 run is closed after the loop. Only channels up to ITX.infoDVRChannel are scanned.
     * With none selected the text is just " CH".
     */
    private void SetChannelInfo() {
        int startIdx=0 ,endIdx=0;
        int start=0;
        String chInfo="";
        for(int i=1;i<=ITX.infoDVRChannel;i++){
            if(!selectedChennel[i].isSelected()){
                if(start > 0){
                    if(startIdx == endIdx){
                        chInfo+=""+endIdx+", ";
                    }
                    else{
                        chInfo+=""+startIdx+" - "+endIdx+", ";
                    }
                    startIdx=0;
                    endIdx=0;
                    start=0;
                }

            }
            else{
                if(start==0) startIdx = i;
                start++;
                endIdx = i;
            }
        }
        if(start > 0){
            if(startIdx == endIdx){
                chInfo+=""+endIdx+", ";
            }
            else{
                chInfo+=""+startIdx+" - "+endIdx+", ";
            }
        }

        // Drops the trailing ", " left after the last run.
        if(chInfo.length() > 1)
            chInfo = chInfo.substring(0,chInfo.length()-2);
        chInfo += " CH";
        selectChTextview.setText(chInfo);

        int selCount = 0;
        for(int i=1;i<=ITX.infoDVRChannel;i++) {
            if (selectedChennel[i].isSelected()) selCount++;
        }
        // The "all" button is shown selected only when every channel up to the DVR's count is
        // selected, so it follows individual clicks.
        if(selCount==ITX.infoDVRChannel){
            selectedChennel[0].setSelected(true);
            selectedChennel[0].setTextColor(Color.parseColor("#ffffff"));
        }
        else{
            selectedChennel[0].setSelected(false);
            selectedChennel[0].setTextColor(Color.parseColor("#000000"));
        }

    }

    /**
     * The summary follows whichever type button is selected. The type click handlers keep exactly
     * one of the two selected.
     */
    private void SetTypeInfo(){
        if(selectTypeillegal.isSelected()){
            selectTypeTextview.setText("Illegal Parking");
        }
        else{
            selectTypeTextview.setText("Intrusion Detection");
        }
    }

    /**
     * Builds the option summary and syncs each group button with its three sub-buttons. Human plus
     * car gives "Human / Vehicle / ", and removing the last two characters leaves "Human / Vehicle
     * ". The illegal type can only show "Vehicle " or nothing. The Vehicle button counts as
     * selected only when bike, bus and car all are. The same holds for the illegal "all" button
     * and its three buttons.
     */
    private void SetOptionInfo(){
        String optinfo="";
        int selCntInst=0;
        int selCntIllegal=0;
        if(selectTypeInstruction.isSelected()) {
            if (selectOpHumanDetect.isSelected()) optinfo += "Human / ";
            int selCnt = 0;
            if (selectOpBike.isSelected()) selCnt++;
            if (selectOpBus.isSelected()) selCnt++;
            if (selectOpCar.isSelected()) selCnt++;
            if (selCnt >= 1) optinfo += "Vehicle / ";
            if (selectOpAnimalDetect.isSelected()) optinfo += "Animal / ";

            selCntInst = selCnt;
        }
        else {
            int selCnt = 0;
            if (selectOpillegalBike.isSelected()) selCnt++;
            if (selectOpillegalbus.isSelected()) selCnt++;
            if (selectOpillegalcar.isSelected()) selCnt++;
            if (selCnt >= 1) optinfo += "Vehicle / ";
            selCntIllegal = selCnt;
        }

        if(optinfo.length() > 1)
            optinfo = optinfo.substring(0,optinfo.length()-2);


        selectOptionTextview.setText(optinfo);


        if(selectTypeInstruction.isSelected()) {
            if(selCntInst == 3){
                selectOpVecleDetect.setSelected(true);
                selectOpVecleDetect.setTextColor(Color.parseColor("#ffffff"));
            }
            else {
                selectOpVecleDetect.setSelected(false);
                selectOpVecleDetect.setTextColor(Color.parseColor("#000000"));
            }
        }
        else{
            if(selCntIllegal == 3){
                selectOpillegalall.setSelected(true);
                selectOpillegalall.setTextColor(Color.parseColor("#ffffff"));
            }
            else {
                selectOpillegalall.setSelected(false);
                selectOpillegalall.setTextColor(Color.parseColor("#000000"));
            }
        }

    }

    /**
     * Clicking a button flips its selected state and colour. Clicking button 0 sets channels 1 to
     * 16 to the same state, hidden ones included. SetChannelInfo then re-syncs button 0 from the
     * channels, so deselecting channel 2 on a 4-channel DVR also turns "all" off.
     */
    void SetChEventClick(Button chBtn) {
        for (int i = 0; i < 17; i++) {
            chBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chBtn.isSelected()) {
                        chBtn.setSelected(false);
                        chBtn.setTextColor(Color.parseColor("#000000"));

                        if(selectedChennel[0] == chBtn){
                            for(int i=1;i<17;i++){
                                selectedChennel[i].setSelected(false);
                                selectedChennel[i].setTextColor(Color.parseColor("#000000"));
                            }
                        }
                    } else {
                        chBtn.setSelected(true);
                        chBtn.setTextColor(Color.parseColor("#ffffff"));
                        if(selectedChennel[0] == chBtn){
                            for(int i=1;i<17;i++){
                                selectedChennel[i].setSelected(true);
                                selectedChennel[i].setTextColor(Color.parseColor("#ffffff"));
                            }
                        }
                    }
                    SetChannelInfo();
                }
            });
        }
    }

    /**
     * Same toggle pattern for the option buttons. The Vehicle button and the illegal "all" button
     * each push their new state onto their three sub-buttons. SetOptionInfo then recomputes the
     * group buttons from those sub-buttons.
     */
    void SetControlEventClick(Button conBtn){
        conBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (conBtn.isSelected()) {
                    conBtn.setSelected(false);
                    conBtn.setTextColor(Color.parseColor("#000000"));

                    if(selectOpVecleDetect == conBtn){
                        selectOpBike.setSelected(false);
                        selectOpBike.setTextColor(Color.parseColor("#000000"));
                        selectOpBus.setSelected(false);
                        selectOpBus.setTextColor(Color.parseColor("#000000"));
                        selectOpCar.setSelected(false);
                        selectOpCar.setTextColor(Color.parseColor("#000000"));
                    }
                    else if(selectOpillegalall == conBtn){
                        selectOpillegalBike.setSelected(false);
                        selectOpillegalBike.setTextColor(Color.parseColor("#000000"));
                        selectOpillegalbus.setSelected(false);
                        selectOpillegalbus.setTextColor(Color.parseColor("#000000"));
                        selectOpillegalcar.setSelected(false);
                        selectOpillegalcar.setTextColor(Color.parseColor("#000000"));
                    }
                } else {
                    conBtn.setSelected(true);
                    conBtn.setTextColor(Color.parseColor("#ffffff"));

                    if(selectOpVecleDetect == conBtn){
                        selectOpBike.setSelected(true);
                        selectOpBike.setTextColor(Color.parseColor("#ffffff"));
                        selectOpBus.setSelected(true);
                        selectOpBus.setTextColor(Color.parseColor("#ffffff"));
                        selectOpCar.setSelected(true);
                        selectOpCar.setTextColor(Color.parseColor("#ffffff"));
                    }
                    else if(selectOpillegalall == conBtn){
                        selectOpillegalBike.setSelected(true);
                        selectOpillegalBike.setTextColor(Color.parseColor("#ffffff"));
                        selectOpillegalbus.setSelected(true);
                        selectOpillegalbus.setTextColor(Color.parseColor("#ffffff"));
                        selectOpillegalcar.setSelected(true);
                        selectOpillegalcar.setTextColor(Color.parseColor("#ffffff"));
                    }
                }
                SetOptionInfo();
            }
        });

    }


    private void ClieckEvent(){
        // starttimeBtn is the same view as fromTimebtn. Its empty listener below is replaced when
        // fromTimebtn's listener is set later in this method.
        starttimeBtn = (Button) findViewById(R.id.aievent_button_starttime);
        endtimeBtn = (Button) findViewById(R.id.aievent_button_totime);
        searchBtn = (Button) findViewById(R.id.aievent_button_search);



        gotoPlaybackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling onPause runs closeActivity, which stops the stream and cancels pending
                // requests before PlaybackActivity starts.
                onPause();
                Intent playbackintent = new Intent();
                playbackintent.setClass(AIEventListActivity.this,PlaybackActivity.class);
                playbackintent.putExtra("conn", (Parcelable) conn);
                playbackintent.putExtra("selTime",selectTimeStampsec*1000);
                playbackintent.putExtra("chId",selectChennel);
                playbackintent.putExtra("back", PREV_STEP_AIDTECT_ACTIVITY);
                playbackintent.putExtra("instanceState", false);
                startActivity(playbackintent);
            }
        });

        starttimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new search from the first page. Setting bAllExpand to true makes
                // ControlExpanding close the filters and show the list.
                getLogData();
                bAllExpand = true;
                ControlExpanding();
            }
        });

        expandRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ControlExpanding();

            }
        });

        fromDatebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(DATE1_DIALOG_ID);
            }
        });

        fromTimebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(TIME1_DIALOG_ID);
            }
        });

        toDatebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(DATE2_DIALOG_ID);
            }
        });

        toTimebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(TIME2_DIALOG_ID);
            }
        });

        expandRelativeChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each section header toggles its own panel and swaps its arrow icon. These flags
                // are separate from the main panel flag.
                if(bChExpand){
                    chExplinearLayout.setVisibility(View.GONE);
                    channelExpandbtn.setBackgroundResource(R.drawable.ic_expand_more_black_24dp);
                    bChExpand = false;
                }
                else{
                    chExplinearLayout.setVisibility(View.VISIBLE);
                    channelExpandbtn.setBackgroundResource(R.drawable.ic_expand_less_black_24dp);
                    bChExpand = true;
                }
            }
        });

        expandRelativeType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bTypeExpand){
                    typeExplinearLayout.setVisibility(View.GONE);
                    typeExpandbtn.setBackgroundResource(R.drawable.ic_expand_more_black_24dp);
                    bTypeExpand = false;
                }
                else{
                    typeExplinearLayout.setVisibility(View.VISIBLE);
                    typeExpandbtn.setBackgroundResource(R.drawable.ic_expand_less_black_24dp);
                    bTypeExpand = true;
                }
            }
        });

        expandRelativeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OptionChange decides which of the two option panels, if any, is visible from
                // this flag and the current type.
                if(bOptionExpand){
                    bOptionExpand = false;
                    optionExpandbtn.setBackgroundResource(R.drawable.ic_expand_more_black_24dp);
                    OptionChange();
                }
                else{
                    bOptionExpand = true;
                    optionExpandbtn.setBackgroundResource(R.drawable.ic_expand_less_black_24dp);
                    OptionChange();
                }
            }
        });

        selectTypeInstruction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two type buttons act as a radio pair. Clicking either one flips both, and
                // only the selected one shows the check drawable. OptionChange then swaps the
                // visible option panel.
                if(selectTypeInstruction.isSelected()){
                    selectTypeInstruction.setSelected(false);
                    selectTypeInstruction.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);

                    selectTypeillegal.setSelected(true);
                    selectTypeillegal.setCompoundDrawablesWithIntrinsicBounds( R.drawable.drawable_left_check, 0, 0, 0);
                }
                else{
                    selectTypeInstruction.setSelected(true);
                    selectTypeInstruction.setCompoundDrawablesWithIntrinsicBounds( R.drawable.drawable_left_check, 0, 0, 0);

                    selectTypeillegal.setSelected(false);
                    selectTypeillegal.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);

                }

                OptionChange();
                SetTypeInfo();
            }
        });

        selectTypeillegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectTypeillegal.isSelected()){
                    selectTypeillegal.setSelected(false);
                    selectTypeillegal.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);

                    selectTypeInstruction.setSelected(true);
                    selectTypeInstruction.setCompoundDrawablesWithIntrinsicBounds( R.drawable.drawable_left_check, 0, 0, 0);
                }
                else{
                    selectTypeillegal.setSelected(true);
                    selectTypeillegal.setCompoundDrawablesWithIntrinsicBounds( R.drawable.drawable_left_check, 0, 0, 0);

                    selectTypeInstruction.setSelected(false);
                    selectTypeInstruction.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);

                }


                OptionChange();
                SetTypeInfo();
            }
        });

        // Default options are human detection only for intrusion, and every vehicle kind for
        // illegal parking.
        selectOpHumanDetect.setSelected(true);
        selectOpHumanDetect.setTextColor(Color.parseColor("#ffffff"));


        selectOpillegalall.setSelected(true);
        selectOpillegalall.setTextColor(Color.parseColor("#ffffff"));
        selectOpillegalBike.setSelected(true);
        selectOpillegalBike.setTextColor(Color.parseColor("#ffffff"));
        selectOpillegalbus.setSelected(true);
        selectOpillegalbus.setTextColor(Color.parseColor("#ffffff"));
        selectOpillegalcar.setSelected(true);
        selectOpillegalcar.setTextColor(Color.parseColor("#ffffff"));

        // Each option button gets the shared toggle listener. The group buttons also drive their
        // sub-buttons.
        SetControlEventClick(selectOpHumanDetect);
        SetControlEventClick(selectOpVecleDetect);
        SetControlEventClick(selectOpBike);
        SetControlEventClick(selectOpBus);
        SetControlEventClick(selectOpCar);
        SetControlEventClick(selectOpAnimalDetect);


        SetControlEventClick(selectOpillegalall);
        SetControlEventClick(selectOpillegalBike);
        SetControlEventClick(selectOpillegalbus);
        SetControlEventClick(selectOpillegalcar);

    }

    void ControlExpanding() {
        // Switches between the filter panel and the result list. Exactly one of them is visible
        // after each call.
        if (bAllExpand) {
            explinearLayout.setVisibility(View.GONE);
            recyclerview.setVisibility(View.VISIBLE);
            expandAllbtn.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
            bAllExpand = false;
        } else {
            explinearLayout.setVisibility(View.VISIBLE);
            recyclerview.setVisibility(View.GONE);
            expandAllbtn.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
            bAllExpand = true;

        }
    }

    private void OptionChange(){
        // Shows the option panel that matches the selected type, but only while the option section
        // is expanded.
        if(bOptionExpand){
            if(selectTypeInstruction.isSelected()){

                optionexpand_instruct.setVisibility(View.VISIBLE);
                optionexpand_illegal.setVisibility(View.GONE);
            }
            else{
                optionexpand_instruct.setVisibility(View.GONE);
                optionexpand_illegal.setVisibility(View.VISIBLE);
            }
        }
        else{
            optionexpand_instruct.setVisibility(View.GONE);
            optionexpand_illegal.setVisibility(View.GONE);
        }

    }




    @SuppressLint("NewApi")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        TimePickerDialog tpd;
        int APILevel = Build.VERSION.SDK_INT;

        switch (id) {
            case DATE1_DIALOG_ID:
                if (APILevel >= Build.VERSION_CODES.M) {
                    dialog = new DatePickerDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert, mDateSetListener1, cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
                } else {
                    dialog = new DatePickerDialog(this, mDateSetListener1, cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DAY_OF_MONTH));
                }
                break;

            case DATE2_DIALOG_ID:
                if (APILevel >= Build.VERSION_CODES.M) {
                    dialog = new DatePickerDialog(this, android.R.style.Theme_Material_Light_Dialog_Alert, mDateSetListener2, cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH));
                } else {
                    dialog = new DatePickerDialog(this, mDateSetListener2, cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH));
                }
                break;
            case TIME1_DIALOG_ID:
                if (APILevel >= Build.VERSION_CODES.M) {
                    Context contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
                    tpd = new TimePickerDialog(contextThemeWrapper, mTimeSetListener1, cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE), true);
                } else {
                    tpd = new TimePickerDialog(this, mTimeSetListener1, cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE), false);
                }
                dialog = tpd;

                break;
            case TIME2_DIALOG_ID:
                if (APILevel >= Build.VERSION_CODES.M) {
                    Context contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
                    tpd = new TimePickerDialog(contextThemeWrapper, mTimeSetListener2, cal2.get(Calendar.HOUR_OF_DAY), cal2.get(Calendar.MINUTE), true);
                } else {
                    tpd = new TimePickerDialog(this, mTimeSetListener2, cal2.get(Calendar.HOUR_OF_DAY), cal2.get(Calendar.MINUTE), false);
                }
                dialog = tpd;

                break;
            case IN_PROGRESS:
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage("Please wait while loading...");
                // Dims the screen behind the spinner while a search runs.
                pdlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdlg.setCancelable(true);
                pdlg.setIndeterminate(true);
                dialog = pdlg;

                break;
            case PERMISSION_DENIED:
                // These three alerts share displayAlertDialog, so pressing Ok on any of them
                // finishes the activity.
                dialog = displayAlertDialog(this, "No permission", "User authority setting has been changed by administrator.");
                break;
            case FAIL_GET_LOG:
                dialog = displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
                break;
            case DISCONNECT:
                dialog = displayAlertDialog(this, "Connection lost", "Unable to connect to the server at this time.\nPlease try again in a little while.");
                break;
            default:
                break;
        }
        return dialog;
    }


    /**
     * Changes only the date fields of cal1 and keeps its time of day, then refreshes the
     * start-date button text.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener1 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int yr, int mn, int dy) {
            cal1.set(Calendar.YEAR, yr);
            cal1.set(Calendar.MONTH, mn);
            cal1.set(Calendar.DAY_OF_MONTH, dy);
            updateDisplay(fromDatebtn);
        }
    };


    private TimePickerDialog.OnTimeSetListener mTimeSetListener1 = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minu) {
            // The seconds are zeroed, so a picked start time lands exactly on the minute.
            cal1.set(Calendar.HOUR_OF_DAY, hour);
            cal1.set(Calendar.MINUTE, minu);
            cal1.set(Calendar.SECOND, 0);
            updateDisplay(fromTimebtn);
        }
    };
    private DatePickerDialog.OnDateSetListener mDateSetListener2 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int yr, int mn, int dy) {
            cal2.set(Calendar.YEAR, yr);
            cal2.set(Calendar.MONTH, mn);
            cal2.set(Calendar.DAY_OF_MONTH, dy);
            updateDisplay(toDatebtn);
        }
    };


    private TimePickerDialog.OnTimeSetListener mTimeSetListener2 = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hour, int minu) {
            cal2.set(Calendar.HOUR_OF_DAY, hour);
            cal2.set(Calendar.MINUTE, minu);
            cal2.set(Calendar.SECOND, 0);
            updateDisplay(toTimebtn);
        }
    };

    /**
     * Pads to two digits, so 7 becomes "07" and 12 stays "12".
     */
    private String pad(int time) {
        if (time >= 10) {
            return String.valueOf(time);
        } else {
            return "0" + String.valueOf(time);
        }
    }

    /**
     * Picks the text to rebuild from the id of the button passed in. Calendar.MONTH is zero-based,
     * so 1 is added; January (0) shows as "01".
     */
    private void updateDisplay(View view) {
        if (view.getId() == R.id.aievent_button_startdate) {
            fromDatebtn.setText(new StringBuilder().append(cal1.get(Calendar.YEAR)).append("/")
                    .append(pad(cal1.get(Calendar.MONTH) + 1)).append("/")
                    .append(pad(cal1.get(Calendar.DAY_OF_MONTH))));
        } else if (view.getId() == R.id.aievent_button_todate) {
            toDatebtn.setText(new StringBuilder().append(cal2.get(Calendar.YEAR)).append("/")
                    .append(pad(cal2.get(Calendar.MONTH) + 1)).append("/")
                    .append(pad(cal2.get(Calendar.DAY_OF_MONTH))));
        } else if (view.getId() == R.id.aievent_button_starttime) {
            fromTimebtn.setText(new StringBuilder().append(pad(cal1.get(Calendar.HOUR_OF_DAY))).append(":").append(pad
                    (cal1.get(Calendar.MINUTE))).append(":").append(pad(cal1.get(Calendar.SECOND))));
        } else if (view.getId() == R.id.aievent_button_totime) {
            toTimebtn.setText(new StringBuilder().append(pad(cal2.get(Calendar.HOUR_OF_DAY))).append(":").append(pad
                    (cal2.get(Calendar.MINUTE))).append(":").append(pad(cal2.get(Calendar.SECOND))));
        }

    }

    /**
     * Writes dates as year/MM/dd and times as HH:mm:ss. For example, 9:05:03 shows as "09:05:03".
     */
    private void initDateTimeDisplay() {

        fromDatebtn.setText(new StringBuilder().append(cal1.get(Calendar.YEAR)).append("/")
                .append(pad(cal1.get(Calendar.MONTH) + 1)).append("/")
                .append(pad(cal1.get(Calendar.DAY_OF_MONTH))));
        toDatebtn.setText(new StringBuilder().append(cal2.get(Calendar.YEAR)).append("/")
                .append(pad(cal2.get(Calendar.MONTH) + 1)).append("/")
                .append(pad(cal2.get(Calendar.DAY_OF_MONTH))));
        fromTimebtn.setText(new StringBuilder().append(pad(cal1.get(Calendar.HOUR_OF_DAY))).append(":").append(pad(cal1.get
                (Calendar.MINUTE))).append(":").append(pad(cal1.get(Calendar.SECOND))));
        toTimebtn.setText(new StringBuilder().append(pad(cal2.get(Calendar.HOUR_OF_DAY))).append(":").append(pad(cal2.get(Calendar
                .MINUTE))).append(":").append(pad(cal2.get(Calendar.SECOND))));
    }

    private void getLogData() {

        // The shift binds tighter than |, so each line ORs in a single bit. Only the branch for
        // the selected type runs, so options of the other type never reach the mask.
        eventLogMask = 0;
        if (selectTypeInstruction.isSelected()) {
            if (selectOpHumanDetect.isSelected())
                eventLogMask = eventLogMask | 1 << 2;

            if (selectOpBike.isSelected()) {
                eventLogMask = eventLogMask | 1 << 3;
                eventLogMask = eventLogMask | 1 << 4;
            }

            if (selectOpBus.isSelected()) {
                eventLogMask = eventLogMask | 1 << 5;
            }

            if (selectOpCar.isSelected()) {
                eventLogMask = eventLogMask | 1 << 6;
            }

            if (selectOpAnimalDetect.isSelected()) {
                eventLogMask = eventLogMask | 1 << 7;
                eventLogMask = eventLogMask | 1 << 8;
                eventLogMask = eventLogMask | 1 << 9;
            }
        }
        else if(selectTypeillegal.isSelected()){
            if (selectOpillegalBike.isSelected()) {
                eventLogMask = eventLogMask | 1 << 12;
                eventLogMask = eventLogMask | 1 << 11;
            }

            if (selectOpillegalbus.isSelected()) {
                eventLogMask = eventLogMask | 1 << 13;
            }

            if (selectOpillegalcar.isSelected()) {
                eventLogMask = eventLogMask | 1 << 14;
            }

        }


        // Bit 0 marks the intrusion type and bit 1 the illegal-parking type. Intrusion with human
        // and car selected gives bits 0, 2 and 6, which is 1 + 4 + 64 = 69. Illegal parking with
        // all three vehicles gives bits 1 and 11 to 14, which is 30722.
        if(selectTypeInstruction.isSelected())
            eventLogMask = eventLogMask | 1 << 0;
        if(selectTypeillegal.isSelected())
            eventLogMask = eventLogMask | 1 << 1;


        // Always sixteen characters, whatever the DVR's channel count. Channels 1 and 3 alone give
        // "1010000000000000".
        chMask = "";
        for (int i = 1; i < 17; i++) {
            if (selectedChennel[i].isSelected()) {
                chMask += "1";
            } else {
                chMask += "0";
            }
        }

        // A new search always starts from the first page, so updateLogDisplay2 will clear the old
        // rows.
        mLogID = 0;
        requestSearchEventAI(searchLogListener, searchLogErrorListener, eventLogMask, chMask, mLogID);
    }

    private void requestSearchEventAI(Response.Listener<String> listener, Response.ErrorListener errorListener, long mask, String chMask, int logID) {
        // Protocol, host, port and credentials are read from conn on every call, which lets a
        // retry pick up switchSSL. The request is tagged with this activity, so cancelAll(this) in
        // closeActivity drops it. If the URL can't be formed, nothing is queued and neither
        // listener runs.
        try {
            String protocol = conn.getUseSSLString();
            String host = conn.getHost();
            int port = conn.getHttpPort();
            // The range is taken from cal1 and cal2 as they are now, so paging requests use the
            // current pickers while the mask and channel string stay fixed.
            Map<String, String> param = NfApiSearchEventAIRequest.makeParam(mask, cal1, cal2, true, chMask, logID, 20);

            NfApiSearchEventAIRequest nfApiSearchEventAIRequest = new NfApiSearchEventAIRequest(Request.Method.POST, protocol, host, port, param, listener, errorListener);
            nfApiSearchEventAIRequest.setUserNamePassword(conn.getUserId(), conn.getUserPw());
            nfApiSearchEventAIRequest.setTag(this);
            mRequestQueue.add(nfApiSearchEventAIRequest);
        } catch (MalformedURLException e) {


        }
    }







    /**
     * msg.obj holds the text and msg.arg1 the Toast duration.
     */
    private void toastMessage(Message msg) {
        Toast.makeText(this, (String) msg.obj, msg.arg1).show();
    }

    private void updateLogDisplay2(Map<String,String> data) {
        // The first page clears the list before offset is read, so its rows start at 0.
        if(mLogID==0){
            events.clear();
        }

        int i;
        int offset = events.size();

        EventModel newEvent = null;

        int logCount = 0;
        // A reply without log_count is treated as empty.
        if (data.get("log_count") != null) logCount = Integer.valueOf(data.get("log_count"));



        // A first page with no rows empties the list; an empty later page leaves the rows shown.
        // Either way mLogID keeps its old value.
        if (logCount == 0) {
            if (mLogID == 0) {
                events.clear();

                Toast.makeText(this, "There is not available log data.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A missing or non-numeric next_logid parses to 0, which stops scroll paging because
            // the listener needs mLogID above 0.
            mLogID = ParseInt(data.get("next_logid"));

            // Row i is read from keys such as "log0_time" and "log0_x1", so log_count must match
            // the number of rows in the reply.
            for(i=0;i<logCount;i++){
                String keyPre = "log"+i;
                String keyTime = keyPre+"_time";
                String keyMSecs = keyPre+"_msec";
                String keyLogId = keyPre+"_logid";
                String keyKeyword = keyPre+"_keyword";
                String keyWidth = keyPre+"_width";
                String keyHeight = keyPre+"_height";
                String keyAccuracy = keyPre+"_confidence";
                String keyX1 = keyPre+"_x1";
                String keyY1 = keyPre+"_y1";
                String keyX2 = keyPre+"_x2";
                String keyY2 = keyPre+"_y2";
                String keyChennel = keyPre+"_ch";

                newEvent = new EventModel();
                newEvent.eventTimeStampsec = ParseLong(data.get(keyTime));
                newEvent.eventTimeStampmesc = ParseLong(data.get(keyMSecs));
                newEvent.eventKeyword = data.get(keyKeyword);
                newEvent.chennel = ParseInt(data.get(keyChennel));
                newEvent.logId = ParseInt(data.get(keyLogId));
                newEvent.width = ParseInt(data.get(keyWidth));
                newEvent.height = ParseInt(data.get(keyHeight));
                newEvent.accuracy = ParseFloat(data.get(keyAccuracy));
                newEvent.X1 = ParseFloat(data.get(keyX1));
                newEvent.Y1 = ParseFloat(data.get(keyY1));
                newEvent.X2 = ParseFloat(data.get(keyX2));
                newEvent.Y2 = ParseFloat(data.get(keyY2));

                events.add(newEvent);

            }
        }

        // An appended page notifies its rows as inserted after the old ones. A first page, or an
        // empty one, redraws the whole list. For example, 20 old rows plus 20 new ones gives
        // (20, 20).
        if (logCount != 0 && logCount != events.size()) {
            recyclerViewAdapter.notifyItemRangeInserted(offset, logCount);
        } else {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }




    public int ParseInt(String str) {

        int parsed = 0;

        try {
            parsed = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }

        return parsed;
    }

    public Float ParseFloat(String str) {

        Float parsed = 0.0f;

        try {
            parsed = Float.parseFloat(str);
        } catch (NumberFormatException e) {
        }

        return parsed;
    }

    public Long ParseLong(String str) {

        Long parsed = 0L;

        try {
            parsed = Long.parseLong(str);
        } catch (NumberFormatException e) {
        }

        return parsed;
    }


    @Override
    protected void onResume() {
        super.onResume();

        ImageButton mapBtn = (ImageButton) getWindow().findViewById(R.id.btnMap);
        mapBtn.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        // conn is read again from the launching intent on every resume.
        conn = (Connection) extras.getParcelable("conn");


        RequestManager.init(getBaseContext());
        NfOkHttpStack stack = new NfOkHttpStack();
        RequestManager.getInstance().setHttpStack(stack);
        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();


        // Sets shared player state to channel 1. ITX.play_mode gets the value 2.
        ITX.current_view_channel = 1;
        ITX.play_mode = 2;




    }

    /**
     * Requests one page of push entries, with the page size fixed at 100. The stored token is sent
     * as the X-AUTH-TOKEN header, or "none" if no token was saved.
     */
    private void getPushList(int pageNo) {

        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();

        String token = prefs.getString("X-AUTH-TOKEN", "none");


        JSONObject jsonRequest = null;
        try {

            jsonRequest = new JSONObject();

            jsonRequest.put("pageNo", pageNo);
            jsonRequest.put("pageSize", 100);

            IpexApiRequest jsObjRequest = new IpexApiRequest(Request.Method.POST, "/service/v2/push/list", jsonRequest, getPushListListener, getPushListErrorListener);

            try {
                // The header map is taken from the request, extended and set back, so any headers
                // the request already had are kept.
                Map<String, String> header = jsObjRequest.getHeaders();
                header.put("X-AUTH-TOKEN", token);
                jsObjRequest.setHeaders(header);
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }

            mRequestQueue.add(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long getUnixTimestamp(Calendar cal) {
        // Whole seconds, truncated. For example, 5999 ms gives 5. A null calendar gives 0.
        if (cal != null) {
            return (cal.getTimeInMillis() / 1000);
        } else {
            return 0;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected boolean checkUserAuthority() {
        return super.checkUserAuthority(3);
    }


    @Override
    protected void setLayout() {
        // set up the video view
        mVideoView = (VideoPlayView) findViewById(R.id.itxsurfaceview);
        mVideoView.getDrawer().setUseSync(true);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        progressbar.setVisibility(View.GONE);
    }



    @Override
    protected void ResetFisheyeControl(){
        if(bIsFisheyeCam){

        }
    }



    @Override
    protected void onPause() {
        // Every pause fully tears down playback, including the pause triggered by the playback
        // button.
        super.onPause();
        closeActivity();

    }

    @Override
    protected void closeActivity() {
        chkPause = 1;
        mVideoView.getDrawer().mSyncManager.setIsFirstFrame(true);
        int localcal = chkPause;
        if (mDecoder != null) {
            mDecoder.stopDecode();
            mDecoder.destroyDecoderObject();
            mDecoder = null;
        }
        mVideoView.getDrawer().setRunning(false);

        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(this);
            mRequestQueue = null;
        }

        if (mRtspTask != null) {
            try {
                // A failed state change is only logged. The transport and thread below are still
                // shut down.
                mRtspTask.stop();
            } catch (ITXRTSPTask.CannotTransitStateException e) {
                e.printStackTrace();
            }
            Log.d("VideoPlayBaseActivity", "RTSP task stop");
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

    @Override
    protected void requestSubClassHttpData() {

    }

    @Override
    protected void showHideControls(boolean isRecording) {

    }

    @Override
    public void onRtspTaskEOFreceived(String uri) {

    }

    @Override
    public void onRtspTaskFirstFrameReceived(int duration, Object track) {

    }

    @Override
    protected void initControlItems() {

    }

    @Override
    protected void changeIconOn(int key) {

    }

    @Override
    void hideHDControll() {

    }

    private void initialize() {

    }


    /**
     * Shows one row per entry in events and starts playback of an event when its row is tapped.
     */
    public class CompleteRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event, parent, false);
            return new EventViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final EventModel item = events.get(position);
            final EventViewHolder eventViewHolder = (EventViewHolder) holder;

            // The display text below comes from eventcal, which is built from the time in
            // milliseconds.
            Date eventDate = new Date(item.eventTimeStampsec);

            long timeTick = item.eventTimeStampsec * 1000;

            // Seconds are turned into milliseconds and shown in the DVR's time zone through the
            // shared formatter, whose zone is set just before formatting.
            Calendar eventcal = ITX.mytzman.getCalendar(timeTick);
            ITX.sf.setTimeZone(eventcal.getTimeZone());
            String formatDate = ITX.sf.format(eventcal.getTime());

            eventViewHolder.textView_eventdate.setText(formatDate);

            eventViewHolder.textView_object.setText(item.eventKeyword);
            // Channels are zero-based in the data and shown one-based.
            eventViewHolder.textView_chennel.setText(String.valueOf(item.chennel + 1));

            double accuracy = item.accuracy * 100;
            double scale = Math.pow(10, 2);

            // Confidence is shown as a percentage rounded to two decimals. For example, 0.87654
            // becomes 87.654, then floor(8765.4 + 0.5) / 100 = 87.65.
            eventViewHolder.textView_Confidence.setText(String.valueOf(Math.floor(accuracy * scale + 0.5) / Math.pow(10, 2)));

            if (ItemSelectedPosition == position) {
                eventViewHolder.linearLayoutBG.setBackgroundColor(getResources().getColor(R.color.itemevent_sel));
            } else {
                eventViewHolder.linearLayoutBG.setBackgroundColor(getResources().getColor(R.color.itemevent_nosel));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // position is the value captured when this row was bound.
                    EventModel item = events.get(position);

                    // Shared player state is set to the event's one-based channel and time before
                    // the RTSP task is told to play back.
                    ITX.current_view_channel = item.chennel + 1;
                    ITX.start_time = item.eventTimeStampsec;
                    chkPause = 1;

                    ItemSelectedPosition = position;
                    // Rebinds every row, so the old highlight clears and the tapped row gets the
                    // selected colour.
                    notifyDataSetChanged();
                    mRtspTask.setChMask(setChannelMask());

                    try {
                        mRtspTask.setStreamIndex(2);
                        mRtspTask.setChMask(setChannelMask());
                        // Playback starts two seconds before the event. The seconds value is cast
                        // to int for the RTSP call.
                        mRtspTask.playback((int) item.eventTimeStampsec - 2, 0, 1, 1);

                        // The placeholder is hidden and the playback button shown only when the
                        // playback call returns without an exception.
                        ImageNovideo.setVisibility(View.GONE);
                        gotoPlaybackBtn.setVisibility(View.VISIBLE);
                    } catch (ITXRTSPTask.CannotTransitStateException e) {
                        e.printStackTrace();
                    }


                    // These are updated even when playback failed to start, so the playback button
                    // would use the latest tapped row.
                    selectTimeStampsec = item.eventTimeStampsec;
                    selectChennel = item.chennel+1;
                }
            });
        }

        @Override
        public int getItemCount() {
            return events.size();
        }
    }


    @Override
    public Dialog displayAlertDialog(Context context, String title, String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        chkPause = 1;
                        Intent intent = new Intent();
                        if (ITX.loginGroup == null) {
                            setResult(5011);
                        }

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
     * Glide header factory that produces an HTTP Basic Authorization value from a user name and
     * password.
     */
    public class BasicAuthorization implements LazyHeaderFactory {
        private final String password;
        private final String username;

        public BasicAuthorization(String userName, String password) {
            this.username = userName;
            this.password = password;
        }

        @Override
        public String buildHeader() {
            // "Basic " followed by Base64 of "user:password". NO_WRAP keeps the value on one line.
            // For example, "a" and "b" give "Basic YTpi".
            return "Basic " + Base64.encodeToString((this.username + ":" + this.password).getBytes(),
                    Base64.NO_WRAP);
        }
    }

}

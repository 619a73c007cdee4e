/*
 * Shows a paged list of push notifications fetched from a server and lets the user open recorded
 * playback from the moment of a chosen notification. Each time the activity resumes it requests a
 * page with the stored auth token, and scrolling asks for further pages that are appended to the
 * same JSON array the adapter shows. A 401 reply triggers a fresh login through
 * SequrinetLoginModule and then repeats the request. Tapping a row builds a Connection from the
 * row's data and any locally stored credentials, then starts a connection whose outcome arrives in
 * mHandler. On success mHandler opens PlaybackActivity; on failure it offers a retry dialog;
 * message 109 pushes the device's details to the server and the local database.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.httpapi.proc.IpexApiRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.EndlessScrollListener;
import com.melsalix.nviewer.activities.util.LoginModule;
import com.melsalix.nviewer.activities.util.NotificationCenterAdapter;
import com.melsalix.nviewer.activities.util.SequrinetLoginModule;
import com.melsalix.nviewer.connection.Connection;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.nviewer.view.ConvertLogChannel;
import com.melsalix.nviewer.view.LoginFailConfirmDialog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SequrinetPushNotificationCenterActivity extends Activity {
    /**
     * Set to this in onCreate and used as the Context in listeners and dialogs, so it must be
     * assigned before any of them run.
     */
    Activity activity;
    /**
     * Every notification loaded since the last onPause, in list order; the adapter shows this same
     * array, so appending to it and notifying the adapter adds rows.
     */
    JSONArray data = null;
    private int pageNo = 0;
    /**
     * Page number of the latest getPushList call, kept so a retry after re-login asks for the same
     * page.
     */
    private int requestedPageNo = 0;
    NotificationCenterAdapter adapter;

    private RequestQueue mRequestQueue;
    private RequestManager mRequestManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor edit;

    private ProgressDialog prg;

    private ListView list;
    private Connection conn;

    /**
     * Notification time and channel saved by the row click and read later when mHandler gets
     * CONNECT_SUCCESS.
     */
    private String timestamp;
    private int ch;


    private Response.ErrorListener getPushListErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The dialog may be absent or already closed, for example after the user cancelled it,
            // so dismiss it only while it is showing.
            if (prg != null && prg.isShowing()) {
                prg.dismiss();
            }
            Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
    };

    private Response.Listener<JSONObject> getPushListListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (prg != null && prg.isShowing()) {
                prg.dismiss();
            }
            // If "code" is missing or not a number, result_code stays 0 and the final branch shows
            // the network error toast.
            int result_code = 0;
            try {
                result_code = response.getInt("code");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result_code == 200) {
                try {
                    JSONArray arr = response.getJSONArray("data");
                    // A null array means this is the first page since the activity resumed, so a
                    // new adapter is bound; later pages are copied item by item into the existing
                    // array. For example, 100 rows plus a 40-row page gives 140 rows after
                    // notifyDataSetChanged.
                    if (data == null) {
                        data = arr;
                        adapter = new NotificationCenterAdapter(activity, data);
                        list.setAdapter(adapter);
                        list.invalidate();
                    } else {
                        for (int i = 0; i < arr.length(); i++) {
                            data.put(arr.get(i));
                        }
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (result_code == 401) {
                // On 401 the module logs in again; only when that succeeds is the last requested
                // page fetched again, with a new progress dialog, and on failure the user is told
                // and the activity closes after Ok.
                new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
                    @Override
                    public void funcAfterLogin() {
                        // This retry asks again for the page most recently requested through
                        // getPushList.
                        prg = ProgressDialog.show(activity, "Please wait", "please wait", false, true);
                        getPushList(requestedPageNo);
                    }

                    @Override
                    public void failToLogin() {
                        new AlertDialog.Builder(activity)
                                .setIcon(R.drawable.alert_dialog_icon)
                                .setTitle(getString(R.string.logout))
                                .setMessage(getString(R.string.logoutnetworkerror))
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                finish();
                                            }
                                        }).create().show();
                    }
                }).sequrinetLogin();
            } else if (result_code == 400) {
                Toast.makeText(activity, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
            } else if (result_code == 500) {
                Toast.makeText(activity, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
            } else if (result_code == 501) {
                Toast.makeText(activity, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
        }
    };
    private Response.ErrorListener update_deviceErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

        }
    };

    private Response.Listener<JSONObject> update_deviceListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            int result_code = 0;
            try {
                result_code = response.getInt("code");
            } catch (Exception e) {

            }
            // Only 401 gets handled; other non-200 codes and network errors pass without notice to
            // the user.
            if (result_code != 200) {
                if (result_code == 401) {
                    new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
                        @Override
                        public void funcAfterLogin() {
                            // After logging in again, the same update is sent with the Connection
                            // currently held in conn.
                            editDVRinfo(conn);
                        }

                        @Override
                        public void failToLogin() {
                            new AlertDialog.Builder(activity)
                                    .setIcon(R.drawable.alert_dialog_icon)
                                    .setTitle(getString(R.string.logout))
                                    .setMessage(getString(R.string.logoutnetworkerror))
                                    .setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            }).create().show();
                        }
                    }).sequrinetLogin();
                }
            }

        }
    };


    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 109:
                    // Message 109 carries a Connection whose details are sent to the server and
                    // saved locally.
                    conn = (Connection) msg.obj;
                    editDVRinfo(conn);
                    break;
                case LoginModule.CONNECT_SUCCESS: {
                    conn = (Connection) msg.obj;
                    Intent myIntent = new Intent();
                    myIntent.setClass(getBaseContext(), PlaybackActivity.class);
                    myIntent.putExtra("conn", conn);
                    // The notification's unixtimestamp is in seconds; playback starts three
                    // seconds earlier and takes milliseconds. For example "100" becomes 97 and
                    // then 97000.
                    long temptime = Long.parseLong(timestamp);
                    temptime -= 3;
                    temptime = temptime * 1000;
                    myIntent.putExtra("selTime", temptime);
                    myIntent.putExtra("chId", ch);
                    myIntent.putExtra("back", 3);
                    myIntent.putExtra("message", 0);
                    myIntent.putExtra("IsSequrinet",conn.getIsSequrinet());
                    startActivity(myIntent);
                    break;
                }
                case LoginModule.CONNECT_FAIL: {
                    conn = (Connection) msg.obj;
                    // Auto-login is set to 1 on the failed Connection before the dialog is shown,
                    // so any retry goes out with it set.
                    conn.setAutoLogin(1);
                    new LoginFailConfirmDialog(
                            activity,
                            activity.getString(R.string.failtologintitle),
                            activity.getString(R.string.failtologinmsg),
                            conn.getUserId(),
                            conn.getUserPw(),
                            new LoginFailConfirmDialog.RetryLogin() {
                                @Override
                                public void retryLogin() {
                                    // A retry is attempted only when both user id and password are
                                    // non-null and non-empty; otherwise a toast reports that no
                                    // connection can be made.
                                    if (conn.getUserId() != null
                                            && conn.getUserPw() != null
                                            && !conn.getUserId().equals("")
                                            && !conn.getUserPw().equals("")) {
                                        LoginModule.getInstance().doConnect(conn);
                                    } else {
                                        Toast.makeText(
                                                activity,
                                                activity.getString(R.string.failtoconnect),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void failLogin() {
                                }
                            }).show();
                    break;
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested first, then locked, so the screen is held in the orientation it
        // now has.
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.notificationcenter);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_title);
        activity = this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }


    @Override
    protected void onResume() {
        super.onResume();
        ((ImageButton) getWindow().findViewById(R.id.btnMap)).setVisibility(View.GONE);
        RequestManager.init(activity);
        NfOkHttpStack stack = new NfOkHttpStack();
        RequestManager.getInstance().setHttpStack(stack);
        prefs = activity.getSharedPreferences("PrefName", MODE_PRIVATE);
        edit = prefs.edit();
        // A dialog is made only when none exists yet; after that the existing one is reused across
        // resumes.
        if (prg == null) {
            prg = ProgressDialog.show(activity, "Please wait", "please wait", false, true);
            prg.setCanceledOnTouchOutside(false);
        }
        // pageNo starts at 0 and is not changed here, so every resume requests the first page
        // again; onPause has emptied data, so that page creates a new adapter.
        getPushList(pageNo);
        Button btnBack = (Button) getWindow().findViewById(R.id.img_title_back);
        btnBack.setVisibility(View.VISIBLE);
        // Every touch is consumed by returning true, and back is triggered only when the finger
        // lifts.
        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onBackPressed();
                }
                return true;
            }
        });

        list = (ListView) findViewById(R.id.noticenter_listview);
        list.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Shows a progress dialog only if none is showing, so fast scrolling does not
                // stack dialogs; prg was created earlier in onResume.
                if (!prg.isShowing()) {
                    prg = ProgressDialog.show(activity, "Please wait", "please wait", false, true);
                }
                getPushList(page);

            }

        });


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Nothing is loaded yet, so there is no item for the clicked position.
                if (data == null) {
                    return;
                }
                try {
                    // Positions match data because the adapter shows this array in order.
                    JSONObject item = (JSONObject) data.get(position);
                    String message = item.getString("message");
                    // The message field is itself a JSON string, parsed here to get the event's
                    // time, type and channel.
                    JSONObject json = new JSONObject(message);
                    String url = item.getString("camUrl");
                    int httpport = Integer.parseInt(item.getString("camHttpPort"));
                    int rtspport = Integer.parseInt(item.getString("camRtspPort"));
                    String macaddr = item.getString("camMacAddress");
                    // The result is discarded, but a message with no "type" key makes getString
                    // throw, and the catch abandons the click.
                    json.getString("type");
                    String isSequrinet = item.getString("camAdvanced");
                    int seqCamIdx = item.getInt("camIdx");
                    if(isSequrinet==null){
                        isSequrinet = "a";
                    }
                    // The server name shown in the clicked row becomes the new Connection's name.
                    TextView servername = (TextView) view.findViewById(R.id.noticenter_servername);

                    DBAdapter dbAdapter = DBAdapter.getInstance(activity);
                    String userId = null, userPw = null;
                    int autoLogin = 0;
                    dbAdapter.open();
                    // Looks up saved credentials for this camera index; if no row exists, user id
                    // and password stay null and auto-login is 0.
                    Cursor c = dbAdapter.fetchConnection_for_Sequri(1L, seqCamIdx);
                    if (c.getCount() != 0) {
                        // short values are stored in plain text, longer ones encrypted
                        if (c.getString(2).length() > 0 && c.getString(2).length() < 20) {
                            userId = c.getString(2);
                            userPw = c.getString(3);
                            autoLogin = c.getInt(4);
                        } else {
                            userId = ITX.DecryptBynaryToString(c.getString(2));
                            userPw = ITX.DecryptBynaryToString(c.getString(3));
                            autoLogin = c.getInt(4);
                        }
                    } else {
                        autoLogin = 0;
                    }
                    c.close();
                    dbAdapter.close();
                    conn = new Connection(0,
                            servername.getText().toString(),
                            url,
                            httpport,
                            rtspport,
                            userId,
                            userPw,
                            autoLogin,
                            true,
                            macaddr,
                            seqCamIdx,
                            isSequrinet,
                            ITX.DEFAULT_SSL
                    );
                    // Time and channel are kept in fields because the playback intent is built
                    // later, when mHandler gets the connect result.
                    timestamp = json.getString("unixtimestamp");
                    ConvertLogChannel clch = new ConvertLogChannel();
                    ch = clch.getLogChannel(json);
                    // mHandler is handed over before tryConnect so the connection result can be
                    // delivered to it.
                    LoginModule.getInstance().setActivity_before_doConnect(activity, mHandler);
                    LoginModule.getInstance().tryConnect(conn);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void getPushList(int pageNo) {
        // Stored so the 401 handler can repeat this exact page.
        requestedPageNo = pageNo;
        mRequestManager = RequestManager.getInstance();
        mRequestQueue = mRequestManager.getRequestQueue();
        // With no saved token, the literal "none" is sent and the server's reply code decides what
        // follows.
        String token = prefs.getString("X-AUTH-TOKEN", "none");
        try {
            JSONObject params = new JSONObject();
            params.put("pageNo", pageNo);
            // Pages hold up to 100 notifications each.
            params.put("pageSize", 100);
            String url = "/service/v2/push/list";
            IpexApiRequest q = new IpexApiRequest(Request.Method.POST, url, params, getPushListListener, getPushListErrorListener);
            try {
                // The request's existing headers are kept and only the auth token is added.
                Map<String, String> headers = q.getHeaders();
                headers.put("X-AUTH-TOKEN", token);
                q.setHeaders(headers);
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
            mRequestQueue.add(q);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void editDVRinfo(Connection dvrinfo) {
        SharedPreferences prefs = activity.getSharedPreferences("PrefName", MODE_PRIVATE);
        // Unlike getPushList, a missing token here becomes an empty header value.
        String token = prefs.getString("X-AUTH-TOKEN", "");
        JSONObject msg = new JSONObject();
        try {
            msg.put("camName", dvrinfo.getDvrServerName());
            msg.put("camMacAddress", dvrinfo.getMac());
            // The camera fields come from the Connection; camInfoIdx is always sent as 1.
            msg.put("camInfoIdx", 1);
            msg.put("url", dvrinfo.getHost());
            msg.put("camIdx", dvrinfo.getSequrinetCamIdx());
            msg.put("httpPort", dvrinfo.getHttpPort());
            msg.put("rtspPort", dvrinfo.getRtspPort());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        IpexApiRequest q = new IpexApiRequest(Request.Method.PUT,
                "/service/ucg/info",
                msg,
                update_deviceListener,
                update_deviceErrorListener);

        try {
            Map<String, String> headers = q.getHeaders();
            headers.put("X-AUTH-TOKEN", token);
            q.setHeaders(headers);
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        // Uses the queue that getPushList stored, so getPushList must have run first; it does in
        // onResume.
        mRequestQueue.add(q);
        String sequriId = prefs.getString("SequriID", "");
        // The saved SequriID is passed through ITX.DecryptBynaryToString before being written with
        // the connection.
        sequriId = ITX.DecryptBynaryToString(sequriId);
        DBAdapter dbAdapter = DBAdapter.getInstance(activity);
        dbAdapter.open();
        // The local row is updated right after the request is queued, without waiting for the
        // server's reply.
        dbAdapter.updateConnection_SequrinetIdx(dvrinfo.getDvrServerName(),
                dvrinfo.getHost(), dvrinfo.getHttpPort(), dvrinfo.getRtspPort(),
                dvrinfo.getUserId(), dvrinfo.getUserPw(), dvrinfo.getAutoLogin(),
                dvrinfo.getMac(), sequriId, dvrinfo.getSequrinetCamIdx());
        dbAdapter.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the list makes the next resume's first page bind a new adapter instead of
        // appending the same rows again.
        data = null;

    }




}

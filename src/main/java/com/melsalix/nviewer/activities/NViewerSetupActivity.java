/*
 * Settings screen that keeps an HD preference and moves the saved server connections between the
 * DBAdapter database and a JSON file, serverlist.txt, in an nViewer folder on external storage.
 * The HD toggle writes "HD" or "NOTHD" under key "HD" in the "PrefName" preferences. Import and
 * export each build a confirmation dialog on touch and keep it in a field. On API levels above
 * LOLLIPOP_MR1 without the storage permission, a CheckPermissionDialog comes first, and
 * onRequestPermissionsResult shows the kept dialog once the permission is granted. Export writes
 * every field as a JSON string, and import parses the numeric ones back with Integer.parseInt, so
 * a file exported here can be imported again.
 */
package com.melsalix.nviewer.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.httpapi.MyVolley;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.httpapi.proc.RequestManager;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.CheckPermissionDialog;
import com.melsalix.nviewer.connection.DBAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NViewerSetupActivity extends Activity {

    /**
     * Shared adapter from DBAdapter.getInstance in onCreate; the import and export handlers each
     * call open() before their queries and close() afterwards.
     */
    private DBAdapter mDBAdapter = null;
    private String userId_login = null;
    private Button logoutBtn;
    private Button loginBtn;

    private EditText edUserId;
    private EditText edUserPwd;
    private String regId;
    protected RequestQueue requestQueue;
    private final String IPEXHOST = "http://203.0.113.10/";
    private Button btn_sign_up;
    private Button pushGenerate;
    ToggleButton hdCheck;

    /**
     * prefs and edit point at the "PrefName" file; the HD toggle listener reuses this one editor
     * and commits after every change.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor edit;


    Context context;

    /**
     * Request codes given to CheckPermissionDialog and requestPermissions, then matched in
     * onRequestPermissionsResult to decide which kept dialog to show.
     */
    private final int READ_EXTERNAL_STORAGE = 1001;
    private final int WRITE_EXTERNAL_STORAGE = 1002;
    /**
     * Hold the dialogs built by the latest import or export touch, so the permission callback can
     * show them later; readalert stays null until the import button is first touched.
     */
    private AlertDialog readalert;
    private AlertDialog writealert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView and setFeatureInt after it to
        // install the custom_title layout, which is why the title views below are looked up
        // through getWindow().
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.nviewer_setup_layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        this.context = this;

        mDBAdapter = DBAdapter.getInstance(this);
        LinearLayout layoutHD = (LinearLayout) findViewById(R.id.layout_hd);
        // The whole HD row is hidden when ITX.modeSequrinet is set.
        if (ITX.modeSequrinet)
            layoutHD.setVisibility(View.GONE);
        hdCheck = (ToggleButton) findViewById(R.id.check_nviewer_setup_hd);
        ImageButton btnMap = (ImageButton)getWindow().findViewById(R.id.btnMap);
        btnMap.setVisibility(View.GONE);


        prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
        edit = prefs.edit();
        // An absent key gives "NOTHD", so on first run the toggle starts unchecked.
        String hd = prefs.getString("HD", "NOTHD");
        if(hd.equals("HD")){
            hdCheck.setChecked(true);
        }
        else{
            hdCheck.setChecked(false);
        }

        Button imgTitleBack = (Button) getWindow().findViewById(R.id.img_title_back);
        imgTitleBack.setVisibility(View.VISIBLE);
        // The back button reacts only on ACTION_UP and returns true, consuming every touch event
        // it receives.
        imgTitleBack.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onBackPressed();
                }
                return true;
            }
        });


        String sequrineID = ITX.DecryptBynaryToString(prefs.getString("SequriID", "1"));
        if (sequrineID.equals("1")) {
        }

        /*if version < honeyCombe then must depress hdLayout*/
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Below HONEYCOMB the HD preference is forced to "NOTHD" and the row hidden; these
            // locals shadow the fields but open the same "PrefName" file.
            SharedPreferences prefs = context.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("HD", "NOTHD");
            edit.commit();
            LinearLayout hdLayout = (LinearLayout) findViewById(R.id.layout_hd);
            hdLayout.setVisibility(View.GONE);
        }

        // This runs on ACTION_DOWN, before the ToggleButton flips itself on the later click, so
        // isChecked() still shows the old state and the opposite value is stored. Example: a
        // checked toggle stores "NOTHD" on touch-down, then the click unchecks it. Returning false
        // leaves the event to the button so the toggle still happens.
        hdCheck.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (hdCheck.isChecked()) {
                        edit.putString("HD", "NOTHD");
                        edit.commit();
                    } else {
                        edit.putString("HD", "HD");
                        edit.commit();
                    }
                }
                return false;
            }
        });


        Button btn_import = (Button) findViewById(R.id.import_server_list);
        // The dialog is built on ACTION_DOWN; returning false lets the button handle the rest of
        // the gesture normally.
        btn_import.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.load_server_list))
                            .setCancelable(false)
                            .setTitle("Import")
                            .setPositiveButton(getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            try {
                                                // Only the folder is created if missing; an absent
                                                // serverlist.txt makes FileInputStream throw
                                                // FileNotFoundException, which shows the not-found
                                                // toast.
                                                String path = Environment.getExternalStorageDirectory() + "/nViewer";
                                                File dir = new File(path);
                                                if (!dir.exists()) {
                                                    dir.mkdir();
                                                }
                                                String url = path + "/serverlist.txt";
                                                File file = new File(url);
                                                // The buffer is sized from file.length() cast to
                                                // int, and the bytes are turned into a String with
                                                // the default charset.
                                                byte fileData[] = new byte[(int) file.length()];
                                                FileInputStream fis = new FileInputStream(url);
                                                fis.read(fileData);
                                                fis.close();

                                                String serverlist = new String(fileData);

                                                // The file must hold a top-level JSON array of
                                                // objects; anything else throws JSONException and
                                                // shows "Invalid server list file".
                                                JSONArray serverJsonArray = new JSONArray(serverlist);

                                                // check every entry before the existing connections are replaced
                                                for (int i = 0; i < serverJsonArray.length(); i++) {
                                                    JSONObject entry = serverJsonArray.getJSONObject(i);
                                                    entry.getString("servername");
                                                    entry.getString("url");
                                                    entry.getString("user");
                                                    entry.getString("pw");
                                                    // A missing key makes getString throw JSONException,
                                                    // and a non-numeric port or autoLogin throws
                                                    // NumberFormatException. Example: one entry with
                                                    // "httpport":"abc" fails here, so
                                                    // deleteAllConnection is never reached and the
                                                    // stored list is untouched.
                                                    Integer.parseInt(entry.getString("httpport"));
                                                    Integer.parseInt(entry.getString("rtspport"));
                                                    Integer.parseInt(entry.getString("autoLogin"));
                                                }

                                                // The stored list is replaced wholesale: every
                                                // connection is deleted, then each entry is added in
                                                // array order. user and pw pass through
                                                // ITX.DecryptBynaryToString, the other fields are
                                                // stored as read, and the last three arguments are
                                                // always null, null and -1.
                                                mDBAdapter.open();
                                                mDBAdapter.deleteAllConnection();
                                                for (int i = 0; i < serverJsonArray.length(); i++) {

                                                    mDBAdapter.addConnection(serverJsonArray.getJSONObject(i).getString("servername"),
                                                            serverJsonArray.getJSONObject(i).getString("url"),
                                                            Integer.parseInt(serverJsonArray.getJSONObject(i).getString("httpport")),
                                                            Integer.parseInt(serverJsonArray.getJSONObject(i).getString("rtspport")),
                                                            ITX.DecryptBynaryToString(serverJsonArray.getJSONObject(i).getString("user")),
                                                            ITX.DecryptBynaryToString(serverJsonArray.getJSONObject(i).getString("pw")),
                                                            Integer.parseInt(serverJsonArray.getJSONObject(i).getString("autoLogin")), null, null, -1);
                                                    System.out.println(serverJsonArray.getJSONObject(i).get("servername"));
                                                    System.out.println(serverJsonArray.getJSONObject(i).get("url"));
                                                    System.out.println(serverJsonArray.getJSONObject(i).get("httpport"));
                                                    System.out.println(serverJsonArray.getJSONObject(i).get("rtspport"));
                                                    System.out.println(serverJsonArray.getJSONObject(i).get("user"));

                                                }

                                                mDBAdapter.close();
                                                Toast.makeText(context, getString(R.string.server_list_update_done), Toast.LENGTH_SHORT).show();
                                            } catch (FileNotFoundException e) {
                                                Toast.makeText(context, getString(R.string.cannot_found_server_list), Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } catch (JSONException | NumberFormatException e) {
                                                Toast.makeText(context, "Invalid server list file", Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                            }

                                        }
                                    })
                            .setNegativeButton(getString(R.string.Cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                    // Kept in the field before the permission check, so that a later grant can
                    // show this dialog from onRequestPermissionsResult.
                    readalert = builder.create();


                    // A runtime permission check applies only above LOLLIPOP_MR1; on older
                    // versions, or with the permission already held, the dialog shows at once.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        String title = getString(R.string.storage_permission_title);
                        String content = getString(R.string.storage_permission_msg);
                        // proceed() sends the system request under code READ_EXTERNAL_STORAGE;
                        // back() does nothing, so declining leaves the import dialog unshown.
                        CheckPermissionDialog checkPermission = new CheckPermissionDialog(context, READ_EXTERNAL_STORAGE, title, content,
                                new CheckPermissionDialog.TryCheckPermission() {
                                    @Override
                                    public void proceed() {
                                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE);
                                    }

                                    @Override
                                    public void back() {
                                        return;
                                    }
                                }
                        );
                        checkPermission.show();
                    } else {
                        readalert.show();
                    }

                }
                return false;
            }
        });

        Button btn_export = (Button) findViewById(R.id.export_server_list);
        // Export mirrors import: same folder and file name, a confirmation dialog kept in
        // writealert, and the same permission flow for WRITE_EXTERNAL_STORAGE.
        btn_export.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.save_server_list))
                            .setCancelable(false)
                            .setTitle("Export")
                            .setPositiveButton(getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mDBAdapter.open();

                                            mDBAdapter.CountRecord();
                                            try {
                                                String path = Environment.getExternalStorageDirectory() + "/nViewer";
                                                File dir = new File(path);
                                                if (!dir.exists()) {
                                                    dir.mkdir();
                                                }
                                                String url = path + "/serverlist.txt";
                                                // FileOutputStream truncates any existing
                                                // serverlist.txt, so each export fully replaces the
                                                // previous file.
                                                FileOutputStream fos = new FileOutputStream(new File(url));
                                                // Stays false until the first row is written, so a
                                                // comma goes before every row except the first.
                                                // Example: three rows give [{…},{…},{…}]; an empty
                                                // table gives "[]", which import accepts and which
                                                // then clears all connections.
                                                boolean appendBraket = false;
                                                fos.write("[".getBytes());
                                                Cursor cursor = mDBAdapter.fetchAllConnectionInfo();
                                                while (cursor.moveToNext()) {
                                                    if (appendBraket)
                                                        fos.write((",").getBytes());
                                                    if (cursor != null && cursor.getCount() > 0) {

                                                        String servername = cursor.getString(cursor.getColumnIndexOrThrow("dvr_server_name"));

                                                        String url_ = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                                                        int httpport = cursor.getInt(cursor.getColumnIndexOrThrow("http_port"));
                                                        int rtspport = cursor.getInt(cursor.getColumnIndexOrThrow("rtsp_port"));
                                                        String userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                                                        String pw = cursor.getString(cursor.getColumnIndexOrThrow("user_pw"));

                                                        int autoLogin = cursor.getInt(cursor.getColumnIndexOrThrow("auto_login"));


                                                        Log.e("", servername + url_ + httpport + rtspport + userId);
                                                        // string values are escaped so the file stays valid JSON
                                                        fos.write(("{\"servername\":" + JSONObject.quote(servername) + "," +
                                                                "\"url\":" + JSONObject.quote(url_) + "," +
                                                                "\"httpport\":\"" + httpport + "\"," +
                                                                "\"rtspport\":\"" + rtspport + "\"," +
                                                                "\"user\":" + JSONObject.quote(userId) + "," +
                                                                "\"pw\":" + JSONObject.quote(pw) + "," +
                                                                "\"autoLogin\":\"" + autoLogin + "\"}").getBytes());

                                                    }
                                                    // Set after each row, including the first, so later
                                                    // rows get a leading comma.
                                                    appendBraket = true;
                                                }
                                                fos.write(("]").getBytes());
                                                fos.close();
                                                Toast.makeText(context, getString(R.string.complete_export_server_list), Toast.LENGTH_SHORT).show();
                                            } catch (FileNotFoundException e) {
                                                Toast.makeText(context, getString(R.string.cannot_found_server_list), Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            // Placed after the try/catch, so the adapter is closed
                                            // both on success and after a caught exception.
                                            mDBAdapter.close();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.Cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    // Kept for onRequestPermissionsResult, which shows it after the write
                    // permission is granted.
                    writealert = builder.create();

                    // Same version and permission gate as import, but for WRITE_EXTERNAL_STORAGE;
                    // the request is sent under code WRITE_EXTERNAL_STORAGE.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            ) {
                        String title = getString(R.string.storage_permission_title);
                        String content = getString(R.string.storage_permission_msg);
                        CheckPermissionDialog checkPermission = new CheckPermissionDialog(context, WRITE_EXTERNAL_STORAGE, title, content,
                                new CheckPermissionDialog.TryCheckPermission() {
                                    @Override
                                    public void proceed() {
                                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
                                    }

                                    @Override
                                    public void back() {
                                        return;
                                    }
                                }
                        );
                        checkPermission.show();
                    } else {
                        writealert.show();
                    }

                }
                return false;
            }
        });

        Intent intent = getIntent();

        intent.getIntExtra("signup", 1);

        // Replaces the field's initial "1"; getStringExtra returns null when the intent carries no
        // "macAddr" extra.
        macAddr_for_PDC = intent.getStringExtra("macAddr");

        try {
            // A failure in RequestManager.init or in queue creation is only logged, so
            // requestQueue can stay null after onCreate.
            RequestManager.init(getBaseContext());
            requestQueue = MyVolley.newRequestQueue(getBaseContext(), httpstack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Only grantResults[0] is read, since each request asks for a single permission. A grant shows
     * the dialog built by the touch that started the request; a denial only logs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    writealert.show();
                } else {
                    Log.e("write external storage", "Permission error");
                }
                break;
            case READ_EXTERNAL_STORAGE:
                if( grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if (readalert != null) {
                        readalert.show();
                    }
                } else {
                    Log.e("read external storage", "Permission error");
                }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Field initialisers run at construction, so this value and httpstack are set before onCreate
     * reads or replaces them.
     */
    private String macAddr_for_PDC = "1";

    /**
     * Passed to MyVolley.newRequestQueue in onCreate to back the activity's request queue.
     */
    HttpStack httpstack = new NfOkHttpStack();

}

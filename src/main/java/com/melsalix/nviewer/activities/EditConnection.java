/*
 * Lets the user edit one saved connection record, identified by the "_id" extra. The first
 * onResume reads the row through DBAdapter into the form. The save button normalizes the typed
 * address, parses the ports, validates every field, writes the row back and finishes with
 * RESULT_OK. The loaded server name is kept in exDvrServerName so validation can tell a rename
 * from an unchanged name. Addresses are converted both ways: IPv6 hosts are wrapped in brackets on
 * save and unwrapped for display on load, while cancel finishes with RESULT_CANCELED and writes
 * nothing.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.connection.DBAdapter;
import com.melsalix.utils.MyNetUtils;

import java.util.Arrays;
import java.util.regex.Pattern;

public class EditConnection extends Activity {

    private static final int URL_TYPE_IPV4 = 101;
    private static final int URL_TYPE_MACADDR = 102;

    private EditText mDvrServerName;
    private EditText mUrl;
    private EditText mHttpPort;
    private EditText mRtspPort;
    private EditText mUserId;
    private EditText mUserPw;
    private CheckBox mAuto_login;
    /**
     * Row key of the connection being edited, read from the launching intent's "_id" extra on
     * every resume and used for both the load and the update.
     */
    private long mRowId;
    /**
     * Set after the first load, so later resumes keep what the user has typed instead of reloading
     * the stored row over it.
     */
    private boolean mLoaded;

    private String dvrServerName;
    /**
     * Server name as loaded from the database; isValidated skips the duplicate-name check while
     * the entered name still equals it.
     */
    private String exDvrServerName;
    private String url;
    private int httpPort;
    private int rtspPort;
    private String userId;
    private String userPw;

    private TextView mTitle;
    private TextView txtHttpPort;
    private TextView txtRtspPort;
    private TextView txt_userid;
    private TextView txt_userpw;

    /**
     * Shared adapter instance; each use below brackets its query or update with open() and
     * close().
     */
    DBAdapter da = DBAdapter.getInstance(EditConnection.this);

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must be called before setContentView, and setFeatureInt after it,
        // or the custom title layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.edit_connection);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The map button belongs to the custom title layout, so it is looked up through the window
        // and hidden on this screen.
        ImageButton btnMap = (ImageButton) this.getWindow().findViewById(R.id.btnMap);
        btnMap.setVisibility(View.GONE);

        mTitle = (TextView) findViewById(R.id.menu_conn_title);
        mTitle.setText(R.string.menu_conn_edit);

        Bundle extras = getIntent().getExtras();
        mRowId = extras.getLong("_id");

        mDvrServerName = (EditText) findViewById(R.id.dvr_server_name);
        mUrl = (EditText) findViewById(R.id.url);
        mHttpPort = (EditText) findViewById(R.id.http_port);
        mRtspPort = (EditText) findViewById(R.id.rtsp_port);
        mUserId = (EditText) findViewById(R.id.user_id);
        mUserPw = (EditText) findViewById(R.id.user_pw);
        mAuto_login = (CheckBox) findViewById(R.id.chk_auto_login);

        txtHttpPort = (TextView) findViewById(R.id.txt_httpport);
        txtRtspPort = (TextView) findViewById(R.id.txt_rtspport);
        txt_userid = (TextView) findViewById(R.id.txt_userid);
        txt_userpw = (TextView) findViewById(R.id.txt_userpw);

        Button confirmButton = (Button) findViewById(R.id.save);
        Button cancelButton = (Button) findViewById(R.id.cancel);

        mUserId.setFilters(new InputFilter[]{filterAlphaNum});
        mUserPw.setFilters(new InputFilter[]{filterAlphaNum});

        if (!ITX.modeSequrinet) {
            txt_userid.setText("User ID");
            txt_userpw.setText("Password");
            mUserId.setHint("User ID");
            mUserPw.setHint("Password");
        }

        // Loads the stored row only once per activity instance, while view references and
        // listeners are rebound on every resume.
        if (!mLoaded) {
            da.open();
            this.init(da);
            da.close();
            mLoaded = true;
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dvrServerName = mDvrServerName.getText().toString();
                url = mUrl.getText().toString();

                if (url.contains("http://") || url.contains("https://")) {
                    int removeChart = url.indexOf("//");
                    url = url.substring(removeChart + 2);
                }

                // ipv6 대응을 위한 부분
                if(Validator.isIpv6(url)) {
                    // Example: "fe80::1" becomes "[fe80::1%" plus the local IP address and "]",
                    // while "2001:db8::1" becomes just "[2001:db8::1]".
                    url = convertHostForIpv6(url);
                }

                // An empty port field is stored as Integer.MIN_VALUE, which isValidated rejects as
                // not positive while the field is visible; non-empty text is parsed as a decimal
                // integer.
                if (mHttpPort.getText().toString().equals("")) {
                    httpPort = -2147483648;
                } else {
                    httpPort = Integer.valueOf(mHttpPort.getText().toString());
                }
                if (mRtspPort.getText().toString().equals("")) {
                    rtspPort = -2147483648;
                } else {
                    rtspPort = Integer.parseInt(mRtspPort.getText().toString());
                }
                userId = null;
                userPw = null;
                userId = mUserId.getText().toString();
                userPw = mUserPw.getText().toString();

                // Auto-login is kept as an int flag, 1 when checked and 0 otherwise, matching how
                // init reads the auto_login column.
                int btnAutoLogin = 0;
                if (mAuto_login.isChecked()) {
                    btnAutoLogin = 1;
                }

                // When validation fails, nothing is written and the screen stays open; isValidated
                // has already shown the reason.
                if (isValidated(dvrServerName, url, httpPort, rtspPort, userId, userPw)) {
                    da.open();
                    da.updateConnection(mRowId, dvrServerName, url, httpPort, rtspPort,
                            userId, userPw, btnAutoLogin, null, null, -1);
                    da.close();

                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    /**
     * Copies one row from the cursor into the fields and the form; when the cursor has no rows,
     * the form keeps its layout defaults.
     */
    private void init(DBAdapter da) {
        Cursor c = da.fetchConnection(mRowId);

        if (c != null && c.getCount() > 0) {

            dvrServerName = c.getString(c.getColumnIndexOrThrow("dvr_server_name"));
            exDvrServerName = dvrServerName;
            url = c.getString(c.getColumnIndexOrThrow("url"));
            httpPort = c.getInt(c.getColumnIndexOrThrow("http_port"));
            rtspPort = c.getInt(c.getColumnIndexOrThrow("rtsp_port"));

            // Short values are stored in plain text, longer ones are encrypted
            if (c.getString(c.getColumnIndexOrThrow("user_id")).length() <= 0
                    || c.getString(c.getColumnIndexOrThrow("user_id")).length() >= 20) {
                userId = ITX.DecryptBynaryToString(c.getString(c.getColumnIndexOrThrow("user_id")));
                userPw = ITX.DecryptBynaryToString(c.getString(c.getColumnIndexOrThrow("user_pw")));
            } else {
                userId = c.getString(c.getColumnIndexOrThrow("user_id"));
                userPw = c.getString(c.getColumnIndexOrThrow("user_pw"));
            }


            int auto_login = c.getInt(c.getColumnIndexOrThrow("auto_login"));

            if (!Validator.isBlankOrNull(dvrServerName)) {
                mDvrServerName.setText(dvrServerName);
            }
            if (!Validator.isBlankOrNull(url)) {
                // The stored address may carry IPv6 brackets and a zone suffix, which
                // convertUrlToNormal removes for display.
                mUrl.setText(convertUrlToNormal(url));
            }
            // Zero or negative ports, including the Integer.MIN_VALUE saved for an empty field,
            // are shown as a blank field.
            if (httpPort > 0) {
                mHttpPort.setText(String.valueOf(httpPort));
            } else {
                mHttpPort.setText(null);
            }
            if (rtspPort > 0) {
                mRtspPort.setText(String.valueOf(rtspPort));
            } else {
                mRtspPort.setText(null);
            }
            if (!Validator.isBlankOrNull(userId)) {
                mUserId.setText(userId);
            }
            if (!Validator.isBlankOrNull(userPw)) {
                mUserPw.setText(userPw);
            }
            if (auto_login == 1) {
                mAuto_login.setChecked(true);
            } else {
                mAuto_login.setChecked(false);
            }
        }
        c.close();
    }

    /**
     * Accepts an inserted chunk only if every character is a letter, a digit or one of the listed
     * symbols; otherwise returning "" drops the whole insertion, so pasting "ab cd" inserts
     * nothing because of the space.
     */
    protected InputFilter filterAlphaNum = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[~!@#$%^&*()_+{}:<>?.a-zA-Z0-9]+$");
            if (source.equals("")) { // for backspace
                return source;
            }
            if (ps.matcher(source).matches()) {
                return source;
            }
            return "";
        }
    };

    /**
     * Checks the entered connection fields and shows a message for the first invalid one.
     *
     * @return true if all fields are valid
     */
    private boolean isValidated(String dvrServerName, String url,
                                int httpPort, int rtspPort, String userId, String userPw) {

        boolean isValidated = false;

        da.open();
        // Rows with the entered name are fetched before any check so the duplicate test can use
        // their count; the cursor is closed at the end of the method.
        Cursor cursor = da.fetchConnection(dvrServerName);
        da.close();

        // Checks run in this order, and only the first failure shows a toast: blank name, a name
        // used by another row (ignored when unchanged from exDvrServerName), blank address, then
        // HTTP and RTSP ports outside 1..65535 while their fields are visible.
        if (Validator.isBlankOrNull(dvrServerName)) {
            Toast.makeText(EditConnection.this, getString(R.string.add_dvr_err_servername), Toast.LENGTH_SHORT).show();
        } else if (!dvrServerName.equals(exDvrServerName) && cursor.getCount() != 0) {
            Toast.makeText(EditConnection.this, "'" + dvrServerName + "' " + getString(R.string.add_dvr_err_serverexist), Toast.LENGTH_SHORT).show();
        } else if (Validator.isBlankOrNull(this.url)) {
            Toast.makeText(EditConnection.this, getString(R.string.add_dvr_err_url), Toast.LENGTH_SHORT).show();
        } else if (mHttpPort.getVisibility() == 0 && httpPort <= 0) {
            Toast.makeText(EditConnection.this, getString(R.string.add_dvr_err_httpport), Toast.LENGTH_SHORT).show();
        } else if (mHttpPort.getVisibility() == 0 && httpPort > 65535) {
            Toast.makeText(EditConnection.this, httpPort + getString(R.string.add_dvr_err_httpabalable), Toast.LENGTH_SHORT).show();
        } else if (mRtspPort.getVisibility() == 0 && rtspPort <= 0) {
            Toast.makeText(EditConnection.this, getString(R.string.add_dvr_err_rtsport), Toast.LENGTH_SHORT).show();
        } else if (mRtspPort.getVisibility() == 0 && rtspPort > 65535) {
            Toast.makeText(EditConnection.this, rtspPort + getString(R.string.add_dvr_err_rtspabalable), Toast.LENGTH_SHORT).show();
        } else {
            if (!Validator.isBlankOrNull(userId)) {
                Validator.isBlankOrNull(userPw);
            }
            isValidated = true;
        }

        cursor.close();
        return isValidated;
    }

    /**
     * Reverses the save-time IPv6 form for display. "[fe80::1%wlan0]" loses its brackets to give
     * "fe80::1%wlan0", and because that contains "%wlan", everything from the first "%" on is
     * dropped, leaving "fe80::1". A zone suffix without "%wlan" or "p2p" is kept.
     */
    private String convertUrlToNormal(String url) {
        String result = url;

        if(result.startsWith("[") && result.endsWith("]")) {
            result = result.replace("[", "").replace("]", "");
        }
        if(result.contains("%wlan") || result.contains("p2p")) {
            result = result.split("%")[0];
        }

        return result;
    }

    /**
     * Encrypts a non-empty credential with ITX.GseedEncrypte and returns Arrays.toString of the
     * result, the same stored format Intro writes; null or empty input is returned as is.
     */
    private String encryptCredential(String value) {
        if (value == null || value.length() == 0) {
            return value;
        }
        return Arrays.toString(ITX.GseedEncrypte(value.getBytes(), value.length()));
    }

    /**
     * Wraps an IPv6 host in brackets, first appending "%" and the device's local IP address when
     * the host starts with the link-local prefix "fe80".
     */
    private String convertHostForIpv6(String url) {

        String result = url;

        if(url.substring(0, 4).equals("fe80")) {
            result += "%" + (new MyNetUtils()).getLocalIpAddress();
        }

        return "[" + result + "]";
    }
}

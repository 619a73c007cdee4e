/*
 * Shows a terms-acceptance screen. Confirming with the box ticked stores an acceptance flag and
 * finishes the activity. The close button, after a confirmation dialog, starts a chain of Volley
 * requests: delete the registered push token, log out of the server session, clear stored
 * credentials and remove the matching saved connections from the local database. The prefs field
 * is shared state: deleteToken points it at the PrefName preferences, and every later callback in
 * the chain reads and edits credentials through it.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.melsalix.httpapi.MyVolley;
import com.melsalix.httpapi.proc.IpexApiRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.SequrinetLoginModule;
import com.melsalix.nviewer.connection.DBAdapter;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptTermsActivity extends Activity {
    Activity activity;
    Context context;
    private DBAdapter mDBAdapter = null;
    HttpStack httpstack = new NfOkHttpStack();
    protected RequestQueue requestQueue;
    public SharedPreferences prefs;
    public Editor edit;
    /**
     * The progress dialog is created by deleteToken and stays up across both the token-delete and
     * logout requests; it is dismissed by the logout callbacks or by a failed re-login.
     */
    ProgressDialog prg;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accept_terms);

        // The adapter is held for the activity's life; logoutListener opens and closes it around
        // its single use.
        mDBAdapter = DBAdapter.getInstance(AcceptTermsActivity.this);
        // 네트워크 큐 생성
        requestQueue = MyVolley.newRequestQueue(getBaseContext(), httpstack);
        Button bt_terms = (Button) findViewById(R.id.btn_close);
        bt_terms.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox chk_signup_agree = (CheckBox) findViewById(R.id.chk_signup_agree);
                // The close path also requires the box to be ticked; when it is unticked, only the
                // warning toast appears and no request is sent.
                if (chk_signup_agree.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AcceptTermsActivity.this);
                    builder.setTitle("WARNING");
                    builder.setMessage(getString(R.string.accept_alert))
                            .setCancelable(false).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    deleteToken();
                                }
                            });
                    AlertDialog alert = builder.create();
                    // This avoids attaching a dialog to an activity that is already finishing,
                    // which would fail because its window is going away.
                    if (!isFinishing()) {
                        alert.show();
                    }
                } else {
                    Toast.makeText(AcceptTermsActivity.this, getString(R.string.signupwarningagree), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chk_signup_agree = (CheckBox) findViewById(R.id.chk_signup_agree);
                // The acceptance flag lives in its own Acceptagree preference file. This line also
                // repoints the shared prefs field away from PrefName, which deleteToken restores
                // before any request reads it.
                prefs = getApplicationContext().getSharedPreferences("Acceptagree", 0);
                edit = prefs.edit();
                if (chk_signup_agree.isChecked()) {
                    edit.putBoolean("Acceptagree", true);
                    // commit writes synchronously, so the flag is on disk before the activity
                    // finishes.
                    edit.commit();
                    finish();
                } else {
                    Toast.makeText(AcceptTermsActivity.this, getString(R.string.signupwarningagree), Toast.LENGTH_SHORT).show();
                }


            }
        });

    }

    private Listener<JSONObject> logoutListener = new Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject arg0) {
            prg.dismiss();
            // logoutComplete runs before the response code is read, so credentials are cleared and
            // the activity finishes whatever the server returned; only the local connection
            // cleanup depends on code 200.
            logoutComplete();
            try {
                int cstatus = arg0.getInt("code");
                if (HttpURLConnection.HTTP_OK == cstatus) {
                    mDBAdapter.open();
                    Cursor cc = mDBAdapter.fetchAllConnectionInfo_for_sequri();

                    while (cc.moveToNext()) {
                        // Rows whose column 6 holds anything other than an empty string are
                        // deleted by the index in column 5. A NULL column counts as well, because
                        // getString then returns null, which does not equal "". Rows with an empty
                        // string are kept.
                        if (!"".equals(cc.getString(6))) {
                            mDBAdapter.deleteConnection_SequrinetIdx(cc.getInt(5));
                        }
                    }

                    mDBAdapter.close();

                } else {
                    // Codes 400, 500 and 501 get their own messages; any other non-200 code shows
                    // the generic network error.
                    if (cstatus == 400) {
                        Toast.makeText(AcceptTermsActivity.this, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
                    } else if (cstatus == 500) {
                        Toast.makeText(AcceptTermsActivity.this, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
                    } else if (cstatus == 501) {
                        Toast.makeText(AcceptTermsActivity.this, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AcceptTermsActivity.this, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    private ErrorListener logoutErrorListener = new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError arg0) {
            // A transport failure still clears local credentials and finishes, so the local
            // session ends even when the server was unreachable.
            prg.dismiss();
            logoutComplete();
        }
    };
    private Listener<JSONObject> deleteTokenListener = new Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject arg0) {
            // ret stays 0 when the body lacks an integer code, which falls to the final else and
            // still logs out.
            int ret = 0;
            try {
                ret = arg0.getInt("code");
                // Credentials are kept here; the logout listeners clear them once logout finishes.
            } catch (Exception e) {
            }

            if (ret == 200) {

                // Only the push-token entries are dropped here; the shared prefs field still
                // points at PrefName as deleteToken left it.
                edit = prefs.edit();
                edit.remove("mobileTokenIDX");
                edit.remove("enablePush");
                edit.commit();
                sequrinet_logout();

            } else if (ret == 401) {
                // access_token invalid, then re-login
                SequrinetLoginModule.AfterLogin runnable = new SequrinetLoginModule.AfterLogin() {

                    @Override
                    public void funcAfterLogin() {
                        // After a successful re-login, deleteToken runs again with the refreshed
                        // token and shows a new progress dialog; every further 401 repeats this
                        // cycle.
                        deleteToken();
                    }

                    @Override
                    public void failToLogin() {
                        // This dismisses the dialog from the earlier deleteToken call; credentials
                        // stay stored because logout was never reached.
                        prg.dismiss();
                        AlertDialog popup = new AlertDialog.Builder(AcceptTermsActivity.this).setIcon(R.drawable.alert_dialog_icon).setTitle(getString(R.string.logout)).setMessage(getString(R.string.logoutnetworkerror)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                        popup.show();
                    }
                };
                SequrinetLoginModule aLogin = new SequrinetLoginModule(AcceptTermsActivity.this, runnable);
                aLogin.sequrinetLogin();
            } else {
                sequrinet_logout();
            }
        }
    };
    private ErrorListener deleteTokenErrorListener = new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError arg0) {
            // A failed delete still proceeds to logout, without removing mobileTokenIDX or
            // enablePush from the preferences.
            sequrinet_logout();
        }
    };

    private void deleteToken() {
        JSONObject jo = new JSONObject();
        // This repoints the shared prefs field at PrefName; deleteTokenListener, sequrinet_logout,
        // getMobilePushToken and logoutComplete all read through it afterwards.
        prefs = getApplicationContext().getSharedPreferences("PrefName", 0);
        int mtidx = prefs.getInt("mobileTokenIDX", -1);
        final String token = prefs.getString("X-AUTH-TOKEN", "");

        // For example, a first confirmation with no stored index fetches the token list, whose
        // listener saves tokenIdx, and this attempt is reported as failed. A second confirmation
        // then finds the index, say 7, and sends DELETE to /service/user/token/info/7.
        if (mtidx == -1) {
            getMobilePushToken();

            Toast.makeText(AcceptTermsActivity.this, getString(R.string.ipex_logout_failed), Toast.LENGTH_SHORT).show();

            return;
        }

        IpexApiRequest req = new IpexApiRequest(Request.Method.DELETE, "/service/user/token/info/" + mtidx, jo, deleteTokenListener, deleteTokenErrorListener);
        try {
            // If reading the headers fails, the error is only logged and the request is still
            // queued without the token header.
            Map<String, String> hmap = req.getHeaders();
            hmap.put("X-AUTH-TOKEN", token);
            req.setHeaders(hmap);
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        // The dialog is shown only once a request is actually queued, so the early return above
        // leaves no dialog to dismiss.
        prg = ProgressDialog.show(AcceptTermsActivity.this, getString(R.string.waittitle), getString(R.string.waitlogout), true);
        requestQueue.add(req);
    }

    private void sequrinet_logout() {

        // This reads the token before logoutComplete removes X-AUTH-TOKEN, since that removal
        // happens only in the logout callbacks.
        final String token = prefs.getString("X-AUTH-TOKEN", "");
        try {
            JSONObject jo = new JSONObject();

            IpexApiRequest req = new IpexApiRequest("/j_spring_security_logout", jo, logoutListener, logoutErrorListener);
            try {
                Map<String, String> hmap = req.getHeaders();
                hmap.put("X-AUTH-TOKEN", token);
                req.setHeaders(hmap);
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
            requestQueue.add(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from deleteToken when no token index is stored; it relies on prefs already pointing
     * at PrefName.
     */
    public void getMobilePushToken() {
        JSONObject jo = new JSONObject();
        final String token = prefs.getString("X-AUTH-TOKEN", "");

        IpexApiRequest req = new IpexApiRequest("/service/user/token/infos", jo, selectTokenListener, selectTokenErrorListener);
        try {
            Map<String, String> hmap = req.getHeaders();
            hmap.put("X-AUTH-TOKEN", token);
            req.setHeaders(hmap);
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        requestQueue.add(req);

    }

    private void logoutComplete() {
        // This clears the login, auto-login and push-token entries plus the auth token. It leaves
        // enablePush and the separately stored Acceptagree flag as they are, then finishes the
        // activity.
        edit = prefs.edit();

        edit.remove("SequriID");
        edit.remove("SequriIDPWSave");
        edit.remove("SequriAutologin");
        edit.remove("mobileTokenIDX");
        edit.remove("mobileToken");
        edit.remove("X-AUTH-TOKEN");
        edit.commit();

        Toast.makeText(AcceptTermsActivity.this, getString(R.string.ipex_logged_out), Toast.LENGTH_SHORT).show();

        finish();
    }

    private Listener<JSONObject> selectTokenListener = new Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject arg0) {

            int ret = 0;
            try {
                ret = arg0.getInt("code");
            } catch (Exception e1) {
            }
            if (ret == 200) {

                JSONArray jsonarray;
                int tidx = -1;
                try {
                    jsonarray = arg0.getJSONArray("data");
                    // Only the first element is used. An empty data array throws JSONException,
                    // which is logged and leaves mobileTokenIDX unset, so the next deleteToken
                    // call takes the fetch path again.
                    JSONObject json = jsonarray.getJSONObject(0);
                    tidx = json.getInt("tokenIdx");

                    SharedPreferences settings = getSharedPreferences("PrefName", 0); // 0 - for private mode
                    Editor editor = settings.edit();
                    editor.putInt("mobileTokenIDX", tidx);
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Non-200 codes map to the same messages as in logoutListener, and a missing code,
                // left as 0, shows the network error.
                if (ret == 400) {
                    Toast.makeText(AcceptTermsActivity.this, getString(R.string.parametererror), Toast.LENGTH_SHORT).show();
                } else if (ret == 500) {
                    Toast.makeText(AcceptTermsActivity.this, getString(R.string.servererror), Toast.LENGTH_SHORT).show();
                } else if (ret == 501) {
                    Toast.makeText(AcceptTermsActivity.this, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AcceptTermsActivity.this, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private ErrorListener selectTokenErrorListener = new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError arg0) {
            Toast.makeText(AcceptTermsActivity.this, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The back button is swallowed, so the screen can only be left through accepting the terms or
     * completing the logout chain, each of which calls finish.
     */
    @Override
    public void onBackPressed() {
    }
}

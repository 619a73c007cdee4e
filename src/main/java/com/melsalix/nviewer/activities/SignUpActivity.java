/*
 * Runs a sign-up screen whose ID, password, confirmation and email fields are checked on every
 * keystroke by validateID, validatePW and validateEmail, and the integer code they return picks
 * the warning text shown under the field. The agree button hides the agreement layout and shows
 * the entry form, but only once the checkbox is ticked. The done button reruns all three checks
 * and compares the password with its confirmation, and only then calls signup. signup posts a JSON
 * body through the shared Volley queue and shows a progress dialog held in prg. signupListener or
 * signupErrorListener later dismiss that dialog and report the outcome, either with a toast or by
 * setting RESULT_OK and finishing after an alert.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.melsalix.httpapi.MyVolley;
import com.melsalix.httpapi.proc.IpexApiRequest;
import com.melsalix.httpapi.proc.NfOkHttpStack;
import com.melsalix.nviewer.R;

import org.json.JSONObject;

public class SignUpActivity extends Activity {
    Context context;
    ProgressDialog prg;

    protected RequestQueue requestQueue;
    private final String IPEXHOST = "http://203.0.113.10/";
    HttpStack httpstack = new NfOkHttpStack();
    /**
     * Result codes shared by the three validate methods and the listeners. 100 means valid, and
     * every other code names the first rule the input broke.
     */
    final int CODE_VALIDATE_OK = 100;
    final int CODE_VALIDATE_TOO_SHORT = 101;
    final int CODE_VALIDATE_BEGIN_LETTER = 102;
    final int CODE_VALIDATE_ONLY_LETTER_NUM = 103;
    final int CODE_VALIDATE_INVALID = 104;
    final int CODE_VALIDATE_WEAK_PW = 105;
    final int CODE_VALIDATE_TOO_LONG = 106 ;

    public SignUpActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_up);

        // The queue uses the stack held in httpstack. signup adds its requests here, so the queue
        // must exist before the done button can act.
        requestQueue = MyVolley.newRequestQueue(getBaseContext(), httpstack);
        context = this;

        EditText editIdTxt = (EditText)findViewById(R.id.edt_signup_id);
        EditText editPwTxt = (EditText)findViewById(R.id.edt_signup_pw);
        EditText editEmailTxt = (EditText)findViewById(R.id.edt_signup_email);
        EditText editPwConfirmTxt = (EditText)findViewById(R.id.edt_signup_pw_confirm);


        // keyboard hide
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any soft keyboard still open for this window when the screen is created.
        imm.hideSoftInputFromWindow(editIdTxt.getWindowToken(), 0);

        // listeners!
        editIdTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change revalidates the whole current text, so the label always matches the
                // latest input. For example, typing "1" alone gives CODE_VALIDATE_BEGIN_LETTER,
                // because character checks run before the length check.
                int idValidation = validateID(s.toString());
                TextView warningMsg = (TextView)findViewById(R.id.validate_id_warning_msg);
                if(idValidation == CODE_VALIDATE_OK) {
                    warningMsg.setVisibility(View.GONE);
                } else if(idValidation == CODE_VALIDATE_TOO_SHORT) {
                    warningMsg.setVisibility(View.VISIBLE);
                    warningMsg.setText(getString(R.string.signupwarningid));
                    warningMsg.invalidate();
                } else if(idValidation == CODE_VALIDATE_BEGIN_LETTER) {
                    warningMsg.setVisibility(View.VISIBLE);
                    warningMsg.setText(getString(R.string.signupwarningbeginletter));
                    warningMsg.invalidate();
                } else if(idValidation == CODE_VALIDATE_ONLY_LETTER_NUM) {
                    warningMsg.setVisibility(View.VISIBLE);
                    warningMsg.setText(getString(R.string.signupwarningonlyletter));
                    warningMsg.invalidate();
                } else if(idValidation == CODE_VALIDATE_TOO_LONG) {
                    warningMsg.setVisibility(View.VISIBLE);
                    warningMsg.setText(getString(R.string.signupwarningidlength));
                    warningMsg.invalidate();
                } else {
                    // Any other code makes the label visible but leaves its text as it was last
                    // set.
                    warningMsg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editPwTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The password label is shared with the confirmation watcher, so whichever of the
                // two fields changed last decides what it shows.
                int pwValidation = validatePW(s.toString());
                TextView warningMsg = (TextView)findViewById(R.id.validate_pw_warning_msg);
                if(pwValidation==CODE_VALIDATE_OK) {
                    warningMsg.setVisibility(View.GONE);
                } else if(pwValidation==CODE_VALIDATE_TOO_SHORT) {
                    warningMsg.setVisibility(View.VISIBLE);
                    warningMsg.setText(getString(R.string.signupwarningpwshort));
                    warningMsg.invalidate();
                } else if(pwValidation==CODE_VALIDATE_WEAK_PW) {
                    warningMsg.setVisibility(View.VISIBLE);
                    warningMsg.setText(getString(R.string.signupwarningpwweak));
                    warningMsg.invalidate();
                } else if(pwValidation == CODE_VALIDATE_TOO_LONG) {
                    warningMsg.setVisibility(View.VISIBLE);
                    warningMsg.setText(getString(R.string.signupwarningpwlong));
                    warningMsg.invalidate();
                } else {
                    // Reached for CODE_VALIDATE_INVALID, for example a password that contains a
                    // space or a non-ASCII character.
                    warningMsg.setVisibility(View.VISIBLE);
                    warningMsg.setText(getString(R.string.signupwarningpwelse));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editEmailTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only CODE_VALIDATE_OK and CODE_VALIDATE_INVALID can come back from
                // validateEmail.
                int emailValidation = validateEmail(s.toString());
                TextView warningMsg = (TextView)findViewById(R.id.validate_email_warning_msg);
                if(emailValidation==CODE_VALIDATE_OK)
                    warningMsg.setVisibility(View.GONE);
                else if(emailValidation==CODE_VALIDATE_INVALID) {
                    warningMsg.setVisibility(View.VISIBLE);
                    warningMsg.setText(getString(R.string.signupwarningemail));
                    warningMsg.invalidate();
                }
                else {
                    warningMsg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editPwConfirmTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This watcher is attached only to the confirmation field, so it re-reads the
                // password field itself to compare the two.
                EditText editPw = (EditText)findViewById(R.id.edt_signup_pw);
                EditText editPwConfirm = (EditText)findViewById(R.id.edt_signup_pw_confirm);
                int pwValidation = validatePW(editPw.getText().toString());
                TextView warningMsg = (TextView)findViewById(R.id.validate_pw_warning_msg);
                // A mismatch is reported only when the password itself is valid, so rule warnings
                // take priority. For example, password "abc123" with confirmation "abc12" shows
                // the mismatch text, while password "abc" shows the too-short text whatever the
                // confirmation is.
                if(pwValidation == CODE_VALIDATE_OK){
                    warningMsg.setVisibility(View.GONE);
                    // 올바른 암호이며 암호확인까지 같은 경우만 확인
                    if(!editPw.getText().toString().equals(editPwConfirm.getText().toString())){
                        warningMsg.setVisibility(View.VISIBLE);
                        warningMsg.setText(getString(R.string.signupwarningpwdismatch));
                        warningMsg.invalidate();
                    }

                } else if(pwValidation == CODE_VALIDATE_TOO_SHORT) {
                    warningMsg.setVisibility(View.VISIBLE);
                    warningMsg.setText(getString(R.string.signupwarningpwshort));
                    warningMsg.invalidate();
                } else if(pwValidation==CODE_VALIDATE_WEAK_PW) {
                    warningMsg.setVisibility(View.VISIBLE);
                    warningMsg.setText(getString(R.string.signupwarningpwweak));
                    warningMsg.invalidate();
                } else if(pwValidation == CODE_VALIDATE_TOO_LONG) {
                    warningMsg.setVisibility(View.VISIBLE);
                    warningMsg.setText(getString(R.string.signupwarningpwlong));
                    warningMsg.invalidate();
                } else {
                    warningMsg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button btnDone = (Button)findViewById(R.id.btn_signup_done);
        btnDone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only when the finger lifts. Returning true below consumes every touch, so
                // the button's own click handling does not run.
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    EditText editId = (EditText)findViewById(R.id.edt_signup_id);
                    EditText editPw = (EditText)findViewById(R.id.edt_signup_pw);
                    EditText editPwConfirm = (EditText)findViewById(R.id.edt_signup_pw_confirm);
                    EditText editEmail = (EditText)findViewById(R.id.edt_signup_email);
                    String id = editId.getText().toString();
                    String pw = editPw.getText().toString();
                    String pwConfirm = editPwConfirm.getText().toString();
                    String email = editEmail.getText().toString();
                    // 유효성 검사 후 유효하지 않은 경우 알림
                    int idValidation = validateID(id);
                    if(idValidation != CODE_VALIDATE_OK) {
                        Toast.makeText(context, getString(R.string.signupwarninginvalidid), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    int pwValidation = validatePW(pw);
                    if(pwValidation != CODE_VALIDATE_OK) {
                        Toast.makeText(context, getString(R.string.signupwarninginvalidpw), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    int emailValidation = validateEmail(email);
                    if(emailValidation != CODE_VALIDATE_OK) {
                        Toast.makeText(context, getString(R.string.signupwarninginvalidemail), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if(pw.equals(pwConfirm)) {
                        signup(id, pw, email);
                    } else {
                        // 입력 값이 잘못됨. 토스트 메시지 표시
                        Toast.makeText(context, getString(R.string.signupwarninginvalidentry), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        Button btnAgree = (Button)findViewById(R.id.btn_signup_agree);
        btnAgree.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the button go on handling the touch normally after this
                // check.
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    CheckBox chkAgree = (CheckBox)findViewById(R.id.chk_signup_agree);
                    if(chkAgree.isChecked()) {
                        LinearLayout agreementLayout = (LinearLayout)findViewById(R.id.layout_signupagreement);
                        LinearLayout loginLayout = (LinearLayout)findViewById(R.id.login_dialog);
                        agreementLayout.setVisibility(View.GONE);
                        loginLayout.setVisibility(View.VISIBLE);
                    } else {
                        // 동의여부 체크 안된 상태임을 알림
                        Toast.makeText(context, getString(R.string.signupwarningagree), Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });

        // Gives prg an initial dialog so the field is never null. signup replaces it with the
        // dialog it actually shows.
        prg = new ProgressDialog(context);
    }

    /**
     * Scans characters before checking length, so character errors win: "1a" returns
     * CODE_VALIDATE_BEGIN_LETTER rather than TOO_SHORT. Allowed characters are ASCII letters,
     * digits and '_', and a leading '_' passes. Valid length is 4 to 16 inclusive. An empty string
     * skips the loop and returns CODE_VALIDATE_TOO_SHORT.
     */
    private int validateID(String id){
        for(int i=0; i < id.length(); i++) {
            char c = id.charAt(i) ;
            // 영문 대소문자, 숫자, '_'를 제외한 문자 포함 불가
            if(!(c>='0' && c<='9') && !(c>='A'&&c<='Z') && !(c>='a'&&c<='z') && !(c=='_'))
                return CODE_VALIDATE_ONLY_LETTER_NUM;
            // 첫글자는 숫자 불가
            if(c>='0'&&c<='9'&&i==0)
                return CODE_VALIDATE_BEGIN_LETTER;
        }
        // 4자리 이상 16자리 이하 체크
        if(id.length() < 4 )
            return CODE_VALIDATE_TOO_SHORT;
        // 16 글자 후부터는 불가능~~0.0
        else if(id.length() > 16)
            return CODE_VALIDATE_TOO_LONG;
        // 유효한 경우
        return CODE_VALIDATE_OK;
    }
    /**
     * Accepts only printable ASCII from '!' to '~', which excludes space. It then checks that the
     * length is 6 to 32 and that at least one letter and one digit appear. Examples: "ab 12345"
     * gives INVALID, "a1" gives TOO_SHORT, "abcdef" gives WEAK_PW, and "abc123" gives OK.
     */
    private int validatePW(String pw) {
        // 사용가능 문자 숫자 확보
        boolean letter = false;
        boolean number = false;
        // 특수 문자까지 허용
        for(int i=0; i<pw.length(); i++) {
            char c = pw.charAt(i);
            if(!(c >= '!' && c <= '~'))
                return CODE_VALIDATE_INVALID;
            if(c>='0' && c<='9')
                number = true;
            if((c>='A' && c<='Z') || (c>='a' && c<='z'))
                letter = true;
        }
        // 6자리 이상 32자리 이하 체크
        if(pw.length() < 6)
            return CODE_VALIDATE_TOO_SHORT;
        else if(pw.length() > 32)
            return CODE_VALIDATE_TOO_LONG;
        // 영문과 숫자가 모두 포함되지 않은 경우
        else if(!letter || !number)
            return CODE_VALIDATE_WEAK_PW;

        // 유효한 경우
        return CODE_VALIDATE_OK;
    }
    private int validateEmail(String email) {
        // @과 .이 포함되어 있는지 확인
        int at = email.indexOf('@');
        if(at==-1) {
            return CODE_VALIDATE_INVALID;
        }
        // The substring starts at the '@' itself, so the search covers only the part after the
        // first '@'.
        int point = email.substring(at).indexOf('.');
        if(point==-1)
            return CODE_VALIDATE_INVALID;
        // 특수문자 검사
        // TODO : 특수문자 검사 미구현
        // 유효한 경우
        return CODE_VALIDATE_OK;
    }

    /**
     * Builds the request body with the fixed permission "A" and sends it to a path relative to the
     * request class's host. Both listeners are passed in, and exactly one of them later dismisses
     * prg. If building the JSON throws, the trace is printed and no request or dialog appears.
     */
    public void signup(String id, String pw, String email) {
        final JSONObject reqJobj;
        try {
            reqJobj = new JSONObject();
            reqJobj.put("userId", id);
            reqJobj.put("email", email);
            reqJobj.put("userPwd", pw);
            reqJobj.put("permission", "A");

            String url = "/service/user/info";
            IpexApiRequest request = new IpexApiRequest(url, reqJobj, signupListener, signupErrorListener);
            requestQueue.add(request);
            // The dialog is indeterminate and cancelable. Assigning it to prg lets the listeners
            // dismiss this same dialog.
            prg = ProgressDialog.show(context,
                    getString(R.string.waittitle), getString(R.string.waitsignup), true,
                    true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the integer "code" from the response. A missing or non-integer code leaves resultCode
     * at 0, which falls through to the network-error toast.
     */
    private Response.Listener<JSONObject> signupListener = new Response.Listener<JSONObject>() {
        public void onResponse(JSONObject response) {
            int resultCode = 0;
            try {
                resultCode = response.getInt("code");
            }
            catch (Exception e) {

            }
            if(resultCode == 200) {
                Intent intent = new Intent();
                // The result is set before finish runs in the alert's Ok handler, so the caller
                // receives RESULT_OK with an empty intent.
                setResult(RESULT_OK, intent);
                prg.dismiss();
                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(getString(R.string.signupconfirmtitle))
                        .setMessage(getString(R.string.completesignup))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
            }
            else { // resultCode != 200
                prg.dismiss();
                // Codes 400 and 500 both show the duplicate-ID message, and 501 shows its own
                // message. Every other non-200 code shows the network-error toast.
                if(resultCode == 400) {
                    Toast.makeText(context, getString(R.string.idduplicate), Toast.LENGTH_SHORT).show();
                } else if(resultCode == 500) {
                    Toast.makeText(context, getString(R.string.idduplicate), Toast.LENGTH_SHORT).show();
                } else if(resultCode == 501) {
                    Toast.makeText(context, getString(R.string.macaddrerror), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Called by Volley when the request fails at transport or HTTP level. The dialog is dismissed
     * here because signupListener is not called in this case.
     */
    private Response.ErrorListener signupErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(context, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            prg.dismiss();
        }
    };
}

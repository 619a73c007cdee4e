/*
 * Shows the agreement screen. Releasing its button with the checkbox ticked starts SignUpActivity,
 * and otherwise a toast asks the user to agree. The listener is attached in onResume, so it is set
 * again each time the screen comes back to the foreground.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.melsalix.nviewer.R;

public class SignupAgreementActivity extends Activity {
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signupagreement);

        activity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up again on every resume, so the listener replaces any earlier one on the same
        // button.
        Button btnAgree = (Button) findViewById(R.id.btn_signup_agree);
        btnAgree.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    CheckBox chkAgree = (CheckBox) findViewById(R.id.chk_signup_agree);
                    if (chkAgree.isChecked()) {
                        Intent signUpActivityIntent = new Intent(activity, SignUpActivity.class);
                        startActivity(signUpActivityIntent);
                    } else {
                        // 동의여부 체크 안되있으면 토스트 메시지 표시
                        Toast.makeText(activity, "you have to agree above clause.", Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false leaves the touch to the button's normal handling, so its pressed
                // state still updates.
                return false;
            }
        });
    }
}

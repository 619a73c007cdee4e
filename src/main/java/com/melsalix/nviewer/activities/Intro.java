/*
 * Shows the splash image with a 1.5 second fade-in and, in parallel, prepares the stored login.
 * Credentials in the "PrefName" preferences that are still short plain text are encrypted in
 * place, and if a user ID is stored, a login is attempted through SequrinetLoginModule. The
 * animation end and the login outcome each set a flag and call moveToServerList, which starts the
 * connection list only once both flags are set, so whichever finishes last triggers navigation.
 * The activity finishes on pause, and in onCreate it finishes at once when a root shell reports
 * uid 0.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.Initiator;
import com.melsalix.nviewer.R;
import com.melsalix.nviewer.activities.util.SequrinetLoginModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

public class Intro extends Activity {

    /**
     * Together with logincheck, this flag gates moveToServerList; both start false for each
     * instance.
     */
    private boolean animationEnd = false;
    private boolean logincheck = false;
    Activity activity;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;

    private static final String nextActivity = "ConnectionListActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Initiator.init(getApplication());

        activity = this;
        setContentView(R.layout.intro);

        if (isRootGiven()) {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            ImageView largeImg = (ImageView) findViewById(R.id.intro);

            int[] maxTextureSize = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

            largeImg.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.intro));

            Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            fadeIn.setDuration(1500);
            fadeIn.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationEnd = true;
                    moveToServerList();
                }
            });
            largeImg.startAnimation(fadeIn);
        } catch (Exception e) {
            Log.e("largeImg", "" + e);
        }

        SharedPreferences sharedPreferences = activity.getSharedPreferences("PrefName", 0); // id와 password 저장
        edit = sharedPreferences.edit();

        String ID = sharedPreferences.getString("SequriID", "");
        Log.e("GDPR_test","User id : " + ID);

        // Short values are still plain text; encrypt them in place
        if(ID.length() > 0 && ID.length() < 20) {

            String PW = sharedPreferences.getString("SequriPW", "");
            ID = Arrays.toString(ITX.GseedEncrypte(ID.getBytes(), ID.length()));
            PW = Arrays.toString(ITX.GseedEncrypte(PW.getBytes(),PW.length()));

            edit.putString("SequriID",ID);
            edit.putString("SequriPW",PW);
            edit.commit();

        } else {
            // An empty ID, or one of 20 or more characters, is treated as already encrypted and
            // decrypted; the login is skipped only when the result is empty.
            ID = ITX.DecryptBynaryToString(sharedPreferences.getString("SequriID", ""));
        }

        // Without a stored ID, the login step counts as done immediately.
        if (ID.equals("")) {
            logincheck = true;
            moveToServerList();
        } else {
            // Success and failure both set logincheck and continue, so a failed login never blocks
            // the move to the list.
            new SequrinetLoginModule(activity, new SequrinetLoginModule.AfterLogin() {
                @Override
                public void funcAfterLogin() {
                    logincheck = true;
                    moveToServerList();
                }

                @Override
                public void failToLogin() {
                    logincheck = true;
                    moveToServerList();
                }
            }).sequrinetLogin();
        }
    }

    /**
     * Called from both completions, this does nothing until animationEnd and logincheck are both
     * true. The target is first looked up by name under the application package, and on
     * ClassNotFoundException the ConnectionListActivity class in this package is started instead.
     */
    private void moveToServerList() {
        if (animationEnd && logincheck) {
            Intent intent = new Intent();
            String packageName = getApplicationContext().getPackageName();
            try {
                intent.setClass(this, Class.forName(packageName + "." + nextActivity));
                startActivity(intent);
            } catch (ClassNotFoundException cnfe) {
                Log.i("Intro", "Class Not Found " + packageName + "." + nextActivity);
                intent.setClass(this, ConnectionListActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause removes the splash from the back stack once the next activity covers
        // it, and also when the user leaves during the splash.
        finish();
    }

    /**
     * Reports whether any directory on the PATH environment variable holds a file named "su"; this
     * checks only that the file exists.
     */
    public static boolean isRootAvailable() {
        for (String pathDir : System.getenv("PATH").split(":")) {
            if (new File(pathDir, "su").exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Confirms root by running "su -c id" and checking whether its first output line contains
     * "uid=0". Any exception, missing output or no su on PATH gives false, and a started process
     * is destroyed in the finally block.
     */
    public static boolean isRootGiven() {
        if (isRootAvailable()) {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String output = in.readLine();
                if (output != null && output.toLowerCase().contains("uid=0"))
                    return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (process != null)
                    process.destroy();
            }
        }

        return false;
    }
}

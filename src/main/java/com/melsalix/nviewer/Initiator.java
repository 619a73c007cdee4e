/*
 * Runs app start-up. It records the package name in the shared ITX.PACKAGE_NAME field, starts
 * PdcService through the application context and turns off Volley's debug logging.
 */
package com.melsalix.nviewer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyLog;
import com.dorvero.bigbrother.common.ITX;
import com.melsalix.PdcService;

public class Initiator {
    public static void init(Application application) {
        ITX.PACKAGE_NAME = application.getPackageName();

        // PDC 서비스 시작
        Context context = application.getApplicationContext();
        Intent serviceIntent = new Intent(context, PdcService.class);
        context.startService(serviceIntent);

        VolleyLog.DEBUG = false;
    }
}

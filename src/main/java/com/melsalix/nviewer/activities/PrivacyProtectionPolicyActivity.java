/*
 * Shows a privacy policy page full-screen in a WebView with no title bar. The URL depends on the
 * application's package name, and the page is loaded half a second after creation.
 */
package com.melsalix.nviewer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melsalix.nviewer.R;

public class PrivacyProtectionPolicyActivity extends Activity{

    private WebView webview;
    private String url;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.privacy_protection_policy);
        activity = this;

        webview = (WebView) findViewById(R.id.privacy_webview);
        WebSettings webSettings = webview.getSettings();
        // JavaScript and DOM storage are enabled, and built-in zoom controls are turned on.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webview.setWebChromeClient(new WebChromeClient());

        String packageName = getApplicationContext().getPackageName();
        url = "";
        // Only an exact match on this package name selects the first URL; every other package gets
        // the second.
        if(packageName.equals("com.videcon.smartviewer")){
            url = "https://www.partner-site.example/privacy-policy";
        }else{
            url = "http://policy-site.example/";
        }

        // The load is posted to the WebView's message queue and runs on the UI thread 500 ms
        // later.
        webview.postDelayed(new Runnable() {
            @Override
            public void run () {
                webview.loadUrl(url);
            }
        }, 500);
    }
}

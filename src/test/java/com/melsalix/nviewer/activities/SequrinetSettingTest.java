/*
 * Checks the terms screen that follows a first cloud login and the settings screen reached from
 * the connection list. termsAfterFirstLogin logs in from the list, drains every intent the list
 * started and builds the terms screen from the last AcceptTermsActivity one; the tests then
 * accept, or decline through a warning dialog. Acceptance is kept in its own Acceptagree
 * preferences file, while the auth token, id and push-token index are read from the app's
 * preferences. The cloud server is asked whether the user's token and session are gone.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melsalix.nviewer.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SequrinetSettingTest {
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", Context.MODE_PRIVATE);

	/** The terms screen the list opens after the first cloud login. */
	private static AcceptTermsActivity termsAfterFirstLogin(String id) throws Exception {
		// Its get() gives the list screen after logging in with the given id and a fixed password.
		ConnectionListActivity list = Cloud.loginFromList(id, "terms123").get();
		Intent terms = null;
		// The loop drains all started intents; if none is for the terms screen, terms stays null
		// and the screen is built without its intent.
		for (Intent i; (i = shadowOf(list).getNextStartedActivity()) != null; )
			if (AcceptTermsActivity.class.getName().equals(i.getComponent().getClassName())) terms = i;
		return Robolectric.buildActivity(AcceptTermsActivity.class, terms).setup().get();
	}

	@Test
	public void acceptingNeedsTheBoxAndKeepsAcceptagree() throws Exception {
		AcceptTermsActivity a = termsAfterFirstLogin("terms1");
		// Without the box checked, OK only toasts the agree warning and leaves the screen open.
		a.findViewById(R.id.btn_ok).performClick();
		assertEquals(a.getString(R.string.signupwarningagree), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		((CheckBox) a.findViewById(R.id.chk_signup_agree)).setChecked(true);
		a.findViewById(R.id.btn_ok).performClick();
		assertTrue(a.isFinishing());
		assertTrue(a.getSharedPreferences("Acceptagree", Context.MODE_PRIVATE).getBoolean("Acceptagree", false));
	}

	@Test
	public void decliningDeletesThePushTokenAndLogsOut() throws Exception {
		AcceptTermsActivity a = termsAfterFirstLogin("terms2");
		((CheckBox) a.findViewById(R.id.chk_signup_agree)).setChecked(true);
		// Close asks first even when the box is checked, with a warning dialog carrying the
		// accept_alert text.
		a.findViewById(R.id.btn_close).performClick();
		AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.accept_alert), shadowOf(warn).getMessage().toString());
		// Counted before confirming, so the wait below can tell that one more toast appeared.
		int toasts = ShadowToast.shownToastCount();
		warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the token's deletion, then the cloud logout it sends, whose answer ends in logoutComplete, which toasts
		assertTrue(Cloud.await(() -> a.isFinishing() && ShadowToast.shownToastCount() >= toasts + 1));
		// Declining removed the cloud's push token, cleared the saved token and id, and stored no
		// acceptance.
		assertEquals(0, Cloud.server().pushTokens("terms2").size());
		assertFalse(Cloud.server().loggedIn("terms2"));	// the logout carried the session's token
		assertFalse(prefs.contains("X-AUTH-TOKEN") || prefs.contains("SequriID"));
		assertFalse(a.getSharedPreferences("Acceptagree", Context.MODE_PRIVATE).getBoolean("Acceptagree", false));
	}

	@Test
	public void settingsFetchTheTokenIndexOpenThePolicyAndLogOutDeletingTheToken() throws Exception {
		CloudServer cloud = Cloud.server();
		ConnectionListActivity list = Cloud.loginFromList("setting1", "set12345").get();
		// The index the cloud gave the token at login, which settings must fetch back once the
		// local copy is removed.
		int tokenIdx = cloud.pushTokens("setting1").get(0).getAsJsonObject().get("tokenIdx").getAsInt();
		prefs.edit().remove("mobileTokenIDX").commit();	// the "not fetched yet" marker: settings ask the cloud's token list
		// Drops the screens the login started, such as the terms screen, so the next started
		// intent is the settings.
		shadowOf(list).clearNextStartedActivities();
		assertEquals("Logged in as setting1", ((TextView) list.findViewById(R.id.txt_loginmsg_serverlist)).getText().toString());
		Cloud.tap(list.findViewById(R.id.txt_loginmsg_serverlist));	// tagged "login" now: opens the settings
		SequrinetSettingActivity s = Robolectric.buildActivity(SequrinetSettingActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("setting1", ((TextView) s.findViewById(R.id.txt_id_info)).getText().toString());
		// Waits for settings to ask the cloud's token list and store the same index.
		assertTrue(Cloud.await(() -> prefs.getInt("mobileTokenIDX", -1) == tokenIdx));

		Cloud.tap(s.findViewById(R.id.btn_privacy));
		PrivacyProtectionPolicyActivity p = Robolectric.buildActivity(PrivacyProtectionPolicyActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		// Runs half a second of the main looper's queued work before the web view's last loaded
		// URL is read.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("https://www.partner-site.example/privacy-policy", shadowOf((WebView) p.findViewById(R.id.privacy_webview)).getLastLoadedUrl());

		// Counted before the logout tap, so the wait can see the toast that the logout ends with.
		int toasts = ShadowToast.shownToastCount();
		Cloud.tap(s.findViewById(R.id.btn_securinet_logout));
		assertTrue(Cloud.await(() -> s.findViewById(R.id.securinet_setting_login_layout).getVisibility() == View.VISIBLE
				&& ShadowToast.shownToastCount() >= toasts + 1));	// after the token's deletion, the cloud logout, as above
		// Logout deleted the token, ended the cloud session, and cleared the auth token and the
		// autologin flag.
		assertEquals(0, cloud.pushTokens("setting1").size());
		assertFalse(cloud.loggedIn("setting1"));
		assertFalse(prefs.contains("X-AUTH-TOKEN") || prefs.getBoolean("SequriAutologin", false));
	}
}

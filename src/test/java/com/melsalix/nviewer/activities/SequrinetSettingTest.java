package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melsalix.nviewer.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SequrinetSettingTest {

	@Test
	public void settingsFetchTheTokenIndexOpenThePolicyAndLogOutDeletingTheToken() throws Exception {
		CloudServer cloud = Cloud.server();
		cloud.addUser("setting1", "set12345", "setting1@example.com");
		ConnectionListActivity list = Cloud.loginFromList("setting1", "set12345").get();
		int tokenIdx = cloud.pushTokens("setting1").get(0).getAsJsonObject().get("tokenIdx").getAsInt();
		SharedPreferences prefs = list.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		prefs.edit().remove("mobileTokenIDX").commit();	// the "not fetched yet" marker: settings ask the cloud's token list

		shadowOf(list).clearNextStartedActivities();
		Cloud.tap(list.findViewById(R.id.txt_loginmsg_serverlist));	// tagged "login" now: opens the settings
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(SequrinetSettingActivity.class.getName(), next.getComponent().getClassName());
		SequrinetSettingActivity s = Robolectric.buildActivity(SequrinetSettingActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, s.findViewById(R.id.securinet_setting_logout_layout).getVisibility());
		assertEquals("setting1", ((TextView) s.findViewById(R.id.txt_id_info)).getText().toString());
		assertTrue(Cloud.await(() -> prefs.getInt("mobileTokenIDX", -1) == tokenIdx));

		Cloud.tap(s.findViewById(R.id.btn_privacy));
		Intent policy = shadowOf(s).getNextStartedActivity();
		PrivacyProtectionPolicyActivity p = Robolectric.buildActivity(PrivacyProtectionPolicyActivity.class, policy).setup().get();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("https://www.partner-site.example/privacy-policy", shadowOf((WebView) p.findViewById(R.id.privacy_webview)).getLastLoadedUrl());

		Cloud.tap(s.findViewById(R.id.btn_securinet_logout));
		assertTrue(Cloud.await(() -> s.findViewById(R.id.securinet_setting_login_layout).getVisibility() == View.VISIBLE));
		assertEquals(0, cloud.pushTokens("setting1").size());
		assertFalse(prefs.contains("X-AUTH-TOKEN"));
		assertFalse(prefs.getBoolean("SequriAutologin", false));
	}
}

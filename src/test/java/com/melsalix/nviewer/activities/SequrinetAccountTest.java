/*
 * Drives the cloud account screens under Robolectric: logging in, signing up and finding a
 * password, each against the server from Cloud.server(), with users added before the screens open.
 * The login helper stores a push token in the shared preferences, builds the login screen and,
 * when given a link id, taps that link and builds the screen it started. The assertions read the
 * app's preferences for the auth token, the encrypted id and the push token's index, and check
 * toasts and dialogs through Robolectric's shadows.
 */
package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.google.gson.JsonObject;
import com.melsalix.nviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SequrinetAccountTest {
	/**
	 * The preferences file the screens are expected to write; a default such as "none" marks an
	 * absent key in the assertions.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", Context.MODE_PRIVATE);

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Only the latest toast is compared, so a toast shown after the expected one hides it.
	 */
	private static boolean toasted(Activity a, int text) throws InterruptedException {
		return Cloud.await(() -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The login screen (FCM gave this install a token earlier), or the screen one of its links opens. */
	private <T extends Activity> T login(int link, Class<T> cls) throws Exception {
		// The tests add users before logging in through here, so they rely on this later call
		// keeping those users.
		Cloud.server();
		// commit writes synchronously, so the token is already stored when the login screen is
		// created on the next line.
		prefs.edit().putString("mobileToken", "fcm-token-1").commit();
		SequrinetLoginActivity login = Robolectric.buildActivity(SequrinetLoginActivity.class).setup().get();
		// A link of 0 returns the login screen itself, so cls must then be SequrinetLoginActivity
		// or the cast throws.
		if (link == 0)
			return cls.cast(login);
		Cloud.tap(login.findViewById(link));
		// getNextStartedActivity takes the intent that the tap started, and building from it opens
		// the linked screen as its own activity.
		return Robolectric.buildActivity(cls, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	@Test
	public void refusesAWrongPasswordThenLogsInSendsThePushTokenAndIntroLogsInAgain() throws Exception {
		CloudServer cloud = Cloud.server();
		cloud.addUser("login1", "secret12", "login1@example.com");
		SequrinetLoginActivity a = login(0, SequrinetLoginActivity.class);
		type(a, R.id.sequrinet_id_edit, "login1");
		type(a, R.id.sequrinet_pw_edit, "wrong");
		Cloud.tap(a.findViewById(R.id.sequrinet_login_btn));
		// A wrong password toasts the invalid-login message and saves no auth token.
		assertTrue(toasted(a, R.string.invalidlogininfo));
		assertEquals("none", prefs.getString("X-AUTH-TOKEN", "none"));

		type(a, R.id.sequrinet_pw_edit, "secret12");
		Cloud.tap(a.findViewById(R.id.sequrinet_login_btn));
		// A good login finishes the screen with result code 200.
		assertTrue(Cloud.await(a::isFinishing));
		assertEquals(200, shadowOf(a).getResultCode());
		String token = prefs.getString("X-AUTH-TOKEN", "none");
		assertNotEquals("none", token);
		assertEquals("login1", ITX.DecryptBynaryToString(prefs.getString("SequriID", "login1")));	// kept encrypted
		// The cloud recorded a push token for login1, and its first entry carries the token stored
		// by the helper and the index the app saved.
		JsonObject sent = cloud.pushTokens("login1").get(0).getAsJsonObject();
		assertEquals("fcm-token-1", sent.get("deviceToken").getAsString());
		assertEquals(sent.get("tokenIdx").getAsInt(), prefs.getInt("mobileTokenIDX", -1));

		// Next start: Intro logs in with the saved, encrypted id and password, then opens the list.
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		// peek leaves the started intent in place, so the next line can still take it and check
		// that it is the connection list.
		assertTrue(Cloud.await(() -> shadowOf(intro).peekNextStartedActivity() != null));
		assertEquals(ConnectionListActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		// A different auth token shows that Intro logged in again instead of reusing the saved
		// one.
		assertNotEquals(token, prefs.getString("X-AUTH-TOKEN", "none"));
	}

	private static void signUp(Activity a, String id, String pw, String confirm) {
		type(a, R.id.edt_signup_id, id);
		type(a, R.id.edt_signup_pw, pw);
		type(a, R.id.edt_signup_pw_confirm, confirm);
		type(a, R.id.edt_signup_email, "new1@example.com");
		Cloud.tap(a.findViewById(R.id.btn_signup_done));
	}

	@Test
	public void signUpRefusesWhatItsChecksRefuseThenRegistersAndRefusesTheSameIdAgain() throws Exception {
		SignUpActivity a = login(R.id.popup_signup, SignUpActivity.class);
		// Tapping agree with the box unchecked only toasts a warning; once the box is checked, the
		// form in login_dialog becomes visible.
		Cloud.tap(a.findViewById(R.id.btn_signup_agree));
		assertTrue(toasted(a, R.string.signupwarningagree));
		((CheckBox) a.findViewById(R.id.chk_signup_agree)).setChecked(true);
		Cloud.tap(a.findViewById(R.id.btn_signup_agree));
		assertEquals(View.VISIBLE, a.findViewById(R.id.login_dialog).getVisibility());
		// An empty id is refused first; the next call has a valid id but a different confirmation,
		// so the entry warning is expected.
		signUp(a, "", "abc12345", "abc12345");
		assertTrue(toasted(a, R.string.signupwarninginvalidid));
		signUp(a, "newuser1", "abc12345", "abc12399");
		assertTrue(toasted(a, R.string.signupwarninginvalidentry));

		signUp(a, "newuser1", "abc12345", "abc12345");
		String complete = a.getString(R.string.completesignup);
		assertTrue(Cloud.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& complete.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Cloud.await(a::isFinishing));
		SignUpActivity again = login(R.id.popup_signup, SignUpActivity.class);	// the cloud kept it: the id is taken now
		signUp(again, "newuser1", "abc12345", "abc12345");
		// Toasts are global under Robolectric, so the latest toast seen here is the one from the
		// second sign-up screen.
		assertTrue(toasted(a, R.string.idduplicate));
	}

	@Test
	public void findPasswordShowsTheMailItWentTo() throws Exception {
		Cloud.server().addUser("forgot1", "pw123456", "forgot1@example.com");
		// The find-password screen is opened from the login screen's link, for a user whose mail
		// the cloud knows.
		SequrinetFindPasswordActivity a = login(R.id.txt_findpasswd, SequrinetFindPasswordActivity.class);
		type(a, R.id.edt_findpasswd_id, "forgot1");
		Cloud.tap(a.findViewById(R.id.btn_findpasswd));
		assertTrue(Cloud.await(() -> a.findViewById(R.id.layout_findpasswd_result).getVisibility() == View.VISIBLE));
		assertTrue(((TextView) a.findViewById(R.id.txt_findpasswd_email)).getText().toString().startsWith("[ forgot1@example.com ]"));
	}
}

package com.melsalix.nviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melsalix.nviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	/** Taps the login screen's link and opens the screen it started. */
	private static <T extends Activity> T fromLogin(int link, Class<T> cls) {
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefName", Context.MODE_PRIVATE).edit().putString("mobileToken", "t").commit();
		SequrinetLoginActivity login = Robolectric.buildActivity(SequrinetLoginActivity.class).setup().get();
		Cloud.tap(login.findViewById(link));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	private static void fill(Activity a, String id, String pw, String confirm, String email) {
		((EditText) a.findViewById(R.id.edt_signup_id)).setText(id);
		((EditText) a.findViewById(R.id.edt_signup_pw)).setText(pw);
		((EditText) a.findViewById(R.id.edt_signup_pw_confirm)).setText(confirm);
		((EditText) a.findViewById(R.id.edt_signup_email)).setText(email);
		Cloud.tap(a.findViewById(R.id.btn_signup_done));
	}

	@Test
	public void signUpRefusesWhatItsChecksRefuseThenRegistersAndRefusesTheSameIdAgain() throws Exception {
		Cloud.server();
		SignUpActivity a = fromLogin(R.id.popup_signup, SignUpActivity.class);
		Cloud.tap(a.findViewById(R.id.btn_signup_agree));
		assertEquals(a.getString(R.string.signupwarningagree), ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.login_dialog).isShown());
		((CheckBox) a.findViewById(R.id.chk_signup_agree)).setChecked(true);
		Cloud.tap(a.findViewById(R.id.btn_signup_agree));
		assertEquals(View.VISIBLE, a.findViewById(R.id.login_dialog).getVisibility());

		fill(a, "", "abc12345", "abc12345", "new1@example.com");
		assertEquals(a.getString(R.string.signupwarninginvalidid), ShadowToast.getTextOfLatestToast());
		fill(a, "newuser1", "abc12345", "abc12399", "new1@example.com");
		assertEquals(a.getString(R.string.signupwarninginvalidentry), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.signupwarningpwdismatch), ((TextView) a.findViewById(R.id.validate_pw_warning_msg)).getText().toString());

		fill(a, "newuser1", "abc12345", "abc12345", "new1@example.com");
		assertTrue(Cloud.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.completesignup), shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Cloud.await(a::isFinishing));
		// the cloud kept the account: the same id is refused as a duplicate
		SignUpActivity again = fromLogin(R.id.popup_signup, SignUpActivity.class);
		fill(again, "newuser1", "abc12345", "abc12345", "other@example.com");
		String dup = a.getString(R.string.idduplicate);
		assertTrue(Cloud.await(() -> dup.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void findPasswordShowsTheMailItWentTo() throws Exception {
		Cloud.server().addUser("forgot1", "pw123456", "forgot1@example.com");
		SequrinetFindPasswordActivity a = fromLogin(R.id.txt_findpasswd, SequrinetFindPasswordActivity.class);
		((EditText) a.findViewById(R.id.edt_findpasswd_id)).setText("forgot1");
		Cloud.tap(a.findViewById(R.id.btn_findpasswd));
		assertTrue(Cloud.await(() -> a.findViewById(R.id.layout_findpasswd_result).getVisibility() == View.VISIBLE));
		assertTrue(((TextView) a.findViewById(R.id.txt_findpasswd_email)).getText().toString().startsWith("[ forgot1@example.com ]"));
	}
}

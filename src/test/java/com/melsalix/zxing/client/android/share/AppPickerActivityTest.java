package com.melsalix.zxing.client.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppPickerActivityTest {

	@Test
	public void listsTheLaunchableAppsAndAnswersAPickWithItsResultCode() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo notes = new PackageInfo();
		notes.packageName = "org.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.nonLocalizedLabel = "Notes";
		// Installed with a launcher filter below, so it appears in the list.
		shadowOf(pm).installPackage(notes);
		ComponentName main = new ComponentName(notes.packageName, notes.packageName + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
		PackageInfo service = new PackageInfo();	// installed, but nothing to launch
		service.packageName = "org.example.service";
		service.applicationInfo = new ApplicationInfo();
		service.applicationInfo.packageName = service.packageName;
		shadowOf(pm).installPackage(service);

		AppPickerActivity a = Robolectric.buildActivity(AppPickerActivity.class).setup().get();
		// The list is filled in the background, so this waits up to 200 passes.
		for (int i = 0; i < 200 && a.getListAdapter() == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		ListAdapter list = a.getListAdapter();
		// Notes and this app. The service package has no launcher activity and is left out.
		assertEquals(2, list.getCount());
		assertEquals("Notes", list.getItem(0).toString());	// sorted by label, ahead of this app

		// Position count is one past the last entry, which answers RESULT_CANCELED.
		a.getListView().performItemClick(null, list.getCount(), 0);	// outside the list
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// Picking the first entry answers RESULT_OK and finishes the screen.
		a.getListView().performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}
}

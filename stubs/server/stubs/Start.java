/*
 * The host's part of the app's start (not the app's code): Robolectric stands in for the phone. It starts the
 * recorder and cloud stand-ins on 127.0.0.1, lets Robolectric create the application, starts the content providers
 * of the manifest (Robolectric leaves them to the host), launches the launcher activity Intro, runs the service Intro starts, lets Intro's timer open the next screen, and leaves a PNG of each
 * screen it reached in target/ (drawn from the activity's window), printing the texts on it.
 * Run: mvn -B -q test-compile exec:exec@start
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsalix.nviewer.activities.Intro;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.cloud.CloudServer;
import stubs.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures()) System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		DeviceServer device = DeviceServer.start();
		CloudServer cloud = new CloudServer(Integer.getInteger("cloud.port", 18443)).pointApp();
		System.out.println("device stand-in on http://127.0.0.1:" + device.httpPort() + ", cloud stand-in on " + cloud.url());
		try {
			Application app = RuntimeEnvironment.getApplication();
			for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
				Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
			Activity screen = Robolectric.buildActivity(Intro.class).setup().get();
			for (int n = 1; screen != null && n <= 5; n++) {
				Intent service;
				while ((service = shadowOf(app).getNextStartedService()) != null)
					Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, n);
				show(screen, n);
				ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
				Intent next = shadowOf(screen).getNextStartedActivity();
				screen = next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
		} finally {
			cloud.close();
			device.stop();
		}
	}

	/** Draws the activity's window into target/screen-N-Name.png and prints its texts. */
	static void show(Activity a, int n) throws Exception {
		View root = a.getWindow().getDecorView();
		int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;	// Robolectric's screen
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = "target/screen-" + n + "-" + a.getClass().getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file + ":");
		texts(root);
	}

	static void texts(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
	}
}

package host;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host fix, named in robolectric.properties: Robolectric's Toast shadow never gives a text toast a view, while
 * Android gives it one for apps that target an API level before 30 (R), as this app does. This shadow adds
 * Android's text toast view in that case and otherwise keeps Robolectric's shadow.
 */
@Implements(Toast.class)
public class AndroidToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R)
			toast.setView(ToastPresenter.getTextToastView(context, text));
		return toast;
	}
}

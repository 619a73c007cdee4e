package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix, named in robolectric.properties: Robolectric's own TabHost and TabSpec shadows keep the tabs in a list of its own
 * and never puts their indicators into the TabWidget, as Android's TabHost does. These empty shadows take their place,
 * so TabHost runs Android's code.
 */
@Implements(TabHost.class)
public class AndroidTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}

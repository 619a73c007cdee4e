package com.melsalix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The demo's video surface. ITXVideoViewDrawer takes its holder and draws into it; the view
 * itself only gives the surface.
 */
public class ITXVideoView extends SurfaceView {

	public ITXVideoView(Context context) {
		super(context);
	}

	/**
	 * This is the constructor used when inflating from a layout. Both constructors only pass
	 * through to SurfaceView.
	 */
	public ITXVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Forwards surface resizes and each frame's drawing to native code, and periodically stores a
 * frames-per-second text in the static info field.
 */
package com.melsalix.videoview;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

	long fps = 20;
	long t1 = System.currentTimeMillis();

    private static native void nativeResize(int w, int h);
    private static native void nativeRender();
    
	Handler hRefresh;

	public static String info = "";

    public GLRenderer(Context context) {
    	hRefresh = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				int v = msg.what;
			}
    		
    		
    	};
    }
    public void onDrawFrame(GL10 glUnused) {
    	// The counter starts at 20, so the first text comes after 40 frames and, once reset to -1,
    	// every 61 frames after that; it divides 60000 by the elapsed ms, e.g. 2000 ms gives 30.0.
    	if(fps == 60) {
    		info = "fps: "+ (fps*1000) / (double)(System.currentTimeMillis()-t1);
    		fps = -1;
    		t1 = System.currentTimeMillis();
    		hRefresh.sendEmptyMessage(1);
    	}
        nativeRender();
        fps++;
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
    	nativeResize(width, height);
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    }
    

}

/*
 * Shows decoded frames on an OpenGL ES 2.0 surface: a daemon thread takes frames from a blocking
 * queue and passes each one marked for drawing to native code, while GLRenderer renders. Touches
 * go to the activity's scale detector and, outside zoom, to native drag handlers; orientation and
 * pause go to native code as well. The draw thread waits until setQueue supplies a queue, idles
 * while SetDraw is off, and runs until Close clears its flag.
 */
package com.melsalix.videoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.melsalix.nviewer.activities.VideoPlayBaseActivity;

import java.util.concurrent.BlockingQueue;

public class DewarpGlSurfaceView extends GLSurfaceView {

	boolean mbDraw=false;

  GLRenderer mRenderer;
  DrawThread threadDraw;
  boolean bTheadRun;
  private BlockingQueue<com.melsalix.decoder.BitmapData> queue;
  
  VideoPlayBaseActivity act;
  public DewarpGlSurfaceView(Context context, AttributeSet attrs) {
      super(context,attrs);
      // Must come before setRenderer, which starts the GL thread with this context version.
      setEGLContextClientVersion(2);
 
      mRenderer = new GLRenderer(context);
      setRenderer(mRenderer);
      // The context must be a VideoPlayBaseActivity or this cast throws; onTouchEvent uses its
      // scale detector and zoom flag.
      act = (VideoPlayBaseActivity)context;
      
      
    // The flag is set before start so the draw loop runs; as a daemon the thread does not keep the
    // process alive.
    bTheadRun =true;
    threadDraw= new DrawThread();
    threadDraw.setDaemon(true);
    threadDraw.start();
  }
  /**
   * Blocks until the draw thread exits; the thread is interrupted so that a queue.take() waiting for
   * a frame does not delay it.
   */
  public void Close() throws InterruptedException {
	    bTheadRun =false;
	    threadDraw.interrupt();
	    threadDraw.join();
  }
  
  public void SetCameraOrientation(int nOrientation) {
	  nativeSetCameraOrientation(nOrientation);
  }
  
	public int GetCameraOrientation () {
		return nativeGetCameraOrientation();
	}
  
  @Override  
  public void onPause() {  
      super.onPause();  
      nativePause();
  }
  @Override
  public void onResume() {
      super.onResume();
  }
  
  
  public void setQueue(BlockingQueue<com.melsalix.decoder.BitmapData> queue) {
	  this.queue = queue;
  }
  
  /**
   * While false the draw thread sleeps in 100 ms steps and takes nothing from the queue.
   */
  public void SetDraw(boolean b) {
	  mbDraw=b;
  }

  public boolean onTouchEvent(MotionEvent event) {

      /* Feed the scale gesture detector first */
      act.mScaleDetector.onTouchEvent( event );
      // During zoom only the scale detector sees the event.
      if(!act.inZoom)
      {
          switch( event.getAction() & MotionEvent.ACTION_MASK )
          {
	          case MotionEvent.ACTION_DOWN: {
	    		  nativeActionDown(event.getX(), event.getY());
	    		  break;
	    	  }
	          case MotionEvent.ACTION_MOVE: {
	        	  if(event.getPointerCount()>0) {
	        		  nativeActionMove(event.getX(),event.getY());
	        	  }
	        	  break;
	          }
	          case MotionEvent.ACTION_UP: {
	        	  nativeActionUp();
	        	  break;
	          }
	          default: {
	          }
          }
      }
      // Consuming every event keeps the later events of each gesture coming to this view.
      return true;
  }

	class DrawThread extends Thread {
		public void run() {
			try {
				// Polls every 200 ms until a queue is set or the run flag is cleared; an interrupt
				// also ends the wait.
				do {
					if( queue!= null )
						break;
					Thread.sleep(200);
				} while(bTheadRun);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			com.melsalix.decoder.BitmapData bmp = null;
			while (bTheadRun) {
				if( !mbDraw ) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				//draw process
				try {
					// draw frame limit
					Thread.sleep(33);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt, as sent by Close, skips this pass so the loop rechecks the run
					// flag; the 33 ms sleep caps drawing near 30 frames a second.
					continue;
				}
				try {
					bmp = queue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
				// Only reached after take() has returned a frame.
				if( bmp.isToDraw() ){
					// Frames not flagged for drawing are taken off the queue and dropped.
					nativeLoadPicture(bmp.getBitmap(), bmp.getWidth(), bmp.getHeight());
				}
				
			}
		}
	}

  // These live in libIMV1, which ITXNative loads only at the first decode; a screen closed before
  // any frame (a refused user) calls nativePause first.
  static { System.loadLibrary("IMV1"); }
  private static native void nativeDone();
  private static native void nativePause();
  private static native void nativeSetCameraOrientation(int Cameraposition);
  private static native int nativeGetCameraOrientation();
  private static native void nativeActionDown(float x, float y);  
  private static native void nativeActionMove(float x, float y);  
  private static native void nativeActionUp(); 
  private static native void nativeLoadPicture(Bitmap bmp, int nWidth, int nHeight);
}

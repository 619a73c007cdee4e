/*
 * Renders a decoded frame into a new RGB_565 bitmap sized by the stream's resolution code. It then
 * either writes the bitmap as a JPEG file registered with MediaStore and reports to a listener, or
 * puts it in a disk thumbnail cache under a key. One shared instance holds the latest call's
 * arguments in fields read by the Runnable, which both entry points run on the calling thread, so
 * the work is done when they return.
 */
package com.melsalix.videoview;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.MediaStore;

import com.dorvero.bigbrother.common.ITX;
import com.melsalix.nviewer.activities.util.DiskLruImageCache;
import com.melsalix.utils.ByteUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSave {
	static ImageSave me;
	private com.melsalix.decoder.BitmapData bmdata;
	private Context ctx;
	private int chId;
	private OnImageSaveListener listener;
	private boolean forPreview = false;
	private String cachekey = null;
	private long rowID;
	
	private ImageSave(){
	}
	
	public static ImageSave getInstance(){
		if( me == null ){
			me = new ImageSave();
		}
		return me;
	}
	
	private void checkExternalMedia() {
	    String state = Environment.getExternalStorageState();	
	    if( !Environment.MEDIA_MOUNTED.equals(state) ){
	    	Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	    }
	}
	
	public void save(Context ctx, com.melsalix.decoder.BitmapData bmdata, int chId, OnImageSaveListener listener) {
		this.ctx = ctx;
		this.chId = chId;
		this.bmdata = bmdata;
		this.listener = listener;
		Thread imgSaveThread = null;
		forPreview = false;
		imgSaveThread = new Thread(ImageSaveThread,"ImageSave");
		imgSaveThread.run();
	}
	
	/**
	 * Leaves the listener as set by an earlier call; no result is reported on this path, since the
	 * output stream stays null.
	 */
	public void saveForPreview(Context ctx, com.melsalix.decoder.BitmapData bmdata, int chId, String cachekey) {
		this.ctx = ctx;
		this.chId = chId;
		this.bmdata = bmdata;
		Thread imgSaveThread = null;
		forPreview = true;
		this.cachekey = cachekey;
		imgSaveThread = new Thread(ImageSaveThread,"ImageSave");
		imgSaveThread.run();
				
		
	}
	
	final Runnable ImageSaveThread = new Runnable(){
    	public void run() {
    		// The name is the millisecond clock, an underscore and the channel id, so channel 3
    		// gives a name ending in _3.jpg.
    		String fileName = Long.toString(System.currentTimeMillis()) + "_"+Integer.toString(chId)+".jpg";
			OutputStream  out = null;
    		Bitmap combineImgBitmap = null; 
			try {
				int resolution = ByteUtils.unsignedByte(bmdata.getItxHeader().getResolution());
				int width = bmdata.getWidth();
				int height = bmdata.getHeight();
				int halfH = 0;
				
				// Codes 2 and 18 double the height and draw the whole frame into it, e.g. 704×240
				// becomes 704×480; codes 4, 20 and 0x86 stretch the top half over the full height,
				// e.g. rows 0–239 of 704×480; other codes copy the frame unscaled.
				switch( resolution ){
					case	2:			
						halfH = height;
						height = height * 2;
						break;
					case	18:
						halfH = height;
						height = height *2;
						break;
					case	4:							
					case	20:
					case	0x86:
						halfH = height/2;
						break;					
					default:
						halfH = height;
						break;
				}
				
				combineImgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565); 
				Canvas canvas = new Canvas(combineImgBitmap);
				Rect srcRect = new Rect(0, 0, width, halfH);
				Rect dstRect = new Rect(0, 0, width, height);
				canvas.drawBitmap(bmdata.getBitmap(), srcRect, dstRect, null);
					
				if( forPreview == false){

					File file = new File(ITX.getFilePath(), fileName);
					
					out = new FileOutputStream(file);
					combineImgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		
					// Save the image information in Database	
					ContentValues values = new ContentValues(7);        
					// The DATA column points the MediaStore row at the written file's absolute
					// path.
					values.put(MediaStore.Images.Media.TITLE, "DvrImages");
					values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
					values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
					values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
					            
					ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				} else {
					
          DiskLruImageCache dc = DiskLruImageCache.getDiskLruImageCache(ctx, 
              "thumbnails", 10485760, 
              Bitmap.CompressFormat.JPEG, 70);
					dc.putBitmap(cachekey, combineImgBitmap);
					
				}
				if(combineImgBitmap != null) combineImgBitmap.recycle();
			} catch (FileNotFoundException e) {
				if( listener != null )
					listener.onImageSaveProc(false, null);
			} finally {
				// Success is reported only once a stream was opened, and before it closes; if
				// close throws, a false result follows the true one.
				if (out != null) {
					try {
						if( listener != null )
							listener.onImageSaveProc(true, fileName);
						out.close();					 
					} catch (IOException e) {
						if( listener != null )
							listener.onImageSaveProc(false, null);
					}
				}
			}
    	}
    };

	public OnImageSaveListener getListener() {
		return listener;
	}

	public void setListener(OnImageSaveListener listener) {
		this.listener = listener;
	}

	
}

package com.melsalix.videoview;

/**
 * Snapshot callback of ImageSave and VideoDrawer.imageSave: (true, file name) after the JPEG is
 * written, (false, null) when it could not be.
 */
public interface OnImageSaveListener {
	/**
	 * result is typed Object, so listeners cast it to the file-name String only when isSuccess is
	 * true.
	 */
	void onImageSaveProc(boolean isSuccess, Object result);
}

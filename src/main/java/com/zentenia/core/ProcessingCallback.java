/*
 * Events of one processing run; processImage calls onStart before the background work and then
 * either onSuccess with the output path or onFail.
 */
package com.zentenia.core;

import android.graphics.Bitmap;

public interface ProcessingCallback {
	public void onStart();
	public void onSuccess(String outFileName);
	public void onFail(Throwable e);
	public void onCancelled();
	public void onBitmapCreatedOpenCV();
	public void onBitmapCreated(Image2 bitMap);
	public void onBitmapCreated(Bitmap secondBitmap);
}

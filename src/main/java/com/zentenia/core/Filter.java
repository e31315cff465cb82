package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * One step of a preset: takes the image so far and returns the new one.
 */
public abstract class Filter {

	public abstract Bitmap apply(Context context, Bitmap bitmap);
}

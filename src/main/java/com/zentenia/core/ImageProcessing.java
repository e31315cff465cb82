package com.zentenia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class ImageProcessing {

	/**
	 * The box {minX, minY, maxX, maxY} of the image's fully transparent pixels, or the whole image
	 * when it has none.
	 */
	public static double[] defineHole(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int minX = width, minY = height, maxX = -1, maxY = -1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (Color.alpha(pixels[y * width + x]) == 0) {
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
					maxX = Math.max(maxX, x);
					maxY = Math.max(maxY, y);
				}
			}
		}
		if (maxX < 0) {
			return new double[] { 0, 0, width - 1, height - 1 };
		}
		return new double[] { minX, minY, maxX, maxY };
	}
}

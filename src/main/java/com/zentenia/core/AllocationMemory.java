package com.zentenia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AllocationMemory {

	/**
	 * Writes result as a PNG with src's colours and the grey level of alpha as its alpha (black is
	 * transparent), times the grey level of mask where that file exists.
	 */
	public static void addAlphaChannel(String src, String alpha, String mask, String result) {
		Bitmap colors = BitmapFactory.decodeFile(src);
		int width = colors.getWidth(), height = colors.getHeight();
		int[] pixels = new int[width * height];
		int[] alphas = new int[width * height];
		int[] masks = null;
		colors.getPixels(pixels, 0, width, 0, 0, width, height);
		BitmapFactory.decodeFile(alpha).getPixels(alphas, 0, width, 0, 0, width, height);
		if (new File(mask).exists()) {
			masks = new int[width * height];
			BitmapFactory.decodeFile(mask).getPixels(masks, 0, width, 0, 0, width, height);
		}
		for (int i = 0; i < pixels.length; i++) {
			int a = grey(alphas[i]);
			if (masks != null) {
				a = a * grey(masks[i]) / 255;
			}
			pixels[i] = (a << 24) | (pixels[i] & 0xffffff);
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		try {
			FileOutputStream out = new FileOutputStream(result);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static int grey(int color) {
		return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
	}
}

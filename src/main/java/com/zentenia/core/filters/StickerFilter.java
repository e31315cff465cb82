package com.zentenia.core.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.zentenia.core.Filter;

/**
 * Draws a sticker image from the external "assets/sd/" folder onto the photo, or, with
 * reverseBlend, the photo under the sticker so that it shows through the sticker's hole.
 */
public class StickerFilter extends Filter {

	private String path;
	// Centre as a fraction of the result's size.
	private double x, y;
	// Size of the drawn image in the result's pixels.
	private double scaleW, scaleH;
	private double angle;
	private int alpha = 255;
	private int color = Color.TRANSPARENT;
	private float brightness = 1;
	private boolean reverseBlend = false;

	@Override
	public Bitmap apply(Context context, Bitmap bitmap) {
		Bitmap sticker = BitmapFactory.decodeFile(context.getExternalFilesDir(null).toString()
				+ "/assets/sd/" + path);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAlpha(alpha);
		Paint stickerPaint = new Paint();
		if (color != Color.TRANSPARENT) {
			stickerPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		}
		if (!reverseBlend) {
			Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			stickerPaint.setAlpha(alpha);
			new Canvas(result).drawBitmap(sticker, place(sticker, result), stickerPaint);
			return result;
		}
		Bitmap result = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(),
				Bitmap.Config.ARGB_8888);
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setScale(brightness, brightness, brightness, 1);
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, place(bitmap, result), paint);
		canvas.drawBitmap(sticker, 0, 0, stickerPaint);
		return result;
	}

	// Scales image to scaleW x scaleH, turns it about its centre and puts that centre at (x, y).
	private Matrix place(Bitmap image, Bitmap result) {
		Matrix matrix = new Matrix();
		matrix.postScale((float) (scaleW / image.getWidth()), (float) (scaleH / image.getHeight()));
		matrix.postTranslate((float) -scaleW / 2, (float) -scaleH / 2);
		matrix.postRotate((float) angle);
		matrix.postTranslate((float) (x * result.getWidth()), (float) (y * result.getHeight()));
		return matrix;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setScaleW(double scaleW) {
		this.scaleW = scaleW;
	}

	public void setScaleH(double scaleH) {
		this.scaleH = scaleH;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	public void setReverseBlend(boolean reverseBlend) {
		this.reverseBlend = reverseBlend;
	}
}

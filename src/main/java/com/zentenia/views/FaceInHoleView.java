/*
 * Draws the photo and then the template over it, each placed by its centre, scale and angle in
 * view pixels. addFaceInHole must run after layout, because it fits the template to the view's
 * size, and before addPhoto, which reads the template's place and scale. Touches move, scale and
 * turn only the photo, and the colour setters rebuild a colour matrix used only for the photo's
 * paint. onSizeChanged rescales both images by one factor, so the photo keeps its place on the
 * template.
 */
package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The face in hole editor: the photo, which the user moves, scales and turns, under the template.
 */
public class FaceInHoleView extends View {

	/**
	 * An image on the view. Positions and scales are in view pixels unless said otherwise.
	 */
	public static class Img {
		private String path;
		private Bitmap bitmap;
		private int srcWidth, srcHeight;
		private float centerX, centerY;
		// View pixels per image file pixel.
		private float scaleX, scaleY;
		private float angle = 0;

		/**
		 * Reads the file's size without decoding, then decodes at a power-of-two reduction; scale
		 * stays relative to the file's full size, so the reduction never changes placement.
		 */
		Img(String path, float centerX, float centerY, float scale) {
			this.path = path;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			srcWidth = options.outWidth;
			srcHeight = options.outHeight;
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// For a 5000x3000 file the sample size goes 1, 2, 4 and stops at 4, since 5000/4 =
			// 1250 is at most 2048; the result is about 1250x750.
			while (Math.max(srcWidth, srcHeight) / options.inSampleSize > 2048) {
				options.inSampleSize *= 2;
			}
			bitmap = BitmapFactory.decodeFile(path, options);
			this.centerX = centerX;
			this.centerY = centerY;
			scaleX = scale;
			scaleY = scale;
		}

		public String getPath() {
			return path;
		}

		public float getCenterX() {
			return centerX;
		}

		public float getCenterY() {
			return centerY;
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		public float getAngle() {
			return angle;
		}

		public int getSrcWidth() {
			return srcWidth;
		}

		public int getSrcHeight() {
			return srcHeight;
		}

		public int getWidth() {
			return bitmap.getWidth();
		}

		public int getHeight() {
			return bitmap.getHeight();
		}

		// View pixels per loaded bitmap pixel.
		public float getRealScaleX() {
			// Converts the file-based scale to the loaded bitmap: at scale 0.2 a 5000-wide file
			// spans 1000 view pixels, and its 1250-wide bitmap needs 0.8.
			return getScaledWidth() / getWidth();
		}

		public float getRealScaleY() {
			return getScaledHeight() / getHeight();
		}

		/**
		 * Based on the file's size, not the loaded bitmap's.
		 */
		public float getScaledWidth() {
			return scaleX * srcWidth;
		}

		public float getScaledHeight() {
			return scaleY * srcHeight;
		}

		public float getMinX() {
			return centerX - getScaledWidth() / 2;
		}

		public float getMinY() {
			return centerY - getScaledHeight() / 2;
		}

		public float getMaxX() {
			return centerX + getScaledWidth() / 2;
		}

		public float getMaxY() {
			return centerY + getScaledHeight() / 2;
		}

		/**
		 * Translating, rotating and then scaling, with the bitmap centred on the origin, turns the
		 * image about its own centre; save and restore keep the transform from reaching the next
		 * image.
		 */
		private void draw(Canvas canvas, Paint paint) {
			canvas.save();
			canvas.translate(centerX, centerY);
			canvas.rotate(angle);
			canvas.scale(getRealScaleX(), getRealScaleY());
			canvas.drawBitmap(bitmap, -getWidth() / 2f, -getHeight() / 2f, paint);
			canvas.restore();
		}
	}

	private Img photo;
	private Img faceInHole;
	/**
	 * Off by default, so two fingers scale without turning.
	 */
	private boolean useAngle = false;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Neutral values: brightness 1, hue 0, saturation 1, temperature 0.
	 */
	private float brightness = 1, hue = 0, saturation = 1, temperature = 0;
	// The last touch: its pointer count (0 after a finger went up), position, spread and angle.
	private int lastCount = 0;
	/**
	 * Baselines for the next move event.
	 */
	private float lastX, lastY, lastDistance, lastAngle;

	public FaceInHoleView(Context context) {
		super(context);
	}

	/**
	 * The template, fitted and centred in the view.
	 */
	public void addFaceInHole(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Fits the template inside the view: a 2000x1000 template in a 1000x800 view gets min(0.5,
		// 0.8) = 0.5 and spans 1000x500; before layout the view's size is 0, which gives scale 0.
		float scale = Math.min((float) getWidth() / options.outWidth,
				(float) getHeight() / options.outHeight);
		faceInHole = new Img(path, getWidth() / 2f, getHeight() / 2f, scale);
		invalidate();
	}

	/**
	 * The photo: scaled to cover hole {minX, minY, maxX, maxY} (template pixels) and centred on it,
	 * or, with no hole, centred on the template at the template's width.
	 */
	public void addPhoto(String path, double hole[]) {
		// Needs the template already added; the photo starts at the template's centre.
		photo = new Img(path, faceInHole.centerX, faceInHole.centerY, 1);
		if (hole == null) {
			// With no hole, the photo's shown width matches the template's, for example 1000 / 500
			// = scale 2.
			photo.scaleX = photo.scaleY = faceInHole.getScaledWidth() / photo.srcWidth;
		} else {
			// Hole bounds are inclusive, so 10 to 209 is 200 pixels wide.
			double holeWidth = hole[2] - hole[0] + 1, holeHeight = hole[3] - hole[1] + 1;
			// Takes the larger ratio so the photo covers the hole in both directions: a 200x300
			// hole over a 400x400 photo gives max(0.5, 0.75) = 0.75, and times template scale 0.5
			// gives 0.375.
			photo.scaleX = photo.scaleY = (float) Math.max(holeWidth / photo.srcWidth,
					holeHeight / photo.srcHeight) * faceInHole.scaleX;
			// Maps the hole's centre from template pixels to view pixels through the template's
			// left edge and scale.
			photo.centerX = faceInHole.getMinX() + (float) (hole[0] + holeWidth / 2) * faceInHole.scaleX;
			photo.centerY = faceInHole.getMinY() + (float) (hole[1] + holeHeight / 2) * faceInHole.scaleY;
		}
		invalidate();
	}

	public void useAngle(boolean useAngle) {
		this.useAngle = useAngle;
	}

	public Img getPhoto() {
		return photo;
	}

	public Img getFaceInHole() {
		return faceInHole;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
		updateColors();
	}

	public void setHue(float hue) {
		this.hue = hue;
		updateColors();
	}

	public void setSaturation(float saturation) {
		this.saturation = saturation;
		updateColors();
	}

	public void setTemperature(float temperature) {
		this.temperature = temperature;
		updateColors();
	}

	private void updateColors() {
		ColorMatrix matrix = new ColorMatrix();
		// Brightness comes first, then hue, saturation and temperature, each applied by postConcat
		// after the one before.
		matrix.setScale(brightness, brightness, brightness, 1);
		// Hue turned about the grey axis, keeping the luminance.
		float c = (float) Math.cos(Math.toRadians(hue)), s = (float) Math.sin(Math.toRadians(hue));
		matrix.postConcat(new ColorMatrix(new float[] {
				0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0, 0,
				0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0, 0,
				0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0, 0,
				0, 0, 0, 1, 0 }));
		// setScale rewrites the whole of step, so the saturation values don't carry over into the
		// temperature step.
		ColorMatrix step = new ColorMatrix();
		step.setSaturation(saturation);
		matrix.postConcat(step);
		// Warmer is more red and less blue.
		step.setScale(1 + temperature / 2, 1, 1 - temperature / 2, 1);
		// Temperature 0.2 multiplies red by 1.1 and blue by 0.9.
		matrix.postConcat(step);
		// Only the photo's paint gets the filter; the template keeps its own colours.
		photoPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
		invalidate();
	}

	// The panels below the editor change its size: the template stays fitted, the photo on it.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Nothing is rescaled until both images exist.
		if (faceInHole == null || photo == null) {
			return;
		}
		// k is the new fit scale over the template's current scale: a 2000x1000 template at 0.5 in
		// a view that shrinks to 800x600 gets min(0.4, 0.6) / 0.5 = 0.8.
		float k = Math.min((float) w / faceInHole.srcWidth, (float) h / faceInHole.srcHeight) / faceInHole.scaleX;
		for (Img img : new Img[] { faceInHole, photo }) {
			// Each centre keeps its offset from the view's centre, scaled by k, so the photo stays
			// in the same place on the template.
			img.centerX = w / 2f + (img.centerX - oldw / 2f) * k;
			img.centerY = h / 2f + (img.centerY - oldh / 2f) * k;
			img.scaleX *= k;
			img.scaleY *= k;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing the photo first lets it show only through the template's transparent hole.
		if (photo != null) {
			photo.draw(canvas, photoPaint);
		}
		if (faceInHole != null) {
			faceInHole.draw(canvas, paint);
		}
	}

	/**
	 * One finger drags the photo; two fingers scale it, and turn it with useAngle(true).
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no photo the view doesn't take the gesture.
		if (photo == null) {
			return false;
		}
		int count = event.getPointerCount();
		// A move counts only when the pointer count is unchanged since the last event, so adding
		// or lifting a finger doesn't make the photo jump.
		boolean move = event.getActionMasked() == MotionEvent.ACTION_MOVE && count == lastCount;
		if (count == 1) {
			if (move) {
				photo.centerX += event.getX() - lastX;
				photo.centerY += event.getY() - lastY;
			}
			lastX = event.getX();
			lastY = event.getY();
		} else {
			// Only the first two pointers are used.
			float dx = event.getX(1) - event.getX(0), dy = event.getY(1) - event.getY(0);
			float distance = (float) Math.hypot(dx, dy);
			float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
			if (move) {
				// Scales by the change in finger spread: going from 100 to 150 pixels multiplies
				// the scale by 1.5.
				photo.scaleX *= distance / lastDistance;
				photo.scaleY *= distance / lastDistance;
				if (useAngle) {
					photo.angle += angle - lastAngle;
				}
			}
			lastDistance = distance;
			lastAngle = angle;
		}
		// After a finger lifts, a count of 0 makes the next move only reset the baselines.
		lastCount = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : count;
		invalidate();
		return true;
	}
}

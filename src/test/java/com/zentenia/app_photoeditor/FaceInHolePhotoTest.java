/*
 * Robolectric tests of the face-in-hole photo flow in ChooseProcessingActivity. A photo is picked,
 * a template with a transparent hole is chosen, and the photo is placed, adjusted and then baked
 * into the hole. Each picture comes from Screen.png, which paints one colour with a transparent
 * square, so pixel checks can tell the red photo from the blue template. The helper editing opens
 * the editor on a template, and bake presses the confirm button and returns the baked file. The
 * last two tests call ImageProcessing.defineHole and AllocationMemory.addAlphaChannel directly on
 * files.
 */
package com.zentenia.app_photoeditor;

import static com.zentenia.app_photoeditor.Screen.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zentenia.core.AllocationMemory;
import com.zentenia.core.ImageProcessing;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.views.FaceInHoleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceInHolePhotoTest {

	@Test
	public void opensOnAPickedPhoto() throws Exception {
		ChooseProcessingActivity activity = startWithPhoto(Color.RED);
		String photo = activity.originalFileNames.get(0);
		// The picked photo is 50 by 50 of one colour, so its centre pixel must keep that colour
		// after the activity copies it.
		assertColor(Color.RED, BitmapFactory.decodeFile(photo).getPixel(25, 25));
		assertEquals("Face in Hole", activity.getTitle().toString());
	}

	@Test
	public void bakesThePhotoIntoTheTemplatesHole() throws Exception {
		ChooseProcessingActivity activity = editing("background_1.png");
		assertEquals(View.VISIBLE, activity.faceInHole.getVisibility());
		// The 100-pixel template's hole spans 40 to 59, so pixel (50, 50) lies inside it and must
		// show the red photo.
		Bitmap result = bake(activity, "OK");
		assertEquals(100, result.getWidth());
		assertColor(Color.RED, result.getPixel(50, 50));
	}

	/**
	 * Starts from a red photo, writes a 100-by-100 blue template with a hole from 40 to 59, opens
	 * the "Photo" list and taps the template by its file name only, so "pro_pack/background_3.png"
	 * is tapped as "background_3.png".
	 */
	private static ChooseProcessingActivity editing(String template) throws Exception {
		ChooseProcessingActivity activity = startWithPhoto(Color.RED);
		png(activity, "assets/sd/faceinhole/" + template, 100, 100, Color.BLUE, 40, 60);
		click(activity, "Photo");
		click(activity, new File(template).getName());
		return activity;
	}

	/**
	 * ok is the confirm button's label, which differs for a locked template. The result is read
	 * from getTempProcessedFileName2, and (10, 90) lies outside the hole, so it must still be the
	 * template's blue.
	 */
	private static Bitmap bake(ChooseProcessingActivity activity, String ok) throws Exception {
		click(activity, ok);
		// Baking closes the editor.
		waitFor(() -> activity.faceInHole.getVisibility() == View.INVISIBLE);
		Bitmap result = BitmapFactory.decodeFile(activity.getTempProcessedFileName2());
		assertColor(Color.BLUE, result.getPixel(10, 90));
		return result;
	}

	@Test
	public void buildsATemplateFromAJpgWithItsAlpha() throws Exception {
		ChooseProcessingActivity activity = startWithPhoto(Color.RED);
		Bitmap blue = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		save(activity, "assets/sd/faceinhole/background_2.jpg", blue, Bitmap.CompressFormat.JPEG);
		png(activity, "assets/sd/faceinhole/background_2-alpha.png", 100, 100, Color.WHITE, 40, 60);
		click(activity, "Photo");
		// The -alpha file belongs to the jpg and is not offered as a template of its own.
		assertNull(find(activity, "background_2-alpha.png"));
		click(activity, "background_2.jpg");
		// A jpg plus its -alpha png becomes a png template with the same base name, and the editor
		// loads that png.
		assertTrue(activity.faceInHole.getFaceInHole().getPath().endsWith("background_2.png"));
		assertColor(Color.RED, bake(activity, "OK").getPixel(50, 50));
	}

	/**
	 * Draws the editor into an offscreen bitmap and reads the pixel under the photo's centre, so
	 * the check sees what is shown on screen rather than what is baked.
	 */
	private static int onScreen(ChooseProcessingActivity activity) {
		FaceInHoleView view = activity.faceInHole;
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen.getPixel((int) view.getPhoto().getCenterX(), (int) view.getPhoto().getCenterY());
	}

	@Test
	public void barsRecolourThePhotoAndBrightnessIsBaked() throws Exception {
		ChooseProcessingActivity activity = editing("background_1.png");
		List<SeekBar> bars = new ArrayList<SeekBar>();
		for (View view : views(activity)) {
			if (view instanceof SeekBar && view.isShown()) {
				bars.add((SeekBar) view);
			}
		}
		// Each check below first sets the previously moved bar back (bar 1 to 180, bar 2 and bar 3
		// to 100), so each expected colour comes from one bar alone.
		assertEquals(4, bars.size());
		assertColor(Color.RED, onScreen(activity));
		// With bar 1 at 300, pure red is drawn as the dark green (0, 113, 0).
		bars.get(1).setProgress(300);
		assertColor(Color.rgb(0, 113, 0), onScreen(activity));
		bars.get(1).setProgress(180);
		bars.get(2).setProgress(0);
		assertColor(Color.rgb(54, 54, 54), onScreen(activity));
		bars.get(2).setProgress(100);
		bars.get(3).setProgress(0);
		assertColor(Color.rgb(127, 0, 0), onScreen(activity));
		bars.get(3).setProgress(100);
		bars.get(0).setProgress(10);
		assertColor(Color.rgb(127, 0, 0), onScreen(activity));
		// The baked pixel must equal the (127, 0, 0) that the screen shows.
		assertColor(Color.rgb(127, 0, 0), bake(activity, "OK").getPixel(50, 50));
	}

	@Test
	public void aLockedTemplateBakesOnlyOnceBought() throws Exception {
		// The template sits in a pro_pack folder, so its confirm button reads "OK (locked)".
		ChooseProcessingActivity activity = editing("pro_pack/background_3.png");
		click(activity, "OK (locked)");
		// Before the purchase, tapping the button opens a dialog and queues no service work.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(ServicesManager.getServicesQueue().isEmpty());
		// Only a test can record a purchase.
		activity.getSharedPreferences("purchases", 0).edit().putBoolean("pro_pack", true).commit();
		// Cleared so that the closing assertNull proves the second tap opened no dialog.
		ShadowAlertDialog.reset();
		assertColor(Color.RED, bake(activity, "OK (locked)").getPixel(50, 50));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cancelClosesTheEditorAndGoesUpALevel() throws Exception {
		ChooseProcessingActivity activity = editing("background_1.png");
		click(activity, "Cancel");
		assertEquals(View.INVISIBLE, activity.faceInHole.getVisibility());
		// The editor hides, and the template list panel becomes current again with the template
		// still listed.
		assertSame(activity.panelManager.getPanel("FaceInHolePhoto"), activity.panelManager.getCurrPanel());
		assertNotNull(find(activity, "background_1.png"));
		// The top panel has no root to go up to.
		activity.panelManager.upLevel();
		assertSame(activity.panelManager.getPanel("FaceInHolePhoto"), activity.panelManager.getCurrPanel());
	}

	@Test
	public void opensTheEditorOnATemplateFromTheGallery() throws Exception {
		ChooseProcessingActivity activity = startWithPhoto(Color.RED);
		click(activity, "Gallery");
		// The gallery returns a 100-pixel template whose hole is 20 pixels wide.
		pick(activity, png(activity, "picked/template.png", 100, 100, Color.BLUE, 40, 60));
		waitFor(() -> activity.faceInHole.getVisibility() == View.VISIBLE);
		FaceInHoleView.Img template = activity.faceInHole.getFaceInHole();
		assertTrue(template.getPath().contains("/assets/sd/gallery/"));
		// The photo is sized to the hole: 20 template pixels times the template's scale on screen.
		assertEquals(20 * template.getScaleX(), activity.faceInHole.getPhoto().getScaledWidth(), 0.01);
		assertColor(Color.RED, bake(activity, "OK").getPixel(50, 50));
	}

	@Test
	public void aSecondTemplateStartsFromTheOriginalPhoto() throws Exception {
		ChooseProcessingActivity activity = bakedFace();
		// This template's hole runs from 10 to 29.
		png(activity, "assets/sd/faceinhole/background_4.png", 100, 100, Color.BLUE, 10, 30);
		click(activity, "Photo");
		click(activity, "background_4.png");
		waitFor(() -> activity.faceInHole.getVisibility() == View.VISIBLE);
		assertTrue(ServicesManager.getServicesQueue().isEmpty());
		// The editor opens on the file that the previous bake wrote.
		assertEquals(activity.getTempProcessedFileName2(), activity.faceInHole.getPhoto().getPath());
		Bitmap result = bake(activity, "OK");
		// (20, 20) lies in the new hole and shows red, while (50, 50), inside the old hole, now
		// shows the new template's blue.
		assertColor(Color.RED, result.getPixel(20, 20));
		assertColor(Color.BLUE, result.getPixel(50, 50));
	}

	/**
	 * Builds one pointer per x, y pair, with ids 0, 1 and so on; for example (0, 0, 10, 0) gives
	 * pointers at (0, 0) and (10, 0). Integer division drops an odd trailing value.
	 */
	private static MotionEvent touch(int action, float... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void oneFingerDragsTwoFingersScaleAndTurnThePhoto() throws Exception {
		ChooseProcessingActivity activity = editing("background_1.png");
		FaceInHoleView.Img photo = activity.faceInHole.getPhoto();
		float x = photo.getCenterX(), y = photo.getCenterY(), scale = photo.getScaleX();
		// One finger moves from (10, 10) to (15, 20), so the centre must move by (5, 10).
		activity.faceInHole.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		activity.faceInHole.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 20));
		assertEquals(x + 5, photo.getCenterX(), 0.01);
		assertEquals(y + 10, photo.getCenterY(), 0.01);
		// A second pointer goes down at index 1, and the two fingers start 10 apart along x.
		activity.faceInHole.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 10, 0));
		// The pair now spans 20 along y: the distance doubles from 10 to 20 and the direction
		// turns from x to y, so the scale doubles and the angle is 90. Finger 0 stays at (0, 0),
		// so the centre does not move.
		activity.faceInHole.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 0, 20));
		assertEquals(2 * scale, photo.getScaleX(), 0.01);
		assertEquals(90, photo.getAngle(), 0.01);
		assertEquals(x + 5, photo.getCenterX(), 0.01);
	}

	@Test
	public void holeIsTheBoxOfTransparentPixelsOrTheWholeImage() throws Exception {
		ChooseProcessingActivity activity = start();
		File holed = png(activity, "holed.png", 50, 40, Color.BLUE, 10, 20);
		// A 50-by-40 image with a hole from 10 to 19 gives a box with inclusive bounds.
		assertArrayEquals(new double[] { 10, 10, 19, 19 }, ImageProcessing.defineHole(holed.getPath()), 0);
		File whole = png(activity, "whole.png", 50, 40, Color.BLUE, 0, 0);
		// With no transparent pixel, the box is the whole image: x 0 to 49, y 0 to 39.
		assertArrayEquals(new double[] { 0, 0, 49, 39 }, ImageProcessing.defineHole(whole.getPath()), 0);
	}

	@Test
	public void alphaChannelIsTheAlphaImagesGreyTimesTheMasks() throws Exception {
		ChooseProcessingActivity activity = start();
		// The source is plain blue. The alpha image is white with a transparent square from 0 to
		// 9, and the mask is an even grey of 128.
		File src = png(activity, "a.png", 20, 20, Color.BLUE, 0, 0);
		File alpha = png(activity, "a-alpha.png", 20, 20, Color.WHITE, 0, 10);
		File mask = png(activity, "a-mask.png", 20, 20, Color.rgb(128, 128, 128), 0, 0);
		String result = activity.getExternalFilesDir(null) + "/a-result.png";
		AllocationMemory.addAlphaChannel(src.getPath(), alpha.getPath(), mask.getPath(), result);
		Bitmap bitmap = BitmapFactory.decodeFile(result);
		// At (5, 5) the alpha image is transparent, so the result's alpha is 0.
		assertEquals(0, Color.alpha(bitmap.getPixel(5, 5)));
		// At (15, 15) white alpha times the 128 grey mask gives alpha 128, and the colour stays
		// blue.
		assertEquals(128, Color.alpha(bitmap.getPixel(15, 15)));
		assertColor(Color.BLUE, bitmap.getPixel(15, 15));
	}
}

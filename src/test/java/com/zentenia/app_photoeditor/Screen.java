/*
 * Helpers that drive ChooseProcessingActivity through its views and make the input files. start
 * resets shared state and installs a handler that records crashes on any thread. idle runs the
 * main looper and rethrows a recorded crash, and both click and waitFor go through idle, so a
 * crash fails the test at its next step. Views are found by walking the window's view tree breadth
 * first and matching the text of shown TextViews.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentenia.service.base.ServicesManager;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives ChooseProcessingActivity as a user would, and makes the pictures the tests start from.
 */
class Screen {

	/**
	 * Written by the default uncaught-exception handler from any thread and read by idle; null
	 * means nothing has crashed.
	 */
	private static Throwable crash;

	static ChooseProcessingActivity start() {
		// An exception on a worker thread ends the app, so it fails the test.
		crash = null;
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
		// Empties the service queue so that tests asserting it is empty see only their own work.
		ServicesManager.getServicesQueue().clear();
		return Robolectric.buildActivity(ChooseProcessingActivity.class).setup().get();
	}

	/** The launch asks for a photo, which is picked from the gallery. */
	static ChooseProcessingActivity startWithPhoto(int color) throws Exception {
		ChooseProcessingActivity activity = start();
		// The photo is 50 by 50 in one colour, with no hole.
		pick(activity, png(activity, "picked/photo.png", 50, 50, color, 0, 0));
		waitFor(() -> !activity.originalFileNames.isEmpty());
		return activity;
	}

	/** The photo baked into a blue template with a hole from 40 to 59. */
	static ChooseProcessingActivity bakedFace() throws Exception {
		ChooseProcessingActivity activity = startWithPhoto(Color.RED);
		png(activity, "assets/sd/faceinhole/background_1.png", 100, 100, Color.BLUE, 40, 60);
		click(activity, "Photo");
		click(activity, "background_1.png");
		click(activity, "OK");
		// Waits on the activity's ready flag for the baked file.
		waitFor(() -> activity.faceInHoleProcessedFileReady);
		return activity;
	}

	static void pick(Activity activity, File image) {
		// The activity must already have asked for content. The picked file goes back as a file
		// Uri with RESULT_OK.
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
	}

	/** A PNG under ext of one colour, with a transparent square from holeFrom to holeTo - 1. */
	static File png(Activity activity, String name, int width, int height, int color, int holeFrom, int holeTo)
			throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// The square covers x and y in [holeFrom, holeTo), so equal bounds such as 0, 0 leave no
		// hole.
		for (int x = holeFrom; x < holeTo; x++) {
			for (int y = holeFrom; y < holeTo; y++) {
				bitmap.setPixel(x, y, Color.TRANSPARENT);
			}
		}
		return save(activity, name, bitmap, Bitmap.CompressFormat.PNG);
	}

	static File save(Activity activity, String name, Bitmap bitmap, Bitmap.CompressFormat format) throws Exception {
		File file = new File(activity.getExternalFilesDir(null), name);
		// Creates parent folders such as assets/sd/faceinhole before writing.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// JPEG stays lossy even at quality 100, which is one reason assertColor allows a margin.
		bitmap.compress(format, 100, out);
		out.close();
		return file;
	}

	/** Runs a program of the machine (ffmpeg, ffprobe) and returns what it printed. */
	static String run(String... command) throws Exception {
		// Standard error is merged into the output, so a failing command's message becomes the
		// assertion text.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads all output before waiting, so the process cannot stall on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		// Trimmed so that one-value ffprobe output compares equal to strings such as "3".
		return output.trim();
	}

	static void click(Activity activity, String text) {
		View view = find(activity, text);
		if (view == null) {
			fail("nothing shows " + text);
		}
		view.performClick();
		// Runs the main-thread work that the click posted, so its effects can be checked right
		// away.
		idle();
	}

	static View find(Activity activity, String text) {
		for (View view : views(activity)) {
			// Only shown views match, so hidden panels with the same label are skipped; the first
			// match in breadth-first order wins.
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
					&& view.isShown()) {
				return view;
			}
		}
		return null;
	}

	static List<View> views(Activity activity) {
		List<View> views = new ArrayList<View>();
		views.add(activity.getWindow().getDecorView());
		// The list grows while it is walked, and size() is read again on each pass, so children
		// added here are visited too.
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof ViewGroup) {
				for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
					views.add(((ViewGroup) views.get(i)).getChildAt(j));
				}
			}
		}
		return views;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		if (crash != null) {
			throw new AssertionError(crash);
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 6000 times, 10 ms apart, which is about a minute, and idles each time so
		// main-thread callbacks can run.
		for (int i = 0; i < 6000; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	static void assertColor(int expected, int actual) {
		// Red, green and blue may each differ by up to 12; alpha is not compared.
		if (Math.abs(Color.red(expected) - Color.red(actual)) > 12
				|| Math.abs(Color.green(expected) - Color.green(actual)) > 12
				|| Math.abs(Color.blue(expected) - Color.blue(actual)) > 12) {
			fail(String.format("expected #%08x, was #%08x", expected, actual));
		}
	}
}

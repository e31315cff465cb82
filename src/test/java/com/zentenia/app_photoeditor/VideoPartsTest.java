/*
 * Robolectric tests of the parts behind video rendering: Commons.createMP4 joining numbered jpgs
 * with a clip's audio, VideoPointsStructure saving, loading and parsing points,
 * CircleGatesAnimator closing and opening, and the fromBitmap conversions of MovieDecoder and
 * FFMPEGDecoder. Input files go under the application's external files folder, and the machine's
 * ffmpeg and ffprobe check the output.
 */
package com.zentenia.app_photoeditor;

import static com.zentenia.app_photoeditor.Screen.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import com.zentenia.controlls.CircleGatesAnimator;
import com.zentenia.video.MaskInfo;
import com.zentenia.video.VideoPointsStructure;

import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import record.video.Commons;

@RunWith(RobolectricTestRunner.class)
public class VideoPartsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Writes text to a file under the external files folder, creating parent folders first.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(context.getExternalFilesDir(null), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes());
		out.close();
		return file;
	}

	@Test
	public void ffmpegFromTheAssetsMakesAnMP4WithTheClipsAudio() throws Exception {
		File ffmpeg = new File(context.getFilesDir(), "ffmpeg");
		Commons.prepareFFMPEG(context, ffmpeg.getPath());
		// Waits until the prepared ffmpeg file is executable before any call uses it.
		waitFor(ffmpeg::canExecute);
		// These static folders are what createMP4 reads frames from and cleans up.
		Commons.mediaDirectory = new File(context.getExternalFilesDir(null), "media");
		Commons.tempDirectory = new File(Commons.mediaDirectory, "temp");
		Commons.tempDirectory.mkdirs();
		Bitmap frame = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		// Two green frames, f00000.jpg and f00001.jpg, in the temp folder.
		for (int i = 0; i < 2; i++) {
			new Canvas(frame).drawColor(Color.GREEN);
			frame.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(Commons.tempDirectory + "/f0000" + i + ".jpg"));
		}
		// A frame pattern that matches no file makes createMP4 throw, and the frames stay in place
		// for the next call.
		try {
			Commons.createMP4(context, "clip", "missing%05d.jpg");
			fail("ffmpeg found no frames");
		} catch (RuntimeException e) {
			assertTrue(new File(Commons.tempDirectory, "f00000.jpg").exists());
		}
		// A stale preview, which a successful createMP4 must delete.
		File preview = write("media/preview.jpg", "old");
		// An empty file at the clip's audio path, which ffmpeg then overwrites with a 0.1-second
		// tone.
		File audio = write("assets/movies/clip/audio.mp3", "");
		run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=0.1", audio.getPath());

		String video = Commons.createMP4(context, "clip", "f%05d.jpg");
		// The output has one video stream and one audio stream, in that order.
		assertEquals("video\naudio", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
				"-of", "csv=p=0", video));
		assertFalse(preview.exists());
		// The temp folder is removed after success.
		assertFalse(Commons.tempDirectory.exists());
	}

	@Test
	public void pointsAreWrittenAndReadBack() throws Exception {
		VideoPointsStructure structure = new VideoPointsStructure(Arrays.asList(
				new MaskInfo(new PointF(1.5f, 2), 0.5f, 30), new MaskInfo(new PointF(3, 4), 1, 0)));
		structure.width = 64;
		structure.height = 48;
		VideoPointsStructure.writeStructure(context, "clip", structure);
		VideoPointsStructure read = VideoPointsStructure.readStructure(context, "clip");
		assertEquals(64, read.width);
		assertEquals(48, read.height);
		assertEquals(2, read.getPoints().size());
		MaskInfo first = read.getPoints().get(0);
		assertEquals(new PointF(1.5f, 2), first.origin);
		assertEquals(0.5f, first.scale, 0);
		assertEquals(30, first.rotation, 0);
	}

	@Test
	public void pointsDefaultScaleAndRotationAndMalformedOnesAreNull() throws Exception {
		// A point that has only pointX and pointY reads back with scale 1 and rotation 0.
		write("assets/movies/clip/points.json", "{\"width\": 8, \"height\": 8, \"points\": [{\"pointX\": 1, \"pointY\": 2}]}");
		MaskInfo point = VideoPointsStructure.readStructure(context, "clip").getPoints().get(0);
		assertEquals(1, point.scale, 0);
		assertEquals(0, point.rotation, 0);
		// For truncated JSON, readStructure returns null instead of throwing.
		write("assets/movies/clip/points.json", "{\"width\": 8, \"points\": [");
		assertNull(VideoPointsStructure.readStructure(context, "clip"));
	}

	@Test
	public void keyframeExportGivesAPlacementForEachFrame() throws Exception {
		// Header lines give width, height and frame_count, separated by a tab or a space. Position
		// has keys at frames 0 and 2.7, Scale at frame 1 with 150 percent, and Rotation at frame 2
		// with 45 degrees.
		File export = write("export.txt", "width\t64\nheight 48\nframe_count 3\n\n"
				+ "Transform\tPosition\n\tFrame\tX pixels\tY pixels\tZ pixels\n\t0\t10\t20\t0\n\t2.7\t30\t40\t0\n\n"
				+ "Transform\tScale\n\tFrame\tX percent\tY percent\tZ percent\n\t1\t150\t150\t100\n\n"
				+ "Transform\tRotation\n\tFrame\tdegrees\n\t2\t45\n\n"
				// After a blank line a row belongs to no section.
				+ "Other\n\t1\t99\t99\t0\n");
		VideoPointsStructure structure = VideoPointsStructure.parseAECoords(export);
		assertEquals(64, structure.width);
		assertEquals(48, structure.height);
		assertEquals(3, structure.getPoints().size());
		assertEquals(new PointF(10, 20), structure.getPoints().get(0).origin);
		// The row keyed 2.7 sets frame 2.
		assertEquals(new PointF(30, 40), structure.getPoints().get(2).origin);
		// Frame 1 has no position row, and its x is checked against the exact value the parser
		// leaves there.
		assertEquals(1.0737418E09F, structure.getPoints().get(1).origin.x, 0);
		// 150 percent reads as a scale of 1.5, and frame 2, which has no scale row, keeps 1.
		assertEquals(1.5f, structure.getPoints().get(1).scale, 0);
		assertEquals(1, structure.getPoints().get(2).scale, 0);
		assertEquals(45, structure.getPoints().get(2).rotation, 0);
	}

	@Test
	public void gatesCloseToBlackAndHideOpen() throws Exception {
		// layout gives the view a 100-by-100 size so that draw has bounds.
		CircleGatesAnimator gates = new CircleGatesAnimator(context);
		gates.layout(0, 0, 100, 100);
		Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		gates.close();
		// Halfway, the hole's radius is half the width.
		Thread.sleep(350);
		gates.draw(new Canvas(screen));
		// The centre is still inside the hole, while the corner is already covered.
		assertEquals(Color.TRANSPARENT, screen.getPixel(50, 50));
		assertEquals(Color.BLACK, screen.getPixel(1, 1));
		// Keeps drawing every 50 ms until the gates report closed.
		while (!gates.isGatesClosed()) {
			Thread.sleep(50);
			gates.draw(new Canvas(screen));
		}
		gates.draw(new Canvas(screen));
		assertEquals(Color.BLACK, screen.getPixel(50, 50));
		// hide makes the view invisible and clears the closed state, and show restores both.
		gates.hide();
		assertEquals(View.INVISIBLE, gates.getVisibility());
		assertFalse(gates.isGatesClosed());
		gates.show();
		assertEquals(View.VISIBLE, gates.getVisibility());
		assertTrue(gates.isGatesClosed());
	}

	@Test
	public void bitmapBecomesAnRGBPicture() {
		// Two pixels: 0xFF336699 and pure red. Plane 0 must hold R, G, B for each pixel in turn,
		// 0x33, 0x66, 0x99 then 0xFF, 0, 0, with alpha dropped.
		Bitmap bitmap = Bitmap.createBitmap(new int[] { 0xFF336699, 0xFFFF0000 }, 2, 1, Bitmap.Config.ARGB_8888);
		int[] expected = { 0x33, 0x66, 0x99, 0xFF, 0, 0 };
		for (Picture picture : new Picture[] { MovieDecoder.fromBitmap(bitmap), FFMPEGDecoder.fromBitmap(bitmap) }) {
			assertArrayEquals(expected, Arrays.copyOf(picture.getPlaneData(0), 6));
		}
	}
}

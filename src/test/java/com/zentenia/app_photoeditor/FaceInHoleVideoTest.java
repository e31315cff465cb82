/*
 * Robolectric tests of face-in-hole video rendering after a photo has been baked into a template.
 * Tapping "Video" lists clips, and choosing one renders a video whose outcome comes back as a
 * toast. One test uses a folder clip of jpg frames, a points.json and an audio.mp3. The other uses
 * an mp4 for colour, an r_ mp4 for the mask, and a head.png. Both build inputs and check results
 * with the machine's ffmpeg and ffprobe, and both first show inputs that make the render report
 * "Video cancelled".
 */
package com.zentenia.app_photoeditor;

import static com.zentenia.app_photoeditor.Screen.*;
import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FaceInHoleVideoTest {

	/**
	 * Clears earlier toasts so the wait sees only this render's toast. The returned text, with the
	 * "Video saved: " prefix removed, is the output path on success and "Video cancelled" on
	 * failure.
	 */
	private static String videoOf(ChooseProcessingActivity activity, String clip) throws Exception {
		ShadowToast.reset();
		click(activity, "Video");
		click(activity, clip);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast().replace("Video saved: ", "");
	}

	// The first frame of a video, as ffmpeg decodes it.
	private static Bitmap firstFrame(ChooseProcessingActivity activity, String video) throws Exception {
		// Each call overwrites the same file, because ffmpeg is given -y.
		File frame = new File(activity.getCacheDir(), "frame.png");
		run("ffmpeg", "-v", "error", "-y", "-i", video, "-frames:v", "1", frame.getPath());
		return BitmapFactory.decodeFile(frame.getPath());
	}

	@Test
	public void makesAFaceVideoFromAClipWithPoints() throws Exception {
		ChooseProcessingActivity activity = bakedFace();
		File clip = new File(activity.getExternalFilesDir(null), "assets/movies/clip");
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// Three grey 64-by-48 frames, named clip00000.jpg to clip00002.jpg.
		for (int i = 0; i < 3; i++) {
			frame.eraseColor(Color.GRAY);
			save(activity, "assets/movies/clip/frames/clip0000" + i + ".jpg", frame, Bitmap.CompressFormat.JPEG);
		}
		FileOutputStream points = new FileOutputStream(new File(clip, "points.json"));
		// The JSON is cut off, so the points cannot be read and the render cancels.
		points.write("{\"width\": 64".getBytes());
		points.close();
		assertEquals("Video cancelled", videoOf(activity, "clip"));
		points = new FileOutputStream(new File(clip, "points.json"));
		// One point per frame, each at the frame centre (32, 24).
		points.write(("{\"width\": 64, \"height\": 48, \"points\": [{\"pointX\": 32, \"pointY\": 24},"
				+ " {\"pointX\": 32, \"pointY\": 24}, {\"pointX\": 32, \"pointY\": 24}]}").getBytes());
		points.close();
		// ffmpeg fails without the clip's audio.
		assertEquals("Video cancelled", videoOf(activity, "clip"));
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=0.1", clip + "/audio.mp3");

		String video = videoOf(activity, "clip");
		// The name starts with a dot and carries an 8-digit and a 6-digit stamp.
		assertTrue(video, new File(video).getName().matches("\\.faceinhole_\\d{8}_\\d{6}_video\\.mp4"));
		// The output has one frame for each of the three input frames.
		assertEquals("3", run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
				"-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", video));
		assertEquals("audio", run("ffprobe", "-v", "error", "-select_streams", "a",
				"-show_entries", "stream=codec_type", "-of", "csv=p=0", video));
		// The face of the hole, 20 template pixels wide, centred on the point.
		assertColor(Color.RED, firstFrame(activity, video).getPixel(32, 24));
		// (5, 5) lies outside the face and keeps the clip's grey.
		assertColor(Color.GRAY, firstFrame(activity, video).getPixel(5, 5));

		click(activity, "Video");
		// Cancelled before the main thread hears that the frames are done.
		find(activity, "clip").performClick();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> "Video cancelled".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void makesAFaceVideoFromAMaskClip() throws Exception {
		ChooseProcessingActivity activity = bakedFace();
		String movies = activity.getExternalFilesDir(null) + "/assets/movies/";
		new File(movies).mkdirs();
		// jcodec can't read MPEG-4 part 2.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1",
				"-c:v", "mpeg4", movies + "mp4.mp4");
		// This one-frame mpeg4 file cannot be decoded, so the render cancels.
		assertEquals("Video cancelled", videoOf(activity, "mp4.mp4"));
		// It is replaced by 45 red frames at 15 fps in H.264 baseline.
		run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=64x48:r=15", "-frames:v", "45",
				"-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", movies + "mp4.mp4");
		// The mask clip is white with a black 16-by-16 square covering x 36 to 51 and y 12 to 27.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=white:s=64x48:r=15", "-frames:v", "45",
				"-vf", "drawbox=x=36:y=12:w=16:h=16:color=black:t=fill",
				"-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", movies + "r_mp4.mp4");
		// A plain green 16-by-16 head, with no hole.
		png(activity, "assets/movies/head.png", 16, 16, Color.GREEN, 0, 0);

		// A folder at the output path stops the video from being written, so the render cancels;
		// deleting the folder lets the next render write face.mp4 there.
		File output = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "face.mp4");
		output.mkdirs();
		assertEquals("Video cancelled", videoOf(activity, "mp4.mp4"));
		output.delete();
		String video = videoOf(activity, "mp4.mp4");
		assertEquals(output.getPath(), video);
		Bitmap first = firstFrame(activity, video);
		// (43, 19) lies in the mask's black square and shows the green head.
		assertColor(Color.GREEN, first.getPixel(43, 19));
		// head.png is halved to 8 x 8.
		assertColor(Color.RED, first.getPixel(43, 25));
	}
}

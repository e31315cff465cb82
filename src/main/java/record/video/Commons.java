package record.video;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Commons.java
 * 
 * The Commons class is for storing most of the smaller yet important methods
 * and variables needed for video creation.
 */

public class Commons {

	// Directory for saving temporary picture and video files
	public static File tempDirectory;

	// Media file directory
	public static File mediaDirectory;

	// Variables required to run the FFMPEG Command
	private static String ffmpegLocation;
	private static Process ffmpegProcess;
	private static final String LOG_TAG = "Commons";

	/*
	 * For preparing FFMPEG to be processed, copies the FFMPEG binary from the
	 * assets to the given location, and chmods it
	 */
	public static void prepareFFMPEG(Context ctx, String appLocation)
			throws IOException {
		Log.d(LOG_TAG, "prepareFFMPEG");
		// Remembered so createMP4 can launch this copied binary later.
		ffmpegLocation = appLocation;

		// copy file
		InputStream inputStream = ctx.getAssets().open("ffmpeg");
		FileOutputStream out = new FileOutputStream(new File(ffmpegLocation));

		byte buf[] = new byte[1024];
		int len;
		while ((len = inputStream.read(buf)) != -1)
			out.write(buf, 0, len);

		try {
			out.flush();
			out.close();
			inputStream.close();
		} catch (Exception e) {
			throw new RuntimeException("Couldn't find FFMPEG or font.");
		}

		try {
			// 744 lets the app's own user execute the copied binary.
			Runtime.getRuntime().exec("/system/bin/chmod 744 " + ffmpegLocation).waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Takes all the frames in temp storage and the audio and creates an mp4
	 * 
	 * Set up ffmpeg with the frames in temp storage as input, the clip's audio
	 * if present, and the output directory plus the
	 * .faceinhole_(timestamp)_video.mp4 filename output
	 */
	public static String createMP4(Context ctx, String clipName, String framesPattern) {

		// Create the SimpleDateFormat
		// automatically sorts by yyyy then mm then dd then
		// hh then mm then ss
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());

		// Earlier outputs are also named with a leading dot, so every call deletes previous videos
		// as well as previews.
		File imgs[] = mediaDirectory.listFiles();
		for (int i = 0; i < imgs.length; i++) {

			// Delete the file if it begins with a '.' or ends with .jpg/jpeg -
			// so any previous previews don't show up
			if (imgs[i].getName().startsWith(".")
					|| imgs[i].getName().endsWith(".jpg")
					|| imgs[i].getName().endsWith(".jpeg")) {
				imgs[i].delete();
			}

		}

		// hidden file named with: .faceinhole_(timestamp)_video.mp4
		String output = mediaDirectory + "/.faceinhole_" + timeStamp
				+ "_video.mp4";

		// Both variants force 15 fps on input and output so frame timing matches the audio.
		String cmd[];

		// check if background audio file exists
		File f = new File(ctx.getExternalFilesDir(null).toString() + "/assets/movies/"+clipName+"/audio.mp3");

		if (f.exists()) {
			// has BG audio
			cmd = new String[] { ffmpegLocation, "-r", "15",
					"-i",
					ctx.getExternalFilesDir(null).toString() + "/assets/movies/"+clipName+"/audio.mp3", "-f",
					"image2", "-r", "15", "-i", tempDirectory + "/" + framesPattern,
					"-b", "1500k", "-r", "15", output };

		} else {
			// no BG audio
			cmd = new String[] { ffmpegLocation, "-r", "15", "-f", "image2",
					"-r", "15", "-i", tempDirectory + "/" + framesPattern, "-b",
					"1500k", // simple command line for getting video out and
								// adjusting video bitrate
					"-r", "15", output };

		}

		// set up output
		Log.d("video", "createMP4 = " + output);

		ffmpegProcess = null;
		try {
			// stderr is merged into stdout so one reader drains all output and ffmpeg cannot block
			// on a full pipe.
			ffmpegProcess = new ProcessBuilder(cmd).redirectErrorStream(true)
					.start();
		} catch (Exception e) {
			throw new RuntimeException("Couldn't start FFMPEG process.");
		}
		// for debugging
		try {
			BufferedReader is = new BufferedReader(new InputStreamReader(
					ffmpegProcess.getInputStream()));
			String line;
			System.out.println("*******Starting FFMPEG CONVERT");
			// Reading to end of stream makes this call wait until ffmpeg closes its output,
			// normally when it exits.
			while ((line = is.readLine()) != null)
				System.out.println(line);
			System.out.println("****ending FFMPEG CONVERT****");
			// A failed run keeps the frames and gives no path.
			if (ffmpegProcess.waitFor() != 0)
				throw new RuntimeException("FFMPEG failed.");
		} catch (Exception e) {
			throw new RuntimeException("Error ending FFMPEG.");
		} finally {
			ffmpegProcess.destroy();
		}

		// Delete the temporary frames once the video is created
		deleteFile(tempDirectory.toString());
		// File.delete only removes empty directories, so the contents are cleared first.
		tempDirectory.delete();

		// returns the output just in case we need it
		return output;
	}

	/*
	 * Deletes all temporary files since they have already been converted into
	 * video files
	 */
	private static void deleteFile(String myFileUri) {
		File currentFile = new File(myFileUri);
		File[] files = currentFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				deleteFile(files[i].toString());
			}
			files[i].delete();
		}
	}

}

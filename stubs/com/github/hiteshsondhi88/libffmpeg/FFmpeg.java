/*
 * Stand-in for the FFmpeg Android library (com.github.hiteshsondhi88.libffmpeg), which no registry
 * here serves: it hands each command on to the machine's ffmpeg (Debian's package).
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

	private static FFmpeg instance;
	private boolean running = false;

	/**
	 * The context is ignored here, unlike the library, which uses it to find the app's copy of the
	 * binary.
	 */
	public static FFmpeg getInstance(Context context) {
		if (instance == null) {
			instance = new FFmpeg();
		}
		return instance;
	}

	public void loadBinary(final LoadBinaryResponseHandler responseHandler) throws FFmpegNotSupportedException {
		// Callbacks come on the main thread, as the library's do.
		Handler handler = new Handler(Looper.getMainLooper());
		try {
			// When ffmpeg runs, this stub posts no callback and never throws
			// FFmpegNotSupportedException, unlike the library, whose loadBinary reports onSuccess
			// and onFinish.
			if (new ProcessBuilder("ffmpeg", "-version").start().waitFor() == 0) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.post(responseHandler::onFailure);
	}

	public synchronized void execute(final String[] cmd, final ExecuteBinaryResponseHandler responseHandler)
			throws FFmpegCommandAlreadyRunningException {
		if (running) {
			throw new FFmpegCommandAlreadyRunningException();
		}
		running = true;
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(responseHandler::onStart);
		new Thread(() -> {
			StringBuilder output = new StringBuilder();
			int exitCode = -1;
			try {
				List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg"));
				command.addAll(Arrays.asList(cmd));
				Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
				// No one answers ffmpeg's questions: an existing output file is not overwritten.
				process.getOutputStream().close();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					final String message = line;
					output.append(line).append('\n');
					handler.post(() -> responseHandler.onProgress(message));
				}
				exitCode = process.waitFor();
			} catch (Exception e) {
				output.append(e);
			}
			final boolean success = exitCode == 0;
			synchronized (FFmpeg.this) {
				running = false;
			}
			handler.post(() -> {
				if (success) {
					responseHandler.onSuccess(output.toString());
				} else {
					responseHandler.onFailure(output.toString());
				}
				responseHandler.onFinish();
			});
		}).start();
	}
}

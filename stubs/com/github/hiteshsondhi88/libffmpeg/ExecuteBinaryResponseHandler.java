/*
 * Stand-in for the FFmpeg Android library's ExecuteBinaryResponseHandler: what FFmpeg.execute
 * reports, on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

	public void onStart() {
	}

	public void onSuccess(String message) {
	}

	public void onProgress(String message) {
	}

	public void onFailure(String message) {
	}

	public void onFinish() {
	}
}

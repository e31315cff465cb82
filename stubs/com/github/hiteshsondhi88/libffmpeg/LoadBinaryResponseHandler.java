/*
 * Stand-in for the FFmpeg Android library's LoadBinaryResponseHandler: FFmpeg.loadBinary calls
 * onFailure when the machine's ffmpeg can't be run.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

	public void onFailure() {
	}
}

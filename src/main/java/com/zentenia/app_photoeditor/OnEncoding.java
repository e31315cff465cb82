package com.zentenia.app_photoeditor;

public interface OnEncoding {
	public void onStart(String path);
	public void onProgress(int progress);
	public void onCreateMP4();
	public void onAddFrame(int frameNumber);
	/**
	 * results is an empty string when no file was made, as when encoding was cancelled or failed.
	 */
	public void onFinish(String results);	
}

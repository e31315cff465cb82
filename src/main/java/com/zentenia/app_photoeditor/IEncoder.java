/*
 * Clip encoder as ChooseProcessingActivity drives it: set the OnEncoding listener, start encoding,
 * and cancel it from the dialog.
 */
package com.zentenia.app_photoeditor;

public interface IEncoder {
	public void setOnEncoding(OnEncoding onEncoding);
	public void cancelEncoding(boolean mayInterruptIfRunning);
	public void startEncoding();
}

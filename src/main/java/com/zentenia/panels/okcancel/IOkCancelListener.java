/*
 * Events that the OK/Cancel panels send to the current service; onChange gets bar index, bar type
 * and progress from OKCancelBarsPanel.
 */
package com.zentenia.panels.okcancel;

public interface IOkCancelListener {
	public void onRestore();
	public void onStop(Object... params);
	public void onOK();
	public void onLocked(boolean locked);
	public void onChange(Object... params);
	public void onCancel();
	public void onShow();
	public void onChangeFromUser(Object... params);
}

/*
 * A feature that ServicesManager can queue: its presets feed processImage, its state listener
 * drives a ButtonPanel, and its OK/Cancel listener receives panel events.
 */
package com.zentenia.service.base;

import com.zentenia.core.Preset;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.okcancel.IOkCancelListener;

import java.util.ArrayList;

public interface IService {
	public String getActionGroup();
	public ArrayList<Preset> getFilterPreset();
	public ButtonPanel.OnStateListener getOnStateListener();
	public IOkCancelListener getOkCancelListener();
}

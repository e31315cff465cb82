/*
 * Holds a list of items that callers fill through getItems, and hands that same list to its
 * OnStateListener on show and calls onHide on hide; with no listener, show and hide do nothing.
 * The root panel is only stored, for PanelManager's upLevel.
 */
package com.zentenia.panels;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel of items (templates or clips) that its OnStateListener shows in the grid.
 */
public class ButtonPanel implements IPanel {

	public interface OnStateListener {
		public void onShow(List<LauncherItemView> items);
		public void onHide();
	}

	/**
	 * The same list instance is given to callers and to onShow, so edits made through getItems
	 * appear at the next show.
	 */
	private final List<LauncherItemView> items = new ArrayList<LauncherItemView>();
	private OnStateListener onStateListener;
	private IPanel rootPanel;

	public List<LauncherItemView> getItems() {
		return items;
	}

	public void setOnStateListener(OnStateListener onStateListener) {
		this.onStateListener = onStateListener;
	}

	@Override
	public void setRootPanel(IPanel rootPanel) {
		this.rootPanel = rootPanel;
	}

	@Override
	public IPanel getRootPanel() {
		return rootPanel;
	}

	@Override
	public void show() {
		if (onStateListener != null) {
			onStateListener.onShow(items);
		}
	}

	@Override
	public void hide() {
		if (onStateListener != null) {
			onStateListener.onHide();
		}
	}
}

/*
 * A panel that PanelManager can show, hide and climb back from through its root panel.
 */
package com.zentenia.panels;

public interface IPanel {
	public void setRootPanel(IPanel rootPanel);
	public IPanel getRootPanel();
	public void show();
	public void hide();
}

/*
 * COLOR tags the colour bar and OPACITY tags each of the four adjustment bars of
 * OKCancelBarsPanel.
 */
package com.zentenia.panels.bars;

public enum BarTypes {
	OPACITY, COLOR
}

/*
 * Holds the listener type for grid taps, which gets the item's path, the item itself and whether
 * it is locked.
 */
package com.zentenia.panels.fragment.grid;

import com.zentenia.panels.LauncherItemView;

public class GridPagerPanel {

	public interface OnGridItemClickListener {
		public void onClick(String buttonName, LauncherItemView item, boolean locked);
	}
}

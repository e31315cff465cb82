package com.zentenia.panels;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One template or clip of the grid. Placeholder art: its file name on a plain colour, a locked
 * one (in a product's folder) in its own colour.
 */
public class LauncherItemView extends TextView {

	public boolean locked;
	private final String path;
	private final List<String> productIds = new ArrayList<String>();

	public LauncherItemView(Context context, String path, String productId) {
		super(context);
		this.path = path;
		locked = productId != null;
		if (locked) {
			productIds.add(productId);
		}
		setText(new File(path).getName());
		setTextColor(locked ? Color.BLACK : Color.WHITE);
		setBackgroundColor(locked ? 0xFFFFC107 : 0xFF455A64);
		setPadding(16, 32, 16, 32);
	}

	public String getPath() {
		return path;
	}

	public List<String> getProductIds() {
		return productIds;
	}
}

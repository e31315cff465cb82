/*
 * Adds five seek bars above the OK and Cancel row of OKCancelPanel. Each bar reports its index,
 * type and progress to the current service's listener on every change, whether the user made it or
 * not. setToDefaultValues puts the four adjustment bars back to their neutral positions.
 */
package com.zentenia.panels.okcancel;

import android.content.Context;
import android.widget.SeekBar;

import com.zentenia.panels.bars.BarTypes;

/**
 * OK and Cancel under a colour bar and four bars: brightness, hue, saturation and temperature.
 * Each bar sends onChange(index, type, progress).
 */
public class OKCancelBarsPanel extends OKCancelPanel {

	/**
	 * Bar ranges in index order: brightness 0–120, hue 0–360, saturation 0–200, temperature 0–200.
	 */
	private static final int[] MAX_VALUES = { 120, 360, 200, 200 };
	// Brightness 1.0, hue 0, saturation 1.0, temperature 0.
	private static final int[] DEFAULT_VALUES = { 60, 180, 100, 100 };
	private final SeekBar colorBar;
	private final SeekBar[] bars = new SeekBar[MAX_VALUES.length];

	public OKCancelBarsPanel(Context context) {
		super(context);
		// The colour bar shares index 0 with the brightness bar and is told apart only by its
		// COLOR type; its range is 0–360.
		colorBar = addBar(context, 0, BarTypes.COLOR, 360);
		for (int i = 0; i < bars.length; i++) {
			bars[i] = addBar(context, i, BarTypes.OPACITY, MAX_VALUES[i]);
		}
	}

	private SeekBar addBar(Context context, final int index, final BarTypes type, int max) {
		SeekBar bar = new SeekBar(context);
		bar.setMax(max);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Fires for setProgress calls as well as for touches.
				getListener().onChange(index, type, progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Above the OK and Cancel row.
		addView(bar, getChildCount() - 1);
		return bar;
	}

	public void hideColorBar() {
		colorBar.setVisibility(GONE);
	}

	public void setToDefaultValues() {
		for (int i = 0; i < bars.length; i++) {
			bars[i].setProgress(DEFAULT_VALUES[i]);
			// The explicit call ensures the listener hears each default even when the bar already
			// sits there; when the bar did move, its own listener reports the change too.
			getListener().onChange(i, BarTypes.OPACITY, DEFAULT_VALUES[i]);
		}
	}
}

package com.zentenia.core;

import android.util.Log;

public class Utils {

	/**
	 * Stand-in for the analytics service: the event is only written to the log.
	 */
	public static void reportFlurryEvent(String event, String param) {
		Log.d("Flurry", event + ": " + param);
	}
}

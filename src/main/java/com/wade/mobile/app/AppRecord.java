/*
 * isFirst stays true until record is called, because a missing key defaults to true. record writes
 * false to a private preferences file, and commit() finishes the write before returning, so a
 * restart right afterwards already sees it.
 */
package com.wade.mobile.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Records the app's first start, kept across starts. */
public class AppRecord {
	private static final String FIRST = "first";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("app_record", Context.MODE_PRIVATE);
	}

	public static boolean isFirst(Context context) {
		return prefs(context).getBoolean(FIRST, true);
	}

	public static void record(Context context) {
		prefs(context).edit().putBoolean(FIRST, false).commit();
	}
}

// Stand-in for LiteSuits' Log, which no registry serves: hands on to android.util.Log.
package com.litesuits.android.log;

public class Log {
	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}
}

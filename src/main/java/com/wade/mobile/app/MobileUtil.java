/*
 * Reports true only for a connected Wi-Fi network; no active network (null) and any other type,
 * such as mobile data, give false.
 */
package com.wade.mobile.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MobileUtil {
	/** True when the active network is Wi-Fi and connected. */
	public static boolean checkWifiActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}
}

// Stand-in for ShareSDK, which no registry serves: shares go to the system's share sheet.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	/** Nothing to set up: the share sheet needs no account or key. */
	public static void initSDK(Context context) {
	}
}

/*
 * Entry activity that, on the first launch without an active WiFi connection, asks whether to
 * download app resources before the template start-up runs. It also turns the back key into a
 * double-press exit on pages tagged Main or Login. The is2CallBack flag links the two presses: the
 * first press sets it and shows a hint, a delayed task clears it after 2500 ms, and a press while
 * it is still set kills the process.
 */
package com.ai.wosale.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.wade.mobile.app.AppRecord;
import com.wade.mobile.app.MobileUtil;
import com.wade.mobile.frame.activity.TemplateMainActivity;
import com.wade.mobile.lib.R;
import com.wade.mobile.ui.comp.dialog.ConfirmBlockDialog;
import com.wade.mobile.ui.view.FlipperLayout;

public class MainActivity extends TemplateMainActivity {

	private boolean is2CallBack = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is in place when the template builds its
		// views.
		this.setTheme(R.style.Theme_Sherlock_Light);

		// 首次进入且未连接wifi时，提示用户连接wifi
		if (AppRecord.isFirst(MainActivity.this)
				&& !MobileUtil.checkWifiActive(this)) {
			ConfirmBlockDialog dialog = new ConfirmBlockDialog(this, "下载提醒",
					"即将下载应用资源，连接WiFi将为您节省流量，是否继续下载？");
			dialog.show();
			// The choice is read right after show(). super.onCreate runs in both branches, because
			// an Activity must call through to it even when it is about to finish.
			if (dialog.getResult() == ConfirmBlockDialog.Result.OK) {
				// 下载业务逻辑
				super.onCreate(savedInstanceState);
			} else {
				// 退出应用
				Context ctx = this.getApplicationContext();
				ActivityManager actMgr = (ActivityManager) ctx
						.getSystemService(Context.ACTIVITY_SERVICE);
				actMgr.killBackgroundProcesses(ctx.getPackageName());
				finish();
				super.onCreate(savedInstanceState);
			}
		} else {
			super.onCreate(savedInstanceState);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Without a flipper layout the key is not consumed and the system handles it. With
			// one, back is always consumed, so on pages other than Main and Login it does nothing.
			FlipperLayout flipper = getFlipperLayout();
			if (flipper != null) {
				Object viewTag = flipper.getCurrView().getTag();
				Log.d("viewTag", "viewTag: " + viewTag.toString());
				if ("Main".equals(viewTag) || "Login".equals(viewTag)) {
					// 可退出提示。
					if (!is2CallBack) {
						is2CallBack = true;
						Toast.makeText(MainActivity.this, "再按一次退出程序",
								Toast.LENGTH_SHORT).show();
						new Handler().postDelayed(new Runnable() {
							public void run() {
								is2CallBack = false;
							}
						}, 2500);
					} else {
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				}
				return true;
			}
		}

		return false;

	}
}

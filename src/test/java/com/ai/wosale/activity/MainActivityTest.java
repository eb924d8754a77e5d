/*
 * Checks the launcher activity under Robolectric: the first-start question without Wi-Fi, what OK
 * and Cancel lead to, no question on Wi-Fi, and exit on a second back press inside the time
 * window.
 */
package com.ai.wosale.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.wade.mobile.app.AppRecord;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Presses a button of the question once it shows, as a user would. */
	public static void answer(final int button) {
		// The press runs the next time the main looper runs its queue. A question must be showing
		// by then, or getLatestAlertDialog() returns null and the click throws.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			}
		});
	}

	/**
	 * setup() drives the activity through create, start and resume on one builder.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void firstStartWithoutWifiAsksAndOkStartsTheTemplateOnce() {
		answer(AlertDialog.BUTTON_POSITIVE);
		MainActivity activity = start();
		assertEquals("下载提醒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The expected theme and the Main tag show that the template page was built.
		assertEquals(com.wade.mobile.lib.R.style.Theme_Sherlock_Light, activity.getThemeResId());
		assertEquals("Main", activity.getFlipperLayout().getCurrView().getTag());
		// OK records the first start, so the second start below asks nothing.
		assertFalse(AppRecord.isFirst(activity));

		// reset() forgets the first question, so a null afterwards means the second start asked
		// none.
		ShadowAlertDialog.reset();
		assertEquals("Main", start().getFlipperLayout().getCurrView().getTag());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cancelExitsWithoutTheTemplateAndAsksAgainNextTime() {
		answer(AlertDialog.BUTTON_NEGATIVE);
		MainActivity activity = start();
		// Cancel leaves the activity finishing with no layout, and the first-start flag still set.
		assertTrue(activity.isFinishing());
		assertNull(activity.getFlipperLayout());
		assertTrue(AppRecord.isFirst(activity));
	}

	@Test
	public void startWithWifiAsksNothing() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network becomes the active one, so even this first start asks nothing.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("Main", start().getFlipperLayout().getCurrView().getTag());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backTwiceWithinTheWindowExits() {
		answer(AlertDialog.BUTTON_POSITIVE);
		MainActivity activity = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Keys other than back are not handled.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, back));

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// 2600 ms passes the double-press window, so the next back press shows the toast again
		// instead of exiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		// Cleared so the check after the next press sees a new toast.
		ShadowToast.reset();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// A press straight after the previous one falls inside the window and kills the process.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}

/*
 * Starts the launcher activity the way MainActivityTest does. It then prints the question asked,
 * if any, and the tree of views under the content root, with their tags and WebView pages.
 */
package com.ai.wosale;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ai.wosale.activity.MainActivity;
import com.ai.wosale.activity.MainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as the launcher does, under Robolectric, and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// The OK press is queued on the main looper before the activity starts, so it is waiting
		// when the question shows.
		MainActivityTest.answer(AlertDialog.BUTTON_POSITIVE);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Null when this start asked no question.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		if (question != null) {
			System.out.println("Asked \"" + shadowOf(question).getTitle() + "\": " + shadowOf(question).getMessage()
					+ "\nAnswered OK.");
		}
		System.out.println("Screen of " + activity.getClass().getName() + ":");
		// android.R.id.content is the parent of the activity's own views, so printing starts at
		// what setContentView put in.
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	/**
	 * Prints one line per view and recurses into groups, indenting two more spaces per level. A
	 * WebView line also shows the last URL it was told to load.
	 */
	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName() + (view.getTag() == null ? "" : " tag=" + view.getTag())
				+ (view instanceof WebView ? " page=" + shadowOf((WebView) view).getLastLoadedUrl() : ""));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}

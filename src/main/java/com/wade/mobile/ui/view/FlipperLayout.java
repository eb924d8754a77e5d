/*
 * getCurrView() returns the child on display, which is the first one added until the flipper moves
 * on, or null when there are no children.
 */
package com.wade.mobile.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

/** The framework's page flipper. */
public class FlipperLayout extends ViewFlipper {
	public FlipperLayout(Context context) {
		super(context);
	}

	/** The page shown. */
	public View getCurrView() {
		return getCurrentView();
	}
}

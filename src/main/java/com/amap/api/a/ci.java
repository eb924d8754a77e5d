/*
 * The view's level changes only when the animation ends, so readers see the old level while it
 * runs. The level applied is field i, which must be set before a() is called.
 */
package com.amap.api.a;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

// Zoom of the map view to level i: scaled around a point when j, then the level is applied and c told.
class ci implements Animation.AnimationListener {
	private final b a;
	private final Animation.AnimationListener c;
	boolean j;
	int i;

	ci(b v, Animation.AnimationListener l) {
		a = v;
		c = l;
	}

	void a(int level, boolean zoomIn, int x, int y) {
		// Without animation the level is applied at once, and the wrapped listener receives a null
		// Animation.
		if (!j) {
			onAnimationEnd(null);
			return;
		}
		// The scale is 2 to the power of the level change, pivoting on pixel (x, y): 10 to 11
		// gives 2, and 10 to 9 gives 0.5. This uses the level argument, but the level applied at
		// the end is i.
		float s = Math.scalb(1f, level - a.g);
		Animation an = new ScaleAnimation(1, s, 1, s, x, y);
		an.setDuration(300);
		an.setAnimationListener(this);
		a.startAnimation(an);
	}

	public void onAnimationStart(Animation an) {}
	public void onAnimationRepeat(Animation an) {}

	public void onAnimationEnd(Animation an) {
		a.g = i;
		c.onAnimationEnd(an);
	}
}

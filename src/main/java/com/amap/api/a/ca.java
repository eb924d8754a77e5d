/*
 * Moves a point linearly in fixed time steps on the main thread and hands each point to cb. c()
 * schedules the first step, run() reschedules itself until the full duration has passed, and d()
 * drops any pending step.
 */
package com.amap.api.a;

import android.os.Handler;
import android.os.Looper;

// A move from f to g over b ms in steps of e ms on the main looper; timeMS is not used.
class ca implements Runnable {
	private final Handler a = new Handler(Looper.getMainLooper());
	private final int b, e;
	private final ac f, g;
	private final cb h;
	private int i;

	ca(int duration, int step, ac from, ac to, int timeMS, cb l) {
		b = duration;
		e = step;
		f = from;
		g = to;
		h = l;
	}

	/**
	 * The first point arrives one step after starting, never at time zero.
	 */
	void c() { a.postDelayed(this, e); }
	/**
	 * A move removed this way never calls b() on its listener.
	 */
	void d() { a.removeCallbacks(this); }

	public void run() {
		// Needs a positive duration, since every step divides by it. Capping i at b makes the last
		// step land exactly on the target. With duration 300 and step 100 from (0, 0) to (1000,
		// 2000), the points are (333, 666), (666, 1333), then (1000, 2000).
		i = Math.min(i + e, b);
		h.a(new ac(f.c() + (g.c() - f.c()) * i / b, f.d() + (g.d() - f.d()) * i / b));
		if (i < b) c(); else h.b();
	}
}

/*
 * Turns screen pixels into map coordinates around the centre, clamps levels to n..o, and shifts
 * the centre by a pointer move. bg and the other classes in the package read and write the level
 * field g and the centre j directly.
 */
package com.amap.api.a;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

// Plain stand-in for the map renderer (no tiles): holds level g, centre j and size l x m; it is also its own
// projection and span. A pixel is 2^(o-level) map units; geo and map points share units.
public class b extends View {
	static final int n = 3, o = 20;
	final int l, m;
	int g = n;
	ac j = new ac(0, 0), k;

	b(Context c, int w, int h) {
		super(c);
		l = w;
		m = h;
	}

	b s() { return this; }
	/**
	 * Clamps a level into n..o: 25 gives 20, 1 gives 3, and 12 stays 12.
	 */
	int a(int v) { return Math.max(n, Math.min(o, v)); }
	int a() { return l; }
	int b() { return m; }

	ac a(int x, int y) {
		// Subtraction binds tighter than the shift, so this is 1 << (o - g), which is 1024 units
		// at level 10. On a 400 x 300 view at level 10, pixel (300, 150) is 100 pixels right of
		// the middle, so the result is the centre plus (102400, 0).
		long u = 1L << o - g;
		return new ac(j.c() + (x - l / 2) * u, j.d() + (y - m / 2) * u);
	}

	ac a(Point p) { return a(p.x, p.y); }
	/**
	 * Both directions return identity copies.
	 */
	ac a(ac p) { return p.g(); }
	ac b(ac p) { return p.g(); }

	void a(PointF p, PointF q, int level) {
		// Moves the centre by the pointer delta q minus p at the given level. Each delta is cut to
		// whole pixels before scaling, so a 2.7-pixel move at level 10 adds 2048 units.
		long u = 1L << o - level;
		j = new ac(j.c() + (long) (q.x - p.x) * u, j.d() + (long) (q.y - p.y) * u);
	}
}

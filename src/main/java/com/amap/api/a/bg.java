/*
 * Ties one map view to the state and delegate methods the package calls. Level and range queries
 * read b's fields and constants, setters write straight through to them, and f receives the view's
 * key events. Callers may replace the a_2 objects, as the tests do for d_2.
 */
package com.amap.api.a;

import android.os.RemoteException;

// Plain stand-in for the map renderer (no tiles): the host is also the map state (b_3) and the UI delegate (g).
public class bg {
	final b a, h;
	final bg b_3 = this, g = this;
	a_2 c_3 = new a_2(), d_2 = new a_2();
	final av f;
	private final x i = new x();

	bg(b v) {
		// The field initializers have already run here, and a and h are set before av is handed
		// this host, so the host it receives already holds its view.
		a = h = v;
		f = new av(this);
		v.setOnKeyListener(f);
	}

	b g() { return h; }
	void a(ac p) { h.j = p; }
	/**
	 * Sets the level exactly as given, with no clamping to b()..a().
	 */
	void a(int l) { h.g = l; }
	int a() { return b.o; }
	int b() { return b.n; }
	int e() { return h.g; }
	int c() { return h.l; }
	int d() { return h.m; }
	/**
	 * Both flags are ignored; the call only asks the view to redraw.
	 */
	void a(boolean p, boolean q) { h.invalidate(); }
	x q() { return i; }
	void K() throws RemoteException {}

	// c_3.a: a move runs; d_2.a(): a zoom has finished.
	static class a_2 {
		boolean a;
		void a() {}
	}
}

/*
 * Both calls arrive on the main looper thread, because ca posts its steps there.
 */
package com.amap.api.a;

// Listener of a ca move: a(point) at each step, b() at the end.
interface cb {
	void a(ac p);
	void b();
}

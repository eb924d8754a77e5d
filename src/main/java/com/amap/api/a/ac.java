/*
 * An immutable pair of long map coordinates: c() gives x, d() gives y, and g() returns an equal
 * new pair.
 */
package com.amap.api.a;

public class ac {
	private final long a, b;

	ac(long x, long y) {
		a = x;
		b = y;
	}

	long c() { return a; }
	long d() { return b; }
	ac g() { return new ac(a, b); }
}

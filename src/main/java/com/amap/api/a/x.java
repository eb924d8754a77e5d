/*
 * Fixed answers: k is static, so one setting covers every map, and a() always returns true.
 */
package com.amap.api.a;

// Settings: k lets the D-pad pan move the map; an instance (bg.q()) says the zoom controls are enabled.
public class x {
	static boolean k = true;
	boolean a() { return true; }
}

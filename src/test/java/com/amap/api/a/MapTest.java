/*
 * Drives the map view, its host and host.f on the Robolectric main looper, and checks the centre
 * and level each call leaves in the view. Expected numbers follow b's rule of 2^(20 - level) units
 * per pixel. idle() advances the looper clock so posted steps and animations run.
 */
package com.amap.api.a;

import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	Context ctx = RuntimeEnvironment.getApplication();
	b v = new b(ctx, 400, 300);
	bg h = new bg(v);
	av m = h.f;
	int n;

	@Before
	public void setUp() {
		// Each test starts at level 10, where one pixel is 1024 units.
		v.g = 10;
		// Replaced so that every call of d_2.a() counts into n.
		h.d_2 = new bg.a_2() {
			void a() { n++; }
		};
	}

	void idle(int ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	void at(long x, long y) {
		assertEquals(x, v.j.c());
		assertEquals(y, v.j.d());
	}

	/**
	 * Goes through the view, which passes key events to host.f because bg sets it as the key
	 * listener.
	 */
	boolean key(int action, int code) { return v.dispatchKeyEvent(new KeyEvent(action, code)); }

	@Test
	public void dpadPans() {
		int[][] keys = {{KEYCODE_DPAD_LEFT, -1, 0}, {KEYCODE_DPAD_RIGHT, 1, 0}, {KEYCODE_DPAD_UP, 0, -1}, {KEYCODE_DPAD_DOWN, 0, 1}};
		for (int[] k : keys) {
			v.j = new ac(0, 0);
			shadowOf(v).clearWasInvalidated();
			assertTrue(key(ACTION_DOWN, k[0]));
			// 10240 units is 10 pixels at level 10. Each pressed direction must move the centre
			// that far and request a redraw.
			at(k[1] * 10240L, k[2] * 10240L);
			assertTrue(shadowOf(v).wasInvalidated());
		}
		assertFalse(key(ACTION_UP, KEYCODE_DPAD_LEFT));
		assertFalse(key(ACTION_DOWN, KEYCODE_A));
		// Key-up and unrelated keys are not handled, and the centre stays where the down press put
		// it.
		at(0, 10240);
	}

	@Test
	public void centreAndLevel() {
		m.a(new ac(5, 6));
		at(5, 6);
		assertEquals(12, m.c(12));
		assertEquals(12, v.g);
		// Expected levels follow the 3..20 range of b.n and b.o: 25 gives 20, and 1 gives 3.
		assertEquals(20, m.c(25));
		assertEquals(3, m.c(1));
		assertEquals(3, v.g);
	}

	@Test
	public void fitSpan() throws InterruptedException {
		m.a(1600, 100);
		assertEquals(7, v.g);
		m.a(40, 30);
		assertEquals(10, v.g);
		m.a(300, 200);
		assertEquals(10, v.g);
		m.a(40000, 300);
		assertEquals(3, v.g);
		v.g = 19;
		m.a(4, 3);
		assertEquals(20, v.g);
		// Zero-sized views must keep the span as given and return it unchanged.
		av z = new bg(new b(ctx, 0, 0)).f;
		z.a(7, 8);
		assertEquals(7, z.a());
		assertEquals(8, z.b());
		av y = new bg(new b(ctx, 0, 300)).f;
		// Runs on a daemon thread joined for up to 5 s, so a call that never returns fails the
		// assertion instead of hanging the run.
		Thread t = new Thread(() -> y.a(7, 8));
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse(t.isAlive());
		assertEquals(7, y.a());
	}

	@Test
	public void zoomSteps() {
		// n counts finished zooms: one in and two out make 3, and refused steps at either end of
		// the range add none.
		assertTrue(m.c());
		assertEquals(11, v.g);
		assertTrue(m.d());
		assertTrue(m.d());
		assertEquals(9, v.g);
		assertEquals(3, n);
		v.g = 20;
		assertFalse(m.c());
		assertFalse(m.b(0, 0));
		v.g = 3;
		assertFalse(m.d());
		assertEquals(3, n);
		v.g = 10;
		// Zooming in around pixel (300, 150) of the 400 x 300 view first moves the centre there:
		// 100 pixels right of the middle times 1024 gives (102400, 0).
		assertTrue(m.b(300, 150));
		at(102400, 0);
		assertEquals(10, v.g);
		assertEquals(3, n);
		// The level and the finish count change only once the main looper has run on.
		idle(1000);
		assertEquals(11, v.g);
		assertEquals(4, n);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void moveAndStop() throws Exception {
		// c_3.a is expected to be true while the move runs and false once it ends.
		m.a(new ac(1000, 2000), 300);
		assertTrue(h.c_3.a);
		idle(250);
		at(500, 1000);
		assertTrue(h.c_3.a);
		idle(250);
		at(1000, 2000);
		assertFalse(h.c_3.a);
		// Looks up field e and its field b by name, so renaming either one breaks this test. b
		// holds a list of animations.
		Field f = av.class.getDeclaredField("e");
		f.setAccessible(true);
		Object e = f.get(m);
		f = e.getClass().getDeclaredField("b");
		f.setAccessible(true);
		List<Animation> q = (List<Animation>) f.get(e);
		q.add(new AlphaAnimation(1, 0));
		m.a(new ac(0, 0), 500);
		idle(100);
		// (800, 1600) is one fifth of the way from (1000, 2000) to the origin, which is the point
		// 100 of 500 ms in. After m.a(true) the centre is expected to stay there and the list to
		// be empty.
		m.a(true);
		idle(1000);
		at(800, 1600);
		assertTrue(q.isEmpty());
	}
}

/*
 * Moves the map held by c. D-pad keys pan by 10 pixels, zoom methods step the level by u around a
 * point or fit a pixel span, and the center changes either at once or through a timed move. Zooms
 * go through inner class b, which reuses one ci and starts queued animations as each one ends.
 * Timed moves go through a_2, which sets c.c_3.a while a move runs and clears it on completion.
 */
package com.amap.api.a;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;

import java.util.LinkedList;

/**
 * 地图滚屏控制工具
 *
 */
public final class av implements View.OnKeyListener {

	/**
	 * 内部类：地图动画队列，可接受多个动画
	 *
	 */
	class b implements Animation.AnimationListener {

		private LinkedList<Animation> b;
		/**
		 * True from the start of a zoom until an animation ends with the queue empty.
		 */
		private boolean c = false;
		/**
		 * Created on the first zoom and reused, so later zooms only update its i and j fields.
		 */
		private ci d = null;

		b() {
			b = new LinkedList<Animation>();

		}

		public void a() {
			b.clear();

		}

		public void a(int x, int y, int level, boolean zoomIn, boolean bAnimated) {
			if(!zoomIn){
				a(level, x, y, bAnimated); // 缩小
			}else{
				b(level, x, y, bAnimated); // 放大
			}
		}
		
		/**
		 * @param level 目标缩放级别
		 * @param x 目的点的像素坐标x
		 * @param y 目的点的像素坐标y
		 * @param bAnimated 是否有动画过渡标识
		 */
		private void a(int level, int x, int y, boolean bAnimated) {
			if (d == null) {
				d = new ci(av.this.c.b_3.g(), this); //创建动画
			}
			d.j = bAnimated;
			d.i = level;
			d.a(level, false, x, y);
			c = true;

		}
		
		private void b(int level, int x, int y, boolean bAnimated) {
			if (d == null) {
				d = new ci(av.this.c.b_3.g(), this); //创建动画
			}
			d.i = level;
			d.j = bAnimated;
			// Before an animated zoom-in, the screen point x,y is converted through s().a and
			// stored in c.h.j. This happens before d.a starts the animation.
			if (d.j) {
				Point point = new Point(x, y);
				ac geoPoint = av.this.c.b_3.g().s().a(x, y);
				av.this.c.h.j = av.this.c.h.a(geoPoint);
				av.this.c.h.a(point);
			}
			
			d.a(level,true, x, y);
			c = true;
		};

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			com.amap.api.a.b mapView = av.this.c.b_3.g();
			// 如果动画队列为空，则结束所有动画
			if (b.size() == 0) {
				c = false;
				av.this.c.d_2.a();
			} else {
				mapView.startAnimation(b.remove());
			}
		}

	}

	/**
	 * 偏移量X
	 */
    private int a = 0;
    /**
     * 偏移量Y
     */
    private int b = 0;
	/**
	 * 所属地图对象
	 */
	private bg c;
	/**
	 * 是否跳过滚屏
	 */
	private boolean d;
    /**
     * 缩放动画
     */
	private b e;
	/**
	 * 点的动画
	 */
	private a_2 f;

	av(bg mapHost) {
		this.c = mapHost;
		this.d = false;
		this.e = new b();
		this.f = new a_2();

	}
	
	/**
	 * 获取微调的偏移量X
	 * @return 偏移量
	 */
	public int a(){
		return a;
	}
	
	public int b(){
		return b;
	}
	
	public void a(int offsetX){
		a = offsetX;
	}
	
	public void b(int offsetY){
		b = offsetY;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		boolean handled = false;

		// Only ACTION_DOWN is handled, and within it only the four D-pad keys return true.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			handled = true;

			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				c(-10, 0);
				break;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT: {

				c(10, 0);
				break;
			}
			case KeyEvent.KEYCODE_DPAD_UP: {

				c(0, -10);
				break;
			}
			case KeyEvent.KEYCODE_DPAD_DOWN: {

				c(0, 10);
				break;
			}
			default: {
				handled = false;
				break;
			}
			}

		}

		return handled;
	}

	public void a(ac newCenter) {
		c.b_3.a(newCenter);
		return;
	}

	public int c(int level) {
		level = c.b_3.g().a(level);
		c.b_3.a(level);
		try {
			// c.g.K() runs after the change when c.g.q().a() is true; a RemoteException is printed
			// and the level is still returned.
			if(c.g.q().a()){
				c.g.K();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return level;
	}

	/**
	 * Chooses a level so that a pixel span fits. Non-positive input is ignored. When either span
	 * is 0, the values are only stored as offsets.
	 */
	public void a(int pixelsX, int pixelsY) {
		if (pixelsX > 0 && pixelsY > 0) {
			final int minLevel = c.b_3.b();
			final int maxLevel = c.b_3.a();
			int currentLevel = c.b_3.e();
			final int spanY = c.a.b();
			final int spanX = c.a.a();

			if (spanY == 0 || spanX == 0) {
				a = pixelsX;
				b = pixelsY;
				return;
			}

			// Example: pixels 1000x500 over spans 400x400 give ratio 2.5, and a(2.5) = 2 levels
			// lower, clamped at minLevel. A ratio of 0.3 gives a(3.33) = 2, so one level higher,
			// clamped at maxLevel. Ratios from 0.5 to 1 keep the level.
			final float xRatio = (float) pixelsX / spanX;
			final float yRatio = (float) pixelsY / spanY;
			float ratio = Math.max(xRatio, yRatio);
			if (ratio > 1) {
				int deltaDepth = a(ratio);
				currentLevel = currentLevel - deltaDepth;
				if (currentLevel < minLevel) {
					currentLevel = minLevel;
				}
			} else if (ratio < 0.5) {
				int deltaDepth = a(1 / ratio);
				currentLevel = currentLevel + deltaDepth - 1;
				if (currentLevel >= maxLevel) {
					currentLevel = maxLevel;
				}
			}
			// minLevel <= zoomLevel <= maxLevel
			c(currentLevel);
		}
	}

	/**
	 * 二的对数向上取整
	 */
	private int a(float x) {
		int r = 0;
		int y = 1;
		// y doubles until it exceeds x: x = 3 gives 2, and x = 4 gives 3.
		while (!(y > x)) {
			y *= 2;
			r++;
		}
		return r;
	}
	 
	public boolean c() {
		return d(1);
	}

	boolean d(int u) {
		int x = c.b_3.c() / 2;
		int y = c.b_3.d() / 2;
		return a(x, y, true, false, u);
	}

	 
	boolean e(int u) {

		int x = c.b_3.c() / 2;
		int y = c.b_3.d() / 2;
		return a(x, y, false, false, u);
	}
	
	/**
	 * 缩小视图
	 * @return 成功或失败
	 */
	public boolean d() {
		return e(1);
	}

	/**
	 *放大单步
	 *x,y 放大中心
	 * @return 成功或失败
	 */
	public boolean b(int x, int y) {
		return a(x, y, true, true);

	}

	/**
	 * 改变地图中心
	 * @param dest 目标点
	 * @param timeMS 移动过程耗时
	 */
	public void a(ac dest, int timeMS) {
		f.a(dest, null, null, timeMS);
		return;
	}

	/**
	 * 终止动画
	 * danimation 无用
	 */
	public void a(boolean danimation) {
		e.a();
		f.a();
	}

	public void c(int dx, int dy) {

		// Flag d makes one call do nothing and then resets.
		if (d) {
			d = false;
		} else {
			if (dx != 0 || dy != 0) {		
				if(x.k){
					PointF p1 = new PointF(0f, 0f);
					PointF p2 = new PointF(dx, dy);
					c.h.a(p1, p2, c.b_3.e());
				}

				c.b_3.a(false,false);
			}

		}
	}

	public void a(int xNew, int yNew, int zoomLevel, boolean zoomIn,boolean bAnimated) {
		e.a(xNew, yNew, zoomLevel, zoomIn,bAnimated);
	}

	private boolean a(int xNew, int yNew, boolean zoomIn, boolean bGesture, int u) {
		// Example: at level 10 with u = 1, zooming in gives 11; if c.b_3.g().a returns 10, changed
		// is false and no zoom starts, though c.g.K() may still run.
		int newZoom = zoomIn ? c.b_3.e() + u : c.b_3.e() - u;
		newZoom = c.b_3.g().a(newZoom);

		boolean changed = newZoom != c.b_3.e();
		if (changed) {
			// bGesture becomes bAnimated in b; among the stepping methods only b(x, y) passes
			// true.
			a(xNew, yNew, newZoom, zoomIn,bGesture);
		}
		try {
			if(c.g.q().a()){
				c.g.K();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return changed;
	}
	
	/**
	 * 以指定点为中心缩放一级
	 */
	private boolean a(int x, int y, boolean zoomIn, boolean bGesture) {

		return a(x, y, zoomIn, bGesture, 1);
	}

	class a_2 implements cb {

		private ca b = null;
		private Message c = null;
		private Runnable d = null;

		public void a(ac to, Message what, Runnable onCompleted,
				int timeMS) {
			// Starting a move calls a() on the previous ca before replacing it.
			av.this.c.c_3.a = true;
			av.this.c.h.k = to.g();
			a();

			b = a(to, timeMS);
			c = what;
			d = onCompleted;
			b.c();
		}

		private ca a(ac to, int timeMS) {
			int duration = timeMS;
			// The ca length is at least 500 ms, while the raw timeMS is passed too; the start is
			// c.h.j.
			if (duration < 500)
				duration = 500;
			return new ca(duration, 10, av.this.c.h.j, to, timeMS, this);
		}

		private void c() {
			b = null;
			c = null;
			d = null;
		}

		public void a() {
			if (b != null)
				b.d();
		}

		public void a(ac center) {
			if (center != null) {
				// A center whose d() or c() equals Long.MIN_VALUE goes through c.h.b first; a null
				// center is ignored.
				if (center.d() == Long.MIN_VALUE
						|| center.c() == Long.MIN_VALUE) {

					ac latLng = av.this.c.h.b(center);
					av.this.a(latLng);
				} else {
					av.this.a(center);
				}
			}

			return;
		}

		public void b() {
			// On completion the stored message is sent, the callback runs, the fields are cleared
			// and c.c_3.a resets; a(ac, int) passes neither a message nor a callback.
			if(c != null){
				c.getTarget().sendMessage(c);
				
			}
			
			if(d != null){
				d.run();	
			}	
			c();
			
			if(av.this.c.c_3 != null){
				av.this.c.c_3.a = false;
			}
			return;
		}
	}

}

// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu): one view holding the menu
// (behind, on the left) and the content (above). showMenu shows the menu and moves the content
// right so that behindOffset of it stays in sight; showContent hides the menu again.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;

	private final FrameLayout behind;
	private final FrameLayout above;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadow;
	private float downX;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(GONE);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	// 只有左侧菜单
	public void setMode(int mode) {
	}

	// 只有 TOUCHMODE_MARGIN: 从左边缘向右滑打开菜单 (见 onInterceptTouchEvent)
	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getDrawable(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
		behind.requestLayout();
	}

	// 渐变只在滑动过程中可见; 这里菜单直接打开, 完全打开时没有渐变
	public void setFadeDegree(float degree) {
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == VISIBLE;
	}

	/**
	 * Opens in one step with no slide animation, unlike the library, whose showMenu animates the
	 * slide. showContent below likewise closes at once.
	 */
	public void showMenu() {
		behind.setVisibility(VISIBLE);
		above.setTranslationX(Math.max(0, getWidth() - behindOffset));
		invalidate();
	}

	public void showContent() {
		behind.setVisibility(GONE);
		above.setTranslationX(0);
		invalidate();
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	// 菜单打开时点内容区关闭菜单; 菜单关闭时从左边缘向右滑打开菜单
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			dragging = isMenuShowing() && downX >= above.getTranslationX();
		} else if (action == MotionEvent.ACTION_MOVE && !isMenuShowing() && downX <= margin()
				&& ev.getX() - downX > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		onInterceptTouchEvent(ev);
		if (dragging && ev.getActionMasked() == MotionEvent.ACTION_UP) {
			dragging = false;
			toggle();
			return true;
		}
		return dragging || ev.getActionMasked() == MotionEvent.ACTION_DOWN && downX <= margin();
	}

	private float margin() {
		return 48 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null && isMenuShowing()) {
			int x = (int) above.getTranslationX();
			shadow.setBounds(x - shadowWidth, 0, x, getHeight());
			shadow.draw(canvas);
		}
	}
}

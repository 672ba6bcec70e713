// Stand-in for the SlidingMenu library, which no package registry serves: the content with a left
// menu and a right (secondary) menu over it, shown or hidden without animation. With the full-screen
// touch mode a horizontal swipe opens the menu on the side it comes from, or closes the one showing.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mMenu;
	private View mSecondaryMenu;
	private int mTouchModeAbove;
	private float mDownX;
	private float mDownY;
	private boolean mSwiped;

	public SlidingMenu(Context context) {
		super(context);
	}

	private View add(int layoutResID, int visibility) {
		View view = LayoutInflater.from(getContext()).inflate(layoutResID, this, false);
		view.setVisibility(visibility);
		addView(view);
		return view;
	}

	public void setContent(int layoutResID) {
		add(layoutResID, VISIBLE);
	}

	public void setMenu(int layoutResID) {
		mMenu = add(layoutResID, GONE);
	}

	public void setSecondaryMenu(int layoutResID) {
		mSecondaryMenu = add(layoutResID, GONE);
	}

	private static boolean showing(View menu) {
		return menu != null && menu.getVisibility() == VISIBLE;
	}

	public boolean isMenuShowing() {
		return showing(mMenu) || showing(mSecondaryMenu);
	}

	/** Takes a horizontal swipe from the views below, and opens or closes a menu at once. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipe(ev);
	}

	/** Goes on with a swipe taken above, or one that began where no view below takes touches. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		swipe(ev);
		return mTouchModeAbove == TOUCHMODE_FULLSCREEN;
	}

	private boolean swipe(MotionEvent ev) {
		if (mTouchModeAbove != TOUCHMODE_FULLSCREEN)
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiped = false;
			return false;
		}
		if (mSwiped)
			return true;
		float dx = ev.getX() - mDownX;
		if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || Math.abs(dx) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()
				|| Math.abs(dx) <= Math.abs(ev.getY() - mDownY))
			return false;
		if (isMenuShowing()) {
			if (dx > 0 ? showing(mSecondaryMenu) : showing(mMenu))
				showContent();
		} else {
			View menu = dx > 0 ? mMenu : mSecondaryMenu;
			if (menu != null)
				menu.setVisibility(VISIBLE);
		}
		return mSwiped = true;
	}

	public void toggle() {
		if (isMenuShowing())
			showContent();
		else if (mMenu != null)
			mMenu.setVisibility(VISIBLE);
	}

	public void showContent() {
		if (mMenu != null)
			mMenu.setVisibility(GONE);
		if (mSecondaryMenu != null)
			mSecondaryMenu.setVisibility(GONE);
	}

	// The mode and the look below have no effect here: a side shows its menu when it has one, and
	// nothing is drawn beside the menus.
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setSecondaryShadowDrawable(int resId) {
	}

	public void setBehindOffsetRes(int resId) {
	}

	public void setFadeDegree(float degree) {
	}
}

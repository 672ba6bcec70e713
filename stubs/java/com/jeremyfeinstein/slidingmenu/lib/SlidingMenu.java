// Stand-in for the SlidingMenu library, which no package registry serves: the content with a left
// menu and a right (secondary) menu over it, shown or hidden without animation or touch handling.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mMenu;
	private View mSecondaryMenu;
	private int mMode;
	private int mTouchModeAbove;
	private int mShadowWidthRes;
	private int mBehindOffsetRes;
	private float mFadeDegree;
	private int mShadowDrawableRes;
	private int mSecondaryShadowDrawableRes;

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

	public boolean isMenuShowing() {
		return mMenu != null && mMenu.getVisibility() == VISIBLE;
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

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidthRes = resId;
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawableRes = resId;
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadowDrawableRes = resId;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffsetRes = resId;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}
}

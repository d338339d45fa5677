// Stand-in for the com.yarolegovich.slidingrootnav library (not served by Maven Central): collects
// the drawer settings MainActivity gives and puts a SlidingRootNav around the activity's content.
package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class SlidingRootNavBuilder {
	private Activity mActivity;
	private View mMenuView;
	private boolean mContentClickable = true;
	private int mDragDistance = 180;
	private float mRootScale = 1f;
	private int mRootYTranslation;

	public SlidingRootNavBuilder(Activity activity) {
		mActivity = activity;
	}

	public SlidingRootNavBuilder withMenuView(View view) {
		mMenuView = view;
		return this;
	}

	public SlidingRootNavBuilder withContentClickableWhenMenuOpened(boolean clickable) {
		mContentClickable = clickable;
		return this;
	}

	/** How far (dp) the content moves aside when the menu is open. */
	public SlidingRootNavBuilder withDragDistance(int dp) {
		mDragDistance = dp;
		return this;
	}

	/** Scale of the content when the menu is fully open (1 = unscaled). */
	public SlidingRootNavBuilder withRootViewScale(float scale) {
		mRootScale = scale;
		return this;
	}

	/** Downward shift (dp) of the content when the menu is fully open. */
	public SlidingRootNavBuilder withRootViewYTranslation(int dp) {
		mRootYTranslation = dp;
		return this;
	}

	public SlidingRootNav inject() {
		float density = mActivity.getResources().getDisplayMetrics().density;
		SlidingRootNav nav = new SlidingRootNav(mActivity, mMenuView, mContentClickable,
				mDragDistance * density, mRootScale, mRootYTranslation * density);
		nav.wrap((ViewGroup) mActivity.findViewById(android.R.id.content));
		return nav;
	}
}

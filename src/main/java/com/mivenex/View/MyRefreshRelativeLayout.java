package com.mivenex.View;

import android.content.Context;

/**
 * The content layout of a pull-to-refresh page. It does not scroll, so it is always at its top
 * (can be pulled down) and never needs loading more.
 */
public class MyRefreshRelativeLayout extends MyRelativeLayout implements PullToRefreshLayout.Pullable {

	public MyRefreshRelativeLayout(Context context) {
		super(context);
	}

	@Override
	public boolean canPullDown() {
		return true;
	}

	@Override
	public boolean canPullUp() {
		return false;
	}
}

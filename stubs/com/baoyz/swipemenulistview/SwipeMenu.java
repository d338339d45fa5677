// Stand-in for the com.baoyz.swipemenulistview library (not served by Maven Central): the items of
// one list row's menu.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
	private int mViewType;
	private List<SwipeMenuItem> mItems = new ArrayList<>();

	SwipeMenu(int viewType) {
		mViewType = viewType;
	}

	/** The adapter's view type of the row the menu belongs to. */
	public int getViewType() {
		return mViewType;
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}

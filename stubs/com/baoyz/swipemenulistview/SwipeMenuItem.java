// Stand-in for the com.baoyz.swipemenulistview library (not served by Maven Central): one button of
// a list row's menu.
package com.baoyz.swipemenulistview;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
	private String mTitle = "";
	private int mTitleColor = Color.WHITE;
	private Drawable mBackground;
	private int mWidth;

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getTitleColor() {
		return mTitleColor;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	public Drawable getBackground() {
		return mBackground;
	}

	/** Width in px. */
	public void setWidth(int width) {
		mWidth = width;
	}

	public int getWidth() {
		return mWidth;
	}
}

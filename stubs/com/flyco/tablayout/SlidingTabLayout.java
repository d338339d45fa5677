// Stand-in for the com.flyco.tablayout library (not served by Maven Central): a scrollable strip of
// tabs titled from a ViewPager's adapter (getPageTitle), with a line under the current one. A tap
// on a tab moves the pager there; the strip follows the pager's selected page.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Layout attributes are ignored, so tab colours and the black indicator are fixed, unlike the
 * library, which reads its tl_ attributes.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private LinearLayout mStrip;
	private ViewPager mPager;
	private int mCurrent;
	private Paint mIndicator = new Paint();

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		mStrip = new LinearLayout(context);
		addView(mStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		mIndicator.setColor(Color.BLACK);
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		mStrip.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(pad, 0, pad, 0);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			mStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		// Only onPageSelected is followed, so the indicator jumps to the new tab, whereas the
		// library also follows onPageScrolled and slides it during a swipe.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		mCurrent = position;
		for (int i = 0; i < mStrip.getChildCount(); i++)
			((TextView) mStrip.getChildAt(i)).setTextColor(i == position ? Color.BLACK : Color.GRAY);
		View tab = mStrip.getChildAt(position);
		if (tab != null)
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View tab = mStrip.getChildAt(mCurrent);
		if (tab != null) {
			float h = 2 * getResources().getDisplayMetrics().density;
			canvas.drawRect(tab.getLeft(), getHeight() - h, tab.getRight(), getHeight(), mIndicator);
		}
	}
}

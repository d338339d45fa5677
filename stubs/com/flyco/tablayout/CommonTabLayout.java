// Stand-in for the com.flyco.tablayout library (not served by Maven Central): a strip of equally
// wide tabs (title, icon when given) with a line under the current one; a tap makes the tab
// current and tells the OnTabSelectListener.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

/**
 * Layout attributes reach LinearLayout only, so tab text colours and the black indicator are fixed
 * here, unlike the library, which reads its own tl_ attributes for them.
 */
public class CommonTabLayout extends LinearLayout {
	private ArrayList<CustomTabEntity> mTabs = new ArrayList<>();
	private OnTabSelectListener mListener;
	private int mCurrent;
	private Paint mIndicator = new Paint();

	public CommonTabLayout(Context context) {
		this(context, null);
	}

	public CommonTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mIndicator.setColor(Color.BLACK);
	}

	/**
	 * An empty or null list is not checked here, while the library throws IllegalStateException
	 * for either.
	 */
	public void setTabData(ArrayList<CustomTabEntity> tabs) {
		mTabs = tabs;
		removeAllViews();
		for (int i = 0; i < tabs.size(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(tabs.get(i).getTabTitle());
			tab.setGravity(Gravity.CENTER);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position == mCurrent) {
						if (mListener != null)
							mListener.onTabReselect(position);
						return;
					}
					setCurrentTab(position);
					if (mListener != null)
						mListener.onTabSelect(position);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		if (mCurrent >= tabs.size())
			mCurrent = 0;
		setCurrentTab(mCurrent);
	}

	public void setOnTabSelectListener(OnTabSelectListener listener) {
		mListener = listener;
	}

	/** Makes a tab current without telling the listener. */
	public void setCurrentTab(int position) {
		mCurrent = position;
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			CustomTabEntity entity = mTabs.get(i);
			tab.setTextColor(i == position ? Color.BLACK : Color.GRAY);
			tab.setCompoundDrawablesWithIntrinsicBounds(0,
					i == position ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon(), 0, 0);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View tab = getChildAt(mCurrent);
		if (tab != null) {
			float h = 2 * getResources().getDisplayMetrics().density;
			canvas.drawRect(tab.getLeft(), getHeight() - h, tab.getRight(), getHeight(), mIndicator);
		}
	}
}

// Stand-in for the com.baoyz.swipemenulistview library (not served by Maven Central): a ListView
// whose rows, once a SwipeMenuCreator is set, carry a menu at their right end. Swiping a row to the
// left shows its menu, swiping right or tapping elsewhere hides it; a menu item's click reaches the
// OnMenuItemClickListener with the row position and the item index. Without a creator it is a
// plain ListView.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		/** Returns true to keep the menu shown, false to hide it. */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mMenuListener;
	private ListAdapter mAdapter;
	private int mOpenPosition = INVALID_POSITION;
	private int mOpenWidth;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;

	public SwipeMenuListView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mMenuCreator = creator;
		if (mAdapter != null)
			setAdapter(mAdapter);
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mMenuListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		mOpenPosition = INVALID_POSITION;
		super.setAdapter(mMenuCreator != null && adapter != null ? new MenuAdapter(adapter) : adapter);
	}

	public void openMenu(int position) {
		closeMenu();
		Row row = rowAt(position);
		if (row == null)
			return;
		mOpenPosition = position;
		mOpenWidth = row.menuWidth;
		row.show(true);
	}

	public void closeMenu() {
		Row row = rowAt(mOpenPosition);
		if (row != null)
			row.show(false);
		mOpenPosition = INVALID_POSITION;
	}

	private Row rowAt(int position) {
		if (position == INVALID_POSITION)
			return null;
		View v = getChildAt(position - getFirstVisiblePosition());
		return v instanceof Row ? (Row) v : null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mMenuCreator != null && swipe(ev))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mMenuCreator != null && swipe(ev))
			return true;
		return super.onTouchEvent(ev);
	}

	/** Follows a gesture; true while it is a horizontal swipe, which takes it from the list. */
	private boolean swipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mSwiping = false;
				// A touch outside the shown menu hides it.
				if (mOpenPosition != INVALID_POSITION
						&& (pointToPosition((int) mDownX, (int) mDownY) != mOpenPosition
						|| mDownX < getWidth() - mOpenWidth))
					closeMenu();
				return false;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - mDownX;
				if (!mSwiping && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
					mSwiping = true;
					// The list drops its own press or scroll for this gesture.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				return mSwiping;
			case MotionEvent.ACTION_UP:
				if (!mSwiping)
					return false;
				mSwiping = false;
				if (ev.getX() < mDownX)
					openMenu(pointToPosition((int) mDownX, (int) mDownY));
				else
					closeMenu();
				return true;
			case MotionEvent.ACTION_CANCEL:
				mSwiping = false;
				break;
		}
		return mSwiping;
	}

	/** A row: the adapter's view with the menu behind its right end. */
	private static class Row extends FrameLayout {
		View content;
		LinearLayout menu;
		int menuWidth;

		Row(Context context) {
			super(context);
			menu = new LinearLayout(context);
			addView(menu, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT, Gravity.END));
		}

		void show(boolean open) {
			menu.setVisibility(open ? VISIBLE : GONE);
			content.setTranslationX(open ? -menuWidth : 0);
		}
	}

	/** Wraps the caller's adapter; each row gets the menu the creator makes for it. */
	private class MenuAdapter extends BaseAdapter {
		private ListAdapter mInner;

		MenuAdapter(ListAdapter inner) {
			mInner = inner;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
			View content = mInner.getView(position, row.content, parent);
			if (content != row.content) {
				if (row.content != null)
					row.removeView(row.content);
				ViewGroup.LayoutParams clp = content.getLayoutParams();
				row.addView(content, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						clp != null ? clp.height : LayoutParams.WRAP_CONTENT));
				row.content = content;
			}

			final SwipeMenu menu = new SwipeMenu();
			mMenuCreator.create(menu);
			row.menu.removeAllViews();
			row.menuWidth = 0;
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				TextView tv = new TextView(getContext());
				tv.setText(item.getTitle());
				tv.setTextColor(item.getTitleColor());
				tv.setBackground(item.getBackground());
				tv.setGravity(Gravity.CENTER);
				final int index = i;
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mMenuListener == null || !mMenuListener.onMenuItemClick(position, menu, index))
							closeMenu();
					}
				});
				row.menu.addView(tv, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
				row.menuWidth += item.getWidth();
			}
			row.show(position == mOpenPosition);
			return row;
		}

		@Override
		public int getCount() {
			return mInner.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mInner.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mInner.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mInner.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return mInner.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return mInner.getItemViewType(position);
		}

		@Override
		public boolean isEnabled(int position) {
			return mInner.isEnabled(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mInner.areAllItemsEnabled();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mInner.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mInner.unregisterDataSetObserver(observer);
		}
	}
}

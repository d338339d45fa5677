package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;

/**
 * Host of one tab page. Once setActivite has run (tab bar "slider" 1), a horizontal swipe across
 * it moves to the neighbouring tab: left to right is MainActivity.onFling(1) (previous), right to
 * left onFling(2) (next). A swipe is at least 50 dp and more horizontal than vertical; the
 * children keep their touches.
 */
public class TabRelativeLayout extends RelativeLayout {
	private MainActivity _activity;
	private float _x, _y;

	public TabRelativeLayout(Context context) {
		super(context);
	}

	public TabRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivite(MainActivity a) {
		_activity = a;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (_activity != null) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				_x = ev.getX();
				_y = ev.getY();
			} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				float dx = ev.getX() - _x;
				if (Math.abs(dx) > 50 * getResources().getDisplayMetrics().density
						&& Math.abs(dx) > Math.abs(ev.getY() - _y)) {
					// The children see the swipe end as a cancel, not a tap.
					MotionEvent c = MotionEvent.obtain(ev);
					c.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(c);
					c.recycle();
					_activity.onFling(dx > 0 ? 1 : 2);
					return true;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Takes a gesture no child took, so the swipe is seen to its end.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return _activity != null || super.onTouchEvent(ev);
	}
}

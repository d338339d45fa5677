package com.mivenex.View;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.mivenex.Controller.ConfigController;
import com.mivenex.core.R;

/**
 * A page with pull to refresh. Dragging down while pullableView can be pulled moves it down
 * (by half the drag), showing refreshView behind it; released past the head's height (60 dp when
 * the head has none), it stays open in the refreshing state and onRefresh runs until
 * refreshFinish, with the head's refresh_progress shown. Pulling up works the same with onLoadMore
 * and loadmoreFinish. Touches that are no vertical pull reach the children unchanged.
 */
public class PullToRefreshLayout extends ConfigController {
	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout p);

		void onLoadMore(PullToRefreshLayout p);
	}

	/**
	 * Implemented by a pullable view to say when it is at its top or bottom end.
	 */
	public interface Pullable {
		boolean canPullDown();

		boolean canPullUp();
	}

	public View refreshView;
	public View pullableView;
	private OnRefreshListener _listener;
	// 0 idle, 1 refreshing, 2 loading more.
	private int _state = 0;
	private boolean _drag = false;
	private int _dir;
	private float _y;
	private final int _slop;

	public PullToRefreshLayout(Context context) {
		super(context);
		_slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		_listener = l;
	}

	private boolean canPull(int dir) {
		if (!(pullableView instanceof Pullable)) return false;
		return dir > 0 ? ((Pullable) pullableView).canPullDown() : ((Pullable) pullableView).canPullUp();
	}

	private float headHeight() {
		if (refreshView != null && refreshView.getHeight() > 0) return refreshView.getHeight();
		return 60 * getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_y = ev.getY();
				_drag = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - _y;
				if (!_drag && _state == 0 && Math.abs(dy) > _slop && canPull(dy > 0 ? 1 : -1)) {
					_drag = true;
					_dir = dy > 0 ? 1 : -1;
					// The children lose the gesture once it is a pull.
					MotionEvent c = MotionEvent.obtain(ev);
					c.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(c);
					c.recycle();
				}
				if (_drag) {
					pullableView.setTranslationY(_dir * Math.max(0, _dir * dy) / 2);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (_drag) {
					_drag = false;
					release();
					return true;
				}
				break;
		}
		super.dispatchTouchEvent(ev);
		return true;
	}

	private void release() {
		float head = headHeight();
		if (Math.abs(pullableView.getTranslationY()) < head) {
			back();
			return;
		}
		pullableView.setTranslationY(_dir * head);
		_state = _dir > 0 ? 1 : 2;
		progress(View.VISIBLE);
		if (_listener == null) return;
		if (_state == 1) _listener.onRefresh(this);
		else _listener.onLoadMore(this);
	}

	private void back() {
		_state = 0;
		progress(View.GONE);
		if (pullableView != null) pullableView.animate().translationY(0).setDuration(200);
	}

	private void progress(int visibility) {
		View p = refreshView == null ? null : refreshView.findViewById(R.id.refresh_progress);
		if (p != null) p.setVisibility(visibility);
	}

	/**
	 * Ends the refreshing state (result 0 is success) and closes the head.
	 */
	public void refreshFinish(int result) {
		if (_state == 1) back();
	}

	public void loadmoreFinish(int result) {
		if (_state == 2) back();
	}
}

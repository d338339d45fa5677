// Stand-in for the com.yarolegovich.slidingrootnav library (not served by Maven Central): a container
// put around the activity's content views. It holds the menu view under the content and shows
// the menu by moving the content aside by the drag distance; horizontal drags from the left edge
// (or anywhere while open) move it too, unless the menu is locked.
package com.yarolegovich.slidingrootnav;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingRootNav extends FrameLayout {
	private View mMenu;
	private FrameLayout mContent;
	private boolean mContentClickable;
	private float mDragDistance;
	private float mRootScale;
	private float mRootYTranslation;
	private boolean mLocked;
	private boolean mOpened;
	/** 0 = closed, 1 = open. */
	private float mProgress;
	private ValueAnimator mAnimator;
	private int mTouchSlop;
	private float mEdge;
	private float mDownX;
	private float mDownY;
	private float mDownProgress;
	private boolean mTracking;
	private boolean mDragging;

	SlidingRootNav(Context context, View menu, boolean contentClickable, float dragDistance,
			float rootScale, float rootYTranslation) {
		super(context);
		mMenu = menu;
		mContentClickable = contentClickable;
		mDragDistance = dragDistance;
		mRootScale = rootScale;
		mRootYTranslation = rootYTranslation;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mEdge = 24 * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Becomes the only child of the activity's content frame: the views the frame held move into
	 * a frame of their own above the menu. A later setContentView replaces it (and the menu).
	 */
	void wrap(ViewGroup frame) {
		mContent = new FrameLayout(getContext());
		while (frame.getChildCount() > 0) {
			View child = frame.getChildAt(0);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			frame.removeViewAt(0);
			mContent.addView(child, lp);
		}
		addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		frame.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		apply(0f);
	}

	public boolean isMenuOpened() {
		return mOpened;
	}

	public boolean isMenuClosed() {
		return !mOpened;
	}

	public void openMenu(boolean animated) {
		moveTo(true, animated);
	}

	public void closeMenu(boolean animated) {
		moveTo(false, animated);
	}

	/** A locked menu stays as it is under the user's touches; calls still open and close it. */
	public void setMenuLocked(boolean locked) {
		mLocked = locked;
	}

	private void moveTo(boolean open, boolean animated) {
		mOpened = open;
		if (mAnimator != null)
			mAnimator.cancel();
		float target = open ? 1f : 0f;
		if (!animated) {
			apply(target);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mProgress, target);
		mAnimator.setDuration(200);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				apply((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private void apply(float progress) {
		mProgress = progress;
		float scale = 1f - (1f - mRootScale) * progress;
		mContent.setTranslationX(mDragDistance * progress);
		mContent.setTranslationY(mRootYTranslation * progress);
		mContent.setScaleX(scale);
		mContent.setScaleY(scale);
		mMenu.setVisibility(progress > 0f ? VISIBLE : INVISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mDownProgress = mProgress;
				mDragging = false;
				mTracking = !mLocked && (mOpened || mDownX <= mEdge);
				// While open, a content that is not clickable gets no touches.
				return contentBlocked();
			case MotionEvent.ACTION_MOVE:
				return startDrag(ev);
		}
		return false;
	}

	private boolean contentBlocked() {
		return mOpened && !mContentClickable && mDownX >= mContent.getTranslationX();
	}

	private boolean startDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		if (!mDragging && mTracking && Math.abs(dx) > mTouchSlop
				&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
			mDragging = true;
			if (mAnimator != null)
				mAnimator.cancel();
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return mTracking || contentBlocked();
			case MotionEvent.ACTION_MOVE:
				if (startDrag(ev)) {
					float p = mDownProgress + (ev.getX() - mDownX) / mDragDistance;
					apply(Math.max(0f, Math.min(1f, p)));
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mDragging)
					moveTo(mProgress > 0.5f, true);
				else if (mOpened && !mLocked)
					moveTo(false, true); // a tap on the content closes the menu
				mDragging = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mDragging)
					moveTo(mOpened, true);
				mDragging = false;
				break;
		}
		return true;
	}
}

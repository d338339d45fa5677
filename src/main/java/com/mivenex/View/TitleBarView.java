package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;

/**
 * The page header: a left (back) button, the title, a right text and a right image button, from
 * the page config's "titlebar" node:
 * title (text or lang key), field (data field that replaces the title in refreshData, when set),
 * color (text colour), background.image / background.color,
 * left.image, left.action, right.label, right.image, right.image_sel, right.action.
 * In full screen the bar also spans the status bar, and its content sits below ConfigActivity._sttop.
 */
public class TitleBarView extends RelativeLayout {
	public TextView _left;
	public TextView _title;
	public TextView _rightText;
	public ImageView _right;
	private String _field = "";

	public TitleBarView(Context context) {
		super(context);
		init();
	}

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		_left = new TextView(getContext());
		_title = new TextView(getContext());
		_rightText = new TextView(getContext());
		_right = new ImageView(getContext());
		_left.setText("<");
		_left.setGravity(Gravity.CENTER);
		_title.setGravity(Gravity.CENTER);
		_title.setSingleLine(true);
		_rightText.setGravity(Gravity.CENTER);
		_left.setVisibility(View.GONE);
		_rightText.setVisibility(View.GONE);
		_right.setVisibility(View.GONE);
		addView(_title);
		addView(_left);
		addView(_rightText);
		addView(_right);
	}

	/**
	 * r is the bar without the status-bar inset: (0, 0, width, bar height).
	 */
	public void initView(Rect r) {
		int top = ScreenUtil.showFullScreen() ? ConfigActivity._sttop : 0;
		place(r.left, r.top + top, r.width(), r.height());
	}

	/**
	 * r is the whole bar after a resize: in full screen its bottom includes the status-bar inset.
	 */
	public void reinitView(Rect r) {
		int top = ScreenUtil.showFullScreen() ? ConfigActivity._sttop : 0;
		place(r.left, r.top + top, r.width(), r.height() - top);
	}

	// Square buttons at both ends, the title between them.
	private void place(int x, int y, int w, int h) {
		if (h < 0) h = 0;
		_left.setLayoutParams(params(x, y, h, h));
		_right.setLayoutParams(params(x + w - h, y, h, h));
		_rightText.setLayoutParams(params(x + w - 2 * h, y, 2 * h, h));
		_title.setLayoutParams(params(x + 2 * h, y, Math.max(0, w - 4 * h), h));
		float sp = DensityUtil.px2dip(getContext(), h) * 0.4f;
		_title.setTextSize(sp);
		_left.setTextSize(sp);
		_rightText.setTextSize(sp * 0.8f);
	}

	private static RelativeLayout.LayoutParams params(int x, int y, int w, int h) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.leftMargin = x;
		lp.topMargin = y;
		return lp;
	}

	/**
	 * Fills the bar from vcfg's "titlebar" node. Configured button actions run through
	 * CmdHelper.viewAction with the page's vid and trans as they are when tapped.
	 */
	public void setConfig(final ConfigController ctrl, TreeNode vcfg) {
		final TreeNode t = vcfg.node("titlebar");
		_field = t.get("field");
		_title.setText(Lang.get(t.get("title")));
		if (!t.get("color").isEmpty()) {
			int c = DensityUtil.getRgb(t.get("color"));
			_title.setTextColor(c);
			_left.setTextColor(c);
			_rightText.setTextColor(c);
		}
		if (!t.get("background.image").isEmpty()) {
			setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), t.get("background.image")));
		} else if (!t.get("background.color").isEmpty()) {
			setBackgroundColor(DensityUtil.getArgb(t.get("background.color")));
		}
		if (!t.get("left.image").isEmpty()) {
			_left.setText("");
			_left.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), t.get("left.image")));
			_left.setVisibility(View.VISIBLE);
		}
		if (t.has("left.action")) {
			setBtnLeftOnclickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CmdHelper.viewAction(ctrl._vid, t.node("left"), null, ctrl._trans);
				}
			});
		}
		if (!t.get("right.label").isEmpty()) {
			_rightText.setText(Lang.get(t.get("right.label")));
			_rightText.setVisibility(View.VISIBLE);
		}
		if (!t.get("right.image").isEmpty()) {
			setRightImage(t.get("right.image"), t.get("right.image_sel"));
		}
		if (t.has("right.action")) {
			setBtnRightOnclickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CmdHelper.viewAction(ctrl._vid, t.node("right"), null, ctrl._trans);
				}
			});
		}
	}

	/**
	 * With a "field" configured, a non-empty value of it in data becomes the title.
	 */
	public void refreshData(TreeNode data) {
		if (data == null || _field.isEmpty()) return;
		String v = data.get(_field);
		if (!v.isEmpty()) _title.setText(v);
	}

	/**
	 * Replaces the left button's handler and shows the button.
	 */
	public void setBtnLeftOnclickListener(View.OnClickListener l) {
		_left.setOnClickListener(l);
		_left.setVisibility(View.VISIBLE);
	}

	public void setBtnRightOnclickListener(View.OnClickListener l) {
		_right.setOnClickListener(l);
		_rightText.setOnClickListener(l);
	}

	public void setRightImage(String normal, String selected) {
		_right.setImageDrawable(pressDrawable(getContext(), normal, selected));
		_right.setVisibility(View.VISIBLE);
	}

	/**
	 * Visibilities (View.VISIBLE, GONE, ...) of the left button, the title, the right text and the
	 * right image button.
	 */
	public void setCommonTitle(int left, int title, int rightText, int right) {
		_left.setVisibility(left);
		_title.setVisibility(title);
		_rightText.setVisibility(rightText);
		_right.setVisibility(right);
	}

	/**
	 * The asset image normal, with selected shown while pressed (when given).
	 */
	public static Drawable pressDrawable(Context ctx, String normal, String selected) {
		StateListDrawable d = new StateListDrawable();
		if (!selected.isEmpty()) {
			Drawable s = AssetsUtil.getImageDrawableFromAssetsFile(ctx, selected);
			if (s != null) d.addState(new int[] { android.R.attr.state_pressed }, s);
		}
		Drawable n = AssetsUtil.getImageDrawableFromAssetsFile(ctx, normal);
		if (n != null) d.addState(new int[0], n);
		return d;
	}
}

package com.mivenex.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;

/**
 * A circle centred in its rect, styled from the widget node: style.color (fill, none when unset),
 * style.border.color and style.border.width (dp; no border when unset).
 */
public class CircleView extends View {
	private final Paint _fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _border = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float _cx, _cy, _r;

	public CircleView(Context context) {
		super(context);
	}

	/**
	 * r is the view's own size at origin 0,0.
	 */
	public void init(TreeNode node, Rect r) {
		_fill.setStyle(Paint.Style.FILL);
		_fill.setColor(node.get("style.color").isEmpty() ? 0 : DensityUtil.getArgb(node.get("style.color")));
		float bw = node.getFloat("style.border.width") > 0
				? DensityUtil.dip2px(getContext(), node.getFloat("style.border.width")) : 0;
		_border.setStyle(Paint.Style.STROKE);
		_border.setStrokeWidth(bw);
		_border.setColor(bw > 0 ? DensityUtil.getArgb(node.get("style.border.color")) : 0);
		_cx = r.exactCenterX();
		_cy = r.exactCenterY();
		_r = Math.max(0, Math.min(r.width(), r.height()) / 2f - bw / 2);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(_cx, _cy, _r, _fill);
		if (_border.getStrokeWidth() > 0) canvas.drawCircle(_cx, _cy, _r, _border);
	}
}

package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

import java.util.Set;

/**
 * A grid of action buttons from the widget node: "items" (each with label, image, action), "cols"
 * buttons a row (all in one row when unset) and "btnheight" dp a row (else the rect's height
 * shared by the rows, else 45 dp). A tap runs the item's action with this view's _trans.
 */
public class ButtonListView extends MyRelativeLayout {

	public ButtonListView(Context context) {
		super(context);
	}

	/**
	 * Builds the buttons inside r (at this view's origin) and returns the height they take.
	 */
	public int initView(TreeNode node, Rect r) {
		removeAllViews();
		TreeNode items = node.node("items");
		Set<String> keys = items.enumerator(-14);
		int n = keys.size();
		if (n == 0) return 0;
		int cols = node.getInt("cols") > 0 ? node.getInt("cols") : n;
		int rows = (n + cols - 1) / cols;
		int bw = r.width() / cols;
		int bh = node.getFloat("btnheight") > 0 ? DensityUtil.dip2px(getContext(), node.getFloat("btnheight"))
				: r.height() > 0 ? r.height() / rows : DensityUtil.dip2px(getContext(), 45);
		int i = 0;
		for (String k : keys) {
			final TreeNode item = items.node(k);
			Button b = new Button(getContext());
			b.setText(Lang.get(item.get("label")));
			if (!item.get("image").isEmpty())
				b.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(getContext(), item.get("image")));
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CmdHelper.viewAction(0, item, null, trans());
				}
			});
			LayoutParams lp = new LayoutParams(bw, bh);
			lp.leftMargin = r.left + (i % cols) * bw;
			lp.topMargin = r.top + (i / cols) * bh;
			addView(b, lp);
			i++;
		}
		return rows * bh;
	}
}

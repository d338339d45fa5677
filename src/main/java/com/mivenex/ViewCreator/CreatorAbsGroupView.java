/*
 * Builds a group container from a TreeNode config. create computes the group's pixel box inside
 * the parent through the parent's getX/getY/getW/getH helpers and stores it in fields. It sets the
 * new MyRelativeLayout's pixel size and logical size, stacks the child items top to bottom in
 * createChild, applies animation, style, visibility and click handling, then attaches the layout
 * to the parent either directly or wrapped in a vertical or horizontal scroll view. updateField
 * later shows or hides the layout and swaps styles from incoming data. onResize recomputes the box
 * and reattaches the layout, so it relies on create having run first.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import java.util.List;

public class CreatorAbsGroupView extends IViewCreator {

	int _idx;
	TreeNode _node;
	MyRelativeLayout _layout;
	Rect _rect;
	/**
	 * nodeWidth and nodeHeight are the group's size in config units, the inner fields are its box
	 * in parent pixels, and subSpace is the space kept free below the box in the centered layout
	 * modes.
	 */
	float nodeWidth, nodeHeight, innerLeft, innerTop, innerWidth, innerHeight, subSpace;
	protected ScrollView _scroll;
	protected HorizontalScrollView _hscroll;
	
	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		_rect = new Rect();
		
		super.create(idx, parent, node, rect, rate);
		_idx = idx;
		_node = node;
		
		_layout = new MyRelativeLayout(parent.getContext());
		if (_layout == null) return -1;
		nodeWidth = _node.getFloat("width");
		nodeHeight = _node.getFloat("height");
		//防止配置中width height不一致的情况
		if (nodeWidth < 0.001f) nodeWidth = node.getFloat("right") - node.getFloat("left");
		// A missing height falls back to bottom minus top, or to width times hrate: for example
		// width 200 with hrate 0.5 gives nodeHeight 100.
		if(nodeHeight < 0.001f) {
			if (node.get("hrate").isEmpty()) nodeHeight = node.getFloat("bottom") - _node.getFloat("top");
			else nodeHeight = nodeWidth * node.getFloat("hrate");
		}
		//处理区域缩放情况，以便产生滚动条
		if(_node.get("scroll").equals("1"))
		{
			// Scrolling groups scale width and height by the parent's pixel-to-logic ratio instead
			// of using getW/getH. For example, parent _width 1080 over _w 360 is a factor of 3, so
			// nodeWidth 100 gives innerWidth 300.
			innerLeft = parent.getX(_node.getFloat("left"), nodeWidth, nodeHeight);
			innerWidth = parent._width / parent._w * nodeWidth;
			innerTop = parent.getY(_node.getFloat("top"), innerWidth, nodeWidth, nodeHeight);
			innerHeight = parent._height / parent._h * nodeHeight;
		}else
		{
			innerLeft = parent.getX(_node.getFloat("left"), nodeWidth, nodeHeight);
			innerWidth = parent.getW(nodeWidth, nodeWidth, nodeHeight);
			innerTop = parent.getY(_node.getFloat("top"), innerWidth, nodeWidth, nodeHeight);
			innerHeight = parent.getH(nodeHeight, innerWidth, nodeWidth, nodeHeight);
		}
		//高度参考宽度配置
		if(!node.get("hrate").isEmpty())
		{
			// hrate makes the height follow the width, and a box that would run past the parent's
			// bottom is moved up to end there. For example, width 300 and hrate 0.5 give height
			// 150, and top 1800 in a parent 1900 high becomes 1750.
			innerHeight = innerWidth * node.getFloat("hrate");
			if(innerTop + innerHeight > parent._height) innerTop = parent._height - innerHeight;
		}
		if(_node.get("layout.mode").equals("topcenter"))
		{
			subSpace = parent.getH(_node.getFloat("layout.sub"), innerWidth, nodeWidth, _node.getFloat("layout.sub"));
			// If the box does not fit between innerTop and the reserved subSpace, its height
			// shrinks to the gap and its width follows the node's aspect ratio, with half the
			// horizontal slack added to innerLeft. For example, parent height 1000, subSpace 100,
			// top 200 and height 900 give height 700. Otherwise the box moves down by half of the
			// free height.
			if(innerHeight > parent._height - subSpace - innerTop)
			{
				innerTop = innerTop;
				innerHeight = parent._height - subSpace - innerTop;
				innerWidth = innerHeight * nodeWidth / nodeHeight;
				innerLeft += (parent._width - innerWidth) / 2;
			}
			else
				innerTop += (parent._height - innerHeight - subSpace) / 2;
		}
		else if(_node.get("layout.mode").equals("bottomcenter"))
		{
			// Uses the same shrink rule as topcenter. In the fitting case the offset also
			// subtracts innerTop from the free height.
			subSpace = parent.getH(_node.getFloat("layout.sub"), innerWidth, nodeWidth, _node.getFloat("layout.sub"));
			if(innerHeight > parent._height - subSpace - innerTop)
			{
				innerTop = innerTop;
				innerHeight = parent._height - subSpace - innerTop;
				innerWidth = innerHeight * nodeWidth / nodeHeight;
				innerLeft += (parent._width - innerWidth) / 2;
			}
			else
				innerTop += (parent._height - innerHeight - subSpace - innerTop) / 2;
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int)innerLeft;
		lp.topMargin = (int)innerTop;
		lp.width = (int)innerWidth;
		lp.height = (int)innerHeight;
		_layout._width = (int)innerWidth;
		_layout._height = (int)innerHeight;
		// Children map their config coordinates against _w/_h, taken from logic_width/logic_height
		// when those are positive and otherwise from the node's own size.
		_layout._w = _node.getInt("logic_width") > 0 ? _node.getInt("logic_width") : nodeWidth;
		_layout._h = _node.getInt("logic_height") > 0 ? _node.getInt("logic_height") : nodeHeight;
		// _rect holds the layout's own bounds from the origin, and createChild uses its height for
		// items whose height is "match".
		_rect.left = 0;
		_rect.top = 0;
		_rect.right = (int)innerWidth;
		_rect.bottom = (int)innerHeight;
		
		// Children must be created after _layout's pixel and logical sizes are set, because
		// createChild scales item heights by their ratio.
		this.createChild(node);
		
		this.onShowLayout();
		if (_node.get("visibile.default").equals("0")) _layout.setVisibility(View.GONE);
		// A background colour takes precedence, and the layer drawable is used only when no colour
		// is given.
		if (!_node.get("style.background.color").isEmpty()) _layout.setBackgroundColor(
					DensityUtil.getArgb(_node.get("style.background.color")));
		else {
			if (_node.has("style.layer")) 
				_layout.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));
		}
		if (_node.has("style.alpha")) _layout.setAlpha(_node.getFloat("style.alpha"));
		if (_node.get("clickable").equals("1")) {
			// The listener dispatches only when the node has an action. With saveswap set to "1",
			// it first copies the data last seen by updateField into the swap's cmd node.
			_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(_node.has("action")) {
						if (_node.get("saveswap").equals("1")) UtilsApp.gsSwap().node("cmd").copy(updswap);
						CmdHelper.viewAction(_idx, _node, null, _trans);
					}
				}
			});
		}

		// hasspace groups take their top from the incoming rect, skip any scroll wrapper, and
		// return their height so the caller's createChild advances by it. The other paths return
		// 0, so the caller advances only by linespace and space.
		if (_node.get("hasspace").equals("1"))
		{
			lp.topMargin = rect.top;
			parent.addView(_layout, lp);
			return lp.height;
		}
		if(_node.get("scroll").equals("1"))
		{
			// The scroll wrapper takes the computed margins and size, and the layout sits at the
			// wrapper's origin with zeroed margins. When scroll and horizontal are both "1", only
			// the vertical scroll is used.
			_scroll = new ScrollView(parent.getContext());
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp1.leftMargin = lp.leftMargin;
			lp1.topMargin = lp.topMargin;
			lp1.width = (int)innerWidth;
			lp1.height = (int)innerHeight;
			_scroll.setLayoutParams(lp1);
			
			lp.topMargin = 0;
			lp.leftMargin = 0;
			parent.addView(_scroll, lp1);
			_scroll.addView(_layout, lp);
		}
		else if(_node.get("horizontal").equals("1"))
		{
			_hscroll = new HorizontalScrollView(parent.getContext());
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp1.leftMargin = lp.leftMargin;
			lp1.topMargin = lp.topMargin;
			lp1.width = (int)innerWidth;
			lp1.height = (int)innerHeight;
			_hscroll.setLayoutParams(lp1);
			
			lp.topMargin = 0;
			lp.leftMargin = 0;
			parent.addView(_hscroll, lp1);
			_hscroll.addView(_layout, lp);
		}else
		{
			parent.addView(_layout, lp);
		}
		
		return 0;
	}
	/**
	 * Sets the entrance or exit animation named by showmode, and leaves the animation unchanged
	 * for any other value. updateField calls it again each time the layout becomes visible.
	 */
	private void onShowLayout() {
		switch (_node.get("showmode")) {
		case "popup":
			_layout.setAnimation(ConfigActivity.getPopUpAnimation());
			break;
		case "popdown":
			_layout.setAnimation(ConfigActivity.getPopDownAnimation());
			break;
		case "show":
			_layout.setAnimation(ConfigActivity.getShowAnimation());
			break;
		case "hide":
			_layout.setAnimation(ConfigActivity.getHideAnimation());
			break;
		}
	}

	/**
	 * Stacks items vertically, with ch as the running y offset in layout pixels. Each item gets a
	 * rect from ch, as wide as the layout, and the height it returns moves ch down.
	 */
	protected void createChild(TreeNode node) {
		IViewCreator creator;
		float ch = 0;
		Rect rect1 = new Rect();
		
		TreeNode items = node.node("items");
		float rate = node.getFloat("rate");
		float linespace = node.getFloat("linespace");
		float lineHeight = node.getFloat("lineheight");
		float h1 = node.getFloat("lineheight_px"); 
		// lineheight_px above 10 is scaled by innerHeight over nodeHeight. For example, 60 with
		// nodeHeight 600 and innerHeight 1200 gives 120. Otherwise lineheight is read in dip, with
		// 45dp when it is below 0.1.
		float defHeight = h1 > 10 ? h1 / nodeHeight * innerHeight
				: (lineHeight < 0.1f ? DensityUtil.dip2px(_parent.getContext(), 45) : DensityUtil.dip2px(_parent.getContext(), lineHeight));

		// Each creator is added to this idx's shared view list before its create call runs.
		List<IViewCreator> viewlist = ViewHelper.getViewList(_idx);
		
		for (String k : items.enumerator(-14)) {
			TreeNode item = items.node(k);
			
			creator = ViewHelper.newViewCreator(item.get("type"));
			if (creator == null) continue;
			// Heights in config units scale by the layout's pixel-to-logic ratio: for example 50
			// with _height 1200 and _h 600 gives 100. "match" fills the whole layout, and zero or
			// missing heights use defHeight.
			float itemHeight = item.getFloat("height") * _layout._height / _layout._h;
			creator.setId(item.get("id"));
			if (item.get("height").equals("match")) itemHeight = _rect.bottom - _rect.top;
			else if (itemHeight < 0.01) itemHeight = defHeight;
			
			rect1.set(0, (int)(ch), _rect.right, (int)(ch + itemHeight));
			
			viewlist.add(creator);
			
			h1 = creator.create(_idx, _layout, item, rect1, rate);

			// A negative return leaves ch unchanged. Otherwise the item's height, linespace and
			// its own space, converted from dip, are added.
			if (h1 >= 0) ch += h1 + linespace + (DensityUtil.dip2px(_layout.getContext(), item.getFloat("space")));
		}
	}

	/**
	 * Holds a copy of the last data given to updateField when saveswap is "1", which the click
	 * handler passes on.
	 */
	TreeNode updswap = new TreeNode();

	@Override
	public boolean updateField(TreeNode data) {
		String gvalue = null;
		String gkey;

		if (_layout == null) return true;
		if (this._node.get("saveswap").equals("1")) {
			updswap.clear();
			updswap.copy(data);
		}

		TreeNode visibility = _node.node("visibile");
		
		if (!_node.get("field").isEmpty()) {
			gkey = _node.get("field");
			gvalue = data.get(gkey);
		} else {
			if (ViewHelper.hasBind(_node)) {
				gvalue = ViewHelper.getBind(_node);
			}
		}
		
		if (gvalue == null) ;
		else {
			if (gvalue.isEmpty()) {
				if (!visibility.get("empty").isEmpty()) gvalue = "empty";
				else gvalue = "default";
			}
			String s = visibility.get(gvalue);
			if (s.isEmpty()) s = visibility.get("default");

			if (s.equals("1") || s.equalsIgnoreCase("true")) {
				if (_layout.getVisibility() != View.VISIBLE) {
					onShowLayout();
					_layout.setVisibility(View.VISIBLE);
				}
			} else{
				if (_layout.getVisibility() != View.GONE) {
					_layout.setVisibility(View.GONE);
				}
			}
		}
		//更新样式
		if (!_node.get("stylefield").isEmpty() && (!data.get(_node.get("stylefield")).isEmpty())) {
			// The data's value under stylefield selects which style block updateStyle applies.
			updateStyle(data.get(_node.get("stylefield")));
		}
		return true;
	}

	/**
	 * Looks up "style" plus k, so k "2" reads "style2", and falls back to the base "style" block.
	 * When the block has neither a colour nor a layer, the current background is kept.
	 */
	public void updateStyle(String k) {
		TreeNode style;
		if (_node.has("style" + k)) style = _node.node("style" + k);
		else style = _node.node("style");

		if (!style.get("background.color").isEmpty()) _layout.setBackgroundColor(
					DensityUtil.getArgb(style.get("background.color")));
		else {
			if (style.has("layer")) 
				_layout.setBackgroundDrawable(DensityUtil.getLayer(style.node("layer")));
		}
		if (style.has("alpha")) _layout.setAlpha(style.getFloat("alpha"));
	}
	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public View getView() {
		return _layout;
	}
	@Override
	public boolean setField(TreeNode v) {
		return true;
	}
	@Override
	public boolean verify() {
		return false;
	}

    @Override
    public void onResize() {
    	MyRelativeLayout parent = _parent;
    	
		if (_node.get("hasspace").equals("1")) return;
		
		nodeWidth = _node.getFloat("width");
		nodeHeight = _node.getFloat("height");
		//防止配置中width height不一致的情况
		if (nodeWidth < 0.001f) nodeWidth = _node.getFloat("right") - _node.getFloat("left");
		if(nodeHeight < 0.001f) {
			if (_node.get("hrate").isEmpty()) nodeHeight = _node.getFloat("bottom") - _node.getFloat("top");
			else nodeHeight = nodeWidth * _node.getFloat("hrate");
		}
		{
			innerLeft = parent.getX(_node.getFloat("left"), nodeWidth, nodeHeight);
			innerWidth = parent.getW(nodeWidth, nodeWidth, nodeHeight);
			innerTop = parent.getY(_node.getFloat("top"), innerWidth, nodeWidth, nodeHeight);
			innerHeight = parent.getH(nodeHeight, innerWidth, nodeWidth, nodeHeight);
		}
		//高度参考宽度配置
		if(!_node.get("hrate").isEmpty())
		{
			innerHeight = innerWidth * _node.getFloat("hrate");
			if(innerTop + innerHeight > parent._height) innerTop = parent._height - innerHeight;
		}
		if(_node.get("layout.mode").equals("topcenter"))
		{
			subSpace = parent.getH(_node.getFloat("layout.sub"), innerWidth, nodeWidth, _node.getFloat("layout.sub"));
			if(innerHeight > parent._height - subSpace - innerTop)
			{
				innerTop = innerTop;
				innerHeight = parent._height - subSpace - innerTop;
				innerWidth = innerHeight * nodeWidth / nodeHeight;
				innerLeft += (parent._width - innerWidth) / 2;
			}
			else
				innerTop += (parent._height - innerHeight - subSpace) / 2;
		}
		else if(_node.get("layout.mode").equals("bottomcenter"))
		{
			subSpace = parent.getH(_node.getFloat("layout.sub"), innerWidth, nodeWidth, _node.getFloat("layout.sub"));
			if(innerHeight > parent._height - subSpace - innerTop)
			{
				innerTop = innerTop;
				innerHeight = parent._height - subSpace - innerTop;
				innerWidth = innerHeight * nodeWidth / nodeHeight;
				innerLeft += (parent._width - innerWidth) / 2;
			}
			else
				innerTop += (parent._height - innerHeight - subSpace - innerTop) / 2;
		}
        if (_node.has("style.layer")) 
            _layout.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int)innerLeft;
		lp.topMargin = (int)innerTop;
		lp.width = (int)innerWidth;
		lp.height = (int)innerHeight;
		_layout._width = (int)innerWidth;
		_layout._height = (int)innerHeight;

		if (_node.get("scroll").equals("1"))
		{
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp1.leftMargin = lp.leftMargin;
			lp1.topMargin = lp.topMargin;
			lp1.width = (int)innerWidth;
			lp1.height = (int)innerHeight;
			// The layout is detached from the wrapper and added back with zero margins, while the
			// wrapper itself only receives the new size and position.
			_scroll.removeAllViews();
			_scroll.setLayoutParams(lp1);

			lp.topMargin = 0;
			lp.leftMargin = 0;
			_scroll.addView(_layout, lp);
		}else if (_node.get("horizontal").equals("1"))
        {
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp1.leftMargin = lp.leftMargin;
            lp1.topMargin = lp.topMargin;
            lp1.width = (int)innerWidth;
            lp1.height = (int)innerHeight;
            _hscroll.removeAllViews();
            _hscroll.setLayoutParams(lp1);

            lp.topMargin = 0;
            lp.leftMargin = 0;
            _hscroll.addView(_layout, lp);
        }
		else
				_layout.setLayoutParams(lp);
    }
}

/*
 * Builds a container that shows one repeated item per entry of a data list, arranged in a grid,
 * optionally inside a vertical ScrollView. create sets up the container and its grid sizes, and
 * onResize recomputes them. updateField then runs checkChild, which creates items from the "items"
 * template until there is one per data key and hides any extras. It then places visible items in
 * cell order and gives each item its data node and a trans path ending in that entry's key.
 * _childitem only grows, so entries that reappear reuse hidden items.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*
 * 多个相同视图，填写值可循环提取,根据field确定位置(支持单行)
 */
public class CreatorAbsGroupDataList extends IViewCreator {
	/**
	 * _row names an optional subnode under the field data whose children are the list entries; an
	 * empty value uses the field node itself.
	 */
	String _row,_key,_widget;
	protected ScrollView _scroll;
	MyRelativeLayout _layout;	
	/**
	 * Items in creation order; the n-th item is bound to the n-th data key, and items beyond the
	 * key count stay GONE instead of being removed.
	 */
	List<ChildItem> _childitem = new ArrayList<ChildItem>();
	List<String> _dlst;
	Rect _rect;	
	int _idx;
	/**
	 * Cell width and height (cw, ch) and the horizontal and vertical gaps (chs, cvs) in pixels,
	 * set by both create and onResize.
	 */
	float chs,cvs,cw,ch;
	/**
	 * Column count, forced to at least 1 by create; it stays 0 before create, which makes
	 * updateField return at once.
	 */
	int ncel;
	TreeNode updswap = new TreeNode();	
	
	@Override
	public void onResize() {
		MyRelativeLayout parent = _parent;
		// A container created with hasspace is placed once at a fixed position by create, so
		// resizing leaves it untouched.
		if(_node.get("hasspace").equals("1")){
			return;
		}
		// checkSize runs before the bounds il, it, iw, ih are read below.
		checkSize();	
		if(_node.has("style.layer"))
			_layout.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));
		
		ncel = _node.getInt("cell");
		if(ncel <= 0){
			ncel = 1;
		}
		
		cw = parent.getX(_node.getInt("iw")); //child bound
		ch = parent.getYofX(_node.getInt("ih"));
		// The leftover width is split into ncel+1 equal gaps, one before each column and one after
		// the last; e.g. iw=300, cw=80, ncel=3 gives chs=(300-240)/4=15.
		chs = (iw-cw*ncel)/(ncel+1); //child h-space
		if(_node.getInt("vspace") > 0){
			cvs = parent.getYofX(_node.getInt("vspace"));
		}else{
			cvs = 0;
		}		
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(   		
        		RelativeLayout.LayoutParams.FILL_PARENT, 
        		RelativeLayout.LayoutParams.FILL_PARENT);
		param.leftMargin = (int)il;
		param.topMargin = (int)it;
		param.width = (int)iw;
		param.height = (int)ih;
		_layout._width = (int)iw;
		_layout._height = (int)ih;
		
		if(_node.get("scroll").equals("1")){
			RelativeLayout.LayoutParams paramScroll = new RelativeLayout.LayoutParams(   		
	        		RelativeLayout.LayoutParams.FILL_PARENT, 
	        		RelativeLayout.LayoutParams.FILL_PARENT);						
			paramScroll.leftMargin = param.leftMargin;
			paramScroll.topMargin = param.topMargin;
			paramScroll.width = (int)iw;
			paramScroll.height = (int)ih;
			// The scroll already holds _layout from create, and Android's addView throws for a
			// child that still has a parent, so it is detached first.
			_scroll.removeAllViews();
			_scroll.setLayoutParams(paramScroll);
			param.topMargin = 0;
			param.leftMargin = 0;			
			_scroll.addView(_layout,param);
		}else{
			_layout.setLayoutParams(param);
		}		
		// Re-runs layout and binding with the sizes just computed.
		updateField(UtilsApp.gsTxnCache());		
	}
	
	@Override
	public int create(int idx,MyRelativeLayout parent, TreeNode node,
			Rect rect,float rate) {
		_rect = new Rect(); 
		super.create(idx,parent, node, rect,rate);
		
		_idx = idx;
		_node = node;	
		_layout = new MyRelativeLayout(parent.getContext());
		_row = _node.get("rows");
		
		checkSize();	
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(   		
        		RelativeLayout.LayoutParams.FILL_PARENT, 
        		RelativeLayout.LayoutParams.FILL_PARENT);
		param.leftMargin = (int)il;
		param.topMargin = (int)it;
		param.width = (int)iw;
		param.height = (int)ih;
		_layout._width = (int)iw;
		_layout._height = (int)ih;
		// The logical size used for child coordinate scaling falls back to this view's w and h
		// when logic_width or logic_height is unset.
		_layout._w = (_node.getInt("logic_width") > 0)?_node.getInt("logic_width"):w;
		_layout._h = (_node.getInt("logic_height") > 0)?_node.getInt("logic_height"):h;
		_layout._trans = parent.trans();
		_rect.left =0;
		_rect.top  =0;
		_rect.right = (int)iw;
		_rect.bottom = (int)ih;			
		
		ncel = _node.getInt("cell");
		if(ncel <= 0){
			ncel = 1;
		}
		
		cw = parent.getX(_node.getInt("iw")); //child bound
		ch = parent.getYofX(_node.getInt("ih"));
		chs = (iw-cw*ncel)/(ncel+1); //child h-space
		if(_node.getInt("vspace") > 0){
			cvs = parent.getYofX(_node.getInt("vspace"));
		}else{
			cvs = 0;
		}		
				
		onShowLayout();
		if (_node.get("visibile.default").equals("0"))
			_layout.setVisibility(View.GONE);

		// A background color takes precedence over a layer drawable; onResize reapplies only the
		// layer.
		if(!_node.get("style.background.color").isEmpty()){
			_layout.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.color")));
		}else if(_node.has("style.layer")){
			_layout.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));
		}
		
		if(_node.has("style.alpha")){
			_layout.setAlpha(_node.getFloat("style.alpha"));			
		}
		
		if(_node.get("clickable").equals("1")){
			_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(_node.has("action")){
						// With saveswap set, copy is called on the swap's "cmd" node with updswap
						// before the action runs.
						if(_node.get("saveswap").equals("1")){
							UtilsApp.gsSwap().node("cmd").copy(updswap);
						}
						CmdHelper.viewAction(_idx,_node,null,_trans);
					}
				}		
			});
		}
		_widget = _node.get("widget");

		// In hasspace mode the container sits at the caller's rect.top and its height is returned
		// so the caller can place the next view below it; no scroll is used.
		if(_node.get("hasspace").equals("1")){
			param.topMargin = rect.top;
			parent.addView(_layout,param);
			return param.height;			
		}			
			
		// The scroll takes the container's offsets, and the layout sits at 0,0 inside it so its
		// content can extend past the visible height.
		if(_node.get("scroll").equals("1")){
			_scroll  = new ScrollView(parent.getContext());
			RelativeLayout.LayoutParams paramScroll = new RelativeLayout.LayoutParams(   		
	        		RelativeLayout.LayoutParams.FILL_PARENT, 
	        		RelativeLayout.LayoutParams.FILL_PARENT);						
			paramScroll.leftMargin = param.leftMargin;
			paramScroll.topMargin = param.topMargin;
			paramScroll.width = (int)iw;
			paramScroll.height = (int)ih;
			_scroll.setLayoutParams(paramScroll);
			param.topMargin = 0;
			param.leftMargin = 0;			
			parent.addView(_scroll,paramScroll);
			_scroll.addView(_layout,param);
		}else{
			parent.addView(_layout,param);
		}
		// Zero tells the caller this view consumes no vertical space in its flow.
		return 0;
	}

	private void onShowLayout() {		
		switch (_node.get("showmode")){
		case "popdown":
			_layout.setAnimation(ConfigActivity.getPopDownAnimation());                     
			break;
		case "hide":
			_layout.setAnimation(ConfigActivity.getHideAnimation());
			break;		
		case "popup":
			_layout.setAnimation(ConfigActivity.getPopUpAnimation());       
			break;		
		case "show":
			_layout.setAnimation(ConfigActivity.getShowAnimation());
			break;
		}
	}	
	
	class ChildItem {
		public ChildItem(){
			this._vid = 0;
			this._hide = View.GONE;
		}
		public int _vid;
		public int _hide;
		public IViewCreator _creator;
	}
	/*
	 * copy child from item template which in it node
	 */
	protected void checkChild(TreeNode parent) {
		int idx = 0;
		TreeNode node, child;
		IViewCreator creator;
		Set<String> keysx;
		Rect rect = new Rect();
		
		child = _node.node("items");
		float rate = _node.getFloat("rate");
		
		//排列使用子节点方式
		node = parent;
		if(!_row.isEmpty()){
			node = parent.node(_row);
		}
		keysx = node.enumerator(-1);
		// Items with a data entry show, also those an earlier, shorter list hid.
		for (idx = 0; idx < keysx.size() && idx < _childitem.size(); idx++)
			_childitem.get(idx)._creator.getView().setVisibility(View.VISIBLE);
		if(keysx.size() > _childitem.size()){
			// Creates only the missing items, e.g. 5 data keys and 3 existing items build 2 new
			// ones.
			idx = keysx.size()-_childitem.size();
			while (idx > 0) {
				List<IViewCreator> clds = new ArrayList<IViewCreator> ();
				ChildItem ci = new ChildItem();
				// Each item gets its own view id, and its widgets are registered under it so
				// ViewHelper can update them as a group.
				ci._vid = ViewHelper.getViewId();						
				ViewHelper.setViewList(ci._vid, clds);
				keysx = child.enumerator(-14);
				for (String key : keysx) {
					node = child.node(key);
					creator = ViewHelper.newViewCreator(node
							.get("type"));
					if (creator != null) {
						creator.setId(node.get("id"));
						// Every template widget is created in a cw by ch box; updateField later
						// moves the item into its grid cell.
						rect.set(0, 0, (int)cw, (int)ch);	
						clds.add(creator);						
						// One item per data entry, however many widgets its template has.
						if (ci._creator == null) _childitem.add(ci);
						// The item's visibility and position follow the last template widget
						// created for it.
						ci._creator = creator;
						creator.setTrans(_trans);
						creator.create(ci._vid,_layout, node, rect, rate);						
					}
				}
				idx--;
			}			
		}else if(keysx.size() < _childitem.size()){
			// Items past the data count are hidden, not destroyed, so a later longer list can show
			// them again.
			idx = keysx.size();
			while (idx < _childitem.size()){
				_childitem.get(idx)._creator.getView().setVisibility(View.GONE);				
				idx++;
			}			
		}
	}
	
	@Override
	public boolean updateField(final TreeNode parent) {	
		// Skips binding before create has set up the container and column count.
		if(ncel == 0 || _layout == null)
			return true;
		
		int xrow = 0;
		String field = _node.get("field");
		TreeNode node1 = parent.node(field);
		
		checkChild(node1);
		
		boolean hschg = false;
		View view;
		for(int i=0;i < _childitem.size();i++){
			ChildItem cd = _childitem.get(i);			
			view = cd._creator.getView();
			
			// Once an earlier item has changed visibility, every later visible item is
			// repositioned, because its cell index has shifted.
			if(hschg){ //update every loot on hide change event
				if(view.getVisibility() == View.VISIBLE){
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(			      
			    		RelativeLayout.LayoutParams.FILL_PARENT,
			    		RelativeLayout.LayoutParams.FILL_PARENT
			    	);
					// Cell index xrow maps to column xrow%ncel and row xrow/ncel; e.g. ncel=3,
					// cw=80, chs=15, xrow=4 gives column 1, left 80+15*2=110, and row 1, top
					// ch+2*cvs.
					param.leftMargin 	= (int)(0+(xrow%ncel)*cw+chs*((xrow%ncel)+1));
					param.topMargin 	= (int)(0+(xrow/ncel)*ch+cvs*((xrow/ncel)+1));
					param.width = (int)cw;
					param.height = (int)ch;
					view.setLayoutParams(param);
					xrow++;
				}						
				cd._hide = view.getVisibility();
			}else if(cd._hide != view.getVisibility()){ //update every loot on hide change event			
				if(view.getVisibility() == View.VISIBLE){
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(			      
			    		RelativeLayout.LayoutParams.FILL_PARENT,
			    		RelativeLayout.LayoutParams.FILL_PARENT
			    	);
					param.leftMargin 	= (int)(0+(xrow%ncel)*cw+chs*((xrow%ncel)+1));
					param.topMargin 	= (int)(0+(xrow/ncel)*ch+cvs*((xrow/ncel)+1));					
					param.width = (int)cw;
					param.height = (int)ch;
					view.setLayoutParams(param);				
					xrow++;
				}						
				cd._hide = view.getVisibility();
				hschg = true; //update every loot on hide change event
			}else if(view.getVisibility() == View.VISIBLE){
				xrow++;
			}
		}
		
		// Builds the trans path for each entry; e.g. field "list", rows "r" and key "2" give
		// "list.r.2".
		if(_row.isEmpty()){
			_trans = field;
		}else{
			node1 = node1.node(_row);			
			_trans = field+"."+_row;
		}
			
		Set<String> keysx = node1.enumerator(-1);
		Iterator<String> iter = keysx.iterator();		
		xrow = 0;
		// Keys and items are paired in order, and the loop stops at whichever runs out first.
		while (iter.hasNext() && xrow < _childitem.size()) {
			String key = iter.next();
			TreeNode nod = node1.node(key);
			String trn = _trans+"."+key;		
			ViewHelper.setTrans(_childitem.get(xrow)._vid,trn);
			ViewHelper.updateField(_childitem.get(xrow)._vid,nod);						
			xrow++;
		}
		
		return true;
	}
	@Override
	public String getLabel() {
		return "";
	}

	/**
	 * Returns the inner layout even when it is wrapped in a scroll view.
	 */
	@Override
	public View getView() {
		return _layout;
	}

	@Override
	public boolean setField(TreeNode node) {
		return true;
	}

	/**
	 * Always reports failure for this container.
	 */
	@Override
	public boolean verify() {		
		return false;
	}

	public void updateStyle(String css) {		
	}
}

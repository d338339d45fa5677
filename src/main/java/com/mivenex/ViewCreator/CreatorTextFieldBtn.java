/*
 * Builds one form row inside the given bound: a label, a numeric EditText and a button, laid side
 * by side, with the label taking the `scale` share of the width. Colours, fonts and backgrounds
 * come from the node's "style.label", "style.text" and "style.button" entries. Clicks on the
 * button go to CmdHelper.viewAction with the row index and node. The node's "field" key links the
 * text box to data: setField writes the text out, updateField reads it in, and saveField pushes it
 * to the view binding. create must run first, since every other method reads `_node` or `_text`.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorTextFieldBtn extends IViewCreator {
	
	Button _button;
	TextView _label;
	EditText _text;
	/**
	 * Config node stored by create; setField, updateField, saveField, getLabel and the click
	 * handler all read it.
	 */
	TreeNode _node;
	long _flag = 0;
	long _timer = 0;
	int _idx;  // 文本框编号
	int _input; // 输入类型
	
	/**
	 * Lays out the three views from `bound` and `scale`, applies styles, loads any bound value,
	 * then attaches the views and reports bound.height() as the row height.
	 */
	@Override
	public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect bound, float scale){
		float r = node.getFloat("scale");
		_node = node;
		_idx = idx;

    	int ir = Double.compare(r, 0.01);
    	
		// The label starts 30% of the row height in from the left and fills the rest of the
		// `scale` share; for a 1000x100 bound at (0,0) with scale 0.5 it gets left 30, top -5,
		// width 470, height 90.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp1.leftMargin = (int) (bound.left + bound.height()*0.3);
		lp1.topMargin = (int) (bound.top - bound.height()*0.05);
		lp1.width = (int) (bound.width()*scale - bound.height()*0.3);
		lp1.height = (int) (bound.height()*0.9);
		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The text box takes 60% of the width left after the label; with the same bound it gets
		// left 500, top 5, width 300, height 90.
		lp2.leftMargin = (int) (bound.left + bound.width()*scale);
		lp2.topMargin = (int) (bound.top + bound.height()*0.05);
		lp2.width = (int) (bound.width()*(1-scale)*0.6);
		lp2.height = (int) (bound.height()*0.9);
		
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The button starts one pixel past the text box and runs to the right edge less 10% of the
		// height; with the same bound it gets left 801, width 1000-500-300-10 = 190, height 80.
		lp3.leftMargin = lp2.leftMargin + lp2.width + 1;
		lp3.topMargin = (int) (bound.top + bound.height()*0.05);
		lp3.width = (int) (bound.width() - lp2.leftMargin - lp2.width - bound.height()*0.1);
		lp3.height = (int) (bound.height()*0.8);
		
        _label = new TextView(layout.getContext()); 
    	_text = new EditText(layout.getContext()); 

		_label.setTextColor(layout.getContext().getResources().getColor(R.color.black));
		_label.setText(Lang.get(node, "label"));
		// Text size is the row height converted to dip and scaled, so fonts grow with the row; the
		// button uses 0.32 instead of 0.35.
		_label.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), bound.height()) * 0.35));
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
		_text.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), bound.height()) * 0.35));
		_text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Only digits can be typed, whatever the style says.
		_text.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		_button = new Button(layout.getContext());
		_button.setText(Lang.get(node, "valid"));
		_button.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), bound.height()) * 0.32));
		_button.setGravity(Gravity.CENTER);
		_button.setBackgroundResource(R.drawable.btn_blue_rect_selector);
		
		if (_node.has("style.label")){
			String str = _node.get("style.label.color");	
			if (!str.isEmpty()) _label.setTextColor( DensityUtil.getRgb(str) );
	       
	        // The label's typeface is read from "style.text.font", the same key the text box uses
	        // below.
	        str = _node.get("style.text.font");	
	        if (!str.isEmpty()){
				Typeface typeFace =FontUtil.getFont(layout.getContext(), str);
				if (typeFace != null) _label.setTypeface(typeFace);
			}
		}
		
		if (_node.has("style.text")){
			String str = _node.get("style.text.color");	
			if (!str.isEmpty()) _text.setTextColor( DensityUtil.getRgb(str) );

			str = _node.get("style.text.background");	
			if (!str.isEmpty()) {
				// A value starting with '@' is looked up as a drawable resource and is skipped if
				// the id is not positive; any other value is loaded as an image from assets.
				if (str.charAt(0) == '@') {
					int rid = ResUtil.getDraw(str);
					if (rid > 0) _text.setBackgroundResource(rid);
				}else _text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, str) );
			}
	       
	        str = _node.get("style.text.font");	
	        if (!str.isEmpty()){
				Typeface typeFace =FontUtil.getFont(layout.getContext(), str);
				if (typeFace != null) _text.setTypeface(typeFace);
			}
		}
		
		if ( _node.has("style.button") ){
			// The button's text scale is read from "style.text.scale", and it replaces the 0.32
			// default only when it is above 0.01.
			float textScale = _node.getFloat("style.text.scale");
			if (textScale > 0.01) _button.setTextSize(DensityUtil.px2dip(layout.getContext(), bound.height()) * textScale);
			
			String str = _node.get("style.button.color");	
			if (!str.isEmpty()) _button.setTextColor( DensityUtil.getRgb(str) );
	       
	        str = _node.get("style.button.background");	
	        // "transparent" is matched without regard to case before the '@' and asset forms are
	        // tried.
	        if (str.equalsIgnoreCase("transparent")) _button.setBackgroundResource(R.drawable.transparent);
			else if (!str.isEmpty()) {
				if (str.charAt(0) == '@') {
					int rid = ResUtil.getDraw(str);
					if (rid > 0) _button.setBackgroundResource(rid);
				}else _button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, str) );
			}
		}else{
			_button.setBackgroundResource(R.drawable.btn_blue_rect_selector);
		}
		
		// Pushes the bound value through updateField before the views are attached.
		if (ViewHelper.hasBind(node)){
			TreeNode data = new TreeNode();
			data.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(data);
		}

		layout.addView(_label, lp1);
		layout.addView(_text, lp2);
		layout.addView(_button, lp3);
		
		// The listener is attached after create has filled `_idx` and `_node`, which the handler
		// passes on.
		_button.setOnClickListener(btnClick);       

		// When "separator.enable" is exactly "1", a 1-pixel line is drawn along the bottom edge of
		// the bound; its left margin is 0, not bound.left.
		if ( node.get("separator.enable").compareTo("1") == 0 ){
            View vColorBottom = new View(layout.getContext());
            vColorBottom.setBackgroundColor(layout.getResources().getColor(R.color.devide_line));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.leftMargin = 0;
            lp.topMargin = bound.top + bound.height() - 1;
            lp.width = bound.width();
            lp.height = 1;
            layout.addView(vColorBottom, lp);
    	}		

		return bound.height();
	}
    
    
	/**
	 * Hands the row index, the node and `_trans` to CmdHelper.viewAction, with null as the third
	 * argument.
	 */
	private View.OnClickListener btnClick = new View.OnClickListener(){
		@Override
		public void onClick(View view){	
			CmdHelper.viewAction(_idx, _node, null, _trans);
		}
	};
	
	/**
	 * Writes the current text under the node's "field" key and returns false only when create has
	 * not run or `node` is null.
	 */
	@Override
	public boolean setField(TreeNode node){
		if (_text != null && node != null) {
			node.set(_node.get("field"), _text.getText().toString());
			return true;
		}else return false;
	}
	
	/**
	 * Writes the text back to the view binding only when the node has one, mirroring the load done
	 * in create.
	 */
	@Override
	public void saveField(){
		if (ViewHelper.hasBind(_node)) ViewHelper.setBind(_node, _text.getText().toString());
	}
	
	/**
	 * Reads the value stored under this node's "field" key into the text box; it returns true even
	 * when nothing was set.
	 */
	@Override
	public boolean updateField(TreeNode node){
		if (_text != null && node != null) _text.setText(node.get(_node.get("field")));
		return true;
	}
	
	/**
	 * Always returns false; this row does no input checking.
	 */
	@Override
	public boolean verify(){
		return false;
	}
	
	@Override
	public void onDestroy(){
		
	}
	
	/**
	 * Returns the "field" key, not the translated label text.
	 */
	@Override
	public String getLabel(){
		return _node.get("field");
	}

}

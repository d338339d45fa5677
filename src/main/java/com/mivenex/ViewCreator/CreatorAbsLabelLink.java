/*
 * Builds a padded text label inside a MyRelativeLayout from a TreeNode configuration, optionally
 * colouring one character range, and updates its visibility and text from later data nodes. create
 * sets geometry, static text, colour, range span, font and visibility, then stores the node and
 * visibility key used by updateField. onResize recomputes the same padded box from the node and
 * relies on create having run.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsLabelLink extends IViewCreator {

	AutoFitTextView _label;
	int _vid;
	/**
	 * Data key whose value selects the visibility rule: visibile.field, or field when that is
	 * empty.
	 */
	String _hidden_field;
	TreeNode _node;
	/**
	 * Uses the same 10 px padding as create.
	 */
	public void onResize()
	{
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
		if (w<0.001)
			w = _node.getFloat("right")-_node.getFloat("left");
		if (h<0.001)
			h = _node.getFloat("bottom")-_node.getFloat("top");
		float l =_parent.getX(_node.getFloat("left"), w, h);
		float width = _parent.getW(w, w, h);
		float t =_parent.getY(_node.getFloat("top"), width, w, h);
		float height = _parent.getH(h, width, w, h);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.leftMargin = (int)(l);
		layout.topMargin = (int)(t-10);
		layout.width = (int)(width);
		layout.height = (int)(height) + 20;
		_label.setLayoutParams(layout);
	}
	/**
	 * Always returns clienRect.height() as the space used.
	 */
	@Override
	public int create(int vid,MyRelativeLayout layout, TreeNode node, Rect clienRect,float scale) {
		super.create(vid,layout, node, clienRect,scale);
		_node = node;
		_label = new AutoFitTextView(layout.getContext());
		_vid = vid;
		
		if (_label == null)
			return -1;
	
		
		float width = _node.getFloat("width");
		float _height = _node.getFloat("height");
		if (width<0.001)
			width = node.getFloat("right")-node.getFloat("left");
		if (_height<0.001)
			_height = node.getFloat("bottom")-_node.getFloat("top");
		float l =layout.getX(_node.getFloat("left"), width, _height);
		float w = layout.getW(width, width, _height);
		float t =layout.getY(_node.getFloat("top"), w, width, _height);
		float height = layout.getH(_height, w, width, _height);
		RelativeLayout.LayoutParams layout_label = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layout_label.leftMargin = (int)(l);
		// The box is moved up 10 px and made 20 px taller, padding 10 px above and below the
		// scaled area.
		layout_label.topMargin = (int)(t-10);
		layout_label.width = (int)(w);
		layout_label.height = (int)height + 20;

		_label.setText(Lang.get(node, "label"));
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
		
		_label.setTextSize(DensityUtil.px2dip(layout.getContext(), height));

		
		if (_node.has("style.label")) {
			String color = _node.get("style.label.color");
			if (!color.isEmpty()) {
				_label.setTextColor(DensityUtil.getRgb(color));
			} else {
				_label.setTextColor(layout.getContext().getResources().getColor(R.color.black));
			}
		
			{

			   // The range is clamped to the current text length and applied only when end exceeds
			   // begin. For the text "Hello" with begin 2 and end 9, end becomes 5 and "llo" is
			   // coloured.
			   if(!_node.get("style.range.begin").isEmpty())
			    {
					SpannableStringBuilder spannableString = new SpannableStringBuilder(_label.getText());  
					int begin = _node.getInt("style.range.begin");
					int end = _node.getInt("style.range.end");
					String color2 = _node.get("style.range.color");
					if(end>_label.getText().length())
						end = _label.getText().length();
					if(begin>_label.getText().length())
						begin = _label.getText().length();
			        if(end>begin){  
			        	spannableString.setSpan(new ForegroundColorSpan(DensityUtil.getRgb(color2)),begin,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			        	// The span covers only the static label text; a later setText from
			        	// updateField replaces it.
			        	_label.setText(spannableString);
			        }  
			       
			    }
			}
		
		} else {
			_label.setTextColor(layout.getContext().getResources().getColor(R.color.black));
		}
		
		String font = _node.get("style.label.font"); //验证有效性
		if( !font.isEmpty() )
		{
			Typeface face = FontUtil.getFont(layout.getContext(), font);
			if (face != null)
				_label.setTypeface(face);
		}
		
		if (!(node.get("visibile.default").equals("1") || node.get("visibile.default").equals("true")))//具体状态下，设置不可见
			_label.setVisibility(View.GONE);
		
		_hidden_field = node.get("visibile.field");
		if (_hidden_field.isEmpty())
			_hidden_field = node.get("field");
		// A fresh node holding only the bound value runs updateField once, so _hidden_field has to
		// be set first.
		if(ViewHelper.hasBind(node)) {
			TreeNode node2 = new TreeNode();
			
			
			node2.set(_node.get("field"), ViewHelper.getBind(node));
			
			updateField(node2);
		}
		
		layout.addView(_label, layout_label);
		

		return clienRect.height();
	}

	/**
	 * The data node must not be null. Unlike visibility handling that returns early, hiding the
	 * label here does not stop the text update. The bound value is written into the data node.
	 */
	@Override
	public boolean updateField(TreeNode node) 
	{
		TreeNode visibility = _node.node("visibile");
		String field = _node.get("field");
		// 隐藏字段的有效性判断
		if (!_hidden_field.isEmpty()) {
			{
				String sysstatus = node.get(_hidden_field); //当前值
				if (sysstatus.isEmpty())//设置状态为空默认值
					if (!visibility.get("empty").isEmpty()) {
						sysstatus = "empty";
					} else {
						sysstatus = "default";
					}
				String hidden_value = visibility.get(sysstatus);
				if(hidden_value.isEmpty())
					hidden_value=visibility.get("default");//采用默认配置
				
				if (hidden_value.isEmpty() || (!hidden_value.equals("1") && !hidden_value.equals("true"))) {
					if(_label.getVisibility()==View.VISIBLE)
						_label.setVisibility(View.GONE);
				}else if (_label.getVisibility()== View.GONE)//设置显示状态下
					_label.setVisibility(View.VISIBLE);

			}
		}
		
		if(field.isEmpty())
			return true;

		if(_label!=null) 
		{
			if(ViewHelper.hasBind(_node))
			{
					String destfield = _node.get("field");
					String value = ViewHelper.getBind(_node);
					
					node.set(destfield, value);
					// No def fallback applies, so an empty formatted value leaves only the prefix
					// and suffix.
					String _label_value = FormatterHelper.format(_node, node);
					_label_value = Lang.get(_node, "field_prefix") + _label_value;
					_label_value = _label_value + Lang.get(_node, "field_subfix");
					_label.setText(_label_value);
				
			}
			else{ 
				String _label_value = FormatterHelper.format(_node, node);
				_label_value = Lang.get(_node, "field_prefix") + _label_value;
				_label_value = _label_value + Lang.get(_node, "field_subfix");
				_label.setText(_label_value);
			}
			
					
		}
		return true;
	}

	/**
	 * getLabel, setField and verify return fixed values: null, true and false.
	 */
	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean setField(TreeNode node) {
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

}

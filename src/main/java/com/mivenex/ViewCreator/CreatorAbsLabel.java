/*
 * Builds a positioned text label inside a MyRelativeLayout from a TreeNode configuration, and
 * keeps it updated from later data nodes. create reads geometry, text, style, visibility rules and
 * an optional icon from the node. It may realign the box through resetRect, adds the view, and
 * keeps the node, view id and visibility key in fields. updateField is then called with data
 * nodes: it toggles visibility, switches styles through updateStyle, sets formatted text and
 * recolours by temperature or voltage thresholds. onResize recomputes the box from the node and
 * relies on create having set _label and _node.
 */
package com.mivenex.ViewCreator;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

/**
 * lable控件创建者
 */
public class CreatorAbsLabel extends IViewCreator {
	/**
	 * Text view made in create; every later method assumes it exists.
	 */
	AutoFitTextView _label;
	/**
	 * Created only when the node has an icon entry.
	 */
	ImageView _img;
	int _vid;
	/**
	 * Data key whose value selects the visibility rule: visibile.field, or field when that is
	 * empty.
	 */
	String _hidden_field;
	/**
	 * Configuration node kept from create and read by every later call.
	 */
	TreeNode _node;
	/**
	 * Recomputes only the node-based box through the parent's scaling; the align and icon
	 * adjustments made in create are not repeated here.
	 */
	public void onResize()
	{
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
		// A size under 0.001 counts as unset, so the width becomes right minus left (left 10,
		// right 50 gives 40); the height uses bottom minus top the same way.
		if (w<0.001)
			w = _node.getFloat("right")-_node.getFloat("left");
		if (h<0.001)
			h = _node.getFloat("bottom")-_node.getFloat("top");
		float l =_parent.getX(_node.getFloat("left"), w, h);
		float width = _parent.getW(w, w, h);
		// getY and getH take the already scaled width, so the width has to be computed before the
		// top and height.
		float t =_parent.getY(_node.getFloat("top"), width, w, h);
		float height = _parent.getH(h, width, w, h);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.leftMargin = (int)(l);
		layout.topMargin = (int)(t);
		layout.width = (int)(width);
		layout.height = (int)(height);
		_label.setLayoutParams(layout);
	}
	/**
	 * Returns layout2.height, the height the label reserves, only when the node has a hasspace
	 * key, otherwise 0.
	 */
	@Override
	public int create(int vid,MyRelativeLayout layout, TreeNode node, Rect clienRect,float scale) {
		super.create(vid, layout, node, clienRect, scale);
		_node = node;
		_label = new AutoFitTextView(layout.getContext());
		_vid = vid;
		_gv = _label;
		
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
		layout_label.topMargin = (int)(t);
		layout_label.width = (int)(w);
		layout_label.height = (int)(height);
		// layout2 is the same object as layout_label, so resetRect and the icon code change the
		// params the label is finally added with.
		RelativeLayout.LayoutParams layout2 =  layout_label;
		if(_node.get("align.enable").equals("1"))
		{
			// resetRect may call _label.setTextAlignment, so it has to run after _label is
			// created.
			resetRect(node, layout, clienRect, layout2);
		}		
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
		
		// Provisional size only; the size branch below always replaces it.
		_label.setTextSize(DensityUtil.px2dip(layout.getContext(), height));	
		
		if( !Lang.get(node, "field").isEmpty())
		{
			// The field entry names another key of this same configuration node, and that key's
			// value becomes the initial text; an empty value falls back to the label text.
			String _field_substr = node.get(node.get("field"));
			
			if (!_field_substr.isEmpty())
			{
				_label.setText(_field_substr);
			}
			else
			{
				_label.setText(Lang.get(node, "label"));
			}
		}
		else
		{
			_label.setText(Lang.get(node, "label"));
		}
		// A size below 1 is a fraction of the box height, otherwise an absolute dip value; with
		// none set the text is 0.75 of the height. If px2dip gives 20, then a size of 0.5 yields
		// 10 and no size yields 15 dip.
		if (!_node.get("style.label.size").isEmpty()) {
			double size = _node.getDouble("style.label.size");
			if (size<1)
			{
				_label.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), height)*_node.getDouble("style.label.size")));
			}
			else
			{
				_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)_node.getDouble("style.label.size"));
			}
		}
		else
		{
			_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(layout.getContext(), height) * 0.75f);
		}

		// Colour and text decorations are read only when a style.label node exists; otherwise the
		// text is black.
		if (_node.has("style.label")) {
			String color = _node.get("style.label.color");
			if (!color.isEmpty()) {
				_label.setTextColor(DensityUtil.getRgb(color));
			} else {
				_label.setTextColor(layout.getContext().getResources().getColor(android.R.color.black));
			}
			{
				if (_node.get("style.label.strike").equals("1"))
				{
					
					// Flags are OR-ed into the paint, so strike, underline and bold can be
					// combined.
					_label.getPaint().setFlags(_label.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
				}
				if (_node.get("style.label.underline").equals("1")){
					_label.getPaint().setFlags(_label.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG); 				
				}
			    if(_node.get("style.label.bold").equals("1"))
			    {
			    	_label.getPaint().setFlags(_label.getPaint().getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			    }
			}
		
		} else {
			_label.setTextColor(layout.getContext().getResources().getColor(android.R.color.black));

		}
		
		String font = _node.get("style.label.font"); //验证有效性
		if( !font.isEmpty() )
		{
			Typeface face = FontUtil.getFont(layout.getContext(), font);
			if (face != null)
				_label.setTypeface(face);
		}
		
		if(_node.get("style.label.bold").equals("1"))
		{
			_label.getPaint().setFakeBoldText(true);  
		}	

		// An image asset background takes precedence; a layer drawable is used only when no
		// background file is given.
		String background = node.get("style.label.background");
		if(!background.isEmpty())
			_label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_label.getContext(), background));
		else
		{
			if (node.has("style.label.layer"))
				_label.setBackgroundDrawable(DensityUtil.getLayer(node.node("style.label.layer")));		
		}		
		// The label starts hidden unless visibile.default is "1" or "true", as updateField reads
		// it, so a missing key hides it.
		if (!(node.get("visibile.default").equals("1") || node.get("visibile.default").equals("true")))//具体状态下，设置不可见
			_label.setVisibility(View.GONE);
		
		// Must be set before the bound-value update below, because updateField reads it.
		_hidden_field = node.get("visibile.field");
		if (_hidden_field.isEmpty())
			_hidden_field = node.get("field");
	
		
		// A fresh node holding only the bound value under the field key lets updateField apply
		// visibility and text right away; deftext is used only when there is no binding.
		if(ViewHelper.hasBind(node)) {	//首要数据绑定
			TreeNode node2 = new TreeNode();
			
			
			node2.set(_node.get("field"), ViewHelper.getBind(node));
			
			updateField(node2);
		}
		else{ //占位用的文本赋值
			if (!_node.get("deftext").isEmpty())
				_label.setText(_node.get("deftext"));
		}

		// The icon is a square 0.6 of the client height, placed 0.1 of that height right of the
		// label's left edge, and the label moves right by 0.7. For a height of 100, the icon is
		// 60x60 at left+10 and the label starts at left+70.
		String iconfile = _node.get("icon");
		if(!iconfile.isEmpty())
		{
			RelativeLayout.LayoutParams li = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			li.topMargin = (int) (layout2.topMargin + clienRect.height() * 0f);
			li.width = (int)(clienRect.height()*0.6);
			li.height =(int) (clienRect.height()*0.6f);
			li.leftMargin = (int) (layout2.leftMargin + clienRect.height()*0.1);
			
			layout2.leftMargin += clienRect.height()*0.7;
			_img = new ImageView(layout.getContext());	
			_img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,  iconfile));
			layout.addView(_img, li);
		}
		
		// A click sends this view's id, its node and the inherited _trans to CmdHelper.viewAction.
		if(_node.get("clickable").equals("1"))
		{
			_label.setClickable(true);
			_label.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CmdHelper.viewAction(_vid, _node, null, _trans);
				}
			});
			
		}
		
		
		// The label is added after the icon, so in the RelativeLayout it is drawn above it.
		layout.addView(_label, layout2);
		
		return _node.has("hasspace")?layout2.height:0;
	}
	
	/**
	 * field is the current value of the data key named by stylefield, appended directly to
	 * "style", so the value 2 selects the node style2. The colour falls back to black when the
	 * node gives none, while font and background are replaced only when given, so earlier ones
	 * stay.
	 */
	public void updateStyle(String field)
	{
		
		if (_node.has("style"+field)) {
			TreeNode style = _node.node("style"+field);
			if(style.has("label"))
			{
				String color = style.get("label.color");
				if(!color.isEmpty())
					_label.setTextColor(DensityUtil.getRgb(color));
				else
				{
					_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));		
				}
			}
			else
			{
				_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));			
			}
			
			String font = style.get("label.font"); //验证有效性
			if( !font.isEmpty() )
			{
				Typeface face = FontUtil.getFont(_label.getContext(), font);
				if (face != null)
					_label.setTypeface(face);
			}
			
			String background = style.get("label.background");
			if(!background.isEmpty())
				_label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_label.getContext(), background));
			else
			{
				if (style.has("label.layer"))
					_label.setBackgroundDrawable(DensityUtil.getLayer(style.node("label.layer")));		
			}
				
		}
	}
	
	/**
	 * Always returns true. The data node may be changed: the bound value and any temperature or
	 * voltage level are written into it.
	 */
	@Override
	public boolean updateField(TreeNode node) 
	{

		TreeNode visibility = _node.node("visibile");
		String field = _node.get("field");
		
		// A null data node leaves the label untouched.
		if (node == null)
			return true;
		// 隐藏字段的有效性判断
		if (!_hidden_field.isEmpty()) {
			{
				String hidden_field = _hidden_field;
				
				if (hidden_field.equals("sysrun.lphone"))
					hidden_field = "sysrun.lphone";
				String sysstatus = node.get(hidden_field); //当前值
				
				// A missing data value picks the empty rule if one is configured, else default.
				// Any rule value other than 1 or true hides the label and returns early, so a
				// hidden label keeps its old text and colour.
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
					return true;
				}else if (_label.getVisibility()== View.GONE)//设置显示状态下
					_label.setVisibility(View.VISIBLE);

			}
		}
		
	
		// 根据stylefield的当前值，更新显示样式
		String styleField = _node.get("stylefield");
		String val = node.get(styleField);
		// updateStyle runs only when stylefield is set and its data value is non-empty.
		if (!styleField.isEmpty())
			if (!node.get(_node.get("stylefield")).isEmpty())
				updateStyle(node.get(_node.get("stylefield")));

		if (field.isEmpty())
			return true;

		if(_label!=null) 
		{
			if(ViewHelper.hasBind(_node))
			{
					String destfield = _node.get("field");
					String value = ViewHelper.getBind(_node);
					
					// The bound value overwrites the field in the data node before formatting, so
					// it takes precedence over incoming data.
					node.set(destfield, value);
					String _label_value = FormatterHelper.format(_node, node);
					// An empty formatted value falls back to def before the prefix and suffix are
					// added: def "--", prefix "T:" and suffix "C" give "T:--C".
					if (_label_value.isEmpty())
						_label_value = _node.get("def");
					_label_value = Lang.get(_node, "field_prefix") + _label_value;
					_label_value = _label_value + Lang.get(_node, "field_subfix");
					_label.setText(_label_value);
				
			}
			else{ 
				String _label_value = FormatterHelper.format(_node, node);
				if (_label_value.isEmpty())
					_label_value = _node.get("def");
				_label_value = Lang.get(_node, "field_prefix") + _label_value;
				_label_value = _label_value + Lang.get(_node, "field_subfix");
				_label.setText(_label_value);
			}
			
			// Temperature takes precedence; volt rules are checked only when temperature is not
			// enabled. The gt test comes first, so with gt 30 and lt 10, 35 uses gtclr, 5 uses
			// ltclr and 20 uses defclr.
			if (_node.get("temp.enable").equals("1")) {
				int temp = node.getInt("lloc.temp");
				if(temp>_node.getInt("temp.gt"))
				{
					String color = _node.get("temp.gtclr");
					if(!color.isEmpty())
						_label.setTextColor(DensityUtil.getRgb(color));
					
					// The matching level string is written into the data node under temp.field.
					String destfield = _node.get("temp.field");
					if(!destfield.isEmpty())
						node.set(destfield, _node.get("temp.gtlevel"));
				}
				else if(temp<_node.getInt("temp.lt"))
				{
					String color = _node.get("temp.ltclr");
					if(!color.isEmpty())
						_label.setTextColor(DensityUtil.getRgb(color));
					
					String destfield = _node.get("temp.field");
					if(!destfield.isEmpty())
						node.set(destfield, _node.get("temp.ltlevel"));
				}
				else
				{
					String color = _node.get("temp.defclr");
					if(!color.isEmpty())
						_label.setTextColor(DensityUtil.getRgb(color));
					
					String destfield = _node.get("temp.field");
					if(!destfield.isEmpty())
						node.set(destfield, _node.get("temp.deflevel"));
				}
			} else if(_node.get("volt.enable").equals("1")) {
				// Voltage has only two bands, above gt and otherwise.
				if(node.getInt("lloc.volt") > _node.getInt("volt.gt")) //大于gt值
				{
					String color = _node.get("volt.gtclr");
					if(!color.isEmpty())
						_label.setTextColor(DensityUtil.getRgb(color));
					
					String destfield = _node.get("volt.field");
					if(!destfield.isEmpty())
						node.set(destfield, _node.get("volt.gtlevel"));
				}
				else
				{
					String color = _node.get("volt.defclr");
					if(!color.isEmpty())
						_label.setTextColor(DensityUtil.getRgb(color));
					
					String destfield = _node.get("volt.field");
					if(!destfield.isEmpty())
						node.set(destfield, _node.get("volt.deflevel"));
				}
			}
				
		}
              
		
		return true;
	}

	
	/**
	 * Replaces the label box using clienRect and the parent's size, chosen by align.mode; layout2
	 * is edited in place.
	 */
	private void resetRect(TreeNode node, MyRelativeLayout layout, Rect clienRect, RelativeLayout.LayoutParams layout2) {
		RelativeLayout.LayoutParams layout_control = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		int view_height = layout._height;
		int view_width = layout._width;
		
		float offset = node.getFloat("offset");
		
		TreeNode align = node.node("align");
		
		String mode = align.get("mode");//方式
		
		// An offset above 0.97 is used as pixels, below 0.001 becomes 15% of the client width, and
		// otherwise is a fraction of it: width 400 with offset 0.1 gives 40.
		if(offset>0.97)//放大最大
		{
			
		}
		else if (offset < 0.001) {
			offset = clienRect.width() * 0.15f;
		} else {
			offset = offset * clienRect.width();
		}
		
		if (mode.isEmpty()) {
			
			// With no mode the box is inset by offset on both sides and is 0.9 of the client
			// height: left+40, width 320 for the example above.
			layout2.leftMargin = (int) (clienRect.left + offset);
			layout2.topMargin = clienRect.top;
			layout2.width = (int) (clienRect.width() - offset * 2.0f);
			layout2.height = (int) (clienRect.height() * 0.9f);
		} else if(mode.equals("left"))
		{
			float base_height = align.getFloat("height");
			if (base_height<0.1)
				base_height = clienRect.bottom;
			
			float scale = align.getFloat("scale");
			float marginTop = align.getFloat("marginTop");
			float marginLeft =  align.getFloat("marginLeft");
			// left mode puts the box at marginLeft, with width equal to client width times scale
			// and top and height taken from clienRect.
			layout2.leftMargin =(int)marginLeft;
			layout2.rightMargin = align.getInt("marginRight");
			layout2.topMargin = clienRect.top;
			layout2.width = (int) (clienRect.width()*scale);
			layout2.height = clienRect.height();
		}
		else if(mode.equals("right"))
		{
			float base_height = align.getFloat("height");
			if (base_height<0.1)
				base_height = clienRect.bottom;
			
			float scale = align.getFloat("scale");
			float marginTop = align.getFloat("marginTop");
			float marginRight =  align.getFloat("marginRight");
			// Right-anchored: view width 800, marginRight 20, client width 400 and scale 0.5 give
			// leftMargin 580.
			layout2.leftMargin =(int)(view_width-marginRight- clienRect.width()*scale);
			layout2.rightMargin = align.getInt("marginRight");
			layout2.topMargin = clienRect.top;
			layout2.width = (int) (clienRect.width()*scale);
			layout2.height = clienRect.height();	
		}
		else if(mode.equals("leftBottom"))
		{
			float base_height = align.getFloat("height");
			if (base_height<0.1)
				base_height = clienRect.bottom;
			
			float scale = align.getFloat("scale");
			float marginBottom = align.getFloat("marginBottom");
			float marginLeft =  align.getFloat("marginLeft");
			layout2.leftMargin =(int)marginLeft;
			layout2.rightMargin = align.getInt("marginRight");
			// Bottom-anchored by placing the top at the view height minus marginBottom minus the
			// client height.
			layout2.topMargin = (int) (view_height-marginBottom- clienRect.height());
			layout2.width = (int) (clienRect.width()*scale);
			layout2.height = clienRect.height();				
		}

		else if(mode.equals("rightBotton"))
		{
			// Here the configured height is in dip and converted to pixels, falling back to
			// clienRect.bottom, and the text is aligned to the end.
			float base_height = DensityUtil.dip2px(layout.getContext(),align.getFloat("height"));
			if (base_height<0.1)
				base_height = clienRect.bottom;
			
			float scale = align.getFloat("scale");
			float marginBottom = align.getFloat("marginBottom");
			float marginRight =  align.getFloat("marginRight");
			layout2.leftMargin =(int)(view_width-marginRight- clienRect.width()*scale);
			layout2.rightMargin = align.getInt("marginRight");
			layout2.topMargin = (int) (view_height-marginBottom- base_height);
			layout2.width = (int) (clienRect.width()*scale);
			layout2.height = (int) (base_height);			
			_label.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);				
		}
		else if(mode.equals("centerBotton"))
		{
			// A height below 0.1 uses the client height, otherwise it is dip converted to pixels;
			// the box is centred horizontally at (view width minus scaled width) / 2.
			float base_height = align.getFloat("height");
			if (base_height<0.1)
				base_height = clienRect.height();
			else
				base_height = DensityUtil.dip2px(layout.getContext(),base_height);
			
			float scale = align.getFloat("scale");
			float marginBottom = align.getFloat("marginBottom");
			layout2.leftMargin =(int)((view_width- clienRect.width()*scale)/2.f);
			
			layout2.topMargin = (int) (view_height-marginBottom- base_height);
			layout2.width = (int) (clienRect.width()*scale);
			layout2.height = (int) (base_height);			
		}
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

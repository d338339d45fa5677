/*
 * Builds a password EditText within the bound, narrowed and centred by the node's `scale`, with an
 * optional left icon, bottom separator and "eye" icon. The eye icon toggles whether the typed text
 * is shown. Styling comes from the node or from an app-config node named by "stylelink". create
 * fixes `_input` to the password variation, so setField writes raw text when "output" is "none" or
 * the text is shorter than six characters, and encodes it with Password.encode otherwise;
 * updateField always clears the box. Showing the text through the eye icon does not change
 * `_input`, so saving and loading behave the same either way.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorTextHintPaswd extends IViewCreator {
	
	EditText _text;			// 字符串
	String _field;			// 字段
	ImageView _img;			// 图标
	/**
	 * The eye icon, created only when the node has an "eye" asset path.
	 */
	ImageView _eye;
	TreeNode _node;
	int _input;		// 输入类型
	
	
	/**
	 * Lays out the box, icon, separator and eye from `bound`, and returns bound.height(), or -1 if
	 * the EditText cannot be made.
	 */
	@Override
	public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect bound, float scale){
		float r = node.getFloat("scale");
		_node = node;
		
       	_text = new EditText(layout.getContext());
       	if (_text == null) return -1;
       	
        float r1 = 0;
        // With scale 0.8 and width 1000, r1 = 0.1, so the box starts 100 in and is 800 wide; a
        // scale below 0.01 gives the full width.
        if (r < 0.01) r1 = 0; else r1 = (1-r)/2;
       
       	_text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
       	_field = node.get("field");
       	
       	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
       			LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
       	lp.leftMargin = (int) (bound.left + bound.width()*r1);
       	lp.topMargin = (int) (bound.top + bound.height()*0.05f);
       	lp.width = (int) (bound.width() - bound.width()*r1*2); 
       	lp.height = (int) (bound.height()*0.9f);
            	
       	// Set once here; nothing else in this class changes it, so setField and updateField always
       	// take their password branches.
       	_input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
       	_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            	
       	_text.setHint(Lang.get(node, "hint"));
       	_text.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), bound.height()) * 0.35));
       	// This replaces the gravity set above, so the alignment from the node wins.
       	_text.setGravity( UtilsField.getTextAlignment(_node));
       	
       	TreeNode styleNode;
       	if (_node.get("stylelink").isEmpty()) styleNode = _node; else styleNode = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
       	// "style.text.ems" in dip, converted to pixels; it sets the icon offset here and the left
       	// padding below.
       	float px = DensityUtil.dip2px(layout.getContext(), styleNode.getInt("style.text.ems"));
       	String url = styleNode.get("icon");
       	RelativeLayout.LayoutParams lp1 = null;
       	if (!url.isEmpty()){
       		lp1 = new RelativeLayout.LayoutParams(
       				LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
       		// The icon is a square 70% of the row height, sits 10% below the box top, and is
       		// offset right by 15% of the ems width.
       		lp1.topMargin = (int) (lp.topMargin + bound.height()*0.1f);
       		lp1.width = (int) (bound.height()*0.7);
       		lp1.height = (int) (bound.height()*0.7f);
       		lp1.leftMargin = (int) (lp.leftMargin + px * 0.15 );
	        	_img = new ImageView(layout.getContext());
	        	_img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, url) );
       	}
        		
        		
         	if (styleNode.has("style.text")){
        		String str = styleNode.get("style.text.length");
        		// "style.text.length" must be an integer string, or Integer.parseInt throws; it
        		// caps the typed length.
        		if (!str.isEmpty()) _text.setFilters(new InputFilter[]{new  InputFilter.LengthFilter(Integer.parseInt(str))});  	
        			
        		str = styleNode.get("style.text.color");	
        		if (!str.isEmpty()) _text.setTextColor( DensityUtil.getRgb(str) );
        	      
        		str = styleNode.get("style.text.background");	
        		// "transparent" is matched without regard to case; '@' names a drawable resource
        		// that is skipped if the id is not positive, and any other value is an asset
        		// image.
        		if (str.equalsIgnoreCase("transparent")) _text.setBackgroundResource(R.drawable.transparent);
    			else if (!str.isEmpty()) {
    				if (str.charAt(0) == '@') {
        				int rid = ResUtil.getDraw(str);
        				if (rid > 0) _text.setBackgroundResource(rid);
    				}else _text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, str));
        		}

        	    str = styleNode.get("style.text.font");	
        	    if (!str.isEmpty()){
        			Typeface typeFace =FontUtil.getFont(layout.getContext(), str);
        			if (typeFace != null) _text.setTypeface(typeFace);
        		}
        			
        		if (!styleNode.get("style.text.ems").isEmpty()) {
        			// Left padding equal to the ems width keeps the typed text clear of the icon.
        			_text.setPadding(DensityUtil.dip2px(layout.getContext(), styleNode.getInt("style.text.ems")), 0, 0, 0);
        		} 
        	}
         						
        	// When "1", a 1-pixel line spans the bound's bottom edge, coloured by
        	// "separator.color" or else by the devide_line resource.
        	if ( styleNode.get("separator.enable").compareTo("1") == 0 ){
        		View vColorBottom = new View(layout.getContext());
        			
        		String str = styleNode.get("separator.color");	
        		if (!str.isEmpty()) vColorBottom.setBackgroundColor( DensityUtil.getRgb(str) );
        		else vColorBottom.setBackgroundColor(layout.getResources().getColor(R.color.devide_line) );
             		
        		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
        				LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
               	lp2.leftMargin = bound.left;
               	lp2.topMargin = bound.top + bound.height() - 1;
               	lp2.width = bound.width();
               	lp2.height = 1;
               	layout.addView(vColorBottom, lp2);
        	}
        			
        	layout.addView(_text, lp);
        	// The icon is added after the text box, so it is drawn on top of it.
        	if (_img != null && lp1 != null) layout.addView(_img, lp1);
        	
    		// "eye" is read from this node, not from `styleNode`.
    		String eyeUrl = _node.get("eye");
    		if (!eyeUrl.isEmpty()){
       			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
       					LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
       			lp2.topMargin = (int) (bound.top + bound.height()*0.1f);
       			lp2.width = (int) (bound.height()*0.6);
       			lp2.height = (int) (bound.height()*0.6f);
       			// The eye sits at the box's right end, one and a half of its own widths in: for a
       			// 100-high row with a box at left 0 and width 1000, it is 60x60 at left 910 and 10
       			// below the bound's top.
       			lp2.leftMargin = (int) (lp.leftMargin + lp.width - lp2.width*1.5);
       			_eye = new ImageView(layout.getContext());
       			_eye.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, eyeUrl) );
       			_eye.setOnClickListener(eyeClick);
       			// Added after the text box so it draws on top of it and receives taps there.
       			layout.addView(_eye, lp2);
    		}
		return bound.height();
	}
	
	@Override
	public boolean setField(TreeNode node){
		if (_text != null && !_field.isEmpty() && node != null) {
			if ( _input == InputType.TYPE_TEXT_VARIATION_PASSWORD){
				// "output" set to "none" stores the text as typed regardless of length; otherwise,
				// for example, "abcde" is stored raw and "abcdef" is encoded.
				if (_node.get("output").equals("none")) node.set(_field, _text.getText().toString());
				else if ( _text.getText().length() < 6)
					node.set(_field, _text.getText().toString());					
				else
					node.set(_field, Password.encode(_text.getText().toString()) );
			}else node.set(_field, _text.getText().toString());
			return true;
		}else return false;
	}
	
	/**
	 * Only the non-password branch would load the data value; since create fixes `_input` to
	 * password, the box is emptied instead.
	 */
	@Override
	public boolean updateField(TreeNode node){
		if (_text != null ) {
			if (_input !=  InputType.TYPE_TEXT_VARIATION_PASSWORD){
				_text.setText(node.get(_node.get("field")));
			}else _text.setText("");
			return true;
		}else return false;
	}
	
	@Override
	public String getLabel(){
		// Returns the "field" key as the label.
		return _node.get("field");
	}
	
	@Override
	public boolean verify(){
		return false;
	}
	
	// toggles between hidden and visible password input
	private View.OnClickListener eyeClick = new View.OnClickListener(){
		@Override
		public void onClick(View view){	
			// Setting plain TYPE_CLASS_TEXT clears the password variation bit, so the next click
			// finds it zero and sets it again; each tap flips between shown and hidden.
			if ((_text.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0){
				_text.setInputType(InputType.TYPE_CLASS_TEXT);
			}else _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	};


}

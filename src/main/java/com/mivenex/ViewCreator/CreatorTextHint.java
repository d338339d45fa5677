/*
 * Builds a single hinted EditText within the bound, narrowed and centred by the node's `scale`,
 * and optionally adds a left icon and a bottom separator. Styling comes from the node itself or
 * from an app-config node named by "stylelink". When "input" is "password", a password-style box
 * is built: setField then encodes texts of six or more characters with Password.encode, and
 * updateField always clears it. A text can be preloaded from, and saved to, UtilsVar under
 * "field." plus the "initload" or "initsave" name.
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
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

public class CreatorTextHint extends IViewCreator {
	
	/**
	 * Created in create; setField and updateField return false while it is still null.
	 */
	EditText _text;
	/**
	 * The "field" key, cached in create; setField stores nothing when it is empty.
	 */
	String _field;
	ImageView _img;
	TreeNode _node;
	/**
	 * Holds TYPE_TEXT_VARIATION_PASSWORD only for password input; otherwise it stays 0, which
	 * setField and updateField read as plain text.
	 */
	int _input;
	
	
	/**
	 * Returns bound.height() as the space used; it returns -1 only if the EditText cannot be made.
	 */
	@Override
	public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect bound, float scale){
		float r = node.getFloat("scale");
		_node = node;
		
       	    	_text = new EditText(layout.getContext());
            	if (_text == null) return -1;
            	
            	float r1 = 0;
            	// `r1` is the margin on each side as a share of the width: with scale 0.8 and
            	// width 1000, r1 = 0.1, so the box starts 100 in and is 800 wide; a scale below
            	// 0.01 gives the full width.
            	if (r < 0.01) r1 = 0; else r1 = (1-r)/2;
        
            	_text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            	_field = node.get("field");
            	
            	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        				LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            	lp.leftMargin = (int) (bound.left + bound.width()*r1);
            	lp.topMargin = (int) (bound.top + bound.height()*0.05f);
            	lp.width = (int) (bound.width() - bound.width()*r1*2); 
            	lp.height = (int) (bound.height()*0.9f);
            	
            	// "password" is matched without regard to case; any other value gives plain text
            	// input.
            	if ( node.get("input").compareToIgnoreCase("password") ==0 ){
            		 _input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
            		_text.setInputType(InputType.TYPE_CLASS_TEXT | _input);
            	}else {
            		_text.setInputType(InputType.TYPE_CLASS_TEXT);
            	}
            	_text.setHint(Lang.get(node, "hint"));
            	_text.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), bound.height()) * 0.35));
            	
            	TreeNode styleNode;
            	// Styles, icon, padding and separator all come from `styleNode`, so one shared
            	// config entry can style many rows; field, hint, input and initload are still read
            	// from this node.
            	if (_node.get("stylelink").isEmpty()) styleNode = _node; else styleNode = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
            	// "style.text.ems" in dip, converted to pixels; it sets the icon's offset here and
            	// the text's left padding below.
            	float px = DensityUtil.dip2px(layout.getContext(), styleNode.getInt("style.text.ems"));
        		String url = styleNode.get("icon");
        		RelativeLayout.LayoutParams lp1 = null;
        		if (!url.isEmpty()){
        			lp1 = new RelativeLayout.LayoutParams(
        				LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        			// The icon is a square 70% of the row height, 10% lower than the box top and
        			// offset right by a fifth of the ems width.
        			lp1.topMargin = (int) (lp.topMargin + bound.height()*0.1f);
    				lp1.width = (int) (bound.height()*0.7);
    				lp1.height = (int) (bound.height()*0.7f);
    				lp1.leftMargin = (int) (lp.leftMargin + px * 0.2 );
    				_img = new ImageView(layout.getContext());
    		    	_img.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, url) );
        		}
        		
         		if (styleNode.has("style.text")){
        			String str = styleNode.get("style.text.length");
        			// "style.text.length" must be an integer string, or Integer.parseInt throws;
        			// it caps how many characters can be typed.
        			if (!str.isEmpty()) _text.setFilters(new InputFilter[]{new  InputFilter.LengthFilter(Integer.parseInt(str))});  	
        			
        			str = styleNode.get("style.text.color");	
        			if (!str.isEmpty()) _text.setTextColor( DensityUtil.getRgb(str) );
        	      
        			str = styleNode.get("style.text.background");	
        			// "transparent" is matched without regard to case; '@' names a drawable
        			// resource that is skipped if the id is not positive, and any other value is
        			// an asset image.
        			if (str.equalsIgnoreCase("transparent")) _text.setBackgroundResource(R.drawable.transparent);
    				else if (!str.isEmpty()) {
    					if (str.charAt(0) == '@') {
        					int rid = ResUtil.getDraw(str);
        					if (rid > 0) _text.setBackgroundResource(rid);
    					}else _text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, str) );
        			}

        	        str = styleNode.get("style.text.font");	
        	        if (!str.isEmpty()){
        				Typeface typeFace =FontUtil.getFont(layout.getContext(), str);
        				if (typeFace != null) _text.setTypeface(typeFace);
        			}
        			
        			if (!styleNode.get("style.text.ems").isEmpty()) {
        				// Left padding equal to the ems width keeps typed text clear of the icon
        				// drawn over the box.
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
        		
        		if (!node.get("initload").isEmpty()){
        			// The initial text is set before the view is attached; updateField can still
        			// replace it later.
        			_text.setText(UtilsVar.getString("field." + node.get("initload")));
        		}
         		
        		layout.addView(_text, lp);
        		// The icon is added after the text box, so it is drawn on top of it.
        		if (_img != null && lp1 != null) layout.addView(_img, lp1);
        	
		return bound.height();
	}
	
	@Override
	public boolean setField(TreeNode node){
		if (_text != null && !_field.isEmpty() && node != null) {
			String val = _text.getText().toString();
			
			// A password of fewer than six characters is stored as typed; for example "abc" stays
			// "abc", while "abcdef" goes through Password.encode.
			if ( _input == InputType.TYPE_TEXT_VARIATION_PASSWORD){
				if ( _text.getText().length() < 6)
					node.set(_field, val);
				else 
					node.set(_field, Password.encode(val) );
			}else node.set(_field, val);
			
			// The raw text is kept under "initsave", except a password's, which is never kept.
			if (!_node.get("initsave").isEmpty() && _input != InputType.TYPE_TEXT_VARIATION_PASSWORD) UtilsVar.setString("field." + _node.get("initsave"), val);
			return true;
		}else return false;
	}
	
	/**
	 * Falls back to the "initload" value when the data has nothing for this field; a password box
	 * is always emptied rather than filled. It does not check `node` for null.
	 */
	@Override
	public boolean updateField(TreeNode node){
		if (_text != null ) {
			
			String val = node.get(_node.get("field"));
			if (val.isEmpty() && !_node.get("initload").isEmpty()){
				val = UtilsVar.getString("field." + _node.get("initload")); 
			}
			if (_input !=  InputType.TYPE_TEXT_VARIATION_PASSWORD){
				_text.setText(val);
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
	


}

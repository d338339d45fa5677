/*
 * Builds a digits-only entry field with a request button inside its right end, and shows a
 * 60-second countdown on the button after a request succeeds. create sizes and styles the field,
 * button and optional icon from the node, or from a linked style node, and adds them to the
 * parent. A click hands the node to CmdHelper.viewAction with hSend as the callback. A
 * finishExecute at level 0 calls onStart, which stamps _timer, sets _flag and lets runnable redraw
 * the label once a second on the main looper. setField copies the typed text into a node under the
 * node's "field" key, and onDestroy drops any pending tick.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsValidHint extends IViewCreator {
	int _idx;
	int _vid;
	int _input;

	TreeNode _node;
	TreeNode _ptree;
	ImageView _img;
	EditText  _text;
	Button    _button;

	/**
	 * Start time in milliseconds of the running countdown; reset to 0 when a request fails or ends
	 * with a non-zero level.
	 */
	long _timer   = 0;
	long _flag    = 0;	// 0: inited; 1: countdown
	
	@Override
	public int create(int Idx, MyRelativeLayout parent, TreeNode ptree, Rect rcParent, float fScale){
		_node = ptree;
		// Reads "style.text.ems" from the node itself, not from the linked style node, and
		// converts it from dip to pixels; it is used only to shift the icon in from the field's
		// left edge.
		float px = DensityUtil.dip2px(parent.getContext(), _node.getInt("style.text.ems"));

		_idx  = Idx;
		_node = ptree;
        _vid  = Idx;
        
        float w = ptree.getFloat("width");
        float h = ptree.getFloat("height");
        // A width or height below 0.001 counts as unset and comes from the opposite edges, e.g.
        // left 10 and right 110 give w = 100.
        if (w < 0.001){
        	w = ptree.getFloat("right") - ptree.getFloat("left");
        }
        if (h < 0.001){
        	h = ptree.getFloat("bottom") - _node.getFloat("top");
        }
		
		float x = parent.getX(_node.getFloat("left"), w, h);
		float W = parent.getW(w, w, h);
		// getY and getH take the already scaled width W, so W must be computed before them.
		float y = parent.getY(_node.getFloat("top"), W, w, h);
		float H = parent.getH(h, W, w, h);

		RelativeLayout.LayoutParams laText  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		laText.leftMargin = (int)x;
		laText.topMargin  = (int)y;
		laText.width      = (int)W;
		laText.height     = (int)H;
		
		RelativeLayout.LayoutParams laButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// This first width only places the button so its right edge meets the field's right edge;
		// the width is then set again from the unrounded H. For example, H = 45.6 gives
		// laText.height 45 and a margin based on 90, but a final width of 91.
		laButton.width    = laText.height*2;
		laButton.leftMargin = laText.leftMargin + laText.width - laButton.width;
		// The button is inset to 90% of the row height, starting 5% below the field's top, e.g. H
		// = 40 gives top y + 2 and height 36.
		laButton.topMargin  = (int)(y + 0.05 * H);
		laButton.height   = (int)(0.90 * H);
		laButton.width    = (int)(H * 2.0f);

		// edit
		_text = new EditText(parent.getContext());
		if (!_node.get("hint").isEmpty()){
			_text.setHint(Lang.get(_node.get("hint")));
		}
		_text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_text.setInputType(InputType.TYPE_CLASS_NUMBER);

		// button
		_button = new Button(parent.getContext());
		_button.setText(Lang.get(_node, "valid"));
		_button.setGravity(Gravity.CENTER);
		_button.setBackgroundResource(R.drawable.transparent);
		_button.setTextColor(DensityUtil.getRgb("8fc3e4"));

		TreeNode styleNode = null;
		// With "stylelink" set, styling comes from that node in the app config; _ptree keeps it so
		// the touch listener can rebuild the layer drawables later.
		if(_node.get("stylelink").isEmpty()){
			styleNode = _node;
		}else{ 
			styleNode = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
		}
		_ptree = styleNode;

		String value=styleNode.get("icon");
		RelativeLayout.LayoutParams laIcon = null;
		if(!value.isEmpty()){
			laIcon = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// The icon is a square of 0.7*H placed 0.1*H below the field's top, e.g. H = 40 gives
			// a 28 px square 4 px down, offset left by 15% of px.
			laIcon.topMargin = (int)(laText.topMargin+0.1f*H);
			laIcon.width = (int)(0.7*H);
			laIcon.height = (int)(0.7f*H);
			laIcon.leftMargin = (int)(laText.leftMargin + px*0.15);
			_img = new ImageView(parent.getContext());
			Drawable drawable = AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, value);
			_img.setBackgroundDrawable(drawable);
		}
		if(styleNode.has("style.text")){
			// Integer.parseInt throws NumberFormatException if the length is not a plain integer.
			value = styleNode.get("style.text.length");
			if(!value.isEmpty()){
				_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.parseInt(value)) });//EditText控件输入框可输入的文字长度
			}
			value = styleNode.get("style.text.color");
			if(!value.isEmpty()){
				_text.setTextColor(DensityUtil.getRgb(value));
			}
	    	value = styleNode.get("style.text.background");
	    	// A background of "transparent" uses the bundled drawable, and a value starting with
	    	// '@' is resolved through ResUtil.getDraw and applied only if the id is positive. Any
	    	// other non-empty value is loaded as an asset image.
	    	if(value.equalsIgnoreCase("transparent")){
	    		_text.setBackgroundResource(R.drawable.transparent);
	    	}else if(!value.isEmpty()){
	    		if(value.charAt(0)=='@') {
	    			int draw = ResUtil.getDraw(value);
	    			if(draw>0){
	    				_text.setBackgroundResource(draw);
	    			}
	    		}else{
	    			Drawable drawable = AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, value);
	    			_text.setBackgroundDrawable(drawable);
	    		}
	    	}
			value = styleNode.get("style.text.font");
			if(!value.isEmpty()){
				Typeface face = FontUtil.getFont(parent.getContext(), value);
				if(face!=null)
					_text.setTypeface(face);
			}
			// The left padding equals the ems value converted from dip, and the other sides are
			// cleared to 0.
			if(!styleNode.get("style.text.ems").isEmpty())
				_text.setPadding(DensityUtil.dip2px(parent.getContext(), styleNode.getInt("style.text.ems")), 0, 0, 0);
		}

		if(styleNode.has("style.button")){
			// The button text size uses the "style.text.scale" key: H in dip times scale, applied
			// only when scale is above 0.01.
			float scale = styleNode.getFloat("style.text.scale");
			if(scale>0.01){
				_button.setTextSize(DensityUtil.px2dip(parent.getContext(), H)*scale);
			}
			value = styleNode.get("style.button.color");
			if(!value.isEmpty()){
				_button.setTextColor(DensityUtil.getRgb(value));
			}
			value = styleNode.get("style.button.background");
			if(value.equalsIgnoreCase("transparent")){
				_button.setBackgroundResource(R.drawable.transparent);
			}else if(styleNode.has("style.button.layer")){																
				// The listener returns false, so the touch still reaches the click listener. Down,
				// button-press and hover-enter show the pressed layer, and every other action
				// shows the normal layer.
				_button.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
			            if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER){
			            	_button.setBackgroundDrawable(DensityUtil.getLayerPress(_ptree.node("style.button.layer")));
			            }else{
			            	_button.setBackgroundDrawable(DensityUtil.getLayerStatus(_ptree.node("style.button.layer")));
			            }
						return false;
					}
				}); 
				_button.setBackgroundDrawable(DensityUtil.getLayerStatus(styleNode.node("style.button.layer")));
			}else if(!value.isEmpty()){
				if(value.charAt(0)=='@') {
					int draw = ResUtil.getDraw(value);
					if(draw>0){
						_button.setBackgroundResource(draw);
					}
	    		}else{
	    			Drawable drawable = AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, value);
	    			_button.setBackgroundDrawable(drawable);
	    		}
			}

		}

		// The field is added before the button, so the button is drawn above it where they
		// overlap.
		parent.addView(_text,  laText);
		parent.addView(_button, laButton);
		
		if(_img!=null && laIcon!=null)
			parent.addView(_img, laIcon);

		_button.setOnClickListener(btnClick);
		
		// The separator is a 1 px line whose top is rcParent.top + H - 1 and which spans the
		// parent rectangle's width; it is drawn only when "separator.enable" is exactly "1".
		if (ptree.get("separator.enable").compareTo("1") == 0){
			View sep = new View(parent.getContext());
			sep.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));
			RelativeLayout.LayoutParams la = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			la.leftMargin = rcParent.left;
			la.topMargin  = (int)(rcParent.top + H - 1.0f);
			la.width      = rcParent.width();
			la.height     = 1;
			parent.addView(sep, la);
		}

		// Returns the field's pixel height as this row's height.
		return laText.height;
	};
	
    private View.OnClickListener btnClick = new View.OnClickListener(){
    	public void onClick(View v){
    		long elapsed = System.currentTimeMillis() - _timer;
    		// Clicks are ignored while a countdown is running and less than 60 000 ms have passed.
    		if((_flag > 0)&&(elapsed < 60000)) return;
    		CmdHelper.viewAction(_idx, _node, hSend, _trans);
    	}
    };
	
	IAction.Delegate hSend = new IAction.Delegate() {
		@Override
		public void exceptionExecute(int arg, TreeNode res) {
			// A failed request clears the countdown state, so the next click sends again.
			_flag  = 0;
	        _timer = 0;
		}
		
		@Override
		public void finishExecute(int lev, TreeNode res) {
			// Only level 0 starts the countdown; any other level leaves the button ready to send
			// again.
			if (lev == 0){
				onStart();
	        }else{
	        	_flag  = 0;
	            _timer = 0;
	        }
		}

		@Override public void beginExecute(int arg, TreeNode res) {}
		@Override public void endExecute(int arg, TreeNode res) {}
	};

	protected Handler handler = new Handler(Looper.getMainLooper());
    protected Runnable runnable = new Runnable(){
        public void run() {
        	long elapsed = System.currentTimeMillis() - _timer;
    		if((_flag > 0) && (elapsed < 60000)){
	            // Shows the whole seconds left, e.g. 12 300 ms elapsed gives 60 - 12 = 48, then
	            // reschedules itself in one second. Once 60 s have passed it clears _flag and
	            // restores the localized label.
	            _button.setText((60-elapsed/1000)+"");
	            handler.postDelayed(this, 1000);
	        }else{
	        	_flag = 0;
	            _button.setText(Lang.get(_node,"valid"));
	        }
        }
    };

	void onStart(){
		// _flag and _timer are set before the first tick is posted, so runnable and the click
		// guard see an active countdown.
		_timer = System.currentTimeMillis();
		_flag  = 1;
		_button.setText("60");
        handler.postDelayed(runnable, 1000);
	}

	@Override
	public void onDestroy() {
		// Removes a pending tick so runnable does not touch the button after teardown.
		handler.removeCallbacks(runnable);
	}

	@Override
	public boolean verify() {
		return false;
	}
	
	@Override
	public boolean updateField(TreeNode node) {
		return true;
	}
	
	@Override
	public boolean setField(TreeNode node) {
		if ((_text != null) && (node != null)){
			// Stores the raw text under the node's "field" key; returns false when the field was
			// never created or node is null.
			node.set(_node.get("field"), _text.getText().toString());
			return true;
		}
		return false;
	}
	
	@Override
	public String getLabel() {
		return _node.get("field");
	}
}

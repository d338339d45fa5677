/*
 * Places a push-to-talk ImageButton that drives SpeechRecognizer. create positions it from the
 * node's geometry and shows the "status.normal" image. If that image is not an '@' resource, a
 * touch listener starts recognition on press and swaps to the "status.selected" image. Release
 * finishes recognition only in "baidu" mode, and cancel aborts it. Each state change writes
 * "showvoice" into the runtime tree and calls UtilsField.sendUpdate. updateField shows or hides
 * the button from the value of the node's "field", using the rules under "visibile".
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.speech.SpeechRecognizer;

public class CreatorAbsVoice extends IViewCreator {
	TreeNode _node;
	ImageButton _view;
	/**
	 * Bound to the main looper, so delayed speech calls run on the UI thread.
	 */
	protected final Handler mHandler = new Handler(Looper.getMainLooper());
	int    _idx   = 0;
	String _imgNor, _imgSel;
	long  _t     = 0;
	int    _delay = 0;
	
	@Override
	public void onResize(){
		MyRelativeLayout parent = _parent;
		
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        if (w < 0.001){
        	w = _node.getFloat("right") - _node.getFloat("left");
        }
        if (h < 0.001){
        	h = _node.getFloat("bottom") - _node.getFloat("top");
        }
		
		float x = parent.getX(_node.getFloat("left"), w, h);
		float W = parent.getW(w, w, h);
		float y = parent.getY(_node.getFloat("top"), W, w, h);
		float H = parent.getH(h, W, w, h);

		RelativeLayout.LayoutParams la = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		la.leftMargin = (int)x;
		la.topMargin  = (int)y;
		la.width      = (int)W;
		la.height     = (int)H;

		_view.setLayoutParams(la);
	}
	
	@Override
	public int create(int Idx, MyRelativeLayout parent, TreeNode ptree, Rect rcParent, float fScale){

		super.create(Idx, parent, ptree,rcParent,fScale);

		_idx  = Idx;
		_node = ptree;
		_view = new ImageButton(parent.getContext());
		_gv = _view;

		// Delay in milliseconds before postDelay calls SpeechRecognizer.finish.
		_delay = _node.getInt("delay");

        float w = ptree.getFloat("width");
        float h = ptree.getFloat("height");
        if (w < 0.001){
        	w = ptree.getFloat("right") - ptree.getFloat("left");
        }
        if (h < 0.001){
        	h = ptree.getFloat("bottom") - _node.getFloat("top");
        }
		
		float x = parent.getX(_node.getFloat("left"), w, h);
		float W = parent.getW(w, w, h);
		float y = parent.getY(_node.getFloat("top"), W, w, h);
		float H = parent.getH(h, W, w, h);

		RelativeLayout.LayoutParams la = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		la.leftMargin = (int)x;
		la.topMargin  = (int)y;
		la.width      = (int)W;
		la.height     = (int)H;

		_imgNor = _node.get("status.normal");
		_imgSel = _node.get("status.selected");
		float alpha = _node.getFloat("status.alpha");

		String imgNormal = _imgNor;
		
		if (ptree.get("visibile.default").equals("1") == false){
			_view.setVisibility(View.GONE);
		}
		
		// The asset image is set first; an '@' name then replaces it with a resource. In that case
		// no touch listener is attached, so the button does not start recognition.
		Drawable drawable = AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), imgNormal);
		_view.setBackgroundDrawable(drawable);
		
		if(!imgNormal.isEmpty() && imgNormal.charAt(0)=='@'){
			_view.setBackgroundResource(ResUtil.getDraw(imgNormal));
		}else{
			_view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v , MotionEvent event) {
					switch (event.getAction()) {
			            case MotionEvent.ACTION_DOWN:
			            	SpeechRecognizer.begin();
			            	_t = System.currentTimeMillis(); 
			    			_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgSel));
			    			UtilsApp.gsRuntime().set("showvoice", "1");
			    	        UtilsField.sendUpdate(0, null);
			                // Returning true on down claims the gesture, so the matching up or
			                // cancel events reach this listener.
			                return true;
			            case MotionEvent.ACTION_UP:
			            	// In any mode other than "baidu", releasing only restores the normal
			            	// image and clears "showvoice"; recognition is not finished here.
			            	if(SpeechRecognizer.getMode().equals("baidu")){
			            		SpeechRecognizer.finish();
			            	}
			    			_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
			    			UtilsApp.gsRuntime().set("showvoice", "0");
			    	        UtilsField.sendUpdate(0, null);
			                return false;
			            case MotionEvent.ACTION_CANCEL:
			            	SpeechRecognizer.cancel();
			    			_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
			    			UtilsApp.gsRuntime().set("showvoice", "0");
			    	        UtilsField.sendUpdate(0, null);
			                return true;
			            default:
			            	return true;
			        }
				}
			});
		}
	
		// Alpha is applied only above 0.0001, so a missing or zero "status.alpha" keeps the
		// default opacity.
		if(alpha > 0.0001){
			_view.setAlpha(alpha);
		}
		
		parent.addView(_view, la);
		
		return 0;
	}
	
    private void postDelay() {
        // Calls SpeechRecognizer.finish on the main thread after _delay ms; a delay of 0 still
        // defers it to a later turn of the looper.
        mHandler.postDelayed(new Runnable() {
            @Override
            @MainThread
            public void run() {
    			SpeechRecognizer.finish();
            }
        }, _delay);
    }
	
	@Override
	public boolean updateField(TreeNode node) {
		TreeNode visibility = _node.node("visibile");
		
		String field = _node.get("field");
		// With no "field" key, visibility is left unchanged. Otherwise an empty field value maps
		// to the "empty" rule if one is set, or else to "default". For example, with {empty:"0",
		// default:"1"}, an empty value hides the button and "abc" falls back to "1" and shows it.
		if(!field.isEmpty()){
			String value = node.get(field);
			if (value.isEmpty()){
				if(visibility.get("empty").isEmpty()){
					value = "default";
				}else{
					value = "empty";
				}
			}
			String values = visibility.get(value);
			if(values.isEmpty()){
				values = visibility.get("default");
			}
			// Only "1" or "true" (any case) means visible; every other value hides the button as
			// GONE.
			if (values.equals("1")||values.equalsIgnoreCase("true")){
				// Visibility is changed only when it differs, so repeated updates leave an
				// unchanged view untouched.
				if (_view.getVisibility() != View.VISIBLE)
					_view.setVisibility(View.VISIBLE);
			}else{
				if (_view.getVisibility() != View.GONE){
					_view.setVisibility(View.GONE);
				}
			}
		}
		
		return true;
	}
	
	@Override
	public boolean setField(TreeNode node) {
		return true;
	}
	
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public String getLabel() {
		return null;
	}
}

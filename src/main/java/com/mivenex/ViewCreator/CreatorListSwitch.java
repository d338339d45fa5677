/*
 * Builds one list row: a RelativeLayout placed at rect in the parent, holding an optional icon, a
 * label, a SwitchButton in the last 70dp and an optional separator, and returns the row height.
 * Styling reads the node itself, or the app-config node named by stylelink when that is set.
 * updateField loads a bound, formatted or group value into the switch. A user toggle writes
 * "1"/"0" to the binding, pushes the group value through the view and may run the node's action.
 * setField writes the switch state back into a record.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.kyleduo.switchbutton.SwitchButton;

public class CreatorListSwitch extends  IViewCreator {
	TreeNode ptree;
    ImageView _icon;
    TextView _label;
    RelativeLayout _layout;
    SwitchButton _switch;
    View _line;
    int _vid;
    TreeNode _node;
    /**
     * Set to true by updateField around its setChecked calls, so the checked-change listener
     * returns early and loading a value never writes bindings or runs actions.
     */
    public boolean gsUpdate=false;//避免更新值时，引发update事件
    
    public  int create(int vid, MyRelativeLayout parent, TreeNode cfg,Rect rect,float ratio)
    {
    	// Holds only the bound value keyed by the node's field, so updateField below can show the
    	// initial state.
    	TreeNode pvdata=new TreeNode();
    	float scale=cfg.getFloat("scale");
    	_vid=vid;
    	_node=cfg;
    	_label=new TextView(parent.getContext());
    	_layout=new RelativeLayout(parent.getContext());
    	_line=new View(parent.getContext());
    	_switch=new SwitchButton(parent.getContext());
    	
    	if(_label==null) return -1;
    	
    	int w=1;
    	if(scale<0.01){w=-1;}else if(scale==0.01) {w=0;}
    	
    	
    	// "transparent" uses the transparent drawable, a value starting with '@' is looked up as a
    	// drawable resource, and any other non-empty value is an asset path; an empty value falls
    	// through to the layer style or the default selector.
    	String background =_node.get("style.button.background");

    	if(background.equalsIgnoreCase("transparent")) {
    		_layout.setBackgroundResource(R.drawable.transparent);
    	}else if(!background.isEmpty()) {
    		if(background.charAt(0)=='@') {
           	 	int id=ResUtil.getDraw(background);
           	 	if(id>0)
           	 		_layout.setBackgroundResource(id);
           	}else {
           		_layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,background));
           	}
    	}else if(_node.has("style.layer")){
    		_layout.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					// Press-like actions show the pressed layer drawable and every other action
					// restores the normal one; returning false leaves the event to the normal
					// click handling.
					if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_BUTTON_PRESS || ev.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
						_layout.setBackgroundDrawable(DensityUtil.getLayerPress(_node.node("style.layer")));
					}else 
					{
						_layout.setBackgroundDrawable(DensityUtil.getLayerStatus(_node.node("style.layer")));
					}		

					return false;
				}
    			
    		});    
    	}else {
    		_layout.setBackgroundResource(R.drawable.relative_layout_selector);
    	}
      _layout.setClickable(true); 	
    	_label.setTextColor(parent.getContext().getResources().getColor(R.color.black));

        _label.setText(Lang.get(cfg,"label"));
        
        // The text size is 32% of the row height in dp, e.g. a 150px row at density 3 is 50dp,
        // giving 16.
        _label.setTextSize((float) (0.32*DensityUtil.px2dip(parent.getContext(), rect.height())));
               
        _label.setGravity (Gravity.LEFT | Gravity.CENTER_VERTICAL);  
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = rect.left;
        layoutParams.topMargin=rect.top;
        layoutParams.width=rect.width();
        layoutParams.height =rect.height();
        
        RelativeLayout.LayoutParams layoutParamsLabel = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // With the icon hidden the label starts at 10% of the row height; otherwise at 110%, past
        // the icon square that ends at 1.0×height. The width also leaves 70dp for the switch, e.g.
        // a 1000×100 row at density 2 gives 1000-110-140 = 750.
        if(_node.get("style.icon.hide").equals("1")) {
            layoutParamsLabel.leftMargin = (int) (rect.height()*0.1);
            layoutParamsLabel.topMargin=0;
            layoutParamsLabel.width=(int)(rect.width()-rect.height()*0.1f-DensityUtil.dip2px(parent.getContext(), 70));
            layoutParamsLabel.height =rect.height();        	
        }else {
            layoutParamsLabel.leftMargin = (int) (rect.height()*1.1);
            layoutParamsLabel.topMargin=0;
            layoutParamsLabel.width=(int)(rect.width()-rect.height()*1.1f-DensityUtil.dip2px(parent.getContext(), 70));
            layoutParamsLabel.height =rect.height();  
        }
         
        
        RelativeLayout.LayoutParams devideParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        devideParams.leftMargin = 0;
        // The separator is a full row tall but starts one pixel above the bottom, so only its last
        // pixel row lies inside the row.
        devideParams.topMargin=rect.height()-1;
        devideParams.width=rect.width();
        devideParams.height =rect.height();

        RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // The switch sits in the last 70dp and is 70% of the row height, centred by a 15% top
        // margin, with width 1.8×height, e.g. a 100px row gives top 15, height 70, width 126.
        switchParams.leftMargin = rect.width()-DensityUtil.dip2px(parent.getContext(), 70);

        switchParams.topMargin = (int)( rect.height()*0.15);
        switchParams.height = (int)( rect.height()*0.7);
        switchParams.width = (int)( switchParams.height*1.8f);
        
        
        //开始应用选项样式
        if(_node.get("stylelink").isEmpty())
          ptree=_node;
        else
          ptree=UtilsApp.gsAppCfg().node(_node.get("stylelink"));
        // offset is a fraction of the row width that only shifts the icon, e.g. 0.05 on a 1000px
        // row moves it 50px right.
        int offsetx=0;
        if(ptree.getFloat("offset")>0) offsetx=(int)(rect.width()*ptree.getFloat("offset"));
        
		//icon
 	   String icon_image=_node.get("icon");
 	   if(!icon_image.isEmpty()) {
            _icon=new ImageView(parent.getContext());
            RelativeLayout.LayoutParams layoutParamsIcon = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            layoutParamsIcon.leftMargin = (int)(rect.height()*0.2)+offsetx;
            layoutParamsIcon.topMargin=(int)(rect.height()*0.1f);
            layoutParamsIcon.width=(int)(rect.height() *0.8f);
            layoutParamsIcon.height = (int)(rect.height() *0.8f);
 		   
            _icon.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parent.getContext(),icon_image));
            _layout.addView(_icon, layoutParamsIcon);
 	   }          
        
        //进一步解析参数 根据参数调整部分显示
        if(ptree.get("separator.enable").equals("1")) {
     	   if(!ptree.get("separator.color").isEmpty()) {
     		   _line.setBackgroundColor(DensityUtil.getArgb(ptree.get("separator.color")));    
     	   }else {
     		   _line.setBackgroundColor(parent.getResources().getColor(R.color.devide_line));
     	   }
     	   
         }        
        
        if(ptree.has("style.label")){
     	   String value = ptree.get("style.label.color");
     	   if(!value.isEmpty()) {
     		   _label.setTextColor(DensityUtil.getRgb(value));    
     	   }
     	   
     	   value = ptree.get("style.label.font");
     	   if(!value.isEmpty()) {
     		   Typeface font = FontUtil.getFont(parent.getContext(), value);
     		   if (font != null) {
     			   _label.setTypeface(font);
     		   } 
     	   }  
     	   
     	   value = ptree.get("style.label.align");
     	   if(!value.isEmpty()) {
     		   _label.setGravity(UtilsField.getTextAlignment(ptree.node("style.label")));
     	   }     	   
        }          
        
        
        if(ptree.has("style.text")){
     	   String value = ptree.get("style.text.color");
     	   if(!value.isEmpty()) {
     		   _label.setTextColor(DensityUtil.getRgb(value));    
     	   }
     	   
     	   // "clear", compared case-insensitively, drops the row background and hides the
     	   // separator.
     	   if(ptree.get("style.text.background").compareToIgnoreCase("clear")==0) {
     		   _layout.setBackgroundResource(0);
     		   _line.setVisibility(View.GONE);
     	   }
        }      
        
        if(ptree.has("style.label")){
     	   String value = ptree.get("style.label.color");
     	   if(!value.isEmpty()) {
     		   _label.setTextColor(DensityUtil.getRgb(value));    
     	   }
        }        
    	//panel setting

        if(ptree.get("style.switch.background").isEmpty()) {

        }

       	// Second background pass, reading ptree: with stylelink set, the linked style replaces
       	// what the first pass set from the node; without it, ptree is the node and the pass
       	// repeats.
       	background =ptree.get("style.button.background");
       	
       	if(background.equalsIgnoreCase("transparent")) {
       		_layout.setBackgroundResource(R.drawable.transparent);
       	}else
       	if(!background.isEmpty()) {
       		if(background.charAt(0)=='@') {
              	 	int id=ResUtil.getDraw(background);
              	 	if(id>0)
              	 		_layout.setBackgroundResource(id);
              	}else {
              		_layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,background));
              	}
       	}else
       	if(ptree.has("style.layer")){
     		_layout.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent ev) {
						if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_BUTTON_PRESS || ev.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
							_layout.setBackgroundDrawable(DensityUtil.getLayerPress(ptree.node("style.layer")));
						}else 
						{
							_layout.setBackgroundDrawable(DensityUtil.getLayerStatus(ptree.node("style.layer")));
						}		
	
						return false;
					}
       			
       		});     		
     		
     		  // Unlike the first pass, this one also applies the normal layer drawable at once,
     		  // instead of waiting for the first touch.
     		  _layout.setBackgroundDrawable(DensityUtil.getLayerStatus(ptree.node("style.layer")));     		
       	}else 
       	{
       		_layout.setBackgroundResource(R.drawable.relative_layout_selector);
       	}        
		_switch.setThumbMargin(-1,-1,-1,-1);
		_switch.setAnimationDuration(300);
		_switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
		_switch.setBackDrawableRes(R.drawable.ios_back_drawable);  
        // The row goes into the parent with the rect's margins and size before the label, switch
        // and separator are added inside it.
        parent.addView(_layout, layoutParams);
        _layout.addView(_label, layoutParamsLabel);
        _layout.addView(_switch, switchParams);
                
        if(ptree.get("separator.enable").equals("1"))
           _layout.addView(_line, devideParams);    	

    	//数据显示 
    	if(ViewHelper.hasBind(cfg)) {
    		pvdata.set(_node.get("field"),ViewHelper.getBind(cfg));
    		updateField(pvdata);
    	}   
    	if(_node.get("grpsel").equals("1"))
    		_switch.setChecked(true);
 
        _switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		      {
					// Ignores changes made by updateField.
					if(gsUpdate) return;
					//ios音效
			           if(isChecked) MediaUtil.onMP("fob_sound2",_label.getContext(),1);				           	
		          
		          //更新绑定值
		          if(ViewHelper.hasBind(_node)){
		          	 // Both branches write "1", whether or not an action is set.
		          	 if(isChecked) {
		              	if(_node.get("action").isEmpty()) {
		              		ViewHelper.setBind(_node,"1");
		              	}else
		              	    ViewHelper.setBind(_node,"1");
		          	 }else{          	 
		          	    ViewHelper.setBind(_node,"0");
		          	 }
		          }
		          
		          TreeNode tmp;
		          if(isChecked) {
		              // When a grouped switch is checked, the view's current fields are collected
		              // into tmp and grpid is overwritten with this switch's grpval. tmp is then
		              // fed back through the view's updateField, where each switch of this class
		              // is checked only if its grpval matches.
		              if(!_node.get("grpid").isEmpty()) {
		            	  tmp=new TreeNode();
		            	  ViewHelper.setField(_vid, tmp);
		            	  tmp.set(_node.get("grpid"), _node.get("grpval"));
		            	  ViewHelper.updateField(_vid, tmp);
		              }  
		          }
		          
		          //执行动作
		          if(_node.get("listitem").equals("1")) {//列表
		        	  if(isChecked && !_node.get("action").isEmpty())
		        		  CmdHelper.viewAction(_vid,_node,null,_trans);//执行事件,把自己传过去
		          }else {//面板
		        	  if(!_node.get("action").isEmpty())
		        	  CmdHelper.viewAction(_vid,_node,null,_trans);//执行事件,把自己传过去
		          }
		                    
		      }
          
      });       
                
    	
    	// The row height is reported as the height this creator used.
    	return rect.height();
    }
    
    public String getLabel()
    {
    	return null;
    }
    
    public  boolean updateField(TreeNode node)
    {
    	// Called before create, there is no switch yet; it just clears the flag and reports
    	// success.
    	if(_switch==null) {
    		gsUpdate=false;
    		return true;
    	}
    	gsUpdate=true;
    	String grpvalue=node.get(_node.get("grpid"));
    	
        // Without a group, the bound value is used if there is one, otherwise the value formatted
        // from the record; only an exact "1" checks the switch.
        if(_node.get("grpid").isEmpty()) {
            String tmp;
            if(ViewHelper.hasBind(_node))           	
              tmp=ViewHelper.getBind(_node);
            else
              tmp=FormatterHelper.format(_node,node);//dal取值
            
      	  if(tmp.compareTo("1")==0) {
    		  _switch.setChecked(true);
      	  }else{
      		  _switch.setChecked(false);
      	  }
        }else
        if(!grpvalue.isEmpty())//有值显示
    	{
    		if(grpvalue.equals(_node.get("grpval"))) {
    			_switch.setChecked(true);
    		}else {
    			_switch.setChecked(false);
    		}    		
    	}
      // Cleared afterwards so later user toggles reach the listener again.
      gsUpdate=false;
    	
    	return true;
    }

    public  boolean setField(TreeNode node)
    {//选中/取消: 写入字段/无显示刷新
    	// With no switch or no record, nothing is written and true is still returned.
    	if(_switch!=null && node!=null)
    	{
    		if(_node.get("grpid").isEmpty()) {
    		   // Without a group, "1" or "0" is passed through the parser and stored under the
    		   // node's field.
    		   String tmp = _switch.isChecked()?FormatterHelper.parser(_node, node,"1"):FormatterHelper.parser(_node, node,"0");
    	       node.set(_node.get("field"), tmp);
    		}else
    		{
    			// In a group, only the checked switch writes; unchecked members leave grpid for
    			// the checked one to set.
    			if(_switch.isChecked()) {//组中选中，主键写入字段
    				node.set(_node.get("grpid"), _node.get("grpval"));
    			}
    		}
    	}    	
    	return true;
    }  

    public  boolean verify()
    {
      return false;
    }    
}

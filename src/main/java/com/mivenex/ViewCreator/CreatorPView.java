/*
 * Uses the parent layout as its own view and adds nothing to it. A record carrying pview_hidden
 * above zero hides that layout with GONE, and any other value shows it. A record without the key
 * changes nothing.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorPView  extends  IViewCreator {
	RelativeLayout _layout;
	TreeNode _node;
	
  public  int create(int vid, MyRelativeLayout parent, TreeNode cfg,Rect rect,float ratio)
  {
    _layout=parent;

    // Returns 0, as no height is added.
    return 0;
  }
  
  public String getLabel()
  {
    return "";
  }

  public  boolean updateField(TreeNode node)
  {
  	if(_layout==null) return true;
  	 if(node.has("pview_hidden")) {
  		 if(node.getInt("pview_hidden")>0)
  			 _layout.setVisibility(View.GONE);
  		 else
  			_layout.setVisibility(View.VISIBLE);
  	 }   	
  	return true;
  }
  
  public  boolean setField(TreeNode node)
  {
    return true;
  }

  public  boolean verify()
  {
    return false;
  }
}

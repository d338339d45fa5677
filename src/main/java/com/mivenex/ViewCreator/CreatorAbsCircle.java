/*
 * Adds a CircleView placed from its node's size and edge values and initialises it with the node
 * and a local rectangle of its pixel size. Its field methods do no work, and create reports the
 * full clip height as the space it takes.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.CircleView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsCircle extends IViewCreator {

    TreeNode _node;
	CircleView _circle;
	String _hidden_field;
	int _vid;

    public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect clips, float scale)
    {
        Rect dv = new Rect();

        super.create(idx, layout, node, clips, scale);

		//--2.init widget
        _node = node;
        _circle = new CircleView(layout.getContext());
		// _vid keeps the creator index passed to create.
		_vid = idx;

        if (_circle == null)
            return -1;


        //--位置信息
        float width  = _node.getFloat("width");
        float height = _node.getFloat("height");

        if (width < 0.001)
            width  = node.getFloat("right") - node.getFloat("left");
        if (height < 0.001)
            height = node.getFloat("bottom") - _node.getFloat("top");

        float x = layout.getX(_node.getFloat("left"), width, height);
        float w = layout.getW(width, width, height);
        float y = layout.getY(_node.getFloat("top"), w, width, height);
        float h = layout.getH(height, w, width, height);

        //--View resize
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rp.leftMargin = (int)x;
        rp.topMargin  = (int)y;
        rp.width = (int)w;
        rp.height = (int)h;

        // The local rectangle runs from 0,0 to the final pixel width and height and is passed to
        // init.
        dv.left = 0;
        dv.top = 0;
        dv.right = rp.width;
        dv.bottom = rp.height;

        _circle.init(node, dv);

		layout.addView(_circle, rp);
		// Returns the clip rectangle's height rather than h, so the reported space follows the
		// caller's clip and not the circle's size.
		return clips.height();
    }
    public String getLabel()
    {
		return null;
    }
    public boolean setField(TreeNode node)
    {
        return true;
    }

    public boolean updateField(TreeNode node)
    {
        return true;
    }

    public boolean verify()
	{
		return false;
	}
}

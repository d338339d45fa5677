/*
 * Shows a Bluetooth reader scanning screen made of three views: a background image, a scan-line
 * image that slides down over it in an endless loop, and a text list of reader names that arrive
 * through the application's BLE callback. create resets the current device's "scanfin" flag to
 * "0", places all three views at one computed rectangle and registers this creator as the
 * callback. addBle adds names to the list on the UI thread, and updateField stops and hides the
 * line once the device reports "scanfin" as "1". The callback stays registered until the list is
 * tapped or onDestroy runs, and onResize reapplies the rectangle to all three views.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsObdScan extends IViewCreator implements MyApplication.BleCallback {
    /**
     * Holds the text view that lists found reader names; addBle reads its current text and
     * rewrites it.
     */
    public final class ListHolder {
        public TextView info;
    }

    TreeNode _node;
    ImageView _imgbg;
    ImageView _imgline;

    /**
     * Name of the field tied to visibility: "visibile.field" from the node, or "field" when that
     * is empty.
     */
    String _hidden_field;
    int _vid;
    TranslateAnimation mAnimation;
    ListHolder _list = new ListHolder();

    @Override
    public int create(int vid, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
        super.create(vid, parent, node, rect, scale);

        _node = node;
        _vid = vid;
        // Clearing "scanfin" first keeps a result left over from an earlier scan from hiding the
        // new scan line, because updateField hides it only when the flag reads "1".
        TreeNode dev = UtilsField.curdev();
        if (dev != null)
            dev.set("scanfin", "0");

        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        // A width or height below 0.001 counts as unset and is taken from the edges instead, e.g.
        // left 10 and right 110 give w = 100.
        if (w < 0.001)
            w = node.getFloat("right") - node.getFloat("left");
        if (h < 0.001)
            h = node.getFloat("bottom") - _node.getFloat("top");
        // The parent turns the node's design values into margins and a size. Width is resolved
        // before top and height because getY and getH both take ww.
        float x = parent.getX(_node.getFloat("left"), w, h);
        float ww = parent.getW(w, w, h);
        float y = parent.getY(_node.getFloat("top"), ww, w, h);
        float hh = parent.getH(h, ww, w, h);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        //设置布局的左距离
        layoutParams.leftMargin = (int) x;
        layoutParams.topMargin = (int) y;
        layoutParams.width = (int) ww;
        layoutParams.height = (int) hh;

        String str = node.get("visibile.default");
        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = node.get("field");

        // A bound value is passed to updateField at once under the node's "field" name. This runs
        // before the line image exists, so at this point it cannot hide the line.
        if (ViewHelper.hasBind(node)) {
            TreeNode fd = new TreeNode();
            fd.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(fd);
        }

        str = _node.get("image.line");

        str = _node.get("image.default");
        if (!str.isEmpty()) {
            _imgbg = new ImageView(parent.getContext());
            Drawable bgDrawable = AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, str);
            _imgbg.setBackgroundDrawable(bgDrawable);
            parent.addView(_imgbg, layoutParams);
        }

        str = _node.get("image.line");
        if (!str.isEmpty()) {
            RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            lineParams.topMargin = layoutParams.topMargin;
            lineParams.width = layoutParams.width;
            // The line shares the background's left, top and width but is only "lineheight" tall,
            // so the animation moves a thin strip down the image.
            lineParams.height = _node.getInt("lineheight");
            lineParams.leftMargin = layoutParams.leftMargin;

            _imgline = new ImageView(parent.getContext());
            Drawable lineDrawable = AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, str);
            _imgline.setBackgroundDrawable(lineDrawable);
            parent.addView(_imgline, lineParams);

            // scan line moves from the top down to 90% of the parent's height
            mAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.9f);
            mAnimation.setDuration(1500);
            // Restart mode with a linear interpolator makes each 1.5 s pass run at a constant
            // speed and then jump back to the top.
            mAnimation.setRepeatCount(Animation.INFINITE);
            mAnimation.setRepeatMode(Animation.RESTART);
            mAnimation.setInterpolator(new LinearInterpolator());
            _imgline.setAnimation(mAnimation);
        }

        // While this view exists the readers a scan finds are listed over the image (and none is
        // connected); a tap on the list ends the listing, so the next scan connects the reader.
        _list.info = new TextView(parent.getContext());
        // The list gets its own copy of the rectangle, so later changes to one view's params do
        // not move the other.
        parent.addView(_list.info, new RelativeLayout.LayoutParams(layoutParams));
        _list.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.getInstance().setBleCallback(null);
            }
        });
        MyApplication.getInstance().setBleCallback(this);

        // The height counts as space taken only when "hasspace" is present; otherwise 0 is
        // returned.
        if (_node.has("hasspace"))
            return layoutParams.height;
        return 0;
    }

    @Override
    public void onResize() {
        MyRelativeLayout parent = _parent;
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        if (w < 0.001)
            w = _node.getFloat("right") - _node.getFloat("left");
        if (h < 0.001)
            h = _node.getFloat("bottom") - _node.getFloat("top");
        float x = parent.getX(_node.getFloat("left"), w, h);
        float ww = parent.getW(w, w, h);
        float y = parent.getY(_node.getFloat("top"), ww, w, h);
        float hh = parent.getH(h, ww, w, h);

        // WRAP_CONTENT has no effect, because the width and height are set explicitly just below.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        //设置布局的左距离
        layoutParams.leftMargin = (int) x;
        layoutParams.topMargin = (int) y;
        layoutParams.width = (int) ww;
        layoutParams.height = (int) hh;

        // The background, the line (with its own height) and the list move as create placed them.
        if (_imgbg != null)
            _imgbg.setLayoutParams(layoutParams);
        if (_imgline != null) {
            // Copies the full rectangle, then narrows the height to "lineheight", as create does.
            RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(layoutParams);
            lineParams.height = _node.getInt("lineheight");
            _imgline.setLayoutParams(lineParams);
        }
        _list.info.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams));
    }

    @Override
    public void addBle(final String name, String mac) {
        if (name == null) return;
        _list.info.post(new Runnable() {
            @Override
            public void run() {
                String text = _list.info.getText().toString();
                if (!text.contains(name)) _list.info.setText(text.isEmpty() ? name : text + "\n" + name);
            }
        });
    }

    @Override
    public void onDestroy() {
        MyApplication.getInstance().setBleCallback(null);
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode field) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode field) {
        TreeNode dev = UtilsField.curdev();
        if (dev != null) {
            if (dev.get("scanfin").equals("1") && _imgline != null) {
                _imgline.clearAnimation();
                _imgline.setVisibility(View.GONE);
            }
        }
        return true;
    }
}

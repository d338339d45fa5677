/*
 * Shows a text label whose text comes from a data field, with a prefix and suffix, and whose
 * visibility and style can change on each update. create builds the TextView and applies color,
 * alignment, font and size from style.label; if the node has a bind, it runs updateField once with
 * the bound value. updateField applies the visibility rule and formats the field text, then
 * applies a style chosen by the stylefield value through updateStyle. The layout params are kept
 * in a field so onResize and each update reapply the same object.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

/**
 * 标签
 */
public class CreatorAbsMulLabel extends IViewCreator {
    TreeNode _node;
    String _hidden_field;
    int _vid;
    TextView _label;
    /**
     * Shared layout params, written by create and onResize and reapplied in updateField.
     */
    RelativeLayout.LayoutParams params;

    @Override
    public void onResize() {
        MyRelativeLayout ll = _parent;
        float top, left;
        float width = _node.getFloat("width");
        float height = _node.getFloat("height");

        if (width < 0.001) {
            width = _node.getFloat("right") - _node.getFloat("left");
        }
        if (height < 0.001) {
            height = _node.getFloat("bottom") - _node.getFloat("top");
        }

        left = ll.getX(_node.getFloat("left"), width, height);
        float w = ll.getW(width, width, height);
        top = ll.getY(_node.getFloat("top"), w, width, height);
        float h = ll.getH(height, w, width, height);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) left;
        // The label sits 10 px higher and is 20 px taller than the node box, so it stays centred
        // on the same spot: top 50 and height 30 become top 40 and height 50.
        params.topMargin = (int) (top - 10);
        params.width = (int) w;
        // With height "match", the height keeps its MATCH_PARENT value.
        if (!_node.get("height").equals("match")) params.height = ((int) h) + 20;
        _label.setLayoutParams(params);
    }

    @Override
    public int create(int idx, MyRelativeLayout ll, TreeNode node, Rect rect, float scale) {
        super.create(idx, ll, node, rect, scale);

        _node = node;
        _label = new TextView(ll.getContext());
        _vid = idx;

        if (_label == null) {
            return -1;
        }

        float width = _node.getFloat("width");
        // Height "match" uses the height of rect, the area passed in by the caller.
        float height = _node.get("height").equals("match") ? (rect.bottom - rect.top) : _node.getFloat("height");

        if (width < 0.001) {
            width = node.getFloat("right") - node.getFloat("left");
        }
        if (height < 0.001) {
            height = node.getFloat("bottom") - _node.getFloat("top");
        }

        float left = ll.getX(_node.getFloat("left"), width, height);
        float w = ll.getW(width, width, height);
        float top = ll.getY(_node.getFloat("top"), w, width, height);
        float h = ll.getH(height, w, width, height);


        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) left;
        params.topMargin = (int) (top - 10);
        params.width = (int) w;

        if (_node.get("height").equals("match")) {
            params.bottomMargin = 0;
        } else {
            params.height = ((int) h) + 20;
        }

        // Black is the default text color, replaced by style.label.color when that is set.
        _label.setTextColor(ll.getContext().getResources().getColor(android.R.color.black));

        _label.setText(Lang.get(node, "label"));
        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));

        if (_node.has("style.label")) {
            String s = _node.get("style.label.color");
            if (!s.isEmpty()) {
                _label.setTextColor(DensityUtil.getRgb(s));
            }
        }

        String f = _node.get("style.label.font");
        if (!f.isEmpty()) {
            Typeface fd = FontUtil.getFont(ll.getContext(), f);
            if (fd != null) _label.setTypeface(fd);
        }

        // A size below 1.0 is a fraction of rect's height converted by px2dip and set in sp: if
        // px2dip gives 200, a size of 0.1 yields 20. A size of 1.0 or more is taken as dp, and no
        // size gives 12 dp.
        if (!_node.get("style.label.size").isEmpty()) {
            if (_node.getDouble("style.label.size") < 1.0) {
                _label.setTextSize((float) (DensityUtil.px2dip(ll.getContext(), rect.height()) * _node.getDouble("style.label.size")));
            } else {
                _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) _node.getDouble("style.label.size"));
            }
        } else {
            _label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }


        if (!node.get("visibile.default").equals("1")) {
            _label.setVisibility(View.GONE);
        }

        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty()) {
            _hidden_field = node.get("field");
        }

        // The bound value goes through updateField before the label is added, so the first text is
        // set at creation; _hidden_field must already be set, because updateField reads it.
        if (ViewHelper.hasBind(node)) {
            TreeNode ns = new TreeNode();
            ns.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(ns);
        }

        ll.addView(_label, params);
        // Any hasspace key, whatever its value, makes create return params.height, which includes
        // the extra 20 px; with height "match" this is MATCH_PARENT (-1).
        if (_node.has("hasspace")){
            return (params.height);
        }
        return 0;
    }

    @Override
    public boolean setField(TreeNode info) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode info) {
        String appear = "";

        TreeNode nvis = _node.node("visibile");
        String field = _node.get("field");

        if (!_hidden_field.isEmpty()) {
            appear = info.get(_hidden_field);
            if (appear.isEmpty()) {
                if (!nvis.get("empty").isEmpty()) {
                    appear = "empty";
                } else {
                    appear = "default";
                }
            }
            appear = nvis.get(appear);
            if (appear.isEmpty()) {
                appear = nvis.get("default");
            }

            if (appear.equals("1") || appear.equals("true")) {
                if (_label.getVisibility() == View.GONE)
                    _label.setVisibility(View.VISIBLE);
            } else {
                // Hiding does not return here, so the text and style still change while the label
                // is hidden.
                if (_label.getVisibility() == View.VISIBLE)
                    _label.setVisibility(View.GONE);
            }
        }

        if (field.isEmpty()) return true;

        if (_label != null) {
            String l;
            // With a bind, the bound value is written into info under the field key first,
            // replacing the incoming value, so FormatterHelper formats the bound value.
            if (ViewHelper.hasBind(_node)) {
                String s = ViewHelper.getBind(_node);
                info.set(_node.get("field"), s);
                l = Lang.get(_node, "field_prefix") + FormatterHelper.format(_node, info);
                l += Lang.get(_node, "field_subfix");
                _label.setText(l, TextView.BufferType.NORMAL);

                // This reapplies the params set by create or by the last onResize.
                _label.setLayoutParams(this.params);
            } else {
                l = Lang.get(_node, "field_prefix") + FormatterHelper.format(_node, info);
                l += Lang.get(_node, "field_subfix");
                _label.setText(l, TextView.BufferType.NORMAL);

                _label.setLayoutParams(this.params);
            }

            String v = _node.get("stylefield");
            String s = info.get(_node.get("stylefield"));

            // A style is applied only when stylefield is configured and has a value in info.
            if (_node.get("stylefield").isEmpty() || info.get(_node.get("stylefield")).isEmpty())
                return true;
            updateStyle(info.get(_node.get("stylefield")));
        }
        return true;
    }

    /**
     * Applies the node "style" + s, so s "2" reads style2, and an unknown value changes nothing. A
     * style without a label color resets the text to black, while font and background change only
     * when set, so they carry over from earlier styles. An asset background takes precedence over
     * label.layer.
     */
    public void updateStyle(String s) {
        if (_node.has("style" + s)) {
            TreeNode node = _node.node("style" + s);

            if (node.has("label")) {
                String k = node.get("label.color");
                if (!k.isEmpty()) {
                    _label.setTextColor(DensityUtil.getRgb(k));
                } else {
                    _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
                }
            } else {
                _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
            }

            String f = node.get("label.font");
            if (!f.isEmpty()) {
                Typeface fd = FontUtil.getFont(_label.getContext(), f);
                if (fd != null) _label.setTypeface(fd);
            }

            String bg = node.get("label.background");
            if (!bg.isEmpty()) {
                _label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_label.getContext(), bg));
            } else if (node.has("label.layer")) {
                _label.setBackgroundDrawable(DensityUtil.getLayer(node.node("label.layer")));
            }
        }
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean verify() {
        return false;
    }
}

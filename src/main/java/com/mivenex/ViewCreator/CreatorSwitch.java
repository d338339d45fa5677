/*
 * Builds a form row with a label and an on/off SwitchButton, stacked vertically or side by side
 * depending on the node's "vertical" flag. create lays out and styles both views from the node or
 * a linked style node, and returns the row height, or 0 when "nospace" is "1". setField writes "1"
 * or "0" under the node's "field" key from the switch state. updateField sets the switch from the
 * node's binding when there is one, otherwise from the target.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.kyleduo.switchbutton.SwitchButton;

public class CreatorSwitch extends IViewCreator {
    int _input;
    TextView _label;
    SwitchButton _switch;
    TreeNode _node;
    /**
     * Holds the style node that create chose, either the node itself or the linked config node.
     */
    TreeNode ptree;

    @Override
    public int create(int idx, MyRelativeLayout lo, TreeNode node, Rect rect, float scale) {
        _node = node;
        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // In vertical mode the switch fills the top 60% and the label the bottom 40%, both full
        // width; a height of 100 gives a 60 px switch and a 40 px label at top + 60.
        if (node.get("vertical").equals("1")) {
            lp1.leftMargin = rect.left;
            lp1.topMargin = rect.top;
            lp1.width = rect.width();
            lp1.height = (int) (rect.height() * 0.6);
            lp0.leftMargin = rect.left;
            lp0.topMargin = lp1.topMargin + lp1.height;
            lp0.width = rect.width();
            lp0.height = (int) (rect.height() * 0.4);
        } else {
            // In horizontal mode the label takes the left share the same way as in the other row
            // creators: 0.3 row heights in, 97% of the scaled width less 10 px.
            lp0.leftMargin = (int) (rect.left + rect.height() * 0.3);
            lp0.topMargin = rect.top;
            lp0.width = (int) (rect.width() * scale * 0.97 - 10);
            lp0.height = rect.height();
            // In horizontal mode the switch starts 90 dp before the rect's width, is 70% of the
            // row tall and 1.8 times that wide. Height 100 gives 70x126 at offset 15 in the row.
            lp1.leftMargin = rect.width() - DensityUtil.dip2px(lo.getContext(), 90);
            lp1.topMargin = (int) (rect.top + rect.height() * 0.15);
            lp1.height = (int) (rect.height() * 0.7);
            lp1.width = (int) (lp1.height * 1.8f);
        }
        if (true) {
            _label = new TextView(lo.getContext());
            _switch = new SwitchButton(lo.getContext());

            _label.setTextColor(lo.getContext().getResources().getColor(R.color.black));
            _label.setText(Lang.get(node, "label"));
            // The label's size follows the label box height, so in vertical mode it scales with
            // 40% of the row.
            _label.setTextSize((float) (DensityUtil.px2dip(lo.getContext(), lp0.height) * 0.35));
            _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
            String sValue = "";
            TreeNode treeStyle = null;
            if (_node.get("stylelink").isEmpty()) {
                ptree = treeStyle = _node;
            } else {
                ptree = treeStyle = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
            }
            if (treeStyle.has("style.label")) {
                sValue = treeStyle.get("style.label.color");
                if (!sValue.isEmpty()) {
                    _label.setTextColor(DensityUtil.getRgb(sValue));
                }
                sValue = treeStyle.get("style.label.font");
                if (!sValue.isEmpty()) {
                    Typeface font = FontUtil.getFont(lo.getContext(), sValue);
                    if (font != null) _label.setTypeface(font);
                }
                // The alignment set above came from the node's own "style.label"; this reapplies
                // it from the linked style node when that node gives an alignment.
                sValue = treeStyle.get("style.label.align");
                if (!sValue.isEmpty()) {
                    _label.setGravity(UtilsField.getTextAlignment(treeStyle.node("style.label")));
                }
            }

            _switch.setThumbMargin(-5, -5, -5, -5);
            // set animation duration
            _switch.setAnimationDuration(300);
            // set radius of the back drawable
            _switch.setBackRadius(1.6f);
            // set thumb drawable
            _switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
            // set back drawable
            _switch.setBackDrawableRes(R.drawable.ios_back_drawable);

            lo.addView(_label, lp0);
            lo.addView(_switch, lp1);
        }
        if (node.get("nospace").equals("1"))
            return 0;
        return rect.height();
    }

    @Override
    public boolean setField(TreeNode target) {
        if (_switch == null || target == null) return false;
        // Any state other than checked is written as "0".
        if (_switch.isChecked())
            target.set(_node.get("field"), "1");
        else
            target.set(_node.get("field"), "0");
        return true;
    }
    @Override
    public boolean updateField(TreeNode target) {
        if (_switch == null) return false;
        // A binding takes precedence over the target; any value other than exactly "1", including
        // an empty one, leaves the switch unchecked.
        String v = ViewHelper.hasBind(_node) ? ViewHelper.getBind(_node) : target.get(_node.get("field"));
        if (v.compareTo("1") == 0)
            _switch.setChecked(true);
        else
            _switch.setChecked(false);
        return true;
    }
    @Override
    public String getLabel() {
        return _node.get("field");
    }
    @Override
    public boolean verify() { return false; }
}

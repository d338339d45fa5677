/*
 * Builds a form row with a label, a text field that shows the chosen option, and an arrow image
 * that opens a wheel picker, all placed inside one rect of a MyRelativeLayout. create reads the
 * node's "option" children into a list of display keys and two key/value maps, fills the picker
 * with them, styles the views from the node or from a linked style node, and adds them to the
 * layout. The picker's selection callback writes the chosen key into the text field and its stored
 * value into _val. setField, updateField and saveField move the text field's content to and from a
 * target TreeNode or the node's binding, so create has to run first because it sets _node and
 * _picker.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CreatorPickerEdit extends IViewCreator {
    /**
     * Maps each option's translated display key to its stored value; the picker callback looks the
     * selected key up here to set _val.
     */
    Map<String, String> _mkey = new TreeMap<>();
    /**
     * Reverse of _mkey, from stored value to display key, filled in the same loop in create.
     */
    Map<String, String> _mval = new TreeMap<>();
    /**
     * Display keys in picker order; the index the picker reports back indexes this list.
     */
    List<String> _opts = new ArrayList<>();
    TextView _label;
    EditText _picker;
    ImageView _arrow;
    TreeNode _node;
    /**
     * _key and _val start empty so that the option loop in create can take the first option as the
     * default; _dkey and _dval keep a copy of that default.
     */
    String _key = "";
    String _val = "";
    String _dkey = "";
    String _dval = "";
    OptionsPickerView _poView;

    @Override
    public int create(int idx, MyRelativeLayout lo, TreeNode node, Rect rect, float scale) {
        float fScale = node.getFloat("scale");
        _node = node;
        int ul = 0;
        if (fScale < 0.01)
            ul = -1;
        else if (fScale == 0.01)
            ul = 0;
        else
            ul = 1;
        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The label starts 0.3 row heights in from the rect's left and spans 97% of the label
        // share less 10 px; a 400x100 rect at x 0 with scale 0.4 gives margin 30 and width 145.
        lp0.leftMargin = (int) (rect.left + rect.height() * 0.3);
        lp0.topMargin = rect.top;
        lp0.width = (int) (rect.width() * scale * 0.97 - 10);
        lp0.height = rect.height();
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The text field begins where the label share ends and takes the rest of the width less
        // one row height, which is left for the arrow; the same rect gives left 160, width 140.
        lp1.leftMargin = (int) (rect.left + rect.width() * scale);
        lp1.topMargin = rect.top;
        lp1.width = (int) ((rect.width() * (1.0f - scale) - rect.height()));
        lp1.height = rect.height();
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The arrow sits in the last row-height-wide square, half the row tall and 0.3 rows down;
        // height 100 gives a 50x50 image at left 300, top 30 when the rect starts at 0,0.
        lp2.leftMargin = (int) (rect.left + rect.width() - rect.height());
        lp2.topMargin = (int) (rect.top + rect.height() * 0.3);
        lp2.width = (int) (rect.height() * 0.5f);
        lp2.height = (int) (rect.height() * 0.5f);
        if (true) {
            _label = new TextView(lo.getContext());
            _picker = new EditText(lo.getContext());
            _arrow = new ImageView(lo.getContext());

            _poView = new OptionsPickerView.Builder(lo.getContext(), new OptionsPickerView.OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                    // An index at or past the list size, as with an empty option list, clears both
                    // the field and _val instead of reading past the list.
                    if (options1 < _opts.size()) {
                        _picker.setText(_opts.get(options1));
                        // The field shows the display key while _val receives the stored value
                        // from _mkey.
                        _val = _mkey.get(_opts.get(options1));
                    } else {
                        _picker.setText("");
                        _val = "";
                    }
                }
            }).build();

            _label.setText(Lang.get(node, "label"));
            // Text size is 32% of the row height after converting pixels to dp.
            _label.setTextSize((float) (DensityUtil.px2dip(lo.getContext(), rect.height()) * 0.32));
            _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
            _label.setTextColor(lo.getContext().getResources().getColor(R.color.black));
            _picker.setTextSize((float) (DensityUtil.px2dip(lo.getContext(), rect.height()) * 0.32));
            _picker.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            _picker.setTextColor(lo.getContext().getResources().getColor(R.color.black));

            _picker.setClickable(true);
            TreeNode treeStyle = null;
            String arrowPath = "";
            // An empty "stylelink" takes styling from the node itself; otherwise it comes from the
            // app config node it names, where the arrow path is read from "style.picker.arrow"
            // rather than "arrow".
            if (_node.get("stylelink").isEmpty()) {
                arrowPath = _node.get("arrow");
                treeStyle = _node;
            } else {
                treeStyle = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
                arrowPath = treeStyle.get("style.picker.arrow");
            }

            // Without an arrow path a bundled asset image is shown.
            if (!arrowPath.isEmpty()) {
                _arrow.setImageBitmap(AssetsUtil.getImageFromAssetsFile(lo.getContext(), arrowPath));
            } else {
                _arrow.setImageBitmap(AssetsUtil.getImageFromAssetsFile(lo.getContext(), "images/icon_arrow_right_normal.png"));
            }
            TreeNode  options = _node.node("option");
            // A repeated display key is added to _opts twice but keeps only the last value in both
            // maps.
            for (String k : options.enumerator(-14)) {
                TreeNode option = options.node(k);
                _opts.add(Lang.get(option, "key"));
                _mkey.put(Lang.get(option, "key"), option.get("val"));
                _mval.put(option.get("val"), Lang.get(option, "key"));
                // The default comes from the first option; if that option's value is empty, later
                // options keep replacing it until one with a non-empty value is met.
                if (_val.isEmpty()) {
                    _dval = _val = option.get("val");
                    _dkey = _key = Lang.get(option, "key");
                }
            }
            // The picker is given the list only after the loop so it sees every option.
            _poView.setPicker(_opts);

            if (treeStyle.has("style.label")) {
                String sValue = treeStyle.get("style.label.color");
                if (!sValue.isEmpty()) {
                    _label.setTextColor(DensityUtil.getRgb(sValue));
                }
                sValue = treeStyle.get("style.label.font");
                if (!sValue.isEmpty()) {
                    Typeface font = FontUtil.getFont(lo.getContext(), sValue);
                    if (font != null) _label.setTypeface(font);
                }
            }
            String sValue = treeStyle.get("style.text.background");
            // "transparent" matches in any case; a leading '@' names a drawable resolved through
            // ResUtil and applied only for a positive id, and any other value is read as an asset
            // path.
            if (sValue.equalsIgnoreCase("transparent")) {
                _picker.setBackgroundResource(R.drawable.transparent);
            } else if (!sValue.isEmpty()) {
                if (sValue.charAt(0) == '@') {
                    int n = ResUtil.getDraw(sValue);
                    if (n > 0) {
                        _picker.setBackgroundResource(n);
                    }
                } else {
                    _picker.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(lo.getContext(), sValue));
                }
            }

            // Shows the default key; a binding below can replace it.
            _picker.setText(_key);
            // Only taps on the arrow open the picker; no listener is set on the text field here.
            _arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _poView.show();
                }
            });
            lo.addView(_label, lp0);
            lo.addView(_picker, lp1);
            lo.addView(_arrow, lp2);

            // The separator is a 1 px line on the rect's bottom edge, coloured from
            // "separator.color" as ARGB or from the default divider colour.
            if (node.get("separator.enable").compareTo("1") == 0) {
                View line = new View(lo.getContext());
                if (!_node.get("separator.color").isEmpty()) {
                    line.setBackgroundColor(DensityUtil.getArgb(_node.get("separator.color")));
                } else {
                    line.setBackgroundColor(lo.getResources().getColor(R.color.devide_line));
                }
                RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp3.leftMargin = rect.left;
                lp3.topMargin = rect.top + rect.height() - 1;
                lp3.width = rect.width();
                lp3.height = 1;
                lo.addView(line, lp3);
            }
            // A temporary TreeNode keyed by the node's "field" carries the bound value into
            // updateField, so the field shows the bound value instead of the default key.
            if (ViewHelper.hasBind(node)) {
                TreeNode target = new TreeNode();
                target.set(_node.get("field"), ViewHelper.getBind(node));
                updateField(target);
            }
        }
        return rect.height();
    }

    @Override
    public boolean setField(TreeNode target) {
        // The displayed text, not _val, is written under the node's "field" key; the result is
        // true whenever the views exist, even when target is null.
        if (_picker != null) {
            if (target != null) {
                target.set(_node.get("field"), _picker.getText().toString());
            }
            return true;
        }
        return false;
    }

    @Override
    public void saveField() {
        // Writes the displayed text back into the binding.
        if (ViewHelper.hasBind(_node)) ViewHelper.setBind(_node, _picker.getText().toString());
    }
    @Override
    public boolean updateField(TreeNode target) {
        if (_picker != null) {
            // _val and the field both receive the target's raw string, so the field shows that
            // string directly and is not translated through _mval.
            String val = target.get(_node.get("field"));
            _val = val;
            _picker.setText(val);
            return true;
        }
        return false;
    }
    @Override
    public String getLabel() {
        // Returns the field name, not the translated label text.
        return _node.get("field");
    }
    @Override
    public boolean verify() { return false; }
}

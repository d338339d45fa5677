/*
 * Builds one labelled option row inside a parent layout from a configuration TreeNode: a row
 * RelativeLayout holding a label, a text view with the current choice, and an optional arrow image
 * and separator. The node's "option" children supply display texts and stored values, kept in two
 * maps that translate each way. Tapping the row or the text opens an OptionsPickerView. A
 * selection either updates the text and value at once, or, when the node has an "action", runs
 * that command first and applies the choice when it finishes. setField and updateField then move
 * the stored value in and out of a shared data node under the node's "field" key, and they do
 * nothing until create has run.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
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
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CreatorListPicker extends IViewCreator
{
    /**
     * _mkey maps display text to stored value and _mval maps stored value back to display text; if
     * two options share a display text or a value, the later one overwrites the earlier entry.
     */
    Map<String, String> _mkey = new TreeMap<String, String>(), _mval = new TreeMap<String, String>();
    TextView _label, _picker;
    RelativeLayout _layout;
    View _line;
    /**
     * Display texts in enumeration order, so a picker index is also an index into this list.
     */
    List<String> _opts = new ArrayList<String>();
    String _key = "", _val = "";
    /**
     * Only created when an arrow image is configured; otherwise it stays null and nothing is added
     * for it.
     */
    public ImageView _arrow;
    /**
     * Keeps the chosen index across the asynchronous action so finishExecute can read it later.
     */
    int _selidx = 0;
    /**
     * Style source: the linked node from the app configuration when "stylelink" is set, otherwise
     * the node itself.
     */
    TreeNode ptree;
    OptionsPickerView _poView;

    TreeNode _node;
    int _vid;

    @Override
    public int create(int vid, final MyRelativeLayout mainLayout, TreeNode node, Rect rect, float ratio) {
        int ret = 0;
        TreeNode data = new TreeNode();

        float scale = node.getFloat("scale");

        _vid = vid;
        _node = node;

        _label = new TextView(mainLayout.getContext());
        _layout=new RelativeLayout(mainLayout.getContext());

        _line=new View(mainLayout.getContext());
        _picker = new TextView(mainLayout.getContext());

        // option picker view
        _poView = new OptionsPickerView.Builder(mainLayout.getContext(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int option3, View v) {
                // The stored value changes right away, even when an action still has to run before
                // the text is updated.
                _val = _mkey.get(_opts.get(options1));
                if (_node.has("action")) {
                    _selidx = options1;
                    CmdHelper.viewAction(_vid, _node, new IAction.Delegate() {
                        @Override
                        public void beginExecute(int code, TreeNode node) {
                        }

                        @Override
                        public void finishExecute(int code, TreeNode reply) {
                            // Only finishExecute updates the shown text and propagates the value;
                            // beginExecute, endExecute and exceptionExecute leave both alone.
                            _picker.setText(_opts.get(_selidx));
                            _val = _mkey.get(_opts.get(_selidx));

                            if (ViewHelper.hasBind(_node)) {
                                ViewHelper.setBind(_node, _val);
                            }
                            // With notifyupdate set, a one-field node holding the new value is
                            // passed to ViewHelper.updateField under this view's id.
                            if (_node.getInt("notifyupdate") > 0) {
                                TreeNode cn = new TreeNode();
                                cn.set(_node.get("field"), _val);
                                ViewHelper.updateField(_vid, cn);
                            }
                        }

                        @Override
                        public void endExecute(int code, TreeNode reply) {
                        }

                        @Override
                        public void exceptionExecute(int code, TreeNode reply) {
                        }
                    }, _trans);
                }
                else {
                    _picker.setText(_opts.get(options1));
                    _val = _mkey.get(_opts.get(options1));

                    // bind data
                    if (ViewHelper.hasBind(_node)) {
                        ViewHelper.setBind(_node, _val);
                    }
                    if (_node.getInt("notifyupdate") > 0) {
                        TreeNode cn = new TreeNode();
                        cn.set(_node.get("field"), _val);
                        ViewHelper.updateField(_vid, cn);
                    }
                }
            }
        }).build();

        if(_label == null) {
            return -1;
        }
        if(scale < 0.01){
            ret = -1;
        } else if(scale == 0.01) {
            ret = 0;
        } else {
            ret = 1;
        }

        _label.setTextColor(mainLayout.getContext().getResources().getColor(R.color.black));
        _label.setText(Lang.get(node, "label"));
        // Text sizes follow the row height in dp; for example a 150 px row at density 3 is 50 dp,
        // giving a 15 sp label and a 16 sp picker text.
        _label.setTextSize((float)(0.3*DensityUtil.px2dip(mainLayout.getContext(), rect.height())));
        _label.setGravity(Gravity.LEFT | Gravity.CENTER);
        _picker.setTextSize((float)(0.32*DensityUtil.px2dip(mainLayout.getContext(), rect.height())));
        _picker.setGravity(Gravity.RIGHT | Gravity.CENTER);
        _picker.setTextColor(mainLayout.getContext().getResources().getColor(R.color.black));
        _picker.setClickable(true);

        RelativeLayout.LayoutParams paramsLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        paramsLayout.leftMargin = rect.left;
        paramsLayout.topMargin = rect.top;
        paramsLayout.width = rect.width();
        paramsLayout.height = rect.height();

        RelativeLayout.LayoutParams paramsLabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // When the icon is shown, the label starts after a square the height of the row. With
        // width 1000, height 100 and 70 dp = 210 px, a hidden icon gives margin 10 and width 780;
        // a shown icon gives margin 110 and width 680.
        if (_node.get("style.icon.hide").equals("1")) {
            paramsLabel.leftMargin = (int) (0.1 * rect.height());
            paramsLabel.topMargin = 0;
            paramsLabel.width = (int) (rect.width() - 0.1f * rect.height() - DensityUtil.dip2px(mainLayout.getContext(), 70f));
            paramsLabel.height = rect.height();
        }
        else {
            paramsLabel.leftMargin = (int) (1.1 * rect.height());
            paramsLabel.topMargin = 0;
            paramsLabel.width = (int) (rect.width() - 1.1f * rect.height() - DensityUtil.dip2px(mainLayout.getContext(), 70f));
            paramsLabel.height = rect.height();
        }

        RelativeLayout.LayoutParams paramsLine = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        paramsLine.leftMargin = 0;
        paramsLine.topMargin = rect.height() - 1;
        paramsLine.width = rect.width();
        paramsLine.height = rect.height();

        RelativeLayout.LayoutParams paramsPicker = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // The picker starts after the label's share of the width. With ratio 0.4, width 1000,
        // height 100 and rect.left 0, it starts at 500 and is 600 - 160 = 440 wide.
        paramsPicker.leftMargin = (int) (rect.left + rect.width() * (ratio + 0.1));
        paramsPicker.topMargin = 0;
        paramsPicker.width = (int)(rect.width() * (1f - ratio) - rect.height() * 1.6);
        paramsPicker.height = rect.height();

        TreeNode opt = _node.node("option");
        // Each child key yields one option: its display text comes from Lang.get on "key" and its
        // stored value from "val".
        Set<String> enm = opt.enumerator(-14);
        for(String key:enm) {
            TreeNode n = opt.node(key);
            _opts.add(Lang.get(n, "key"));
            _mkey.put(Lang.get(n, "key"), n.get("val"));
            _mval.put(n.get("val"), Lang.get(n, "key"));
            // The first option becomes the initial value; with no options the loop never runs and
            // _val stays empty.
            if(_val.isEmpty()) {
                _val = n.get("val");
                _key = Lang.get(n, "key");
            }
        }

        // A single-level list, so only options1 in the select callback carries meaning.
        _poView.setPicker(_opts);

        // The first option is shown by default until a bound value, updateField or a selection
        // replaces it.
        if (!_opts.isEmpty()) {
            _picker.setText(_opts.get(0));
            _val = _mkey.get(_opts.get(0));
        }

        _layout.setClickable(true);

        String arrow = _node.get("arrow");
        // With a style link, the arrow image comes from the linked node's "style.picker.arrow"
        // instead of the node's own "arrow".
        if (!_node.get("stylelink").isEmpty()) {
            ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
            arrow = ptree.get("style.picker.arrow");
        }
        else {
            ptree = _node;
        }

        if (!ptree.get("style.text.align").isEmpty()) {
            _picker.setGravity(UtilsField.getTextAlignment(ptree.node("style.text")));
        }

        // set button background
        String background = ptree.get("style.button.background");
        // "transparent" is matched in any case, a value starting with '@' names a drawable
        // resource and is skipped if its id is not positive, and any other value is read as an
        // assets file path.
        if (background.equalsIgnoreCase("transparent")) {
            _layout.setBackgroundResource(R.drawable.transparent);
        }
        else if (!background.isEmpty()) {
            if (background.charAt(0) == '@') {
                int drawableID = ResUtil.getDraw(background);
                if (drawableID > 0) {
                    _layout.setBackgroundResource(drawableID);
                }
            }
            else {
                _layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, background));
            }
        }
        else if (ptree.has("style.layer")) {
            // The layered style is only used when no button background is given; in this branch no
            // background is set until the first touch.
            _layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Press, button-press and hover-enter show the pressed layer; every other
                    // action, including up and cancel, restores the normal layer. Returning false
                    // lets the click listener still receive the event.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() ==  MotionEvent.ACTION_HOVER_ENTER) {
                        _layout.setBackgroundDrawable(DensityUtil.getLayerPress(ptree.node("style.layer")));
                    }
                    else {
                        _layout.setBackgroundDrawable(DensityUtil.getLayerStatus(ptree.node("style.layer")));
                    }
                    return false;
                }
            });
        }
        else {
            _layout.setBackgroundResource(R.drawable.relative_layout_selector);
        }

        // label
        if (ptree.has("style.label")) {
            String value = ptree.get("style.label.color");
            if (!value.isEmpty()) {
                _label.setTextColor(DensityUtil.getRgb(value));
            }

            value = ptree.get("style.label.font");
            if (!value.isEmpty()) {
                Typeface font = FontUtil.getFont(mainLayout.getContext(), value);
                if (font != null) {
                    _label.setTypeface(font);
                }
            }
        }

        // set picker background
        if (ptree.has("style.picker")) {
            String pickerBackground = ptree.get("style.picker.background");
            // Any picker background that is applied also hides _line.
            if (pickerBackground.equalsIgnoreCase("transparent")) {
                _picker.setBackgroundResource(R.drawable.transparent);
                _line.setVisibility(View.GONE);
            }
            else if (!pickerBackground.isEmpty()) {
                if (pickerBackground.charAt(0) == '@') {
                    int drawableID = ResUtil.getDraw(pickerBackground);
                    if (drawableID > 0) {
                        _picker.setBackgroundResource(drawableID);
                        _line.setVisibility(View.GONE);
                    }
                }
                else {
                    _picker.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, pickerBackground));
                    _line.setVisibility(View.GONE);
                }
            }

            // color and font
            String value = ptree.get("style.text.color");
            if (!value.isEmpty()) {
                _picker.setTextColor(DensityUtil.getRgb(value));
            }

            value = ptree.get("style.text.font");
            if (!value.isEmpty()) {
                Typeface font = FontUtil.getFont(mainLayout.getContext(), value);
                if (font != null) {
                    _picker.setTypeface(font);
                }
            }

            if (!ptree.get("style.text.align").isEmpty()) {
                _picker.setGravity(UtilsField.getTextAlignment(ptree.node("style.text")));
            }
        }
        // A disabled row gets no click listeners, so the picker can never open, although the
        // layout remains clickable.
        if (!node.get("disabled").equals("1")) {
            _picker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _poView.show(); //弹出条件选择器
                }
            });
            _layout.setClickable(true);
            _layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _poView.show(); //弹出条件选择器
                }
            });
        }

        // set arrow if there is
        RelativeLayout.LayoutParams paramsArrow=null;
        if (!arrow.isEmpty()) {
            _arrow = new ImageView(mainLayout.getContext());
            paramsArrow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // The arrow is a square half the row height, centred vertically near the right edge:
            // with height 100 and width 1000 it spans 930 to 980 horizontally and 25 to 75
            // vertically.
            paramsArrow.leftMargin=(int)(rect.width() - rect.height() * 0.7);
            paramsArrow.topMargin=(int)(rect.height() * 0.25f);
            paramsArrow.width=(int)(rect.height() * 0.5f);
            paramsArrow.height=(int)(rect.height() * 0.5f);

            _arrow.setImageBitmap(AssetsUtil.getImageFromAssetsFile(mainLayout.getContext(), arrow));
        }

        // Children are added after their layout params are final; the arrow is added last so it
        // draws above the picker text.
        mainLayout.addView(_layout, paramsLayout);
        _layout.addView(_label, paramsLabel);
        _layout.addView(_picker, paramsPicker);
        if (_arrow != null)
            _layout.addView(_arrow,paramsArrow);

        // The separator is only drawn when "separator.enable" is exactly "1"; a configured color
        // overrides the default divider color.
        if (ptree.get("separator.enable").compareTo("1") == 0) {
            View sep = new View(mainLayout.getContext());
            if (!ptree.get("separator.color").isEmpty()) {
                sep.setBackgroundColor(DensityUtil.getArgb(ptree.get("separator.color")));
            }
            else {
                sep.setBackgroundColor(mainLayout.getResources().getColor(R.color.devide_line));
            }

            // The separator is the row's last pixel line, in the row layout's own coordinates.
            RelativeLayout.LayoutParams paramsSep = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            paramsSep.leftMargin = 0;
            paramsSep.topMargin = rect.height() - 1;
            paramsSep.width = rect.width();
            paramsSep.height = 1;

            _layout.addView(sep, paramsSep);
        }

        // The bound value is shown and becomes the value setField reports.
        if (ViewHelper.hasBind(node)) {
            if (ViewHelper.hasBind(node)) {
                // Passing the bound value through updateField maps it to its display text, so the
                // stored value and the shown text stay consistent.
                data.set(_node.get("field"), ViewHelper.getBind(node));
                this.updateField(data);
            }
        }

        // The caller gets the row height in pixels.
        return rect.height();
    }

    @Override
    public boolean setField(TreeNode data) {
        if (_picker != null) {
            if (data != null) {
                data.set(_node.get("field"), _val);
            }
        }

        return true;
    }

    @Override
    public boolean updateField(TreeNode data) {
        if (_picker != null) {
            String v = data.get(_node.get("field"));
            if (v.isEmpty()) {
                return true;
            }

            if (v != null) {
                _val = v;
                v = _mval.get(v);
            }
            if (v==null)
                v="";
            _picker.setText(v);
        }

        return true;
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

/*
 * Builds a form row with a caption on the left and a value text on the right inside a
 * MyRelativeLayout. Styling comes from the row's own node or from an app-config entry. create lays
 * both views out from the row rectangle and ratio, applies colour, font and background settings,
 * and can add a separator line. When the node has a bound value, create fills the value text from
 * it before adding the views. Until create has set _text, setField and updateField do nothing and
 * return false.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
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

public class CreatorLabelField extends IViewCreator {
    TreeNode _node;
    TextView _label, _text;
    /**
     * Node that style and separator settings are read from: either _node itself, or the app-config
     * entry named by its "stylelink" value.
     */
    TreeNode ptree;
    int _input;
    @Override
    public int create( int vid,  MyRelativeLayout layout, TreeNode node, Rect rect, float ratio) {
        float scale = node.getFloat("scale");
        float fscale = node.getFloat("fscale");

        _node = node;

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);

        // The caption is indented by rect.height()*ratio and loses that indent from its width. For
        // example, a 400x100 rect at (0,0) with ratio 0.3 gives left 30, width 120-30=90, top 5
        // and height 90.
        p.leftMargin = (int) (rect.left+rect.height() * ratio);
        p.topMargin = (int) (rect.top+rect.height()*0.05f);
        p.width = (int)(rect.width()*ratio - rect.height()*ratio);
        p.height = (int) (rect.height()*0.9f);
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);

        // The value starts where the caption's share ends (120 in the example) and takes the rest
        // less a tenth of the height: 400*0.7-10 = 270 wide.
        p1.leftMargin = (int) (rect.left + rect.width()*ratio);
        p1.width    = (int) (rect.width()*(1-ratio) - rect.height()*0.1);
        p1.topMargin = (int)(rect.top + rect.height()*0.05f);
        p1.height = (int)(rect.height()*0.9f);


        _label = new TextView(layout.getContext());
        _text = new TextView(layout.getContext());

        _label.setTextColor(layout.getContext().getResources().getColor(R.color.black));
        _label.setText( Lang.get(node, "label"));
        // Text size is 30% of the row height converted to dip, so the font follows the row height
        // rather than a fixed size.
        _label.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), rect.height())*0.30));
        _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));

        _text.setText( Lang.get(node, "text"));
        _text.setHint( Lang.get(node, "hint"));
        _text.setTextSize((float)( DensityUtil.px2dip(layout.getContext(), rect.height()) * 0.32));
        _text.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        _text.setTextColor(layout.getContext().getResources().getColor(R.color.black));

        _node.get("arrow");

        // styles come from the node itself or from a linked entry of the app config
        if( _node.get("stylelink").isEmpty() )
            ptree = _node;
        else{
             ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
             ptree.get("style.picker.arrow");
        }

        if ( ptree.has("style.label") ) {
            String s = ptree.get("style.label.color");
            if ( !s.isEmpty() )
                _label.setTextColor(DensityUtil.getRgb(s));
            s = ptree.get("style.label.font");
            if ( !s.isEmpty() ) {
                Typeface ft = FontUtil.getFont(layout.getContext(),s);
                if ( ft != null )
                    _label.setTypeface(ft);
            }
        }

        if ( ptree.has("style.text") ){
            String s = ptree.get("style.text.color");
            if ( !s.isEmpty() )
                _text.setTextColor(DensityUtil.getRgb(s));

            s = ptree.get("style.text.background");
            // "transparent" (any case) uses the bundled transparent drawable. A value starting
            // with '@' is looked up as a resource and applied only for a positive id. Any other
            // non-empty value is loaded as an image from assets.
            if ( s.equalsIgnoreCase("transparent") )
                _text.setBackgroundResource(R.drawable.transparent);

            else if ( !s.isEmpty() ) {
                if (s.charAt(0) == '@') {
                    int drawableId = ResUtil.getDraw(s);
                    if (drawableId > 0)
                        _text.setBackgroundResource(drawableId);
                } else {
                    _text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, s));
                }
            }

            s = ptree.get("style.text.font");
            if ( !s.isEmpty() ) {
                Typeface ft = FontUtil.getFont(layout.getContext(),s);
                if ( ft != null )
                    _text.setTypeface(ft);
            }
        }

        // The separator is drawn only when the value is exactly "1". It is a one-pixel line on the
        // row's last pixel row (top = rect.top + height - 1), coloured by "separator.color" or the
        // default divider colour.
        if ( ptree.get("separator.enable").compareTo("1") == 0 ){
            View v = new View(layout.getContext());
            String color = ptree.get("separator.color");
            if ( !color.isEmpty() )
                v.setBackgroundColor(DensityUtil.getRgb(color));
            else
                v.setBackgroundColor(layout.getResources().getColor(R.color.devide_line));

            RelativeLayout.LayoutParams p0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);
            p0.leftMargin = rect.left;
            p0.topMargin = rect.top + rect.height() - 1;
            p0.width = rect.width();
            p0.height = 1;

            layout.addView(v, p0);
        }

        // A temporary tree maps the field name to the bound value. Passing it to updateField makes
        // the initial text come from the formatter, overriding the "text" value set above.
        if ( ViewHelper.hasBind(node)) {
            TreeNode data = new TreeNode();
            data.set( _node.get("field"), ViewHelper.getBind(node));
            this.updateField(data);
        }

        layout.addView(_label, p);
        layout.addView(_text, p1);

        // Reports the full rect height as the vertical space the row consumed.
        return rect.height();
    }

    @Override
    public String getLabel(){
        return _node.get("field");
    }

    @Override
    public boolean verify(){
        return false;
    }

    @Override
    public boolean setField( TreeNode data ){
        // Returns true whenever _text exists, even for null data; in that case nothing is written.
        if ( _text != null  ) {
            if ( data != null )
                data.set(_node.get("field"), _text.getText().toString());
            return true;
        }
        return false;
    }

    @Override
    public boolean updateField( TreeNode data ) {
        if ( _text != null  ) {
            String text;
            // With a binding, the bound value overwrites the field's entry in the caller's data
            // before formatting. Both branches then wrap the formatted value in the node's
            // field_prefix and field_subfix strings.
            if ( ViewHelper.hasBind(_node) ){
                data.set(_node.get("field"), ViewHelper.getBind(_node));
                text = Lang.get(_node, "field_prefix")+ FormatterHelper.format(_node, data);
                text += Lang.get(_node, "field_subfix");
            }else {
                text = Lang.get(_node, "field_prefix")+ FormatterHelper.format(_node, data);
                text += Lang.get(_node, "field_subfix");
            }

            _text.setText(text);
            return true;
        }
        return false;
    }
}

/*
 * Builds a read-only text row whose content is formatted from its node, optionally preceded by an
 * icon loaded from assets. create chooses the label geometry by whether "icon" is set, applies
 * colour and font, and adds the views. It then calls updateField with the node itself as data, so
 * the first text comes from the node's own values. updateField formats the value and, when
 * "string" is set, wraps it in language strings. setField copies the shown text back under the
 * field name. A positive "miss" makes create report zero height.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorLabelVariant extends IViewCreator {
    TreeNode _node;
    TextView _label;
    ImageView _image;

    int _input;
    @Override
    public int create( int vid,  MyRelativeLayout layout, TreeNode node, Rect rect, float ratio) {
        float scale = node.getFloat("scale");
        float fscale = node.getFloat("fscale");
        String icon = node.get("icon");

        _node = node;

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);

        p.leftMargin = rect.left + 10;
        p.topMargin = rect.top-10;
        p.width = (int) (rect.width() *ratio *0.97 -10);
        p.height = rect.height();

        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);
        p1.leftMargin = (int) (rect.left + rect.width()*ratio);
        p1.topMargin = rect.top-10;
        p1.width = (int) (rect.width()*(1-ratio));
        p1.height = rect.height();


        // default font scale when none is configured
        if ( fscale < 0.01 ){
            fscale = 0.7f;
        }

        // Without an icon, the label spans the whole row less a 10 px left inset.
        if( icon.isEmpty() ){
            p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);

            p.leftMargin = rect.left + 10;
            p.topMargin = rect.top-10;
            p.width = rect.width() - 10;
            p.height = rect.height();
        }else{
            RelativeLayout.LayoutParams pi = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);

            // The icon is a square of 0.8 × row height, inset 0.1 × height. For height 100, it is
            // 80x80 at left+10, top-10. The label then starts at left+110 and is rect.width()-110
            // wide.
            pi.leftMargin = (int) (rect.left + rect.height() * 0.1);
            pi.topMargin = (int) (rect.top - rect.height() * 0.1);
            pi.width = pi.height = (int) (rect.height() * 0.8);

            p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);

            p.leftMargin = rect.left + rect.height() + 10;
            p.topMargin = rect.top-10;

            p.width = rect.width() - rect.height() - 10;
            p.height = rect.height();

            // An ImageView left from an earlier create is reused instead of creating another.
            if ( _image == null )
                _image = new ImageView(layout.getContext());
            _image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(layout.getContext(), icon));
            layout.addView( _image, pi );
        }
        _label = new TextView(layout.getContext());
        _label.setTextColor(layout.getContext().getResources().getColor(android.R.color.black));
        _label.setText( Lang.get(node, "label") );
        _label.setTextSize(DensityUtil.px2dip(layout.getContext(), rect.height())*fscale);
        _label.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);


        if ( _node.has("style.label") ) {
            String s = _node.get("style.label.color");
            if ( !s.isEmpty() )
                _label.setTextColor(DensityUtil.getRgb(s));
            s = _node.get("style.label.font");

            if ( !s.isEmpty() ) {
                Typeface ft = FontUtil.getFont(layout.getContext(),s);
                if ( ft != null )
                    _label.setTypeface(ft);
            }
        }

        layout.addView( _label, p );

        // Passing the node as data makes the formatter read the initial value from the node
        // itself.
        updateField(node);

        // With a positive "miss" the views are still added, but the row reports no height to the
        // caller.
        if ( _node.getInt("miss") > 0 )
            return 0;
        else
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
        // Writes only when a field name is configured and a data tree is given; otherwise it
        // returns false.
        if ( _label != null && !_node.get("field").isEmpty() && data != null ) {
            data.set(_node.get("field"), _label.getText().toString() );
            return true;
        }
        return false;
    }


    @Override
    public boolean updateField( TreeNode data ) {
        if ( _label != null  ) {
            String field = _node.get("field");
            String value = _node.get("string");
            _node.get("dict");

            String text = FormatterHelper.format(_node, data);
            // For example, string "unit" and field "weight" wrap the text in the values of
            // "unit.weight_prefix" and "unit.weight_suffix".
            if (!value.isEmpty())
                text = Lang.get(value+"."+ field+"_prefix") + text + Lang.get(value+"."+ field+"_suffix");
            _label.setText(text);
            return true;
        }
        return false;
    }
}

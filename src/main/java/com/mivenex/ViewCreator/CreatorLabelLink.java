/*
 * Builds a single tappable caption row that runs the node's configured view action when clicked.
 * create insets the label by 0.3 of the row height on each side and applies colour, font and
 * background settings. It can also colour a character range of the text. A click listener passes
 * the view id, node and the inherited _trans to CmdHelper.viewAction. The row carries no field
 * value: getLabel returns null, and setField and updateField report success without touching the
 * data.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorLabelLink extends IViewCreator {
    TreeNode _node;
    TextView _label;
    int _vid, _idx;
    @Override
    public int create( int vid,  MyRelativeLayout layout, TreeNode node, Rect rect, float ratio ) {
        float scale = node.getFloat("scale");
        _node = node;
        _label = new TextView(layout.getContext());

        // Kept in a field because the click listener reads it later, after create has returned.
        _vid = vid;

        if ( _label == null )
            return -1;

        _label.setTextColor(layout.getContext().getResources().getColor(R.color.black));
        _label.setText( Lang.get(node,"label") );
        _label.setTextSize((float)(DensityUtil.px2dip(layout.getContext(), rect.height())*0.35));
        _label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // For a 400x100 rect, the label starts 30 px in and is 400-60=340 wide, leaving 30 px at
        // each side.
        p.leftMargin = (int) (rect.left + rect.height() * 0.3);
        p.topMargin = rect.top;
        p.width = (int) (rect.width() - rect.height() * 0.6);
        p.height = rect.height();


        if ( _node.has("style.label") ) {
            String s = _node.get("style.label.color");
            if ( !s.isEmpty() )
                _label.setTextColor(DensityUtil.getRgb(s));

            // colour a character range of the label
            if ( !_node.get("style.range.begin").isEmpty() && _label.getText().length()>0 ) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(_label.getText());

                int begin = _node.getInt("style.range.begin");
                int end = _node.getInt("style.range.end");
                String color = _node.get("style.range.color");
                end = Math.min(end, _label.getText().length());
                begin = Math.min(begin, _label.getText().length());

                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(DensityUtil.getRgb(color));
                if ( end > begin )
                    ssb.setSpan(foregroundColorSpan, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                _label.setText(ssb);

            }

            s = _node.get("style.label.font");
            if ( !s.isEmpty() ) {
                Typeface ft = FontUtil.getFont(layout.getContext(),s);
                if ( ft != null )
                    _label.setTypeface(ft);
            }

            s = _node.get("style.label.background");
            if ( s.equalsIgnoreCase("transparent") )
                _label.setBackgroundResource(R.drawable.transparent);

            else if ( !s.isEmpty() ) {
                if (s.charAt(0) == '@') {
                    int drawableId = ResUtil.getDraw(s);
                    if (drawableId > 0)
                        _label.setBackgroundResource(drawableId);
                } else {
                    _label.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, s));
                }
            }
        }

        _label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on each tap, using the id and node captured during create.
                CmdHelper.viewAction(_vid, _node, null, _trans);
            }
        });
        layout.addView(_label, p);

        return rect.height();
    }

    @Override
    public String getLabel(){
        // A null label means this row has no field name to report.
        return null;
    }

    @Override
    public boolean verify(){
        return false;
    }


    @Override
    public boolean setField( TreeNode data ){
        // Nothing to collect; success is reported so callers treat the row as handled.
        return true;
    }

    @Override
    public boolean updateField( TreeNode data ) {
        return true;
    }
}

/*
 * Builds a form row with a label, an editable text field and a button that starts a barcode scan,
 * laid out inside one rect. create computes three layout boxes, styles the views from the node or
 * a linked style node, and adds them to the layout. Tapping the button registers this creator as
 * the top activity's call view and starts CaptureActivity for a result, which comes back through
 * setField(String). setField(TreeNode) and updateField copy the text between the field and a
 * target under the node's "field" key. A separate countdown path through hSend, onStart and
 * runnable shares _flag and _timer and relabels the button with the seconds left for 60 seconds
 * after a successful send.
 */
package com.mivenex.ViewCreator;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.karics.library.zxing.android.CaptureActivity;

public class CreatorScanCode extends IViewCreator {
    int _idx;
    TreeNode _node;
    TextView _label;
    EditText _text;
    Button _button;
    View _line;
    int _input;
    /**
     * Nonzero while the button countdown runs; cleared on a failed send, on an exception or when
     * 60 seconds have passed.
     */
    long _flag = 0;
    /**
     * Time in milliseconds when the countdown started, measured by runnable.
     */
    long _timer = 0;
    /**
     * Request code handed to startActivityForResult when launching the scanner.
     */
    private static final int REQUEST_CODE_SCAN = 0;

    @Override
    public int create(int idx, MyRelativeLayout lo, TreeNode node, Rect rect, float scale) {
        float fScale = node.getFloat("scale");
        _node = node;
        _idx = idx;
        int ul = 0;
        if (fScale < 0.01)
            ul = -1;
        else if (fScale == 0.01)
            ul = 0;
        else
            ul = 1;
        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp0.leftMargin = (int) (rect.left + rect.height() * 0.3);
        lp0.topMargin = rect.top;
        lp0.width = (int) (rect.width() * scale * 0.97 - 10);
        lp0.height = rect.height();
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The text field starts where the label share ends, reaches one row height short of the
        // rect's right edge, and sits 10% down at 90% of the row height.
        lp1.leftMargin = (int) (rect.left + rect.width() * scale);
        lp1.width = (int) (rect.width() * (1.0f - scale) - rect.height());
        lp1.topMargin = (int) (rect.top + rect.height() * 0.1f);
        lp1.height = (int) (rect.height() * 0.9f);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The button is a square 80% of the row tall, placed 1 px after the text field; a 400x100
        // rect at 0,0 with scale 0.4 gives a field at left 160 and width 140, and an 80x80 button
        // at left 301, top 10.
        lp2.leftMargin = lp1.leftMargin + lp1.width + 1;
        lp2.topMargin = (int) (rect.top + rect.height() * 0.1);
        lp2.width = lp2.height = (int)(rect.height() * 0.8);
        if (true) {
            _label = new TextView(lo.getContext());
            _text = new EditText(lo.getContext());

            _label.setTextColor(lo.getContext().getResources().getColor(R.color.black));
            _label.setText(Lang.get(node, "label"));
            // The label is sized at 30% of the row height in dp, while the text field and the
            // button use 35%.
            _label.setTextSize((float) (DensityUtil.px2dip(lo.getContext(), rect.height()) * 0.3));
            _label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
            _text.setTextSize((float) (DensityUtil.px2dip(lo.getContext(), rect.height()) * 0.35));
            _text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            // A hint is set only when the node gives one, and it is translated through Lang.
            if (!_node.get("hint").isEmpty())
                _text.setHint(Lang.get(_node.get("hint")));

            _button = new Button(lo.getContext());
            _button.setText(Lang.get(node, "valid"));
            _button.setTextSize((float) (DensityUtil.px2dip(lo.getContext(), rect.height()) * 0.35));
            _button.setGravity(Gravity.CENTER);

            String sValue;
            TreeNode treeStyle = null;
            Utils.canCamera();
            // An empty "stylelink" takes styling from the node itself, otherwise from the app
            // config node it names.
            if (_node.get("stylelink").isEmpty()) {
                treeStyle = _node;
            } else {
                treeStyle = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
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
            }
            if (treeStyle.has("style.text")) {
                sValue = treeStyle.get("style.text.color");
                if (!sValue.isEmpty()) {
                    _text.setTextColor(DensityUtil.getRgb(sValue));
                }
                sValue = treeStyle.get("style.text.background");
                // A leading '@' names a drawable resolved through ResUtil and applied only for a
                // positive id; any other value is an asset path loaded through the main activity.
                if (!sValue.isEmpty()) {
                    if (sValue.charAt(0) == '@') {//@drawable xxx
                        int n = ResUtil.getDraw(sValue);
                        if (n > 0) {
                            _text.setBackgroundResource(n);
                        }
                    } else {
                        _text.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, sValue));
                    }
                }
                sValue = treeStyle.get("style.text.font");
                if (!sValue.isEmpty()) {
                    Typeface font = FontUtil.getFont(lo.getContext(), sValue);
                    if (font != null) _text.setTypeface(font);
                }
            }

            // The button's text scale is read from "style.text.scale" and applied only above 0.01;
            // without a "style.button" section the button gets a bundled scan image as its
            // background.
            if (treeStyle.has("style.button")) {
                float fSize = treeStyle.getFloat("style.text.scale");
                if (fSize > 0.01) {
                    _button.setTextSize((DensityUtil.px2dip(lo.getContext(), rect.height()) * fSize));
                }
                sValue = treeStyle.get("style.button.color");
                if (!sValue.isEmpty()) {
                    _button.setTextColor(DensityUtil.getRgb(sValue));
                }
                sValue = treeStyle.get("style.button.background");
                // "transparent" matches in any case and selects the transparent drawable resource.
                if (sValue.equalsIgnoreCase("transparent")) {
                    _button.setBackgroundResource(R.drawable.transparent);
                } else if (!sValue.isEmpty()) {
                    if (sValue.charAt(0) == '@') {//@drawable xxx
                        int n = ResUtil.getDraw(sValue);
                        if (n > 0) {
                            _button.setBackgroundResource(n);
                        }
                    } else {
                        _button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, sValue));
                    }
                }
            } else {
                _button.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, "images/scan.png"));
            }
            // Separator settings are read from the style node; the line is 1 px high along the
            // rect's bottom edge, coloured as RGB or with the default divider colour.
            if (treeStyle.get("separator.enable").compareTo("1") == 0) {
                _line = new View(lo.getContext());
                sValue = treeStyle.get("separator.color");
                if (!sValue.isEmpty()) {
                    _line.setBackgroundColor(DensityUtil.getRgb(sValue));
                } else {
                    _line.setBackgroundColor(lo.getResources().getColor(R.color.devide_line));
                }
                RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp3.leftMargin = rect.left;
                lp3.topMargin = rect.top + rect.height() - 1;
                lp3.width = rect.width();
                lp3.height = 1;
                lo.addView(_line, lp3);
            }
            lo.addView(_label, lp0);
            lo.addView(_text, lp1);
            lo.addView(_button, lp2);

            _button.setOnClickListener(btnClick);
        }
        return rect.height();
    }

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The scan result is delivered back to this view through setField(String)
            Intent intent = new Intent(ConfigActivity.topActivity(), CaptureActivity.class);
            // The call view is set before the activity starts so it is already in place when the
            // scan result returns.
            ConfigActivity.topActivity().setCallView(CreatorScanCode.this);
            ConfigActivity.topActivity().startActivityForResult(intent, REQUEST_CODE_SCAN);
        }
    };

    @Override
    public void onDestroy() {
    }

    @Override
    public void setField(String text) {
        // Puts the scanned text into the field; it needs create to have run, since _text is made
        // there.
        _text.setText(text);
    }

    @Override
    public boolean setField(TreeNode target) {
        // Returns false when either the field or the target is missing; otherwise writes the field
        // text under the node's "field" key.
        if (_text == null || target == null) return false;
        target.set(_node.get("field"), _text.getText().toString());
        return true;
    }
    @Override
    public boolean updateField(TreeNode target) {
        // Copies the target's value into the field when both exist; the result is true in every
        // case.
        if (_text != null && target != null) _text.setText(target.get(_node.get("field")));
        return true;
    }
    @Override
    public String getLabel() {
        return _node.get("field");
    }
    @Override
    public boolean verify() { return false; }

    /**
     * The handler runs on the main looper so runnable can change the button text.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Elapsed time drives the label: after 2500 ms it shows 60 - 2500/1000 = 58 with
            // integer division. The runnable reposts itself each second while _flag is set and
            // under 60000 ms have passed; otherwise it clears _flag and restores the "valid"
            // label.
            long l = System.currentTimeMillis() - _timer;
            if (_flag > 0 && l < 60000) {
                _button.setText("" + (int)(60 - l / 1000));
                handler.postDelayed(this, 1000);
            } else {
                _flag = 0;
                _button.setText(Lang.get(_node, "valid"));
            }
        }
    };
    /**
     * Records the start time, sets the flag, shows 60 and schedules the first tick one second
     * later.
     */
    void onStart() {
        _timer = System.currentTimeMillis();
        _flag = 1;
        _button.setText("60");
        handler.postDelayed(runnable, 1000);
    }

    /**
     * A status code of 0 from finishExecute starts the countdown; any other code, or an exception,
     * resets _flag and _timer, so a pending tick restores the button label.
     */
    IAction.Delegate hSend = new IAction.Delegate() {
        @Override
        public void beginExecute(int statusCode, TreeNode output) {
        }

        @Override
        public void finishExecute(int statusCode, TreeNode output) {
            if (statusCode != 0) {
                _flag = 0;
                _timer = 0;
            } else {
                onStart();
            }
        }

        @Override
        public void exceptionExecute(int statusCode, TreeNode output) {
            _flag = 0;
            _timer = 0;
        }

        @Override
        public void endExecute(int statusCode, TreeNode output) {
        }
    };
}

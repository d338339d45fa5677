/*
 * Builds the login screen from the app configuration. viewDidLoad runs findView, which inflates
 * the login layout into this controller, then initView, which sizes the inner MyRelativeLayout,
 * picks a background from "widget.form.login" or else "widget.root.login", and works out a content
 * rectangle from the optional "layout" settings for ViewHelper.create to fill with widgets.
 * initView needs findView to have run first, since it uses _layout. viewDidAppear rebuilds
 * everything when the skin has changed, then checks the BLE permission two seconds later on the UI
 * thread.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

public class LoginController extends ConfigController {
    protected RelativeLayout _root;
    protected View _baseView;
    /**
     * Holds the widgets that ViewHelper.create generates; it is resized several times in initView.
     */
    private MyRelativeLayout _layout;
    /**
     * Bound to the main looper; used only to delay the BLE permission check in viewDidAppear.
     */
    Handler _hp = new Handler(Looper.getMainLooper());

    public LoginController(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    private void findView() {
        // Inflated with a null parent, so its size comes from the explicit layout params built
        // below.
        _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_login, null);
        _root = _baseView.findViewById(R.id.root);
        _layout = _baseView.findViewById(R.id.layout);
        // A clickable root consumes touches, so they do not reach views underneath the login
        // screen.
        _root.setClickable(true);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.leftMargin = 0;
        layout.topMargin = 0;
        layout.width = ConfigActivity._bwidth;
        layout.height = ConfigActivity._heightfull;

        // Clearing first keeps a repeated viewDidLoad, for example after a skin change, from
        // stacking copies of the layout.
        removeAllViews();
        addView(_baseView, layout);
        setBackgroundColor(getResources().getColor(R.color.white));
    }

    public void initView() {
        // Title bar height in pixels; it is subtracted from the content height and added to the
        // top margin when not full screen.
        int th = (int) getResources().getDimension(R.dimen.fragment_title_head);
        Rect rt = new Rect();
        rt.set(0, 0, ConfigActivity._awidth, ConfigActivity.getAheight());
        UtilsDialog.hideWaiting();

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.leftMargin = 0;
        layout.topMargin = 0;
        layout.width = ConfigActivity._awidth;
        layout.height = ConfigActivity.getAheight();
        _layout.setLayoutParams(layout);
        _layout._width = ConfigActivity._awidth;
        _layout._height = ConfigActivity.getAheight();
        // _vcfg and _cfg refer to the same node; both names are used below.
        _vcfg = _cfg = UtilsApp.gsAppCfg().node("widget.form.login");
        // The form's own background wins; the root login image is used only when the form has no
        // "background" key, and an empty path keeps the white background set in findView.
        if (_vcfg.has("background")) {
            String image = _vcfg.get("background.image");
            if (!image.isEmpty()) {
                setBackgroundResource(0);
                this.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
            }
        } else if (UtilsApp.gsAppCfg().has("widget.root.login")) {
            String image = UtilsApp.gsAppCfg().node("widget.root.login").get("background.image");
            if (!image.isEmpty()) {
                this.setBackgroundResource(0);
                this.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
            }
        }

        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Height is the same in both cases; only the non-full-screen case pushes the layout below
        // _sttop plus the title bar.
        if (ScreenUtil.showFullScreen()) {
            lay.leftMargin = 0;
            lay.topMargin = 0;
            lay.width = ConfigActivity._bwidth;
            lay.height = ConfigActivity.getAheight() - th;
        } else {
            lay.leftMargin = 0;
            lay.topMargin = ConfigActivity._sttop + th;
            lay.width = ConfigActivity._bwidth;
            lay.height = ConfigActivity.getAheight() - th;
        }
        _layout.setLayoutParams(lay);
        _layout._width = ConfigActivity._awidth;
        _layout._height = lay.height;

        String valign = "";
        if (_vcfg.has("layout")) {
            // The width is a percentage, while the four insets are given in dp and converted to
            // pixels.
            int iw = _cfg.getInt("layout.width");
            int il = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.left"));
            int it = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.top"));
            int ir = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.right"));
            int ib = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.button"));
            valign = _vcfg.get("layout.valign");
            String image = _cfg.get("layout.background");
            // "transparent" in any letter case uses the transparent drawable, a leading '@' names
            // a resource that is applied only when ResUtil.getDraw returns an id above zero, and
            // any other non-empty text is an assets path.
            if (image.equalsIgnoreCase("transparent")) {
                _layout.setBackgroundResource(R.drawable.transparent);
            } else if (!image.isEmpty()) {
                if (image.charAt(0) == '@') {
                    int draw = ResUtil.getDraw(image);
                    if (draw > 0)
                        _layout.setBackgroundResource(draw);
                } else
                    _layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
            }
            if (iw > 0) {
                // Centres a narrower layout horizontally, e.g. lay.width 1000 and iw 80 give 800,
                // and with _awidth 1000 leftMargin becomes 100.
                lay.width = lay.width * iw / 100;
                lay.leftMargin = (ConfigActivity._awidth - lay.width) / 2;
            }
            // The right and bottom insets shrink the rectangle from the far edges, e.g. width 800
            // and ir 40 give right 760.
            rt.set(il, it, lay.width - ir, lay.height - ib);
        } else {
            rt.set(0, 0, lay.width, lay.height);
        }
        _layout._width = ConfigActivity._awidth;
        _layout._height = lay.height;
        _layout._w = _vcfg.getInt("width");
        _layout._h = _vcfg.getInt("height");

        _vid = ViewHelper.create(_cfg, _layout, rt);
        ViewHelper.setTrans(_vid, _trans);

        // Shrinks the layout to the content bottom and centres it vertically, e.g. height 1800 and
        // rt.bottom 1200 give topMargin 300, replacing the title-bar offset.
        if (valign.equals("center")) {
            lay.height = rt.bottom;
            lay.topMargin = (ConfigActivity.getAheight() - lay.height) / 2;
        }

        _layout.setLayoutParams(lay);
    }

    @Override
    public void viewDidLoad() {
        findView();
        initView();
        // Field values are cleared and then saved, in that order, each time the screen is built.
        UtilsField.clear();
        UtilsField.saveall();

        Utils.checkPermission();
        ConfigActivity._mainActivity.closeMenu();
    }

    @Override
    public void viewDidAppear() {
        // A changed skin triggers a full rebuild, so the layout and background are read again.
        if (skinChanged()) {
            viewDidLoad();
        }
        // The 2000 ms delay runs on the main looper, and the work is still posted through the top
        // activity's runOnUiThread.
        _hp.postDelayed(new Runnable() {
            public void run() {
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (UtilsField.supportBtBle()) {
                            BluetoothControl.checkBlePermission();
                        }
                    }
                });
            }
        }, 2000);
    }

    @Override
    public void viewDidDisappear() {
    }
}

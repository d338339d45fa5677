/*
 * Builds a screen with a title bar over a content area whose widgets come from the config in
 * _vcfg. viewDidLoad calls findView, checkView and initTitleView in that order. findView clears
 * the children and creates the bar and the layout, and checkView sizes both and builds the
 * widgets. checkView builds only while _vid is -1, and release tears the widgets down and sets
 * _vid back to -1 so they can be built again. Appearing registers for field updates and
 * disappearing unregisters, while refreshData does nothing here.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

public class TitleController extends ConfigController {
    protected Context _context;
    protected RelativeLayout _root;
    protected MyApplication _app;
    protected boolean _setbg = false;
    protected MyRelativeLayout _layout;
    protected View _baseView;
    protected int _showView = 0;

    public TitleController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public String getName() {
        // Uses the runtime class, so each subclass reports its own simple name.
        return getClass().getSimpleName();
    }


    protected void findView(){
        // Clearing first keeps a repeated load from stacking a second bar and layout.
        removeAllViews();
        _root = this;
        _titleView = new TitleBarView(getContext());
        _layout = new MyRelativeLayout(this.getContext());
        // The layout is added before the title bar, so the bar is drawn on top of it.
        this.addView(_layout);
        this.addView(_titleView);

        _root.setBackgroundColor(this.getResources().getColor(R.color.white));
        _root.setClickable(true);//防止事件穿透,导致多个fragment一起操作

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        // The root covers the full width and the full screen height.
        params.width  = ConfigActivity._bwidth;
        params.height = ConfigActivity._heightfull;
        _root.setLayoutParams(params);
    }

    protected void initTitleView(){
        //设置titlebarview左侧按钮的点击事件
        _titleView.setBtnLeftOnclickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // The left title button sends the login action, and subclasses can override this
                // method to change it.
                SendAction.login();
            }
        });
    }

    protected void checkView(){
        Rect rc = new Rect();
        // The default title height is read from the resource, and the config may override it
        // below.
        int th = (int) getResources().getDimension(R.dimen.fragment_title_head);

        // Nothing is built without a context or a config, or when widgets already exist (_vid is
        // not -1).
        if(_context == null){
            Log.i("lzhTrackFragment", "null");
            return;
        } else if(_vcfg == null){
            return;
        } else if(_vid != -1){
            return;
        }

        //titleview的实际高度
        if(_vcfg.has("titlebar.height")) {
            // The config value is in dp. It is used only when its pixel value is above 20; for
            // example, 48 dp at density 1.5 gives 72 px, which is used, while 10 dp gives 15 px,
            // which is ignored.
            int tmh = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.height"));
            if(tmh > 20) th = tmh;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (ScreenUtil.showFullScreen()) {//全屏
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ConfigActivity._bwidth;
            // In full screen the bar also covers the status bar area, but the rect given to
            // initView stays th tall.
            params.height = ConfigActivity._sttop + th;
        } else {
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ConfigActivity._bwidth;
            params.height = th;
        }
        _titleView.setLayoutParams(params);

        //init titleView
        rc.left = 0;
        rc.top = 0;
        rc.right = ConfigActivity._bwidth;
        rc.bottom = th;
        _titleView.initView(rc);

        //show background
        if(_vcfg.has("background")) {
            // When the config has "background", only its own image is used, and there is no
            // fallback even when that image name is empty. The app-wide "widget.root.form" image
            // is used only when the key is absent.
            String name = _vcfg.get("background.image");
            if (!name.isEmpty()) {
                _root.setBackgroundResource(0);
                _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, name));
            }
        } else if(UtilsApp.gsAppCfg().has("widget.root.form")){
            String name = UtilsApp.gsAppCfg().node("widget.root.form").get("background.image");
            if (!name.isEmpty()) {
                _root.setBackgroundResource(0);
                _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, name));
            }
        }

        //content
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (ScreenUtil.showFullScreen()) {//全屏
            contentParams.leftMargin = 0;
            // The content sits below the status bar and the title. For example, _heightfull 1920,
            // _sttop 60 and th 150 give a top of 210 and a height of 1710.
            contentParams.topMargin = ConfigActivity._sttop + th;
            contentParams.width = ConfigActivity._bwidth;
            contentParams.height = ConfigActivity._heightfull - th - ConfigActivity._sttop;
        } else {
            contentParams.leftMargin = 0;
            contentParams.topMargin = th;
            contentParams.width = ConfigActivity._bwidth;;
            contentParams.height = ConfigActivity.getAheight() - th;
        }

        //width/height,由params决定
        _layout._width  = ConfigActivity._awidth;
        _layout._height = contentParams.height;
        // These take the config's own width and height, next to the real pixel size set just
        // above.
        _layout._w = _vcfg.getInt("width");
        _layout._h = _vcfg.getInt("height");
        rc.set(0,0,contentParams.width,contentParams.height);
        _vid = ViewHelper.create(_vcfg,_layout,rc);
        // setConfig runs after the widgets are built, once _vid is valid.
        _titleView.setConfig(this, _vcfg);
        ViewHelper.setTrans(_vid,_trans);
        _layout.setLayoutParams(contentParams);
    }

    protected void release(){
        // Returns when nothing is built. Resetting _vid to -1 afterwards lets checkView rebuild
        // the widgets.
        if(_vid == -1) return;
        _layout.removeAllViews();
        ViewHelper.release(_vid);
        _vid = -1;
    }

    @Override
    public void viewDidLoad(){
        findView();
        checkView();
        initTitleView();
    }

    @Override
    public void viewDidAppear(){
        UtilsField.regUpdate(this);
    }

    @Override
    public void viewDidDisappear(){
        UtilsField.unregUpdate(this);
    }


    @Override
    public void refreshData(int update, TreeNode node){

    }

}

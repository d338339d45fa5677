/*
 * Builds a form screen in code: a title bar above a ScrollView, which holds a MyRelativeLayout
 * where ViewHelper creates widgets from _vcfg. viewDidLoad must call findView before checkView,
 * because checkView sizes the title bar and scroll view that findView creates. checkView builds
 * the widgets only while _vid is -1, and release returns it to -1. On appear the screen registers
 * for field updates; at most once every 3 seconds it also pushes current device data, runs the
 * didAppear action, shows tips and optionally resets the fields. On disappear it unregisters and
 * may send an app-settings save.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

public class PayController extends ConfigController {
    protected View          	_baseView;
    protected MyRelativeLayout _layout;
    protected RelativeLayout	_root;
    protected ScrollView    	_scroll;
    protected MyApplication 	_app;
    protected boolean           _setbg					= false;
    protected Context                 _context;
    protected int				_showView				= 0;

    /**
     * Time in milliseconds of the last full appear refresh, used to throttle viewDidAppear.
     */
    public long queryTime 			= 0;

    public PayController(Context context) {
        super(context);
        _context = context;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    protected void findView() {
        // Children are cleared first so calling findView again does not stack a second title bar
        // and scroll view.
        this.removeAllViews();
        _root			= this;
        _titleView	    = new TitleBarView(getContext());
        _scroll			= new ScrollView( getContext() );
        // Both views are added without sizes; checkView gives them their layout params.
        this.addView(_titleView);
        this.addView(_scroll);
        RelativeLayout.LayoutParams lp		= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        lp.leftMargin 			= 0;
        lp.topMargin 			= 0;
        lp.width 				= ConfigActivity._bwidth;
        lp.height 				= ConfigActivity.getAheight();
        this.setLayoutParams(lp);
        // Default white background; checkView may replace it with a configured image.
        this.setBackgroundColor(this.getResources().getColor(R.color.white));
    }

    protected void initTitleView() {

        _titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerHelper.popControler(true);
            }
        });
    }

    /**
     * Only records a pending flag when no widgets have been built yet; once they exist, the call
     * does nothing.
     */
    protected void showView() {
        if ( _vid == -1 ) {
            _showView			= 1;
            return;
        }
    }

    /**
     * Builds the title bar, background and widget layout. It returns early without a context or
     * config, or once widgets exist (_vid != -1), so each build happens only once until release.
     */
    protected void checkView() {
        int height 				= (int)getResources().getDimension(R.dimen.fragment_title_head);
        Rect	rect			= new Rect();
        if ( _context == null ) {
            Log.i("lzhTrackFragment gmap", "null");
            return;
        }
        if ( _vcfg == null )  {
            return;
        }
        if ( _vid != -1 )	{
            return;
        }
        // A configured title height in dp is used only if it converts to more than 20px; for
        // example, 44dp at density 3 gives 132px.
        if ( _vcfg.has("titlebar.height") ) {
            int hcfg	= DensityUtil.dip2px( getContext(), _vcfg.getInt("titlebar.height") );
            if ( hcfg > 20 ) height 				= hcfg;
        }
        RelativeLayout.LayoutParams titleLp		= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // In full-screen mode the title bar is stretched by the status-bar inset _sttop. The rect
        // and the scroll view's top margin use the bare height.
        if ( ScreenUtil.showFullScreen() ) {
            titleLp.leftMargin 			= 0;
            titleLp.topMargin 			= 0;
            titleLp.width 				= ConfigActivity._bwidth;
            titleLp.height 				= ConfigActivity._sttop + height;
        } else {
            titleLp.leftMargin 			= 0;
            titleLp.topMargin 			= 0;
            titleLp.width 				= ConfigActivity._bwidth;
            titleLp.height 				= height;
        }
        _titleView.setLayoutParams(titleLp);
        rect.left						= 0;
        rect.top 						= 0;
        rect.right 						= ConfigActivity._bwidth;
        rect.bottom 					= height;
        _titleView.initView(rect);

        // The controller's own "background.image" is used when a "background" key exists.
        // Otherwise the app-wide "widget.root.form" background applies, and an empty image keeps
        // the white default.
        if ( _vcfg.has("background") ) {
            String bg			= _vcfg.get("background.image");
            if ( !bg.isEmpty() ) {
                _root.setBackgroundResource(0);
                _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bg));
            }
        } else {
            if ( UtilsApp.gsAppCfg().has("widget.root.form") ) {
                TreeNode node			= UtilsApp.gsAppCfg().node("widget.root.form");
                String bg			= node.get("background.image");
                if ( !bg.isEmpty() ) {
                    _root.setBackgroundResource(0);
                    _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bg));
                }
            }
        }
        // _vid is no longer -1 from here; create below replaces it with the id used from then on.
        _vid							= ViewHelper.getViewId();

        RelativeLayout.LayoutParams	params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        params.leftMargin				= 0;
        params.topMargin 				= 0;
        // The layout gets its pixel size from the area below the title bar and its design size
        // from the config's width and height.
        params.width					= ConfigActivity._awidth;
        params.height					= ConfigActivity.getAheight() - height;
        rect.set( 0, 0, ConfigActivity._awidth, params.height );
        _layout							= new MyRelativeLayout(getContext());
        _layout._width					= ConfigActivity._awidth;
        _layout._height					= ConfigActivity.getAheight() - height;
        _layout._w						= _vcfg.getInt("width");
        _layout._h						= _vcfg.getInt("height");
        _layout.setClickable(true);
        int hasLayout					= 0;
        String
                valign					= "";
        int		lbt						= 0;
        // A "layout" block narrows and insets the form. "layout.width" is a percentage of _awidth:
        // 80 with _awidth 1080 gives 864px and a centering left margin of 108.
        if ( _vcfg.has("layout") ) {
            hasLayout					= 1;
            int wid						= _vcfg.getInt( "layout.width" );
            int lt						= DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.left")) / 2;
            int tp						= DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.top"));
            int rt						= DensityUtil.dip2px( getContext(), _vcfg.getInt("layout.right") );
            lbt							= DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.button"));
            String bk					= _vcfg.get("layout.background");
            valign 						= _vcfg.get("layout.valign");
            if ( bk.equalsIgnoreCase("transparent") ) {
                _layout.setBackgroundResource(R.drawable.transparent);
            } else if ( !bk.isEmpty() ) {
                if (bk.charAt(0) == '@') {
                    int rid = ResUtil.getDraw(bk);
                    if (rid > 0) {
                        _layout.setBackgroundResource(rid);
                    }
                } else {
                    _layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bk));
                }
            }
            if ( wid > 0 ) {
                params.width 				= params.width * wid / 100;
                params.leftMargin 			= (ConfigActivity._awidth - params.width) / 2;
            }
            int s						= (ConfigActivity._awidth - params.width) / 2;
            // The widget rect starts at the top inset. It is narrowed by the right inset and
            // shortened by the "layout.button" value.
            rect.set( 0, tp, params.width - rt, params.height - lbt );
        }
        // Widgets are built into _layout within rect. The code below uses rect.bottom as the
        // content height.
        _vid							= ViewHelper.create(_vcfg, _layout, rect);
        _titleView.setConfig(this, _vcfg);
        ViewHelper.setTrans(_vid, _trans);
        // Centered forms are as tall as their content and centered on the full height: content
        // 1000 on a 1920 screen gives a top margin of 460.
        if ( valign.equals("center") ) {
            params.height				= rect.bottom;
            params.topMargin			= (ConfigActivity.getheight() - params.height) / 2;
        } else if ( hasLayout == 1 ) {
            params.height				= rect.bottom;
            params.height				+= lbt;
            params.leftMargin			= (ConfigActivity._awidth - params.width) / 2;
        } else if ( rect.bottom > params.height && !_vcfg.get("noscroll").equals("1") ) {
            params.height				= rect.bottom;
        } else if ( _vcfg.get("scrollview").equals("1") ) {
            params.height				= rect.bottom;
            params.height				+= rect.width();
        }
        _layout.setLayoutParams(params);

        RelativeLayout.LayoutParams scrollLp		= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // The scroll view is placed below the title bar and offset by half the space left beside
        // the form.
        scrollLp.leftMargin 			= (ConfigActivity._awidth - params.width) / 2;
        scrollLp.topMargin 			= height;
        scrollLp.width 				= ConfigActivity._awidth;
        scrollLp.height 				= ConfigActivity.getAheight() - height;
        _scroll.setLayoutParams(scrollLp);
        // Added only after its params are set; the scroll position is then reset to the top.
        _scroll.addView(_layout);
        _scroll.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Frees the widgets and resets _vid to -1, which lets checkView build again.
     */
    protected void release() {
        if ( _vid == -1 )	{
            return;
        }
        _layout.removeAllViews();
        ViewHelper.release( _vid );
        _vid			= -1;
    }

    @Override
    public void viewDidLoad() {
        findView();
        checkView();
        initTitleView();
        setTouchBack(_layout, true);
        _layout.setClickable(true);
    }

    @Override
    public void viewDidAppear() {
        // Registration runs on every appear, even when the throttle below skips the rest.
        UtilsField.regUpdate(this);
        if(_vcfg != null) {
            // Reappearing within 3000 ms of the last refresh skips the data push, the didAppear
            // action and the tips; for example, returning 2 s later does none of them.
            if (System.currentTimeMillis() - queryTime > 3000) {
                queryTime = System.currentTimeMillis();
                refreshData(0, null);
                String action = _vcfg.get("didAppear");
                if (!action.isEmpty()) {
                    CmdHelper.ctrlAction(action, _vid, _trans);
                }
                String v = _vcfg.get("tips");
                if (!v.isEmpty()) {
                    _activity.showTips(Lang.get(v),null,7000);
                }
                ViewHelper.viewDidAppear(_vid);
                // With "updatefield" set to "1", the widgets are given an empty node as their
                // field source and refreshed from it.
                if (_vcfg.get("updatefield").equals("1")) {
                    TreeNode node = new TreeNode();
                    ViewHelper.setField(_vid, node);
                    ViewHelper.updateField(_vid, node);
                }
            }
        }
    }

    /**
     * Paired with viewDidAppear: update callbacks stop while the screen is hidden.
     */
    @Override
    public void viewDidDisappear() {
        UtilsField.unregUpdate(this);
        ViewHelper.viewDidDisappear(_vid);
        if (_vcfg != null) {
            // A "settings" value of 1 marks the app settings for saving and sends the save action
            // on every disappear.
            if(_vcfg.getInt("settings") == 1){
                UtilsVar.setAppSave("1");
                SendAction.appSetSave();
            }
        }
    }

    /**
     * Acts only when the config binds to "dev" and a current device exists; both arguments are
     * ignored.
     */
    @Override
    public void refreshData(int ref, TreeNode node) {
        if( _vcfg.get("bind").equals("dev")){
            if(UtilsField.curdev() == null){
                return;
            } else {
                // The widget and title updates are posted to the UI thread, because Android views
                // may only be changed there.
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device is read again when the runnable runs, so the newest current
                        // device is shown.
                        TreeNode	dev = UtilsField.curdev();
                        ViewHelper.updateField(_vid, dev);
                        if ( _titleView != null ) {
                            _titleView.refreshData( dev );
                        }
                    }
                });
            }
        }
    }
}

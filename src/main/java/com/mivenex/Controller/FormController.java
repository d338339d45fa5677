/*
 * Builds a form page from the page config _vcfg: a title bar above a ScrollView that holds a
 * MyRelativeLayout, whose widgets ViewHelper creates. viewDidLoad runs findView, checkView and
 * initTitleView in that order. checkView sizes the title bar and content from ConfigActivity
 * screen sizes, the full-screen status-bar offset and the optional layout, valign and scroll keys.
 * _vid is -1 until content exists and release sets it back. Appearing refreshes data and runs
 * first-show actions at most once per 3000 ms, schedules queries and pushes bound device or
 * transaction data into the widgets and title bar on the UI thread.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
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
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

public class FormController extends ConfigController {

    /**
     * Set to the controller itself in findView; setBackground paints this view.
     */
    protected RelativeLayout _root;
    protected View _baseView;
    protected ScrollView _scroll;
    protected MyRelativeLayout _layout;
    protected MyApplication _app;
    GestureDetector mDetector;
    protected boolean _setbg = false;
    /**
     * Set to 1 by showView, and only while no content has been built (_vid == -1).
     */
    protected int _showView = 0;
    /**
     * Time in milliseconds of the last throttled refresh in viewDidAppear. Starting at 0 means the
     * first appearance always passes the 3000 ms check.
     */
    public long queryTime = 0L;

    public FormController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Starts from an empty view so that calling it again does not stack duplicate title bars or
     * scroll views. Both children are added unpositioned; checkView later gives them their margins
     * and sizes. The controller itself is sized to _bwidth by _heightfull.
     */
    protected void findView() {
        removeAllViews();

        _root = this;
        _titleView = new TitleBarView(getContext());
        _scroll = new ScrollView(getContext());
        addView(_titleView);
        addView(_scroll);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.width = ConfigActivity._bwidth;
        lp.height = ConfigActivity._heightfull;
        setLayoutParams(lp);
        setBackgroundColor(getResources().getColor(R.color.white)) ;
    }

    //初始化标题栏内容
    protected void initTitleView() {
        // The default back handler is installed only when the config defines no
        // titlebar.left.action. popController is tried first, and the controller stack is popped
        // only if it returns false.
        if (_vcfg == null || !_vcfg.has("titlebar.left.action")) {
            _titleView.setBtnLeftOnclickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!popController()) {
                        ControllerHelper.popControler(true);
                    }
                }
            });
        }
    }

    protected void showView() {
        if (_vid == -1)
            _showView = 1;
    }

    //加载标题栏和页面内容
    protected void checkView() {
        Rect bound = new Rect();
        int h = (int) getResources().getDimension(R.dimen.fragment_title_head);  //默认的标题栏高度
        // Without a context nothing is laid out, and _layout stays null, which viewDidLoad checks
        // for.
        if (_context == null) {
            Log.i("TrackFragment gmap", "null");
            return;
        }
        //框架没有为这个控制器加载页面的配置
        if (_vcfg == null) return;
        //页面已经填充了内容
        if (_vid != -1) return;

        // The configured height is in dp and is converted to pixels. Results of 20 px or less are
        // ignored and the default stays; for example, 48 dp at density 2 gives 96 px, which is
        // used.
        if (_vcfg.has("titlebar.height")) {    //有自定义的高度，就用自定义的高度
            int h1 = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
            if (h1 > 20) h = h1;
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // In full-screen mode the title bar also covers the status bar, so its height grows by
        // _sttop. The bound passed to initView still uses h alone.
        if (ScreenUtil.showFullScreen()) {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._bwidth;
            lp.height = h + ConfigActivity._sttop;
        }else {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._bwidth;
            lp.height = h;
        }
        _titleView.setLayoutParams(lp);

        bound.left = 0;
        bound.top = 0;
        bound.right = ConfigActivity._bwidth;
        bound.bottom = h;
        _titleView.initView(bound);

        //按底部偏移
        _vid = ViewHelper.getViewId();  //计算组件ID
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The content viewport is the available height minus the title bar, and minus the status
        // bar in full-screen mode. For example, getAheight 1800, h 150 and _sttop 60 give 1590.
        if (ScreenUtil.showFullScreen()) {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._awidth;
            lp.height = ConfigActivity.getAheight() - h - ConfigActivity._sttop;
        }else {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._awidth;
            lp.height = ConfigActivity.getAheight() - h;
        }

        bound.set(0, 0, lp.width, lp.height);

        // _width and _height are the pixel size of the viewport, while _w and _h come from the
        // config's width and height keys.
        _layout = new MyRelativeLayout(getContext());
        _layout._width = ConfigActivity._awidth;
        _layout._height = lp.height;
        _layout._w = _vcfg.getInt("width");
        _layout._h = _vcfg.getInt("height");
        boolean hasLayout = false;  //是否进行了自定义的布局
        String valign = "";
        int widthPercent = 0;
        int b = 0;
        // With a layout block, layout.width is a percentage that narrows the content and centres
        // it. For example, _awidth 1080 and 80 give width 864 and leftMargin 108. The top, right
        // and layout.button values, converted from dp, shrink the bound. b is kept for the final
        // height.
        if (_vcfg.has("layout")) {  //自定义了布局，就用自定义的布局
            hasLayout = true;
            widthPercent = _vcfg.getInt("layout.width");
            int l = DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.left"))/2;
            int t = DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.top"));
            int r = DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.right"));
            b = DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.button"));
            String sb = _vcfg.get("layout.background");
            valign = _vcfg.get("layout.valign");
            //设置background
            if (sb.equalsIgnoreCase("transparent"))
                _layout.setBackgroundResource(R.drawable.transparent);
            else if (!sb.isEmpty()) {
                if (sb.charAt(0) == '@') {
                    int rId = ResUtil.getDraw(sb);
                    if (rId > 0)
                        _layout.setBackgroundResource(rId);
                } else {
                    _layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, sb));
                }
            }
            // 宽度百分比
            if (widthPercent > 0) {
                lp.width = lp.width * widthPercent / 100;
                lp.leftMargin = (ConfigActivity._awidth - lp.width) / 2;
            }
            l = (ConfigActivity._awidth - lp.width) / 2;// 左右边距
            bound.set(0, t, lp.width - r, lp.height - b);
        } else {
            bound.set(0, 0, lp.width, lp.height);
        }

        // The temporary id from getViewId is replaced by the id that create returns for the
        // widgets built into _layout. The code below reads bound.bottom as it stands after this
        // call.
        _vid = ViewHelper.create(_vcfg, _layout, bound);
        _titleView.setConfig(this, _vcfg);  //把页面的配置传给标题栏
        ViewHelper.setTrans(_vid, _trans);
        //需要重新定制大小
        if (ScreenUtil.showFullScreen()) {
            lp.height = ConfigActivity.getAheight() - h - ConfigActivity._sttop;
        }else {
            lp.height = ConfigActivity.getAheight() - h;
        }
        // Cases are checked in order. With valign "center", the height becomes bound.bottom and
        // the content is centred vertically; for example, getheight 1920 and bound.bottom 800 give
        // topMargin 560. With a layout block, the height is bound.bottom plus b. Content taller
        // than the viewport grows the layout so the ScrollView can scroll, unless noscroll is "1".
        // With scrollview "1", bound.width() is added.
        if (valign.equals("center")) {
            lp.height = bound.bottom;
            lp.topMargin = (ConfigActivity.getheight() - lp.height) / 2;
        } else if (hasLayout) {
            lp.height = bound.bottom + b;
            lp.leftMargin = (ConfigActivity._awidth - lp.width) / 2;
        } else if (bound.bottom > lp.height && !_vcfg.get("noscroll").equals("1")) {
            lp.height = bound.bottom;
        } else if (_vcfg.get("scrollview").equals("1")) {
            lp.height = bound.bottom + bound.width();
        }
        _layout.setLayoutParams(lp);
        
        // The ScrollView sits just below the title bar and fills the remaining height.
        // fullScroll(FOCUS_UP) makes the page start at its top.
        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (ScreenUtil.showFullScreen()) {
            slp.topMargin = h + ConfigActivity._sttop;
            slp.height = ConfigActivity.getAheight() - h - ConfigActivity._sttop;
        }else {
            slp.topMargin = h;
            slp.height = ConfigActivity.getAheight() - h;
        }
        slp.leftMargin = (ConfigActivity._awidth - lp.width) / 2;
        slp.width = ConfigActivity._awidth;
        _scroll.setLayoutParams(slp);
        _scroll.addView(_layout);
        _scroll.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Does nothing when no content exists. Otherwise it clears the widgets, frees the ViewHelper
     * id and sets _vid back to -1 so checkView can build again.
     */
    protected void release() {
        if (_vid == -1) return;
        _layout.removeAllViews();
        ViewHelper.release(_vid);
        _vid = -1;
    }

    @Override
    public void viewDidLoad() {  //oncreate

        // The order is required: findView creates _titleView and _scroll, which checkView and
        // initTitleView use.
        findView();
        checkView();
        initTitleView();

        // With no view config checkView builds no layout.
        if (_layout == null) return;
        setTouchBack(_layout, true);
        _layout.setClickable(true);
    }

    protected void setBackground() {
        // The page's own background config wins; otherwise the app-wide widget.root.form node is
        // used. An empty image path leaves the background unchanged. setBackgroundResource(0)
        // clears any earlier resource before the drawable is set.
        if (_vcfg.has("background")) {
            String sb = _vcfg.get("background.image");
            if (!sb.isEmpty()) {
                _root.setBackgroundResource(0);
                _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, sb));
            }
        }
        else if (UtilsApp.gsAppCfg().has("widget.root.form")) {
            String sb = UtilsApp.gsAppCfg().node("widget.root.form").get("background.image");
            if (!sb.isEmpty()) {
                _root.setBackgroundResource(0);
                _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, sb));
            }
        }
    }

    @Override
    public void viewDidAppear() {  //onresume
        //onShow功能，保持回到页面自动刷新
        UtilsField.regUpdate(this);

        if (_vcfg != null) {
            // Appearances less than 3000 ms apart skip this block: the refresh, the didAppear
            // action, tips, updatefield, the qryst schedule and ViewHelper.viewDidAppear.
            // setBackground still runs on every appearance.
            if (System.currentTimeMillis() - queryTime > 3000) {
                queryTime = System.currentTimeMillis();
                refreshData(0, null);

                //首次显示时执行的动作
                String action = _vcfg.get("didAppear");
                // _loaded limits the didAppear action to the first qualifying appearance of this
                // controller instance.
                if (!action.isEmpty() && _loaded == 0) {
                    CmdHelper.ctrlAction(action, _vid, _trans);
                    _loaded = 1;
                }

                //弹框提示
                String tips = _vcfg.get("tips");
                if (!tips.isEmpty())
                    ToastUtil.makeText(Lang.get(tips), Gravity.CENTER);

                //把TreeNode里的数据给控件赋值
                if ( _vcfg.get("updatefield").equals("1")) {
                    // An empty node is first filled by setField from the widgets and then written
                    // back through updateField.
                    TreeNode root = new TreeNode();
                    ViewHelper.setField(_vid, root);
                    ViewHelper.updateField(_vid, root);
                }

                //定时查询
                if (!_vcfg.get("qryst").isEmpty()) {
                    setDevQuery(_vcfg.getInt("qryst"));
                }
                ViewHelper.viewDidAppear(_vid);
            }

            setBackground();
        }

        //延时查询
        if (_vcfg != null && !_vcfg.get("qryaction").isEmpty()) {
            setDevQuery(1);
        }
        else if (_vcfg != null && _vcfg.get("refresh").equals("1")) {
            setDevQuery(1);
        }

        refreshTrans();
        super.viewDidAppear();
    }

    @Override
    public void viewDidDisappear() {
        //onShow功能，保持回到页面自动刷新
        UtilsField.unregUpdate(this);

        super.viewDidDisappear();
        // Leaving a settings page (settings == 1) sets the app save flag, sends the save command
        // and asks the main activity to check for a map change, after the base class has handled
        // the disappear.
        if (_vcfg != null && _vcfg.getInt("settings") == 1) {
            UtilsVar.setAppSave("1");
            SendAction.appSetSave();
            ConfigActivity._mainActivity.checkMapChange();
         }
    }

    @Override
    public synchronized void devQuery() {
        if (UtilsField.uid().isEmpty()) return;

        if (!_vcfg.get("qryaction").isEmpty()) {
            CmdHelper.ctrlAction(_vcfg.get("qryaction"), _vid, _trans);
        }
        else {
            super.devQuery();
        }
    }

    public void refreshTrans() {
        // Runs only when bind mentions "trans" and _trans is non-empty. The transaction node is
        // read and applied on the top activity's UI thread.
        if ( _vcfg != null && _vcfg.get("bind").contains("trans") ) {
            if (_trans.isEmpty())
                return;
            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TreeNode trans = UtilsApp.gsTrans().node(_trans);

                    ViewHelper.updateField(_vid, trans);
                    if (_titleView != null)
                        _titleView.refreshData(trans);
                }
            });
        }
    }

    /**
     * 刷新数据
     */
    @Override
    public void refreshData(int timerId, TreeNode root) {
        // A bind of "obddev" selects UtilsField.obddev(); any other bind containing "dev" selects
        // curdev(). A null device posts nothing. The runnable looks the device up again when it
        // runs.
        if ( _vcfg != null && _vcfg.get("bind").contains("dev") ) {
            TreeNode dev = _vcfg.get("bind").equals("obddev") ? UtilsField.obddev() : UtilsField.curdev();
            if ( dev == null ) return;
            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TreeNode dev = _vcfg.get("bind").equals("obddev") ? UtilsField.obddev() : UtilsField.curdev();

                    ViewHelper.updateField(_vid, dev);
                    if (_titleView != null)
                        _titleView.refreshData(dev);
                }
            });
        }
    }
}

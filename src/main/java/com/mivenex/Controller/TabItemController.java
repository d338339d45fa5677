/*
 * Builds and runs one configurable tab page. setConfig finds the page's widget node (_vcfg) in the
 * app-wide config. viewDidLoad then creates a title bar and a content layout, sizes them, applies
 * a background and has ViewHelper build the page's views into the content layout. viewDidAppear
 * and viewDidDisappear register and unregister the page for device updates, and refreshData pushes
 * the current device node into the built views and the title bar on the UI thread. devQuery sends
 * the configured query action or the parent's default query, plus optional weather and trip
 * queries. Most layout steps return early while _vcfg is null, so setConfig comes first.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

public class TabItemController extends ConfigController {
    private RelativeLayout _root;
    /**
     * Content container that ViewHelper.create fills; its _width, _height, _w and _h fields are
     * set just before creation, and _width and _height are set again on resize.
     */
    private MyRelativeLayout _layout;
    private VeclListController _vecllist;
    private View _baseView;

    /**
     * Scratch rectangle used first for the title bar bounds and then for the content creation
     * bounds; each use sets all four sides before passing it on.
     */
    Rect rect = new Rect();

    //新建页面类
    public TabItemController(Context context) {
        super(context);
    }

    //获取模板名
    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    //加载页面
    private void findView() {
        // Clearing the children first lets viewDidLoad run again, as after a skin change, without
        // stacking a second title bar and content layout.
        this.removeAllViews();	//删除控件所有的子View
        _root = this;
        _titleView = new TitleBarView(getContext());
        _layout = new MyRelativeLayout(getContext());

        // The content layout is added before the title bar, so the title bar draws above it where
        // they overlap, as in the full modes chosen in checkView.
        addView(_layout);
        addView(_titleView);

        this.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void setConfig(TreeNode config) {
        super.setConfig(config);

        // The page keeps its own config reference and takes _vcfg from the app-wide config at the
        // path named by this config's widget value; layout, background and query settings are all
        // read from _vcfg.
        _cfg = config;
        _vcfg = UtilsApp.gsAppCfg().node(_cfg.get("widget"));
    }

    //设置页面
    private void initView() {
        if (_vcfg == null)
            return;
        // initView runs on load, on every appearance and on every resize, so setDevQuery(1) is
        // called again each time when refresh is "1".
        if (_vcfg.get("refresh").equals("1")) {
            setDevQuery(1);
        }

        // The page is sized _bwidth by _heightfull here; checkView later sets an _aheight2 height,
        // but viewDidAppear and onResize call initView afterwards, which puts _heightfull back.
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin=0;											//视图X坐标
        layoutParams.topMargin=0;	//视图Y坐标
        layoutParams.width=ConfigActivity._bwidth;										//视图宽度
        layoutParams.height=ConfigActivity._heightfull;	//视图高度
        _root.setLayoutParams(layoutParams);

        //背景色
        if (_vcfg.has("background")) {
            String img = _vcfg.get("background.image");
            if(img != null &&!img.isEmpty()){
                // Setting resource 0 first drops any earlier resource background before the asset
                // drawable replaces it.
                _root.setBackgroundResource(0);
                _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,img));
            }//背景图片
            else if (!_vcfg.get("background.color").isEmpty()) {
                _root.setBackgroundColor(DensityUtil.getArgb(_vcfg.get("background.color")));
            }
        } else if (UtilsApp.gsAppCfg().has("widget.root.tab")) {
            TreeNode node = UtilsApp.gsAppCfg().node("widget.root.tab");
            String img = node.get("background.image");
            if(img != null &&!img.isEmpty()) {
                _root.setBackgroundResource(0);
                _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
            }//背景图片
            else if (!node.get("background.color").isEmpty()) {
                _root.setBackgroundColor(DensityUtil.getArgb(node.get("background.color")));
            }
        }

    }

    private void checkView() {
        int leftx = 0;
        int topy = 0;
        int width = ConfigActivity._width;	//宽度
        int height = (int) UtilsField.mainTabHeight(_activity);	//主Tab控件高度
        // viewh is the height left once the main tab height is taken away; for example, _aheight2
        // 1800 and a tab height of 150 give viewh 1650.
        int viewh = ConfigActivity._aheight2-height;	//视图控件高度
        int titleBarHeight = (int)getResources().getDimension(R.dimen.fragment_title_head);

        if (_vcfg == null)
            return;
        // The default is the fragment_title_head dimension in pixels. A negative titlebar.height
        // hides the bar (height 0). A set value is converted from dp and kept only when it exceeds
        // 20 px: 10 dp at density 1.5 gives 15 px and keeps the default, while 12 dp at density 2
        // gives 24 px and is used.
        if (_vcfg.getInt("titlebar.height") < 0)
            titleBarHeight = 0;
        else if (!_vcfg.get("titlebar.height").isEmpty()) {
            int h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
            if (h>20)
                titleBarHeight = h;
        }

        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin=leftx;											//视图X坐标
        layoutParams.topMargin=topy;									//视图Y坐标
        layoutParams.width=ConfigActivity._bwidth;										//视图宽度
        layoutParams.height=ConfigActivity._aheight2;	//视图高度
        // Replaces the _heightfull size that initView just applied with _aheight2.
        this.setLayoutParams(layoutParams);

        layoutParams=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // In full-screen mode the title bar is made _sttop taller, while the content rect given to
        // it further down stays titleBarHeight tall.
        if(ScreenUtil.showFullScreen()) {
            layoutParams.leftMargin = 0;										//视图X坐标
            layoutParams.topMargin = 0;									//视图Y坐标
            layoutParams.width = ConfigActivity._bwidth;										//视图宽度
            layoutParams.height = ConfigActivity._sttop+titleBarHeight;
        }
        else {
            layoutParams.leftMargin = 0;										//视图X坐标
            layoutParams.topMargin = 0;									//视图Y坐标
            layoutParams.width = ConfigActivity._bwidth;										//视图宽度
            layoutParams.height = titleBarHeight;
        }
        _titleView.setLayoutParams(layoutParams);

        layoutParams=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // With full set to "1", the content starts at or above the title bar, so the bar overlays
        // it; otherwise it starts right below the bar. Example outside full-screen, with viewh
        // 1650 and a 144 px bar: top 144 and height 1650-144 = 1506.
        if(_vcfg.get("full").equals("1")){
            if(ScreenUtil.showFullScreen()) {
                layoutParams.leftMargin = 0;										//视图X坐标
                layoutParams.width = ConfigActivity._bwidth;										//视图宽度
                // With fullstate "1", the content reaches the very top in full-screen mode;
                // otherwise it starts at _sttop and is that much shorter.
                if(_vcfg.get("fullstate").equals("1")){
                    layoutParams.topMargin = 0;									//视图Y坐标
                    layoutParams.height = viewh;
                }
                else {
                    layoutParams.topMargin = ConfigActivity._sttop;
                    layoutParams.height = viewh-ConfigActivity._sttop;
                }
            }
            else {
                layoutParams.leftMargin = 0;										//视图X坐标
                layoutParams.topMargin = 0;									//视图Y坐标
                layoutParams.width = ConfigActivity._bwidth;										//视图宽度
                layoutParams.height = viewh;
            }
        }else {
            if(ScreenUtil.showFullScreen()) {
                layoutParams.leftMargin = 0;										//视图X坐标
                layoutParams.topMargin = ConfigActivity._sttop+titleBarHeight;									//视图Y坐标
                layoutParams.width = ConfigActivity._bwidth;										//视图宽度
                layoutParams.height = viewh-titleBarHeight-ConfigActivity._sttop;
            }
            else {
                layoutParams.leftMargin = 0;										//视图X坐标
                layoutParams.topMargin = titleBarHeight;									//视图Y坐标
                layoutParams.width = ConfigActivity._bwidth;										//视图宽度
                layoutParams.height = viewh-titleBarHeight;
            }
        }

        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._bwidth;
        // The title content rect uses titleBarHeight alone, even in full-screen mode where the bar
        // itself is _sttop + titleBarHeight tall.
        rect.bottom = titleBarHeight;
        _titleView.initView(rect);

        // _layout._width takes _width while its layout params use _bwidth; these fields, and the
        // rect built from them, are the bounds ViewHelper.create lays the views out in.
        _layout._height = layoutParams.height;
        _layout._width = width;

        _layout._w = _vcfg.getInt("width");				//# 视图宽度
        _layout._h = _vcfg.getInt("height");				//# 视图高度
        rect.set(0, 0, _layout._width, _layout._height);
        // _vid identifies the created view tree; every later ViewHelper call in this class, and
        // the qryaction call in devQuery, goes through it.
        _vid = ViewHelper.create(_vcfg, _layout, rect);
		// The title bar gets its config only after the views exist, with this page passed as its
		// owner.
		_titleView.setConfig(this, _vcfg);

		ViewHelper.setTrans(_vid, _trans);

        // The width is doubled only after create has used the single-width rect, so the container
        // is twice _bwidth wide while its views were laid out within _width.
        layoutParams.width *= 2;
        _layout.setLayoutParams(layoutParams);
    }

    /**
     * Recomputes the title bar and content sizes without rebuilding the views, using checkView's
     * title height rules. In full mode under full-screen, the content here always starts at _sttop
     * (fullstate is not read). The title rect bottom is the bar's whole height, so it is _sttop +
     * titleBarHeight in full-screen mode.
     */
    private void resizeView() {
        int width = ConfigActivity._width;	//宽度
        int height = (int) UtilsField.mainTabHeight(_activity);	//主Tab控件高度
        int viewh = ConfigActivity._aheight2-height;	//视图控件高度
        int titleBarHeight = (int)getResources().getDimension(R.dimen.fragment_title_head);

        if (_vcfg == null)
            return;
        if (_vcfg.getInt("titlebar.height") < 0)
            titleBarHeight = 0;
        else if (!_vcfg.get("titlebar.height").isEmpty()) {
            int h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
            if (h>20)
                titleBarHeight = h;
        }

        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        if(ScreenUtil.showFullScreen()) {
            layoutParams.leftMargin = 0;										//视图X坐标
            layoutParams.topMargin = 0;									//视图Y坐标
            layoutParams.width = ConfigActivity._bwidth;										//视图宽度
            layoutParams.height = ConfigActivity._sttop+titleBarHeight;
        }
        else {
            layoutParams.leftMargin = 0;										//视图X坐标
            layoutParams.topMargin = 0;									//视图Y坐标
            layoutParams.width = ConfigActivity._bwidth;										//视图宽度
            layoutParams.height = titleBarHeight;
        }
        _titleView.setLayoutParams(layoutParams);
        // Saved because layoutParams is reused for the content below and the title rect needs this
        // value.
        int titleHeight = layoutParams.height;	//标题栏高度

        layoutParams=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        if(_vcfg.get("full").equals("1")){
            if(ScreenUtil.showFullScreen()) {
                layoutParams.leftMargin = 0;										//视图X坐标
                layoutParams.topMargin = ConfigActivity._sttop;									//视图Y坐标
                layoutParams.width = ConfigActivity._bwidth;										//视图宽度
                layoutParams.height = viewh-ConfigActivity._sttop;
            }
            else {
                layoutParams.leftMargin = 0;										//视图X坐标
                layoutParams.topMargin = 0;									//视图Y坐标
                layoutParams.width = ConfigActivity._bwidth;										//视图宽度
                layoutParams.height = viewh;
            }
        }else {
            if(ScreenUtil.showFullScreen()) {
                layoutParams.leftMargin = 0;										//视图X坐标
                layoutParams.topMargin = ConfigActivity._sttop+titleBarHeight;									//视图Y坐标
                layoutParams.width = ConfigActivity._bwidth;										//视图宽度
                layoutParams.height = viewh-titleBarHeight-ConfigActivity._sttop;
            }
            else {
                layoutParams.leftMargin = 0;										//视图X坐标
                layoutParams.topMargin = titleBarHeight;									//视图Y坐标
                layoutParams.width = ConfigActivity._bwidth;										//视图宽度
                layoutParams.height = viewh-titleBarHeight;
            }
        }

        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._bwidth;
        rect.bottom = titleHeight;
        _titleView.reinitView(rect);

        // Only the size fields change; _w, _h and the created views stay as checkView left them
        // until onResize passes the change on through ViewHelper.onResize.
        _layout._height = layoutParams.height;
        _layout._width = width;

        layoutParams.width *= 2;
        _layout.setLayoutParams(layoutParams);
    }

    @Override
    public void onResize() {
        // Sizes are recomputed first; then initView reapplies the root size and background (and
        // may call setDevQuery again); then the created views are told of the resize.
        resizeView();
        initView();

        ViewHelper.onResize(_vid);
    }

    @Override
    public void viewDidLoad() {
        // findView must come first, because initView and checkView use the _root, _titleView and
        // _layout it creates; checkView then builds the views.
        this.findView();
        this.initView();
        this.checkView();
        // lloc.trip.qryflag on the current device, when there is one, is emptied on every load and
        // again on every appearance.
        if (UtilsField.curdev() != null)
            UtilsField.curdev().set("lloc.trip.qryflag", "");
    }

    //刷新页面
    @Override
    public void viewDidAppear() {
        // A skin change rebuilds the whole page, which also replaces _vid with a newly created
        // view tree.
        if(skinChanged()) {
            this.viewDidLoad();
        }

        this.initView();

        ViewHelper.viewDidAppear(_vid);
        // Device updates (status replies and pushes) refresh the page while it shows.
        UtilsField.regUpdate(this);
        // Painting once right away shows the stored device state before any update arrives.
        refreshData(0, null);
        if (!_vcfg.get("qryaction").isEmpty()) {
            setDevQuery(1);
        }

        if (UtilsField.curdev() != null)
            UtilsField.curdev().set("lloc.trip.qryflag", "");

        super.viewDidAppear();
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        // Unregistering ends the update-driven refreshes that viewDidAppear registered for.
        UtilsField.unregUpdate(this);
        ViewHelper.viewDidDisappear(_vid);
    }

    //设备刷新
    @Override
    public synchronized void devQuery() {
        // The time is read before the early returns. synchronized makes each call on this page
        // finish before the next starts, so the trip timestamp check and write below act as one
        // step.
        long time = System.currentTimeMillis();
        if (UtilsField.uid().isEmpty()) return;

        if (_vcfg == null)
            return;

        // A configured qryaction replaces the parent's default query instead of adding to it.
        if (!_vcfg.get("qryaction").isEmpty()) {
            CmdHelper.ctrlAction(_vcfg.get("qryaction"), _vid, _trans);
        } else
            super.devQuery();

        // query weather
        if (_vcfg.get("weather").equals("1") && UtilsField.curdev() != null) {
            // Weather is requested whenever the stored lloc.weather.txndate differs from today's
            // date in Ymd form; once that value matches today, no more weather queries go out that
            // day.
            if (!UtilsField.curdev().get("lloc.weather.txndate").equals(DateTime.format("Ymd"))) {
                SendAction.queryWeather();
            }
        }

        //query device trip at most every 10s
        if (_vcfg.get("qrytrip").equals("1") && UtilsField.curdev() != null) {
            // Example: a last query stored at 1000000 ms and a current time of 1009000 give a gap
            // of 9000, so nothing is sent; at 1010001 the gap is 10001 and a query goes out. The
            // time is stored before sending, so the next query waits 10 s whatever the send does.
            if ((time - UtilsField.curdev().getLong("lloc.trip.qry")) > 10000) {
                UtilsField.curdev().set("lloc.trip.qry", time+"");
                SendAction.queryTrip();
            }
        }
    }

    //状态刷新
    @Override
    public void refreshData(int taskcount, final TreeNode data) {
        TreeNode node = UtilsField.curdev();
        // The address is requested on the calling thread when qryaddr is "1" and the device has no
        // lloc.addr yet, so the request repeats on each refresh until an address is stored.
        if (node!= null && _vcfg.get("qryaddr").equals("1") && node.get("lloc.addr").isEmpty()) {
            SendAction.queryAddr();
        }
        //在UI线程刷新
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The device is read again when the runnable runs; with no device, the shared swap
                // node is cleared and passed instead, so fields and title bar receive an empty
                // node.
                TreeNode node = UtilsField.curdev();
                if (node == null) {
                    UtilsApp.gsSwap().clear();
                    node = UtilsApp.gsSwap();
                }
                ViewHelper.updateField(_vid, node);
                if (_titleView != null)
                    _titleView.refreshData(node);
            }
        });
    }
}

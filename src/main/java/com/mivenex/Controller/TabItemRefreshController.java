/*
 * Runs one configurable tab page inside a pull-to-refresh layout. findView inflates the
 * refresh_head header and hands it and the content container to PullToRefreshLayout as its refresh
 * and pullable views. setConfig finds the page's widget node (_vcfg); viewDidLoad sizes the page
 * and builds the title bar and content views through ViewHelper. refreshData pushes the current
 * device node into those views on the UI thread while the page is registered for updates. Pulling
 * down waits one second, ends the refresh and requests device status; pulling up waits one second
 * and only ends loading.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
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
import com.mivenex.View.MyRefreshRelativeLayout;
import com.mivenex.View.PullToRefreshLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

public class TabItemRefreshController extends PullToRefreshLayout {
    private RelativeLayout _root;
    /**
     * Pullable content container filled by ViewHelper.create; its size fields are set before
     * creation and its _width and _height again on resize.
     */
    private MyRefreshRelativeLayout _layout;
    private VeclListController _vecllist;
    private View _baseView;

    /**
     * Shared rectangle: checkView and resizeView set all four sides before each use, first for the
     * title bar and then, in checkView, for the content bounds.
     */
    Rect rect = new Rect();

    //新建页面类
    public TabItemRefreshController(Context context) {
        super(context);

    }

    //获取模板名
    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    //加载页面
    private void findView() {
        // Removing every child first lets viewDidLoad run again after a skin change without
        // duplicate header, content or title views.
        this.removeAllViews();	//删除控件所有的子View
        // The header is inflated with no parent, so it takes its layout params only when added
        // below; refreshView and pullableView tell PullToRefreshLayout which children are the
        // header and the pulled content.
        View view = ConfigActivity._mainActivity.getLayoutInflater().inflate(R.layout.refresh_head, null);
        this.refreshView = view;

        _root = this;
        _titleView = new TitleBarView(getContext());
        _layout = new MyRefreshRelativeLayout(getContext());
        this.pullableView = _layout;

        // The add order sets the drawing order: header first, content next, title bar last and on
        // top.
        addView(this.refreshView);
        addView(_layout);
        addView(_titleView);

        this.setBackgroundColor(Color.WHITE);
        // Every findView sets a fresh MyListener, replacing the one from an earlier load.
        this.setOnRefreshListener(new MyListener());
    }

    @Override
    public void setConfig(TreeNode config) {
        super.setConfig(config);

        _cfg = config;
        // _vcfg is the widget node found in the app-wide config at the path given by this config's
        // widget value; every layout, background and query choice on this page reads it.
        _vcfg = UtilsApp.gsAppCfg().node(_cfg.get("widget"));
    }

    //设置页面
    private void initView() {
        if (_vcfg == null)
            return;
        // Because initView runs on load, on each appearance and on each resize, setDevQuery(1) is
        // called again each of those times when refresh is "1".
        if (_vcfg.get("refresh").equals("1")) {
            setDevQuery(1);
        }

        // Sets the page to _bwidth by _heightfull; checkView on load changes the height to
        // _aheight2, and later initView calls from viewDidAppear and onResize restore _heightfull.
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
                // Resetting the resource to 0 drops any previous resource background before the
                // asset image is set.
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
        // viewh is _aheight2 minus the main tab height: 1800 and 150 give 1650.
        int viewh = ConfigActivity._aheight2-height;	//视图控件高度
        int titleBarHeight = (int)getResources().getDimension(R.dimen.fragment_title_head);

        if (_vcfg == null)
            return;
        // Negative titlebar.height removes the bar. Any other set value is read as dp and used
        // only above 20 px, so at density 2 a value of 8 (16 px) keeps the fragment_title_head
        // default while 15 (30 px) replaces it.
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
        // The page height becomes _aheight2, replacing the _heightfull value initView set a moment
        // before.
        this.setLayoutParams(layoutParams);

        layoutParams=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Under full-screen the bar is _sttop taller than titleBarHeight; the content rect passed
        // to it below keeps titleBarHeight.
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
        // In full mode the content runs under the title bar; under full-screen it always starts at
        // _sttop here. Outside full mode it starts right below the bar: with viewh 1650, a 144 px
        // bar and no full-screen, top is 144 and height 1506.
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
        // The title content rect uses titleBarHeight alone, even where the full-screen bar is
        // _sttop + titleBarHeight tall.
        rect.bottom = titleBarHeight;
        _titleView.initView(rect);

        // _width is used for the creation bounds while the layout params carry _bwidth;
        // ViewHelper.create lays out the views inside this rect.
        _layout._height = layoutParams.height;
        _layout._width = width;

        _layout._w = _vcfg.getInt("width");				//# 视图宽度
        _layout._h = _vcfg.getInt("height");				//# 视图高度
        rect.set(0, 0, _layout._width, _layout._height);
        // _vid names the created view tree; all later ViewHelper calls here, and the qryaction in
        // devQuery, pass it.
        _vid = ViewHelper.create(_vcfg, _layout, rect);
        _titleView.setConfig(this, _vcfg);

        ViewHelper.setTrans(_vid, _trans);

        // Doubling happens after create used the single-width rect, so the container is twice
        // _bwidth wide while its views were placed within _width.
        layoutParams.width *= 2;
        _layout.setLayoutParams(layoutParams);
    }

    /**
     * Resizes title bar and content using the same height rules as checkView but keeps the created
     * views. The title rect bottom here is the whole bar height, so it includes _sttop in
     * full-screen mode.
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
        // Kept because layoutParams is reused for the content next, and the title rect below needs
        // the bar height.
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

        // Only width and height are refreshed; _w, _h and the views themselves are left for
        // ViewHelper.onResize to adjust.
        _layout._height = layoutParams.height;
        _layout._width = width;

        layoutParams.width *= 2;
        _layout.setLayoutParams(layoutParams);
    }

    @Override
    public void onResize() {
        // Order: new sizes first, then initView reapplies root size and background (and may call
        // setDevQuery), then the views are told of the resize.
        resizeView();
        initView();

        ViewHelper.onResize(_vid);
    }

    @Override
    public void viewDidLoad() {
        // initView and checkView use the views findView creates, so findView comes first;
        // checkView is the step that builds _vid.
        this.findView();
        this.initView();
        this.checkView();
        // Every load and every appearance empty lloc.trip.qryflag on the current device when one
        // exists.
        if (UtilsField.curdev() != null)
            UtilsField.curdev().set("lloc.trip.qryflag", "");
    }

    //刷新页面
    @Override
    public void viewDidAppear() {
        if(skinChanged()) {
            // A changed skin triggers a full rebuild, including a new view tree and a new refresh
            // listener.
            this.viewDidLoad();
        }
        this.initView();

        ViewHelper.viewDidAppear(_vid);
        // Device updates (status replies and pushes) refresh the page while it shows.
        UtilsField.regUpdate(this);
        // An immediate paint shows stored device values before any update comes in.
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
        // Stops the update-driven refreshes registered in viewDidAppear while the page is hidden.
        UtilsField.unregUpdate(this);
        ViewHelper.viewDidDisappear(_vid);
    }

    //设备刷新
    @Override
    public synchronized void devQuery() {
        // synchronized serializes calls on this page, so the trip timestamp is checked and stored
        // without another call slipping in between; the time is taken before the early returns.
        long time = System.currentTimeMillis();
        // No query of any kind is sent while uid() is empty or before _vcfg exists.
        if (UtilsField.uid().isEmpty()) return;

        if (_vcfg == null)
            return;

        // When qryaction is set it is sent instead of the parent's default query, not in addition
        // to it.
        if (!_vcfg.get("qryaction").isEmpty()) {
            CmdHelper.ctrlAction(_vcfg.get("qryaction"), _vid, _trans);
        } else
            super.devQuery();

        // query weather
        if (_vcfg.get("weather").equals("1") && UtilsField.curdev() != null) {
            // The weather request repeats on each devQuery until lloc.weather.txndate equals
            // today's Ymd date.
            if (!UtilsField.curdev().get("lloc.weather.txndate").equals(DateTime.format("Ymd"))) {
                SendAction.queryWeather();
            }
        }

        //query device trip at most every 10s
        if (_vcfg.get("qrytrip").equals("1") && UtilsField.curdev() != null) {
            // With the last query stored at 5000 ms, a call at 15000 has a gap of exactly 10000
            // and is skipped, while one at 15001 sends. The stamp is written before the send, so a
            // failed send still waits out the interval.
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
        // When qryaddr is "1", an address request is sent from the calling thread on every refresh
        // until the device has a non-empty lloc.addr.
        if (node!= null && _vcfg.get("qryaddr").equals("1") && node.get("lloc.addr").isEmpty()) {
            SendAction.queryAddr();
        }
        //在UI线程刷新
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The device is looked up again inside the runnable; without one, the swap node is
                // cleared and used, so views and title bar get an empty node.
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

    /**
     * Answers both PullToRefreshLayout gestures through a one-shot 1000 ms delayed message on a
     * Handler tied to the looper of the thread running the callback.
     */
    public class MyListener implements PullToRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
            // 下拉刷新操作
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // 千万别忘了告诉控件刷新完毕了哦！
                    pullToRefreshLayout.refreshFinish(0);
                    SendAction.queryDevSt();
                }
            }.sendEmptyMessageDelayed(0, 1000);
        }

        @Override
        public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
            // 加载操作
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // 千万别忘了告诉控件加载完毕了哦！
                    pullToRefreshLayout.loadmoreFinish(0);
                }
            }.sendEmptyMessageDelayed(0, 1000);
        }
    }
}

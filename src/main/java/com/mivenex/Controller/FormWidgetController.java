/*
 * A configurable form screen. viewDidLoad clears the container, adds a title bar and a scroll
 * view, and then checkView sizes both from the view config, applies a background, builds the
 * config-driven fields into a MyRelativeLayout through ViewHelper, and puts that layout in the
 * scroll view. _vid links the steps: -1 means no content is built, checkView builds only when it
 * is -1, and release tears the content down and resets it. Between viewDidAppear and
 * viewDidDisappear the controller is registered with UtilsField, so refreshData pushes the current
 * device node into the built fields on the UI thread.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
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

public class FormWidgetController extends ConfigController  {


	protected ScrollView _scroll;
	protected MyRelativeLayout _layout;
	protected RelativeLayout _root;
	protected Context _context;
	protected MyApplication _app;
	protected View _baseView;
	protected boolean _setbg = false;
	protected int _showView = 0;       //1：显示，非1：隐藏
	public long queryTime = 0;
		
	public FormWidgetController(Context context)
	{
		super(context);
		_context = context;
	}
	
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	/**
	 * removeAllViews first, so a repeated call does not stack a second title bar and scroll view;
	 * the title bar is added before the scroll view, and the container takes the full _bwidth by
	 * getAheight area.
	 */
	protected void findView() {
		
		removeAllViews();
		_root = this;
		_titleView = new TitleBarView(getContext());
		_scroll = new ScrollView(getContext());

		addView(_titleView);
		addView(_scroll);
		
		RelativeLayout.LayoutParams ps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ps.leftMargin = 0;
		ps.topMargin = 0;
		ps.width = ConfigActivity._bwidth;
		ps.height = ConfigActivity.getAheight();
		setLayoutParams(ps);
		
		setBackgroundColor(getResources().getColor(R.color.white));
	}
	
	protected void initTitleView() {
		
		_titleView.setBtnLeftOnclickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ControllerHelper.removeWidget();
			}
		});
	}
	
	
	protected void showView() {
		if (_vid == -1) {
			_showView = 1;
		}
	}

	protected void checkView() {
		
		Rect r = new Rect();
		// Default title height from the dimension resource, which the config may replace below.
		int th = (int) getResources().getDimension(R.dimen.fragment_title_head);
		
		// Ends with no change when there is no context, no config, or content is already built
		// (_vid not -1), so a second call does not build the form twice.
		if (_context == null) {
			Log.i("lzhTrackFragment gmap", "null");
			return;
		} else if (_vcfg == null) {
			return;
		} else if (_vid != -1) {
			return;
		}
	
		if (_vcfg.has("titlebar.height")) {
			int cfgHeight = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.height"));
			// The config value is in dp and is converted to px; results of 20 px or less keep the
			// resource default, e.g. 48 dp at density 2 gives 96 px and is used.
			if (cfgHeight > 20) {
				th = cfgHeight;
			}
		}
		
		RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		boolean showFullScreen = ScreenUtil.showFullScreen();
		// In full screen the bar's height also covers the status bar (_sttop), but the rect given
		// to initView uses th alone.
		if(showFullScreen){
			titleLp.leftMargin = 0;
			titleLp.topMargin = 0;
			titleLp.width = ConfigActivity._bwidth;
			titleLp.height = ConfigActivity._sttop + th;
		}else{
			titleLp.leftMargin = 0;
			titleLp.topMargin = 0;
			titleLp.width = ConfigActivity._bwidth;
			titleLp.height = th;
		}
		
		_titleView.setLayoutParams(titleLp);
		r.left = 0; r.top = 0; r.right = ConfigActivity._bwidth; r.bottom = th;
		_titleView.initView(r);
		
		// A view-level "background" entry takes priority over the app-wide widget.root.form entry;
		// an empty image keeps the white background set in findView.
		if (_vcfg.has("background")) {
			String image = _vcfg.get("background.image");
			if (!image.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
			} 
		} else if (UtilsApp.gsAppCfg().has("widget.root.form")) {
			String image = UtilsApp.gsAppCfg().node("widget.root.form").get("background.image");
			if (!image.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
			}
		}
		
		_vid = ViewHelper.getViewId();		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		// lp starts as the full available width and the height left below the title bar.
		lp.width = ConfigActivity._awidth;
		lp.height = ConfigActivity.getAheight() - th;
		
		r.set(0, 0, ConfigActivity._awidth, lp.height);
		_layout = new MyRelativeLayout(getContext());
		_layout._width = ConfigActivity._awidth;
		_layout._height = lp.height;
		_layout._w = _vcfg.getInt("width");
		_layout._h = _vcfg.getInt("height");
		
		int bottomInset = 0;
		String valign = "";
		boolean hasLayout = false;
		if (_vcfg.has("layout")) {

			int widthPercent = _vcfg.getInt("layout.width");
			int leftInset = DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.left")) /2;
			int topInset = DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.top"));
			int rightInset = DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.right"));
			bottomInset = DensityUtil.dip2px(getContext(), _vcfg.getInt("layout.button"));
			String backimg = _vcfg.get("layout.background");
			valign = _vcfg.get("layout.valign");
			if (backimg.equalsIgnoreCase("transparent")) {
				_layout.setBackgroundResource(R.drawable.transparent);
			} else if (!backimg.isEmpty()) {
				// A leading '@' names a drawable resource, and an id of 0 or less leaves the
				// background unchanged; any other non-empty value is loaded as an asset image.
				if (backimg.charAt(0) == '@') {
					int resId = ResUtil.getDraw(backimg);
					if (resId > 0) {
						_layout.setBackgroundResource(resId);
					}
				} else {
					_layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, backimg));
				}
			}

			// layout.width is a percentage of the available width
			if(widthPercent > 0){
				// E.g. _awidth 1080 and layout.width 80 give width 864 and left margin (1080 -
				// 864) / 2 = 108.
				lp.width = lp.width*widthPercent/100;
				lp.leftMargin = (ConfigActivity._awidth - lp.width)/2;
			}
			lp.leftMargin = (ConfigActivity._awidth - lp.width)/2;
			// The bounds handed to ViewHelper.create start below the top inset and are shrunk by
			// the right and bottom insets.
			r.set(0, topInset, lp.width - rightInset, lp.height - bottomInset);
			hasLayout = true;
		}
		else {
			r.set(0, 0, lp.width, lp.height);
			
		}
		
		// After this call the branches below read r.bottom as the content height.
		_vid = ViewHelper.create(_vcfg, _layout, r);		
		_titleView.setConfig(this, _vcfg);
		
		ViewHelper.setTrans(_vid, _trans);
		
		// The branches are tried in order, so "center" wins over a configured layout. A layout
		// keeps room for its bottom strip bottomInset, and otherwise the layout grows to the
		// content height unless noscroll is "1".
		if (valign.equals("center")) {
			// Centers against getheight rather than getAheight; e.g. height 1920 and content 1200
			// give a top margin of 360.
			lp.height = r.bottom;
			lp.topMargin = (ConfigActivity.getheight() - lp.height)/2;
		}
		else if (hasLayout) {
			lp.height = r.bottom + bottomInset;
			lp.leftMargin = (ConfigActivity._awidth - lp.width) / 2;
		}
		else if (r.bottom > lp.height && !_vcfg.get("noscroll").equals("1")) {
			lp.height = r.bottom;
		}
		else if(_vcfg.get("scrollview").equals("1")){
			// Reached only when the content fits or noscroll is "1"; it adds r.width() of extra
			// scrollable height.
			lp.height = r.bottom + r.width();
		}
		_layout.setLayoutParams(lp);
		
		RelativeLayout.LayoutParams scrollLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Centers the layout by its possibly narrowed width while the scroll view itself keeps the
		// full available width.
		scrollLp.leftMargin = (ConfigActivity._awidth - lp.width)/2;
		// The scroll view starts just below the title bar, which in full screen covers the status bar too.
		scrollLp.topMargin = showFullScreen ? ConfigActivity._sttop + th : th;
		scrollLp.width = ConfigActivity._awidth;
		scrollLp.height = ConfigActivity.getAheight() - scrollLp.topMargin;
		_scroll.setLayoutParams(scrollLp);
		_scroll.addView(_layout);
		// Makes the form open scrolled to the top.
		_scroll.fullScroll(ScrollView.FOCUS_UP);
	}

	
	/**
	 * Layout children are removed before ViewHelper frees _vid, and resetting _vid to -1 lets a
	 * later checkView build again.
	 */
	protected void release() {
		if (_vid == -1) {
			return;
		}
		_layout.removeAllViews();
		ViewHelper.release(_vid);
		_vid = -1;
	}

	/**
	 * Order is needed: findView creates _titleView and _scroll, which checkView and initTitleView
	 * then use.
	 */
	public void viewDidLoad() {
		findView();
		checkView();
		initTitleView();
	}

	/**
	 * Paired with viewDidDisappear, which undoes both the registration and the offline flag.
	 */
	public void viewDidAppear() {
		UtilsField.regUpdate(this);
		UtilsField.setBtOffline(1);
	}

	public void viewDidDisappear() {
		UtilsField.unregUpdate(this);
		UtilsField.setBtOffline(0);
	}

	public void refreshData(int index, TreeNode device) {
		// Returns early with no current device; the device is read again inside the task, so the
		// node used is the one current when the task runs on the UI thread.
		if (UtilsField.curdev() == null)
		{
			return;
		}
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	TreeNode node = UtilsField.curdev();

            	ViewHelper.updateField(_vid, node);
            	if (_titleView!=null ) _titleView.refreshData(node);
              
            }  
        });
		
	}
}

/*
 * Builds the loading page from the app config node widget.loading. viewDidLoad inflates the page
 * layout, removes earlier children, then runs findView and initView in that order, because
 * initView uses the views findView fills. initView sizes the content layout to the app area and
 * applies background images. It then applies optional insets, a width percentage and vertical
 * centring from the layout block. Last, it builds the configured child views with
 * ViewHelper.create inside the computed rectangle.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

public class LoadingController extends ConfigController {

    private FragmentActivity   _context;
    private MyApplication      _app;
    private View               _baseView;
    private TitleBarView       _title;
    private MyRelativeLayout   _layout;
	protected RelativeLayout _root;
	protected ScrollView     _scroll;

    public LoadingController(Context context) 
    {
    	super(context);
    }
    
    public String getName()
    {
    	return this.getClass().getSimpleName();
    }
    
    private void findView()
    {
        _title = _baseView.findViewById(R.id.title_bar);
        _layout = _baseView.findViewById(R.id.layout);
        _root = _baseView.findViewById(R.id.root);
        _scroll = _baseView.findViewById(R.id.scroll);
        // The loading page shows no title bar.
        _title.setVisibility(View.GONE);
    }

    public void initView()
    {
    	Rect rc = new Rect();
    	rc.set(0, 0, ConfigActivity._awidth, ConfigActivity.getAheight());
        // Dismisses any waiting dialog once the loading page is built.
        UtilsDialog.hideWaiting();
        RelativeLayout.LayoutParams rootparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootparams.leftMargin = 0;
        rootparams.topMargin = 0;
        rootparams.width = ConfigActivity._awidth;
        rootparams.height = ConfigActivity.getAheight();
    	_layout.setLayoutParams(rootparams);
    	_layout._width = ConfigActivity._awidth;
    	_layout._height = ConfigActivity.getAheight();

    	// _cfg and _vcfg both point at widget.loading, so later code may read either.
    	_cfg = UtilsApp.gsAppCfg().node("widget.loading");
        _vcfg = _cfg;
        String imgname = _cfg.get("background.image");
        if (!imgname.isEmpty())
    	{
    		_root.setBackgroundResource(0);
    		_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, imgname));
    	}

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._awidth;
        params.height = ConfigActivity.getAheight();
    	_layout.setLayoutParams(params);
    	_layout._width = ConfigActivity._awidth;
    	_layout._height = params.height;

    	String  valign = "";
        if (_vcfg.has("layout"))
        {
        	// Insets are given in dp and converted to pixels; layout.button is the bottom inset.
        	int  pwidth = _cfg.getInt("layout.width");
        	int  lf = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.left"));
        	int  tp = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.top"));
        	int  rg = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.right"));
        	int  bt = DensityUtil.dip2px(getContext(), _cfg.getInt("layout.button"));
        	valign = _vcfg.get("layout.valign");

        	String bgdrawable = _cfg.get("layout.background");
        	if (bgdrawable.equalsIgnoreCase("transparent"))
        		_layout.setBackgroundResource(R.drawable.transparent);
        	else if (!bgdrawable.isEmpty())
        	{
        		// A leading '@' names a drawable resource looked up through ResUtil.getDraw, and
        		// an id of 0 or less leaves the background unchanged. Any other value is an image
        		// file in assets.
        		if (bgdrawable.charAt(0)=='@')
        		{
        			int resid = ResUtil.getDraw(bgdrawable);
        			if (resid>0)
        			{
        				_layout.setBackgroundResource(resid);
        			}
        		}
        		else
        			_layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bgdrawable));
        	}

        	// layout.width is a percentage of the screen width; centre horizontally
        	if (pwidth>0)
        	{
        		// For example, with _awidth 1080 and pwidth 80, the width becomes 864 and the left
        		// margin becomes 108.
        		params.width = params.width*pwidth/100;
        		params.leftMargin = (ConfigActivity._awidth-params.width)/2;
        	}
        	// The content rectangle is the layout area shrunk by the four insets; without a layout
        	// block it is the full area.
        	rc.set(lf, tp, params.width-rg, params.height-bt);
        }
        else
        {
        	rc.set(0, 0, params.width, params.height);
        }
    	_vid = ViewHelper.create(_cfg, _layout, rc);
    	ViewHelper.setTrans(_vid, _trans);
        // The layout height is cut to rc.bottom as it stands after ViewHelper.create, so with
        // height 1920 and a 40px bottom inset it becomes 1880.
        params.height = rc.bottom;
        if (valign.equals("center"))
        {
        	// Centring uses getheight(), so with getheight() 1920 and a height of 1200 the top
        	// margin is 360.
        	params.topMargin = (ConfigActivity.getheight()-params.height)/2;
        }
    	_layout.setLayoutParams(params);
    }

    @Override
    public void viewDidLoad()
    {
        _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_loading_page, null);
        removeAllViews();
        addView(_baseView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        findView();
        initView();
    }

    @Override
  	public void viewDidAppear()
  	{
  	}

    @Override
  	public void viewDidDisappear()
  	{
  	}
}

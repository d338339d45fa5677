/*
 * Shows a map screen for the currently selected device, refreshing its fields and its distance
 * from the map's reference point. viewDidLoad builds everything in a fixed order: findView
 * inflates the layout, initTitleView sizes the title bar and creates the configured child views
 * inside the frame, initView finds those children by name and wires the buttons, then the map is
 * created over the "mapview" child with this controller as its event listener. The controller
 * registers with UtilsField when it appears and unregisters when it disappears. Host lifecycle
 * calls reach the map only once _map exists, and address lookups come back through OnGetAddress.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

public class TrackFlowControler extends ConfigController implements IMap.OnMapEvent{

    /**
     * Root of the inflated layout; it contains the title bar, the root container and the frame
     * that initTitleView fills.
     */
    protected View    		_baseView;
	/**
	 * Frame holding the views built from _vcfg; its _width and _height are set in initTitleView
	 * and rewritten by resizeView.
	 */
	protected MyRelativeLayout _layout;
	
    protected RelativeLayout _root;
    protected boolean _setbg = false;

    /**
     * Each button stays null when the view config has no creator of that name, so every listener
     * setup in initView checks for null first.
     */
    protected Button            mPhone;
    protected Button            mCar;
    protected Button            mCarTrk;
    protected Button 			mSatellite;
    protected Button 			mTraffic;
    protected Button 			mHistory;
    protected Button 			mNavi;
    public View					_mapview;                           // 地图组件
    protected Context  			_context;
	/**
	 * Assigned in viewDidLoad after initView has attached the listeners; the listeners read it
	 * when clicked, not when attached.
	 */
	public IMap         		_map;      
 
    /**
     * Shared scratch rectangle, overwritten before each use for title bar init and view creation.
     */
    Rect rect = new Rect();

    public TrackFlowControler(Context context) {
        super(context);
        _context = context;
    }

    /**
     * Returns the runtime class's simple name, so subclasses report their own name.
     */
    public String          getName()          { return this.getClass().getSimpleName();   }

    /**
     * Must run before initTitleView, which reads _titleView and _layout from this inflated tree.
     * The tree is inflated without a parent and then added at full base width and
     * ConfigActivity.getAheight() height.
     */
    private void findView() {
    	int wheight = ConfigActivity.getAheight();
        _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_track_flow, null);
        _titleView = _baseView.findViewById(R.id.title_bar);
    	_root      = _baseView.findViewById(R.id.root);
        RelativeLayout.LayoutParams lpbase      = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lpbase.leftMargin = 0;
        lpbase.topMargin = 0;
        lpbase.width = ConfigActivity._bwidth;
        lpbase.height = wheight;
        
        _layout = _baseView.findViewById(R.id.frame);
          
        addView(_baseView, lpbase);
    }

    /**
     * Time of the last appearance that centered the map. It starts at 0, so the first
     * viewDidAppear always passes the 3000 ms check.
     */
    public long queryTime = 0;
    /**
     * Needs _vid, which initTitleView sets, because every view is looked up through ViewHelper by
     * its config name.
     */
    public void  initView(){
    	IViewCreator vc;
   	    vc = ViewHelper.getCreator(_vid,"btnphone");
   		if (vc != null) mPhone = (Button)vc.getView(); 
	  	vc = ViewHelper.getCreator(_vid,"btncar");
	  	if (vc != null) mCar   = (Button)vc.getView();
	  	vc = ViewHelper.getCreator(_vid,"btntrack");
	  	if (vc != null) mCarTrk= (Button)vc.getView();
    	vc = ViewHelper.getCreator(_vid,"btnsatellite");
	   	if (vc != null) mSatellite   = (Button)vc.getView();
	   	vc = ViewHelper.getCreator(_vid,"btntraffic");
	   	if (vc != null) mTraffic   = (Button)vc.getView();
	   	vc = ViewHelper.getCreator(_vid,"btnhistory");
	   	if (vc != null) mHistory   = (Button)vc.getView();	   	
	   	vc = ViewHelper.getCreator(_vid,"btnnavi");
	   	if (vc != null) mNavi   = (Button)vc.getView();	
	   	
	  	vc = ViewHelper.getCreator(_vid,"mapview");
	  	if (vc != null) _mapview = vc.getView();
	  	
		// Car, phone, track, history and navi buttons get normal and selected icons from app
		// config keys through setButtonBg.
		if (mCar != null) {
			setButtonBg(mCar, UtilsApp.gsAppCfg().get("widget.map.config.icon.car.normal"),
												   UtilsApp.gsAppCfg().get("widget.map.config.icon.car.selected"));
			mCar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_map.onCar();
				}
				
			});
		}
		
		if (mPhone != null) {
			setButtonBg(mPhone, UtilsApp.gsAppCfg().get("widget.map.config.icon.phone.normal"),
					              UtilsApp.gsAppCfg().get("widget.map.config.icon.phone.selected"));
			mPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_map.onPhone(true);
				}
				
			});
		}
		
		if (mCarTrk != null) {
			setButtonBg(mCarTrk, UtilsApp.gsAppCfg().get("widget.map.config.icon.track.normal"),
		                          UtilsApp.gsAppCfg().get("widget.map.config.icon.track.selected"));
			mCarTrk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no current device the click does nothing. Otherwise it sets track_info
					// to "1", refreshes the views and requests the address of the device's last
					// latitude and longitude; the answer arrives in OnGetAddress.
					TreeNode node = UtilsField.curdev();
					if (node != null) {
						_map.onTrack(true);
						UtilsField.curdev().set("track_info", "1");
						refreshData(0, null);
						_map.getLocalAddress(node.get("tid"), node.get("lloc.lat"), node.get("lloc.lng"));
					}
				}
				
			});
		}
		
		// Satellite and traffic swap their own backgrounds on each click, choosing the icon for
		// the state after the toggle. Example: the first click reads isSelected false, shows the
		// selected icon, marks the button selected and calls setSatellite(true).
		if (mSatellite != null) {
			mSatellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mSatellite.getContext(),
			                                                                       UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
			mSatellite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean s = mSatellite.isSelected();
					if (s) {
						mSatellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mSatellite.getContext(),
			                                              UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.normal")));
					}else {
						mSatellite.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mSatellite.getContext(),
			                                              UtilsApp.gsAppCfg().get("widget.map.config.icon.satellite.selected")));
					}
					mSatellite.setSelected(! s);
					_map.setSatellite(! s);
				}});
		}
		// Same toggle pattern as satellite, switching the traffic layer through _map.setTraffic.
		if (mTraffic != null) {
			mTraffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mTraffic.getContext(),
                    UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
			mTraffic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean s = mTraffic.isSelected();
					if (s) {
						mTraffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mTraffic.getContext(),
                                UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.normal")));
					}else {
						mTraffic.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(mTraffic.getContext(),
                                UtilsApp.gsAppCfg().get("widget.map.config.icon.traffic.selected")));
					}
					mTraffic.setSelected(! s);
					_map.setTraffic(! s);
				}});
		}
		if (mHistory != null) {
			setButtonBg(mHistory, UtilsApp.gsAppCfg().get("widget.map.config.icon.track.normal"),
                    UtilsApp.gsAppCfg().get("widget.map.config.icon.track.selected"));
			mHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SendAction.historyController(null);
				}
				
			});
		}
		if (mNavi != null) {
			setButtonBg(mNavi, UtilsApp.gsAppCfg().get("widget.map.config.icon.navi.normal"),
                    UtilsApp.gsAppCfg().get("widget.map.config.icon.navi.selected"));
			mNavi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 IMap.onNaviClick();
				}
				
			});
		}
    }
    
	/**
	 * The title height starts at the resource dimension and is only ever raised by
	 * titlebar.layout.height, given in dp. Example: if the resource gives 48 px and the config
	 * converts to 60 px, 60 is used; if it converts to 40 px, 48 stays. In full-screen mode the
	 * bar also covers _sttop. The frame then sits below the title, and ViewHelper.create fills it
	 * and sets _vid.
	 */
	private void initTitleView(){
        android.widget.RelativeLayout.LayoutParams lp;
        int titleHeight = (int) getResources().getDimension(R.dimen.fragment_title_head);
        if(_vcfg.has("titlebar.layout.height")) {
    		int h = DensityUtil.dip2px(getContext(),
         		      								 _vcfg.getInt("titlebar.layout.height"));
    		if (h > titleHeight) titleHeight = h;
    	}
    	
        lp      = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (ScreenUtil.showFullScreen()) {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._bwidth;
            lp.height = titleHeight + ConfigActivity._sttop;
        }else {
            lp.leftMargin = 0;
            lp.topMargin  = 0;
            lp.width      = ConfigActivity._bwidth;
            lp.height     = titleHeight;
        }
        _titleView.setLayoutParams(lp);
        rect.left		= 0;
        rect.top		= 0;
        rect.right		= ConfigActivity._bwidth;
        rect.bottom		= titleHeight;
        _titleView.initView(rect);
        _titleView.setConfig(this, _vcfg);
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popController is tried first; ControllerHelper.popControler(true) runs only when
                // it returns false.
                if (!popController())
                    ControllerHelper.popControler(true);
            }
        });

    	lp      = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = 0;
        lp.topMargin  = titleHeight;
    	lp.width     = ConfigActivity._awidth;
        lp.height    = _activity._loadheight - titleHeight;
		_layout._width  = lp.width;
		_layout._height = lp.height;
		// Keeps the configured design width and height next to the actual pixel size set above.
		_layout._w = _vcfg.getInt("width");
		_layout._h = _vcfg.getInt("height");

		rect.set(0, 0, lp.width, lp.height);
  		_vid =  ViewHelper.create(_vcfg, _layout, rect);
  		ViewHelper.setTrans(_vid, _trans);
  		
  		// 设置地图的显示区域
  		rect.set(0, 0, _layout._width, _layout._height);
    }

	@Override
	public void onResize() {
		resizeView();
	}

	/**
	 * Does nothing until _vcfg is set. Unlike initTitleView, it can lower the title height: a
	 * negative titlebar.height hides the bar (height 0), and a non-empty value is used only when
	 * it converts to more than 20 px.
	 */
	private void resizeView() {
		int width = ConfigActivity._width;
    	// Usable height is the activity's second available height minus the main tab bar.
    	int aheight = ConfigActivity._aheight2 - (int)UtilsField.mainTabHeight(_activity);
    	int titleHeight = (int) getResources().getDimension(R.dimen.fragment_title_head);
		if (_vcfg == null) return;
   		if(_vcfg.getInt("titlebar.height" ) < 0) {
   			titleHeight = 0;
    	}else if(! _vcfg.get("titlebar.height").isEmpty()) {
    		int h = DensityUtil.dip2px(getContext(),
   		      								 _vcfg.getInt("titlebar.height"));
    		if (h > 20) titleHeight = h;
    	}

        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (ScreenUtil.showFullScreen()) {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._bwidth;
            lp.height = titleHeight + ConfigActivity._sttop;
        }else {
            lp.leftMargin = 0;
            lp.topMargin  = 0;
            lp.width      = ConfigActivity._bwidth;
            lp.height     = titleHeight;
        }
        _titleView.setLayoutParams(lp);
        // Includes _sttop in full-screen mode and is passed to reinitView as the bar's bottom.
        int barHeight = lp.height;
    	
    	lp  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	// With full set to "1" the frame starts at the top, offset only by _sttop in full-screen
    	// mode, so it lies under the title bar. Otherwise it starts below the bar. Example: not
    	// full-screen, aheight 1800, title 120 gives top 120 and height 1680.
    	if (_vcfg.get("full").equals("1")) {
	        if (ScreenUtil.showFullScreen()) {
		        lp.leftMargin = 0;
		        lp.topMargin  = ConfigActivity._sttop;
		        lp.width     = ConfigActivity._bwidth;
		        lp.height    = aheight - ConfigActivity._sttop;
	        }else {
		        lp.leftMargin = 0;
		        lp.topMargin  = 0;
		        lp.width     = ConfigActivity._bwidth;
		        lp.height    = aheight;
	        }
    	}else {
	        if (ScreenUtil.showFullScreen()) {
		        lp.leftMargin = 0;
		        lp.topMargin  = titleHeight + ConfigActivity._sttop;
		        lp.width      = ConfigActivity._bwidth;
		        lp.height     = aheight - titleHeight -ConfigActivity._sttop;
	        }else {
		        lp.leftMargin = 0;
		        lp.topMargin  = titleHeight;
		        lp.width      = ConfigActivity._bwidth;
		        lp.height     = aheight - titleHeight;
	        }
    	}
        rect.left		= 0;
        rect.top		= 0;
        rect.right		= ConfigActivity._bwidth;
        rect.bottom		= barHeight;
        _titleView.reinitView(rect);
        
 		// 设置地图的显示区域
        _layout._height = lp.height;
        _layout._width  = width;
 		lp.width    = lp.width * 2;
        _layout.setLayoutParams(lp);
	}

	@Override
	public void refreshData(int code, TreeNode param) {
        if ((UtilsField.curdev() == null) || (_title == null)) {
            return;
		}
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TreeNode node = UtilsField.curdev();
		        if (node == null) return;
		        // The map updates before the field views are refilled from the same device node.
		        if (_map != null) _map.updateFlow();

		        ViewHelper.updateField(_vid, node);
		        // 距离（公里）
		        String sdis = String.format("%.2f", MapUtils.getDistance(node.getDouble("lloc.lat"), node.getDouble("lloc.lng"), IMap._plat, IMap._plng)/1000.0);
		        node.set("lloc.pcdis", sdis);

		        if (_titleView != null) _titleView.refreshData(node);
			}
		});
	}

	@Override
	public void viewDidLoad() {
	   	// Order matters: findView supplies the views, initTitleView creates _vid, initView finds
	   	// _mapview, and only then can the map be created over it.
	   	findView();
        initTitleView();
	    initView();	    
	    _map = MapUtils.getMapView(_activity._maptype, _mapview);
	    
	    _map.onCreate(_activity._savedInstanceState);
		_map.setMode(6);
		_map.setMapEventListener(this);
	}

	@Override
	public void viewDidAppear() {
		// Appearances less than 3000 ms apart skip centering on the car. Registration and the view
		// callbacks run on every appearance, as viewDidDisappear undoes them on every one.
		UtilsField.regUpdate(this);
		if((System.currentTimeMillis() - queryTime) > 3000) {
			queryTime = System.currentTimeMillis();
			if (_map != null) {
				_map.onCar();
				// _loaded moves from 0 to 1 here, so setMode(6) is repeated only on a centering
				// appearance while _loaded is still 0.
				if (_loaded == 0) {
					_loaded = 1;
				    _map.setMode(6);
				}
			}
		}
		ViewHelper.viewDidAppear(_vid);
	}

	@Override
	public void viewDidDisappear() {
		// Undoes the registration made in viewDidAppear, so updates stop while the screen is
		// hidden.
		UtilsField.unregUpdate(this);
		ViewHelper.viewDidDisappear(_vid);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This and the lifecycle methods below forward to the map only after viewDidLoad has
		// created it; before that they do nothing.
		if(_map != null) _map.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(_map != null) _map.onSaveInstanceState(outState);
	}
	
	@Override  
	public void onResume() {  
		if(_map !=null) _map.onResume();
	}  
	
	@Override  
	public void onPause() {  
		if(_map !=null) _map.onPause();
	}
	
	@Override  
	public void onDestroy() {
		if(_map !=null)
			_map.onDestroy();
	}

	@Override
	public void OnGetAddress(TreeNode node) {
		// The address is written to the device whose tid was sent with the request.
		TreeNode curnode = UtilsField.getDevice(node.get("tid"));
    	// An unknown tid leaves every device unchanged and skips the refresh.
    	if (curnode != null) {
    		curnode.set("lloc.addr", node.get("addr"));
	        refreshData(0, null);
    	}
	}
    
	// 地图的背景地图点击，地图命令点击
	@Override
	public void OnMarkClick(TreeNode node) {}
	/**
	 * Map clicks are received from the listener but not acted on.
	 */
	@Override
	public void OnMapClick(TreeNode node) {}

}

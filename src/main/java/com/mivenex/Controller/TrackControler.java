/*
 * Shows a live tracking map for the currently selected device, with a configurable title bar,
 * map-control buttons and nearby-place searches laid over the map. viewDidLoad runs setup in a
 * fixed order: findView inflates the page, initTitleView sizes the title and builds the
 * config-driven view tree into _vid (including the map host view), initView wires the control
 * buttons found in that tree, and only then is the IMap created over the host view. Click handlers
 * and marker and map callbacks all act on the shared current device from UtilsField, set its
 * track_info flag and call refreshData, which repaints map, fields and title on the UI thread.
 * Activity lifecycle calls reach the map only once it exists.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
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

public class TrackControler extends ConfigController implements IMap.OnMapEvent{
	/**
	 * Null until viewDidLoad creates it over _mapview; every click handler dereferences it, so
	 * they rely on viewDidLoad having finished before the first tap.
	 */
	public IMap _map = null;
	protected Context _context;
	protected boolean _setbg = false;
	/**
	 * The view built for the "mapview" entry of the config tree; the map implementation draws into
	 * it.
	 */
	public View _mapview;
	/**
	 * Frame that hosts the config-built overlay views; its _width/_height and _w/_h fields are set
	 * before views are created in it.
	 */
	protected MyRelativeLayout _layout;
	protected RelativeLayout _root;
	/** 电话定位按钮 */
	protected Button       mPhone;
	/** 车定位按钮 */
	protected Button       mCar;
	/** 车轨迹按钮 */
	protected Button       mCarTrk;
	/** 卫星按钮 */
	protected Button       mSatellite;
	/** 路况按钮 */
	protected Button       mTraffic;
	protected Button       mHistory;
	protected Button       mNavi;
	protected Button       mNear;
	
	protected ImageButton    mPark; //停车
	protected ImageButton    mOil; //加油
	protected ImageButton    mRepair; //维修
	protected ImageButton    mHelp;   //求助
	
	protected TextView       mNearLab;
	
	protected View _baseView;
	
	/**
	 * Scratch rectangle reused by resizeView and initTitleView to pass bounds to the title view
	 * and ViewHelper; not safe to hold across calls.
	 */
	Rect rect = new Rect();

	public TrackControler(Context context) {
		super(context);
		_context = context;
	}

    @Override
    public String getName(){
        // Returns the runtime class's simple name, so a subclass reports its own name rather than
        // this one.
        return this.getClass().getSimpleName();
    }
    /**
	 * 初始化获得view
	 */
	private void findView(){
		// Inflated with no parent, so the layout params below decide its size once it is added to
		// this controller.
		_baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_track, null);
		_titleView =  _baseView.findViewById(R.id.title_bar);
		_root = _baseView.findViewById(R.id.root);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT); 
		params.leftMargin = 0;
		params.topMargin = 0;
		params.width = ConfigActivity._bwidth;
		// The main activity reserves a different content height (getBheight) from other activities
		// (getAheight).
		if(_activity == ConfigActivity._mainActivity){
			params.height = ConfigActivity.getBheight();	
		}else{
			params.height = ConfigActivity.getAheight();
		}
		
		// _layout must be found here because initTitleView and resizeView size it before any views
		// are created in it.
		_layout = _baseView.findViewById(R.id.frame);
		addView(_baseView, params);
	}

    @Override
    public void onResize() {
        // Resize recomputes sizes from _aheight2 and the main tab height, not from the _loadheight
        // used on first layout.
        resizeView();
    }

	/**
     * <p>
     * 重新设置视图大小.
     * </p>
     * <p>
     * 无输入参数
     * </p>
     */
    private void resizeView() {
    	int width = ConfigActivity._width;
    	int height = (int)UtilsField.mainTabHeight(_activity);
    	
		int titleHeight = (int)getResources().getDimension(R.dimen.fragment_title_head);
		// The height left for the map layout: _aheight2 minus the main tab bar height.
		int mapHeight = ConfigActivity._aheight2 - height;
		
		// With no view config nothing is resized; the title and map keep their previous params.
		if (_vcfg == null) {
			return;
		} else if (_vcfg.getInt("titlebar.height") < 0) {
			titleHeight = 0;
		} else if (!_vcfg.get("titlebar.height").isEmpty()) {
			int h = DensityUtil.dip2px(getContext(), _vcfg
					.getInt("titlebar.height"));
			// A configured height is used only if it converts to more than 20 px; for example a
			// value that converts to 15 px leaves the default dimension in place.
			if (h > 20)
				titleHeight = h;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// In full-screen mode the title also spans the status bar, e.g. a 48 px title with a 24 px
		// _sttop gets a 72 px tall view.
		if (ScreenUtil.showFullScreen()) {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._bwidth;
			params.height = titleHeight + ConfigActivity._sttop;
		} else {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._bwidth;
			params.height = titleHeight;
		}
		_titleView.setLayoutParams(params);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
        // In full-screen mode the map frame starts below the status bar and loses that height,
        // e.g. mapHeight 1000 and _sttop 24 give topMargin 24 and height 976.
        if(ScreenUtil.showFullScreen()){
        	layoutParams.leftMargin = 0;
        	layoutParams.topMargin = ConfigActivity._sttop;
        	layoutParams.width = ConfigActivity._bwidth;
        	layoutParams.height = mapHeight - ConfigActivity._sttop;        
        }else{
        	layoutParams.leftMargin = 0;
        	layoutParams.topMargin = 0;
        	layoutParams.width = ConfigActivity._bwidth;
        	layoutParams.height = mapHeight;
        }

        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._bwidth;
        // The bounds passed to the title use the title view's full height, which includes _sttop
        // in full-screen mode.
        rect.bottom = params.height;
        _titleView.reinitView(rect);
        _layout._height = layoutParams.height;
        _layout._width = width;
        layoutParams.width = 2 * layoutParams.width;
        _layout.setLayoutParams(layoutParams);
    }
	
	/**
	 * Looks up each control button by its config name in the view tree built by initTitleView, so
	 * that method must run first; a name missing from the config leaves its field null and its
	 * wiring skipped.
	 */
	public void initView(){
		IViewCreator iViewCreator = ViewHelper.getCreator(_vid, "btnphone");
		if(iViewCreator != null) {
			mPhone = (Button)iViewCreator.getView();
		}	
		iViewCreator = ViewHelper.getCreator(_vid, "btncar");
		if(iViewCreator != null) {
			mCar = (Button)iViewCreator.getView();
		}	
		iViewCreator = ViewHelper.getCreator(_vid, "btntrack");
		if(iViewCreator != null) {
			mCarTrk = (Button)iViewCreator.getView();
		}	
		iViewCreator = ViewHelper.getCreator(_vid, "btnsatellite");
		if(iViewCreator != null) {
			mSatellite = (Button)iViewCreator.getView();
		}
		iViewCreator = ViewHelper.getCreator(_vid, "btntraffic");
		if(iViewCreator != null) {
			mTraffic = (Button)iViewCreator.getView();
		}
		iViewCreator = ViewHelper.getCreator(_vid, "btnhistory");
		if(iViewCreator != null) {
			mHistory = (Button)iViewCreator.getView();
		}
		iViewCreator = ViewHelper.getCreator(_vid, "btnnavi");
		if(iViewCreator != null) {
			mNavi = (Button)iViewCreator.getView();
		}
		if(mCar != null){
			setButtonBg(mCar,
					UtilsApp.gsAppCfg().get("widget.map.config.icon.car.normal"),
						UtilsApp.gsAppCfg().get("widget.map.config.icon.car.selected"));
			// Recentres the map on the tracked device.
			mCar.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					_map.onCar();
				}
			});
		}
		if(mPhone != null){
			setButtonBg(mPhone,
				UtilsApp.gsAppCfg().get("widget.map.config.icon.phone.normal"),
					UtilsApp.gsAppCfg().get("widget.map.config.icon.phone.selected"));
			mPhone.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Asks the map to show the phone's own position.
					_map.onPhone(true);
				}									
			});
		}
		if(mCarTrk != null){
			setButtonBg(mCarTrk,
					UtilsApp.gsAppCfg().get("widget.map.config.icon.track.normal"),
						UtilsApp.gsAppCfg().get("widget.map.config.icon.track.selected"));
			mCarTrk.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Acts only when a device is selected: the map enters track mode, the device
					// is flagged with track_info "1" so its info shows on refresh, and its address
					// is looked up from its last known coordinates.
					TreeNode node = UtilsField.curdev();
					if(node != null) {
						_map.onTrack(true);
						UtilsField.curdev().set("track_info", "1");
						refreshData(0, null);
						_map.getLocalAddress(node.get("tid"), node.get("lloc.lat"), node.get("lloc.lng"));
					}
				}									
			});
		}
		if(mSatellite != null){
			mSatellite.setBackgroundDrawable(
					AssetsUtil
							.getImageDrawableFromAssetsFile(
									mSatellite.getContext(),
									UtilsApp.gsAppCfg().get(
											"widget.map.config.icon.satellite.normal")));
			mSatellite.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The toggle reads the current state first, shows the opposite state's image,
					// then flips the selection and tells the map the new state; on the first tap
					// val is false, so the selected image appears and satellite mode turns on.
					boolean val = mSatellite.isSelected();
					if (val)
						mSatellite.setBackgroundDrawable(AssetsUtil
								.getImageDrawableFromAssetsFile(
										mSatellite.getContext(),
										UtilsApp.gsAppCfg().get(
												"widget.map.config.icon.satellite.normal")));
					else
						mSatellite.setBackgroundDrawable(AssetsUtil
								.getImageDrawableFromAssetsFile(
										mSatellite.getContext(), UtilsApp
												.gsAppCfg()
												.get("widget.map.config.icon.satellite.selected")));
					mSatellite.setSelected(!val);
					_map.setSatellite(!val);					
				}									
			});
		}
		if(mTraffic != null){
			mTraffic.setBackgroundDrawable(
					AssetsUtil
							.getImageDrawableFromAssetsFile(
									mTraffic.getContext(),
									UtilsApp.gsAppCfg().get(
											"widget.map.config.icon.traffic.normal")));
			mTraffic.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Same toggle as the satellite button: the image, the selected flag and the
					// map's traffic layer always move together to the new state.
					boolean val = mTraffic.isSelected();
					if (val)
						mTraffic.setBackgroundDrawable(AssetsUtil
								.getImageDrawableFromAssetsFile(
										mTraffic.getContext(),
										UtilsApp.gsAppCfg().get(
												"widget.map.config.icon.traffic.normal")));
					else
						mTraffic.setBackgroundDrawable(AssetsUtil
								.getImageDrawableFromAssetsFile(
										mTraffic.getContext(), UtilsApp
												.gsAppCfg()
												.get("widget.map.config.icon.traffic.selected")));
					mTraffic.setSelected(!val);
					_map.setTraffic(!val);
				}									
			});
		}
		if(mHistory != null){
			// Uses the track icons from config; tapping opens the history page through SendAction.
			setButtonBg(mHistory,
				UtilsApp.gsAppCfg().get("widget.map.config.icon.track.normal"),
					UtilsApp.gsAppCfg().get("widget.map.config.icon.track.selected"));
			mHistory.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					SendAction.historyController(null);
				}									
			});
		}
		if(mNavi != null){
			setButtonBg(mNavi,
				UtilsApp.gsAppCfg().get("widget.map.config.icon.navi.normal"),
					UtilsApp.gsAppCfg().get("widget.map.config.icon.navi.selected"));
			mNavi.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					IMap.onNaviClick();
				}									
			});
		}
	}
    /**
     * <p>
     * 初始化标题栏和地图布局.
     * </p>
     * <p>
     * 无输入参数
     * </p>
     */
    private void initTitleView() {
    	// A configured layout height can only enlarge the title, never shrink it below the default
    	// dimension.
    	int titleHeight = (int)getResources().getDimension(R.dimen.fragment_title_head);
		if (_vcfg.has("titlebar.layout.height")) {
			int h = DensityUtil.dip2px(getContext(), _vcfg
					.getInt("titlebar.layout.height"));
			if (h > titleHeight)
				titleHeight = h;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		if (ScreenUtil.showFullScreen()) {
			params.leftMargin = 0;
			params.topMargin = 0;		
			params.width = ConfigActivity._bwidth;
			params.height = ConfigActivity._sttop + titleHeight;
		} else {
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = ConfigActivity._bwidth;
			params.height = titleHeight;
		}		
        _titleView.setLayoutParams(params);
        
        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._bwidth;
        rect.bottom = titleHeight;
        _titleView.initView(rect);
		_titleView.setConfig(this, _vcfg);
              
        // The default back action applies only when the config names no left-button action: it
        // tries to pop within this controller and, if that fails, pops the controller itself.
        if(!_vcfg.has("titlebar.left.action")){
        	_titleView.setBtnLeftOnclickListener(new OnClickListener() {  		
    			@Override
    			public void onClick(View v) {
    				if (!popController())
    					ControllerHelper.popControler(true);
    			}
    		});
        } 
                 
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        
        if(ScreenUtil.showFullScreen()){
        	// With "full" set to "1" the map frame also covers the status bar area; otherwise it
        	// starts below the status bar and is shortened by _sttop.
        	if(_vcfg.get("full").equals("1")){
        		layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.width = ConfigActivity._awidth;
                layoutParams.height = _activity._loadheight;        		
        	}else{
	        	layoutParams.leftMargin = 0;
	        	layoutParams.topMargin = ConfigActivity._sttop;
	        	layoutParams.width = ConfigActivity._awidth;
	        	layoutParams.height = _activity._loadheight - ConfigActivity._sttop;        
        	}
        }else{
        	layoutParams.leftMargin = 0;
        	layoutParams.topMargin = 0;
        	layoutParams.width = ConfigActivity._awidth;
        	layoutParams.height = _activity._loadheight;
        }
        
        _layout._width = layoutParams.width;
        _layout._height = layoutParams.height;
        // The overlay tree always comes from the "widget.map.track" node, whichever node
        // viewDidLoad chose for _vcfg; its width and height are stored as _w/_h on the frame
        // before the views are created.
        TreeNode node = UtilsApp.gsAppCfg().node("widget.map.track");
        _layout._w = node.getInt("width");
        _layout._h = node.getInt("height");
        _layout.setLayoutParams(layoutParams);
        
        rect.set(0, 0, layoutParams.width, layoutParams.height);
        // Builds the configured views inside the frame; _vid identifies this tree for later
        // lookups, updates and the map.
        _vid = ViewHelper.create(node, _layout, rect);
        ViewHelper.setTrans(_vid, _trans);
        IViewCreator iViewCreator = ViewHelper.getCreator(_vid, "park");
        if(iViewCreator != null) {
        	mPark = (ImageButton)iViewCreator.getView();
        	if (mPark!=null) {
	        	// Searches around the current city with the localized keyword and resets the
	        	// runtime "shownear" flag to "0" before the refresh.
	        	mPark.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						_map.searchInCity("", Lang.get("lang.map.near.park"), 0, null);
						UtilsApp.gsRuntime().set("shownear", "0");						
						refreshData(0, null);
					}						
		        });
        	}
        }
        iViewCreator = ViewHelper.getCreator(_vid, "oil");
        if(iViewCreator != null) {
        	mOil = (ImageButton)iViewCreator.getView();
        	if (mOil!=null) {
	        	mOil.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						UtilsApp.gsRuntime().set("shownear", "0");
						_map.searchInCity("", Lang.get("lang.map.near.oil"), 0, null);
						refreshData(0, null);
					}						
		        });
        	}
        }
        iViewCreator = ViewHelper.getCreator(_vid, "repair");
        if(iViewCreator != null) {
        	mRepair = (ImageButton)iViewCreator.getView();
        	if (mRepair!=null) {
	        	mRepair.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						UtilsApp.gsRuntime().set("shownear", "0");
						_map.searchInCity("", Lang.get("lang.map.near.repair"), 0, null);
						refreshData(0, null);
					}						
		        });
        	}
        }
        iViewCreator = ViewHelper.getCreator(_vid, "help");
        if(iViewCreator != null) {
        	mHelp = (ImageButton)iViewCreator.getView();
        	if (mHelp!=null) {
	        	mHelp.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						UtilsApp.gsRuntime().set("shownear", "0");
						_map.searchInCity("", Lang.get("lang.map.near.help"), 0, null);
						refreshData(0, null);
					}						
		        });
        	}
        }	
        iViewCreator = ViewHelper.getCreator(_vid, "showclear");
        if(iViewCreator != null) {
        	mNear = (Button)iViewCreator.getView();
        	if (mNear != null) {
	        	mNear.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Clears the nearby-search results from the map, then repaints.
						_map.claerNearInfo();
						refreshData(0, null);
					}						
		        });
        	}
        }        
        // This view must exist before viewDidLoad creates the map over it.
        iViewCreator = ViewHelper.getCreator(_vid, "mapview");
        if(iViewCreator != null) {
        	_mapview = iViewCreator.getView();
        }
    }  
    
    @Override
	public void refreshData(final int timeout, TreeNode data) {
    	// Returns early, without posting anything, when no device is selected or the title is
    	// unset.
    	if(UtilsField.curdev() == null || _title == null) return;
    	_activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// The current device is read again on the UI thread because the selection can
				// change between posting and running.
				TreeNode node = UtilsField.curdev();
		    	if(node == null) return;
		    	
		    	if(_map != null) _map.updateLocation();
				// Pushes the device's values into the fields of the config-built overlay views.
				ViewHelper.updateField(_vid, node);
				
				if(_titleView != null) _titleView.refreshData(node);
			}		
		});
	}
    
	@Override
	public void viewDidLoad() {
		// The main activity reads "widget.map.trackmain", other activities read
		// "widget.map.track"; the choice affects the title and sizes but not the overlay tree.
		if(_activity == ConfigActivity._mainActivity){
			_vcfg = UtilsApp.gsAppCfg().node("widget.map.trackmain");
		}else{
			_vcfg = UtilsApp.gsAppCfg().node("widget.map.track");
		}
		UtilsField.runtime().set("user.mode", "0");//模式跟踪
		
		findView();		
		initTitleView();		
		initView();		
		
		// The map is created only after the view tree exists, because it needs _mapview and shares
		// _vid so it can update the same views.
		_map = MapUtils.getMapView(UtilsField.getMapType(), _mapview);
		_map.setMode(1);
		_map._vid = _vid;
		_map.setMapEventListener(this);
		// An empty "serarch" entry means no initial search; "swap" takes the keyword from the swap
		// store's "map.search.key", and any other value is itself the keyword.
		if(!_cfg.get("serarch").isEmpty()){
			if(_cfg.get("serarch").equals("swap")){
				UtilsApp.gsSwap().get("map.search.mode");
				if(UtilsApp.gsSwap().get("map.search.mode").equals("nav")){
					_map.searchInCity("", UtilsApp.gsSwap().get("map.search.key"), 0, null);
				}else{
					_map.searchInCity("", UtilsApp.gsSwap().get("map.search.key"), 0, null);
				}
			}else
				_map.searchInCity("", _cfg.get("serarch"), 0, null);
		}
		refreshData(0, null);
		// A trip handed over from the history report (bgsdt/edsdt in the page's trans) plays back.
		if (!_trans.isEmpty() && !UtilsApp.gsTrans().get(_trans + ".bgsdt").isEmpty())
			_map.playHistory(UtilsApp.gsTrans().node(_trans));
	}
	
	@Override
	public void viewDidAppear() {
		// Registration and setDevQuery(1) here are paired with their undo in viewDidDisappear, so
		// the two must stay balanced.
		UtilsField.regUpdate(this);
		if(_map != null)
			_map.onCar();
		setDevQuery(1);
		refreshData(0, null);	
	}
	
	@Override
	public void viewDidDisappear() {
		UtilsField.unregUpdate(this);
		setDevQuery(0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Each lifecycle call is forwarded only once the map exists, since before viewDidLoad _map
		// is null.
		if(_map != null) _map.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(_map != null) _map.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		if(_map != null) _map.onResume();
	}

	@Override
	public void onPause() {
		if(_map != null) _map.onPause();
	}

	@Override
	public void onDestroy() {
		if(_map != null) _map.onDestroy();
	}
	
	@Override
	public void OnMarkClick(TreeNode para) {
		// A tap on the already selected device just shows its info and address; a tap on another
		// known device moves the selection to it; an unknown tid is ignored.
		String tid = para.get("tid");
		if(tid.equals(UtilsField.tid())){
			TreeNode node = UtilsField.curdev();
			node.set("track_info", "1");
			_map.getLocalAddress(tid, node.get("lloc.lat"), node.get("lloc.lng"));
			refreshData(0, null);
		}else if(UtilsField.getDevice(tid) != null){
			// The previous device's info flag is cleared before switching, so at most one device
			// is flagged through this path.
			if(UtilsField.curdev() != null)
				UtilsField.curdev().set("track_info", "0");
			UtilsField.updateSelDev(tid);
			TreeNode node = UtilsField.curdev();
			node.set("track_info", "1");
			_map.getLocalAddress(tid, node.get("lloc.lat"), node.get("lloc.lng"));
			refreshData(0, null);
		}
	}

	@Override
	public void OnGetAddress(TreeNode para) {
		
	}

	@Override
	public void OnMapClick(TreeNode para) {
		// A tap on empty map hides the current device's info by clearing its flag and repainting.
		TreeNode node = UtilsField.curdev();
		if(node != null){
			node.set("track_info", "0");
			refreshData(0, null);
		}
	}
}

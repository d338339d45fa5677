/*
 * Runs a map screen with four modes: live track, a trip list, playback of a chosen trip, and a
 * place search. viewDidLoad inflates the layout, builds the config widgets, wraps the "mapview"
 * widget in an IMap and wires the mode buttons. setMode then either shows the list overlay or
 * resets the map and drives it for the chosen mode. Most fields are static, so every instance
 * shares them, and _instance is set to whichever instance loaded last. The trip list controller is
 * built on the first entry to list mode and kept in _lastCtrl, and it calls setMode(EM_HISTORY)
 * back when a trip is chosen.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapPOIFragment;
import com.mivenex.map.MapUtils;

public class TabMapPOIControler extends ConfigController {

    /**
     * Mode codes kept in _mode; no button sets EM_HISTORY, which is entered only through the trip
     * list's playHistory callback.
     */
    public static final int EM_TRACK = 1;       //轨迹
    public static final int EM_HIS_LIST = 2;    //历史库列表
    public static final int EM_HISTORY = 3;     //回放
    public static final int EM_POI = 4;         //POI

    protected static Context _context;
    public static IMap _mapview = null;
    protected static View _baseView = null;
    protected static MapPOIFragment _mapPOI = null;
    protected static VeclListController _vecllist = null;

    protected static MyRelativeLayout _maplayout;
    protected static MyRelativeLayout _layout;
    protected static RelativeLayout _track;
    protected static RelativeLayout _hislist;
    protected static RelativeLayout _hist;
    protected static RelativeLayout _poi;
    protected static int _mode;
    /**
     * Holds the trip list controller once it is created; viewDidLoad clears it so that a fresh one
     * is built inside the new _hislist.
     */
    protected static ConfigController _lastCtrl = null;
    public static TabMapPOIControler _instance = null;

    protected RelativeLayout _root;
    protected boolean _setbg = false;
    public TabMapPOIControler(Context context){
        super(context);
        _context = context;
    }

    /**
     * The map under the title bar with the widgets of _vcfg: the map view "mapview" and one button
     * per mode ("track", "hislist", "poi"; playback is reached by choosing a trip). The trip list
     * is the history page (widget.map.history) hosted in _hislist, which calls playHistory back.
     */
    @Override
    public void viewDidLoad() {
        _instance = this;
        _root = this;
        _lastCtrl = null;
        _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_track, null);
        _titleView = _baseView.findViewById(R.id.title_bar);
        _layout = _baseView.findViewById(R.id.frame);
        addView(_baseView, new LayoutParams(ConfigActivity._bwidth, ConfigActivity.getAheight()));

        int th = (int) getResources().getDimension(R.dimen.fragment_title_head);
        _titleView.setLayoutParams(new LayoutParams(ConfigActivity._bwidth, th));
        _titleView.initView(new Rect(0, 0, ConfigActivity._bwidth, th));
        _titleView.setConfig(this, _vcfg);
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // popController returns false only in track mode, and only then is the whole
                // screen popped.
                if (!popController()) ControllerHelper.popControler(true);
            }
        });

        // The content area starts below the title bar, and its height is the activity's load
        // height minus the title height.
        LayoutParams lp = new LayoutParams(ConfigActivity._awidth, _activity._loadheight - th);
        lp.topMargin = th;
        _layout.setLayoutParams(lp);
        _layout._width = lp.width;
        _layout._height = lp.height;
        _layout._w = _vcfg.getInt("width");
        _layout._h = _vcfg.getInt("height");
        // The returned id is the handle that the later widget lookups and the map view's _vid use.
        _vid = ViewHelper.create(_vcfg, _layout, new Rect(0, 0, lp.width, lp.height));
        ViewHelper.setTrans(_vid, _trans);
        IViewCreator vc = ViewHelper.getCreator(_vid, "mapview");
        // When the config has no "mapview" widget, MapUtils.getMapView is given a null view.
        _mapview = MapUtils.getMapView(UtilsField.getMapType(), vc != null ? vc.getView() : null);
        _mapview._vid = _vid;
        // A button missing from the config is skipped by modeButton, so its mode can only be
        // reached in other ways.
        modeButton("track", EM_TRACK);
        modeButton("hislist", EM_HIS_LIST);
        modeButton("poi", EM_POI);

        // The container is added after the base view so that it sits above the map, and it stays
        // hidden outside EM_HIS_LIST.
        _hislist = new RelativeLayout(getContext());
        _hislist.setVisibility(View.GONE);
        addView(_hislist, new LayoutParams(ConfigActivity._bwidth, ConfigActivity.getAheight()));
        // This must run last, because setMode uses both _hislist and _mapview.
        setMode(EM_TRACK);
    }

    private void modeButton(String id, final int mode) {
        IViewCreator vc = ViewHelper.getCreator(_vid, id);
        if (vc == null) return;
        vc.getView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(mode);
            }
        });
    }

    /**
     * EM_TRACK: every device and the current one's track; EM_HIS_LIST: the trip list over the
     * map; EM_HISTORY: the trip kept in gsSwap "map.history" played back; EM_POI: the places of
     * the config's "poi" keyword (a lang key) around the map.
     */
    public void setMode(int mode) {
        // _mode is stored before the list branch returns, so popController also sees list mode.
        _mode = mode;
        _hislist.setVisibility(mode == EM_HIS_LIST ? View.VISIBLE : View.GONE);
        if (mode == EM_HIS_LIST) {
            // The list is built once and reused. Its left button goes back to track mode instead
            // of popping a screen.
            if (_lastCtrl == null) {
                HistoryListController his = (HistoryListController) ControllerHelper.createControler("HistoryListController",
                        UtilsApp.gsAppCfg().node("widget.map.history"), _trans);
                his.mCall = new HistoryListController.onHisListCallback() {
                    @Override
                    public void playHistory() {
                        setMode(EM_HISTORY);
                    }
                };
                his._titleView.setBtnLeftOnclickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setMode(EM_TRACK);
                    }
                });
                _hislist.addView(his);
                _lastCtrl = his;
            }
            // Every entry to list mode calls viewDidAppear, then returns without touching the map
            // underneath.
            _lastCtrl.viewDidAppear();
            return;
        }
        if (_lastCtrl != null) _lastCtrl.viewDidDisappear();
        // Each map mode starts from the same reset, and tracking is switched on only for EM_TRACK.
        _mapview.claerNearInfo();
        _mapview.setMode(1);
        _mapview.onTrack(mode == EM_TRACK);
        if (mode == EM_TRACK) {
            _mapview.onCar();
        } else if (mode == EM_HISTORY) {
            _mapview.playHistory(UtilsApp.gsSwap().node("map.history"));
        } else if (mode == EM_POI) {
            _mapview.searchInCity("", Lang.get(_vcfg.get("poi")), 0, null);
        }
    }

    /** Back steps out of a mode: playback to the trip list, the others to the track. */
    @Override
    public boolean popController() {
        // Back from EM_HISTORY goes to EM_HIS_LIST, and back from EM_HIS_LIST or EM_POI goes to
        // EM_TRACK. In EM_TRACK it returns false so the caller pops the screen.
        if (_mode == EM_TRACK) return false;
        setMode(_mode == EM_HISTORY ? EM_HIS_LIST : EM_TRACK);
        return true;
    }

    @Override
    public void viewDidAppear() {
        // Registers for field updates and refreshes once at once, with code 0 and no data.
        UtilsField.regUpdate(this);
        refreshData(0, null);
    }

    @Override
    public void viewDidDisappear() {
        UtilsField.unregUpdate(this);
        // The trip list controller is also told it disappeared, even when its overlay is already
        // hidden.
        if (_lastCtrl != null) _lastCtrl.viewDidDisappear();
    }

    @Override
    public void refreshData(int code, TreeNode data) {
        // The work is posted to the UI thread because it updates the map and the title views.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _mapview.updateLocation();
                // The title is refreshed only when a current device exists.
                if (_titleView != null && UtilsField.curdev() != null) _titleView.refreshData(UtilsField.curdev());
            }
        });
    }
}

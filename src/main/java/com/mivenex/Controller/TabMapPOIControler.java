package com.mivenex.Controller;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.View.MyRelativeLayout;
import com.mivenex.map.IMap;
import com.mivenex.map.MapPOIFragment;

/**
 * All state except _root and _setbg is static, so every instance shares one map view, one set of
 * layouts and one last controller.
 */
public class TabMapPOIControler extends ConfigController {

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
    protected static int _stack;
    protected static ConfigController _lastCtrl = null;
    public static TabMapPOIControler _instance = null;

    protected RelativeLayout _root;
    protected boolean _setbg = false;
    /**
     * This overwrites the shared static context, so every instance sees the context of the most
     * recently constructed one.
     */
    public TabMapPOIControler(Context context){
        super(context);
        _context = context;
    }

}

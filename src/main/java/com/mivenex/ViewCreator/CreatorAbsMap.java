/*
 * Embeds an interactive map. create inflates a map layout into its own container, wraps the map
 * view in an IMap controller, and sets the marker image, rotation, mode, location and geofence. It
 * then registers this creator for map events. updateField refreshes the location, and geofence
 * when geo is positive. viewDidAppear and viewDidDisappear call onCreate and onDestroy on the
 * controller with the activity's saved state. Mark and map clicks both call
 * SendAction.trackController with null.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

/**
 * 地图(抽象)
 */
@SuppressWarnings("all")
public class CreatorAbsMap extends IViewCreator implements IMap.OnMapEvent {
    TreeNode _node;
    int _input;
    String _visdefault;
    String _sbg;
    MyRelativeLayout _layout;
    View mBaseView;
    View mMap;
    /**
     * Controller made in create; updateField and the appear and disappear hooks check it for null
     * before use.
     */
    private IMap _map;

    @Override
    public void onResize() {
        MyRelativeLayout ll = _parent;
        float top;
        float left;
        float width = _node.getFloat("width");
        float height = _node.getFloat("height");

        if (width < 0.001) {
            width = _node.getFloat("right") - _node.getFloat("left");
        }
        if (height < 0.001) {
            height = _node.getFloat("bottom") - _node.getFloat("top");
        }

        left = ll.getX(_node.getFloat("left"), width, height);
        float w = ll.getW(width, width, height);
        top = ll.getY(_node.getFloat("top"), w, width, height);
        float h = ll.getH(height, w, width, height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) left;
        params.topMargin = (int) top;
        params.width = (int) w;
        params.height = (int) h;
        _layout.setLayoutParams(params);
    }

    @Override
    public int create(int idx, MyRelativeLayout ll, TreeNode node, Rect rect, float scale) {
        super.create(idx, ll, node, rect, scale);

        _node = node;

        _layout = new MyRelativeLayout(ll.getContext());
        if (_layout == null) return -1;

        float width = _node.getFloat("width");
        float height = _node.getFloat("height");

        if (width < 0.001) {
            width = node.getFloat("right") - node.getFloat("left");
        }
        if (height < 0.001) {
            height = node.getFloat("bottom") - _node.getFloat("top");
        }

        float left = ll.getX(_node.getFloat("left"), width, height);
        float w = ll.getW(width, width, height);
        float top = ll.getY(_node.getFloat("top"), w, width, height);
        float h = ll.getH(height, w, width, height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) left;
        params.topMargin = (int) top;
        params.width = (int) w;
        params.height = (int) h;

        _visdefault = node.get("visibile.default");
        // Only "1" keeps the container visible at start.
        if (!_visdefault.equals("1"))
            _layout.setVisibility(View.GONE);

        LayoutInflater layoutInflater = ConfigActivity.topActivity().getLayoutInflater();
        // Inflated without a parent, so it gets attached to _layout explicitly below.
        mBaseView = layoutInflater.inflate(R.layout.fragment_map_gaoge, null);

        //获取布局中的地图控件
        mMap = mBaseView.findViewById(R.id.map);
        //初始化地图控制器对象
        _map = MapUtils.getMapView("gaode", mMap);
        // Here the saved state is passed only when present, while viewDidAppear passes it as it
        // is.
        if (MainActivity._savedInstanceState != null) _map.onCreate(MainActivity._savedInstanceState);
        _map.setMode(1);
        _layout.addView(mBaseView);

        // The marker image is set only when mark is configured.
        if (!_node.get("mark").isEmpty()) {
            _map.setMarkImage(_node.get("mark"));
        }
        _map.setRotate(false);

        _map.setMode(5);
        _map.updateLocation();
        // A positive geo value enables the geofence with 1; the same check runs again after the
        // container is added to ll.
        if (_node.getInt("geo") > 0) {
            _map.onGeoFence(1);
        }

        // With this creator as listener, marker and map clicks arrive at OnMarkClick and
        // OnMapClick.
        _map.setMapEventListener(this);

        ll.addView(_layout, params);

        if (_node.getInt("geo") > 0) {
            _map.onGeoFence(1);
        }

        if (node.get("hasspace").equals("1")) {
            return params.height;
        }
        return 0;
    }

    @Override
    public boolean updateField(TreeNode info) {
        if (_map != null) {
            _map.updateLocation();
            if (_node.getInt("geo") > 0) {
                _map.onGeoFence(1);
            }
        }
        return true;
    }

    @Override
    public boolean setField(TreeNode info) {
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public void viewDidAppear() {

        if (_map != null) {
            _map.onCreate(MainActivity._savedInstanceState);
        }
    }

    @Override
    public void viewDidDisappear() {
        if (_map != null) {
            // The map is released but kept with its view, so it shows again on the next appearance.
            _map.onDestroy();
        }
    }

    @Override
    public void OnMarkClick(TreeNode node) {
        SendAction.trackController(null);
    }

    @Override
    public void OnMapClick(TreeNode node) {
        SendAction.trackController(null);
    }

    @Override
    public void OnGetAddress(TreeNode node) {

    }
}

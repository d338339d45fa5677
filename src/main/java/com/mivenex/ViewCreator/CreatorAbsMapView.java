/*
 * Places a map container in the page. create inflates one of two map layouts, chosen by the
 * configured map type, and stores the map view in the inherited _gv field. It then adds the
 * container to the parent. No map controller is made here, so updateField, setField and the appear
 * and disappear hooks do nothing, and the click callbacks call SendAction.trackController with
 * null.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.map.IMap;

/**
 * 摘要地图
 */
@SuppressWarnings("all")
public class CreatorAbsMapView extends IViewCreator implements IMap.OnMapEvent {
    TreeNode _node;
    int _input;
    String _visdefault;
    String _sbg;
    MyRelativeLayout _layout;
    View mBaseView;
    /**
     * View with id map inside the inflated layout.
     */
    View mMap;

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
        float width = _node.getFloat("width");
        float height = _node.getFloat("height");

        // A width near zero means the node gives edges: left 10 and right 110 give width 100.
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
        if (!_visdefault.equals("1"))
            _layout.setVisibility(View.GONE);

        LayoutInflater layoutInflater = ConfigActivity.topActivity().getLayoutInflater();
        // Any map type other than the one tested here falls back to the second layout.
        if (UtilsField.getMapType().equals("google")) {
            mBaseView = layoutInflater.inflate(R.layout.fragment_map_google, null);
        } else {
            mBaseView = layoutInflater.inflate(R.layout.fragment_map_gaoge, null);
        }
        mMap = mBaseView.findViewById(R.id.map);
        _gv = mMap;

        _layout.addView(mBaseView);

        // The container gets its params only when added to ll; onResize later replaces them.
        ll.addView(_layout, params);
        if (node.get("hasspace").equals("1")) {
            return params.height;
        }
        return 0;
    }

    @Override
    public boolean updateField(TreeNode info) {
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

    }

    @Override
    public void viewDidDisappear() {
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

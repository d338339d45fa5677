/*
 * Base class for view creators. It holds the creator's id, translation key, view, child creators
 * and parent layout, and its lifecycle and field hooks do nothing until a subclass overrides them.
 * The base create only records the parent and returns -1. checkSize turns the node's position and
 * size values into layout coordinates through the parent's conversion methods and can re-centre
 * them. showKeyBoard focuses an EditText and asks for the soft keyboard after a short delay.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IViewCreator {
    public String _id = "";
    public String _trans = "";
    public View _gv;
    public ArrayList<IViewCreator> _childs = new ArrayList<IViewCreator>();
    public int _vidx;
    public MyRelativeLayout _parent;

    /**
     * checkSize fills these fields: w and h hold the node's raw size, il/it/iw/ih hold the
     * converted left, top, width and height, and is holds the converted "layout.sub" height.
     */
    protected float il, it, iw, ih, is, w, h;


    public boolean updateField(TreeNode f) {
        return true;
    }

    public boolean setField(TreeNode f) {
        return true;
    }

    public void setField(String f) {
    }

    public void saveField() {
    }

    public void onResize() {
    }

    public void onDestroy() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void updateLang(TreeNode lang) {
    }

    public void viewDidDisappear() {
    }

    public void viewDidAppear() {
    }

    public void flashing(int type, int repeat) {
    }


    /**
     * checkSize reads this field, so it must be assigned before checkSize is called. The base
     * create does not assign it.
     */
    TreeNode _node;

    /**
     * Only records the parent. Returning -1 is the default result when a subclass does not
     * override create.
     */
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
        _parent = parent;
        return -1;
    }

    public boolean verify() {
        return false;
    }


    public void setId(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public void setTrans(String trans) {
        _trans = trans;
    }

    public String getTrans() {
        return _trans;
    }

    public String getLabel() {
        return "";
    }

    public boolean getVisibility() {
        return true;
    }

    public View getView() {
        return _gv;
    }


    /**
     * A missing width falls back to right minus left. A missing height falls back to bottom minus
     * top, or to width times "hrate" when hrate is set. For example, left 10, right 110 and hrate
     * 0.5 give w 100 and h 50.
     */
    public void checkSize() {
        MyRelativeLayout r = _parent;
        w = _node.getFloat("width");
        h = _node.getFloat("height");
        if (w < 0.001) {
            w = _node.getFloat("right") - _node.getFloat("left");
        }
        if (h < 0.001) {
            if (_node.get("hrate").isEmpty()) {
                h = _node.getFloat("bottom") - _node.getFloat("top");
            } else {
                h = w * _node.getFloat("hrate");
            }
        }
        il = r.getX(_node.getFloat("left"), w, h);
        iw = r.getW(w, w, h);
        it = r.getY(_node.getFloat("top"), iw, w, h);
        ih = r.getH(h, iw, w, h);
        // With hrate set, the height is rebuilt from the converted width, and the top is pulled up
        // so the bottom stays inside the parent. For example, parent height 800, it 700 and ih 150
        // give it 650.
        if (!_node.get("hrate").isEmpty()) {
            ih = iw * _node.getFloat("hrate");
            if (it + ih > r._height) {
                it = r._height - ih;
            }
        }
        if (_node.get("layout.mode").equals("topcenter")) {
            is = r.getH(_node.getFloat("layout.sub"), iw, w, _node.getFloat("layout.sub"));
            // If the view does not fit between its top and the sub area, the height shrinks to the
            // remaining space and the width scales by the same ratio. The left edge then shifts by
            // half of the parent width minus the new width.
            if (ih > r._height - is - it) {
                it = it;
                ih = r._height - is - it;
                iw = w * ih / h;
                il = il + ((r._width - iw) / 2);
            } else {
                it = it + ((r._height - ih - is) / 2);
                it = it;
            }
        } else if (_node.get("layout.mode").equals("bottomcenter")) {
            is = r.getH(_node.getFloat("layout.sub"), iw, w, _node.getFloat("layout.sub"));
            // This is the same shrink-to-fit as topcenter. Otherwise the view moves down by half
            // of the space left after its height, the sub area and its current top.
            if (ih > r._height - is - it) {
                it = it;
                ih = r._height - is - it;
                iw = w * ih / h;
                il = il + ((r._width - iw) / 2);
            } else {
                it = it + ((r._height - ih - is - it) / 2);
            }
        }
    }

    /**
     * A null view is ignored. The keyboard request runs on a Timer thread after 300 ms, prints any
     * exception it throws, and cancels the timer after that single run.
     */
    public static void showKeyBoard(final EditText v) {
        if (v != null) {
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) v.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(v, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    timer.cancel();
                }
            }, 300);
        }
    }
}

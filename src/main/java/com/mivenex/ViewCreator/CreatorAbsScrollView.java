/*
 * Builds a horizontally paged container from a node's "items". Each item becomes a page: a
 * MyRelativeLayout holding the view made by the creator for that item's "type". When "tabs" is
 * set, a 42 dp tab bar is inflated above the pager: "common" gives a CommonTabLayout fed with
 * TabEntity titles and kept in step by a page listener, and any other value gives a
 * SlidingTabLayout bound directly to the pager. A scroll-state listener turns an edge drag on the
 * first or last page into a configured action or the side menu. updateField switches pages when
 * the current device's door or engine value changes. onResize repeats the create-time geometry.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CreatorAbsScrollView extends IViewCreator {
    /**
     * Title-only tab entry for CommonTabLayout; create passes 0 for both icons.
     */
    public class TabEntity implements CustomTabEntity {
        public String title;
        public int selectedIcon;
        public int unSelectedIcon;

        public TabEntity(String title, int selectedIcon, int unSelectedIcon) {
            this.title = title;
            this.selectedIcon = selectedIcon;
            this.unSelectedIcon = unSelectedIcon;
        }

        @Override
        public String getTabTitle() {
            return title;
        }

        @Override
        public int getTabSelectedIcon() {
            return selectedIcon;
        }

        @Override
        public int getTabUnselectedIcon() {
            return unSelectedIcon;
        }
    }

    /**
     * An inner class rather than a static one, so it reads the enclosing creator's _touch flag.
     */
    public class MyViewPager extends ViewPager {
        public MyViewPager(Context context) {
            super(context);
        }

        public MyViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            return super.dispatchTouchEvent(ev);
        }

        /**
         * Returning true tells ViewPager that the child scrolls horizontally itself, so the pager
         * leaves the drag to it. Map views always keep the drag, and a nested MyViewPager keeps it
         * when _touch is set; the pager itself and other views are searched as ViewPager does, down
         * to the child under the touch. Matching by class name needs none of the map libraries at
         * compile time.
         */
        @Override
        protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
            Log.i("viewpager", v.getClass().getName());
            if (v.getClass().getName().equals("com.baidu.mapapi.map.MapView"))
                return true;
            else if (v != this && v.getClass().getName().equals("com.mivenex.ViewCreator.CreatorAbsScrollView$MyViewPager"))
                return _touch;
            else if (v.getClass().getName().equals("com.amap.api.maps.MapView")
                    || v.getClass().getName().equals("com.amap.api.maps.SupportMapFragment")
                    || v.getClass().getName().equals("com.google.android.gms.maps.MapView")
                    || v.getClass().getName().equals("com.google.android.gms.maps.SupportMapFragment")) {
                return true;
            }
            return super.canScroll(v, checkV, dx, x, y);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!_touch)
                return super.onTouchEvent(event);
            return false;
        }
    }

    ViewPager _pager;
    PagerAdapter _pagerAdapter;
    private ArrayList<CustomTabEntity> _TabsEntities = new ArrayList<>();
    int _idx;

    /**
     * Last scroll state seen by the page listener, so an idle state can tell whether it came
     * straight from a drag.
     */
    int _scrollstate;
    View _baseView = null;
    TreeNode _node;
    CommonTabLayout _tabcommon;
    View _tabs;
    SlidingTabLayout _tabsslid;
    /**
     * Set from "canscroll": true for any non-empty value other than "0", and false when the value
     * is empty or "0".
     */
    boolean _touch;
    boolean _canscroll = true;
    /**
     * Filled in parallel with pageitems, so one position indexes both the page view and its item
     * node.
     */
    ArrayList<MyRelativeLayout> pageview;
    ArrayList<TreeNode> pageitems = new ArrayList<>();

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
        TreeNode items = node.node("items");
        List<IViewCreator> views;
        Rect rt = new Rect();
        _baseView = null;

        super.create(idx, parent, node, rect, scale);
        _node = node;
        _pager = new MyViewPager(parent.getContext());
        _idx = idx;

        if (!_node.get("canscroll").isEmpty())
            _touch = !_node.get("canscroll").equals("0");
        else
            _touch = false;

        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        if (w < 0.001)
            w = node.getFloat("right") - node.getFloat("left");
        if (h < 0.001)
            h = node.getFloat("bottom") - _node.getFloat("top");
        float x = parent.getX(_node.getFloat("left"), w, h);
        float ww = parent.getW(w, w, h);
        float y = parent.getY(_node.getFloat("top"), ww, w, h);
        float hh = parent.getH(h, ww, w, h);

        _node.getInt("count");

        // Stays 0 when there are no tabs, so the page and pager heights below fall back to the
        // full hh.
        float tagh = 0;
        RelativeLayout.LayoutParams layoutParams2 = null;
        RelativeLayout.LayoutParams layoutParams = null;

        // The tab bar takes the top strip of the rectangle and the pager fills the rest. For
        // example, y = 100, hh = 600 and a tagh of 126 give tabs at top 100 with height 126, and a
        // pager at top 226 with height 474.
        if (!_node.get("tabs").isEmpty()) {
            LayoutInflater inflater = ConfigActivity.topActivity().getLayoutInflater();
            if (_node.get("tabs").equals("common"))
                _baseView = inflater.inflate(R.layout.layout_tab_common, null);
            else
                _baseView = inflater.inflate(R.layout.layout_tab_sliding, null);
            _tabs = _baseView.findViewById(R.id.tl_1);
            tagh = DensityUtil.dip2px(parent.getContext(), 42);

            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = (int) x;
            layoutParams.topMargin = (int) y;
            layoutParams.width = (int) ww;
            layoutParams.height = (int) tagh;

            layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams2.leftMargin = (int) x;
            layoutParams2.topMargin = (int) (y + tagh);
            layoutParams2.width = (int) ww;
            layoutParams2.height = (int) (hh - tagh);
        }

        // Without tabs, only the pager's params are built, and they cover the whole rectangle.
        if (layoutParams == null) {
            layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams2.leftMargin = (int) x;
            layoutParams2.topMargin = (int) y;
            layoutParams2.width = (int) ww;
            layoutParams2.height = (int) hh;
        }

        pageview = new ArrayList<>();
        // Each page's creator is added to the shared view list for _idx before its own create
        // runs.
        views = ViewHelper.getViewList(_idx);

        Set<String> keys = items.enumerator(-14);
        Iterator<String> it = keys.iterator();
        String[] strings = new String[keys.size()];
        int ii = 0;
        while (it.hasNext()) {
            TreeNode item = items.node(it.next());

            IViewCreator cv = ViewHelper.newViewCreator(item.get("type"));
            // An item whose type yields no creator is skipped, so it gets neither a page nor a
            // tab.
            if (cv != null) {
                cv.setId(item.get("id"));
                MyRelativeLayout rl = new MyRelativeLayout(parent.getContext());
                // Each page is sized in pixels to the pager area, while _w and _h keep the
                // container's design size. The child creator then lays out against rt, which spans
                // 0,0 to that design size.
                rl._width = (int) ww;
                rl._height = (int) (hh - tagh);
                rl._w = w;
                rl._h = h;

                RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                pp.leftMargin = 0;
                pp.topMargin = 0;
                pp.width = (int) ww;
                pp.height = (int) (hh - tagh);
                rl.setLayoutParams(pp);

                rt.set(0, 0, (int) rl._w, (int) rl._h);
                views.add(cv);
                cv.create(_idx, rl, item, rt, scale);

                rl.setTitle(Lang.get(item.get("title")));
                // Common tabs take a TabEntity per page, in the same order as the pages, so tab
                // index equals page index.
                if (_node.get("tabs").equals("common"))
                    _TabsEntities.add(new TabEntity(Lang.get(item.get("title")), 0, 0));
                else
                    strings[ii++] = Lang.get(item.get("title"));

                pageview.add(rl);
                pageitems.add(item);

            }
        }

        _pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pageview.size();
            }

            @Override
            public float getPageWidth(int position) {
                // A "rate" above 0.001 sets the fraction of the pager width a page takes; for
                // example, 0.5 shows two pages side by side. Without it a page is full width.
                if (position < pageitems.size()) {
                    float rate = pageitems.get(position).getFloat("rate");
                    if (rate > 0.001)
                        return rate;
                }
                return 1.0f;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A page is attached only the first time; since destroyItem removes nothing, pages
                // stay in the pager and are reused on later calls.
                if (pageview.get(position).getParent() == null)
                    ((ViewPager) container).addView(pageview.get(position));
                return pageview.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pageview.get(position).title();
            }
        };

        _pager.setAdapter(_pagerAdapter);
        // A "defidx" of 0 or missing leaves the first page selected.
        if (_node.getInt("defidx") > 0)
            _pager.setCurrentItem(_node.getInt("defidx"));

        if (_baseView != null) {
            // For common tabs, initTabCommon installs the tab data and the tap listener, and the
            // page listener below keeps the tab in step. A sliding tab bar follows the pager by
            // itself through setViewPager.
            if (_node.get("tabs").equals("common")) {
                _tabcommon = (CommonTabLayout) _tabs;
                _tabcommon.setTabData(_TabsEntities);
                initTabCommon();
            } else if (!_node.get("tabs").isEmpty()) {
                _tabsslid = (SlidingTabLayout) _tabs;
                _tabsslid.setViewPager(_pager);
            }
            parent.addView(_baseView, layoutParams);
        }

        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                // Only the common tab bar needs this call; the sliding one is already bound to the
                // pager.
                if (_tabcommon != null)
                    _tabcommon.setCurrentTab(index);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Actions fire only when idle follows a drag directly; an idle reached
                        // through settling after a page change does nothing.
                        if (_scrollstate == ViewPager.SCROLL_STATE_SETTLING) {

                        } else if (_scrollstate == ViewPager.SCROLL_STATE_DRAGGING) {
                            // With one page, index 0 is also the last index, so only the
                            // right-side check can fire. With three pages, a drag that ends on
                            // index 2 runs "rightAction" when "rightPush" is "1".
                            if (_pager.getCurrentItem() == (_pagerAdapter.getCount()) - 1 && _node.get("rightPush").equals("1")) {
                                CmdHelper.viewAction(_idx, _node.node("rightAction"), null, _trans);
                            } else if (_pager.getCurrentItem() == 0 && _pagerAdapter.getCount() > 1) {
                                if (_node.get("leftPush").equals("1"))
                                    CmdHelper.viewAction(_idx, _node.node("left"), null, _trans);
                                else if (_node.get("leftMenu").equals("1"))
                                    ConfigActivity._mainActivity.openMenu();
                            }
                        }
                        _scrollstate = ViewPager.SCROLL_STATE_IDLE;
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        _scrollstate = ViewPager.SCROLL_STATE_DRAGGING;
                        // Each new drag closes the main menu before the pager moves.
                        MainActivity._mainActivity.closeMenu();
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        _scrollstate = ViewPager.SCROLL_STATE_SETTLING;
                        break;
                }
            }
        });

        parent.addView(_pager, layoutParams2);
        // The reported height covers the tab bar and the pager together.
        return (int) hh;
    }

    @Override
    public void onResize() {
        MyRelativeLayout parent = _parent;
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        if (w < 0.001)
            w = _node.getFloat("right") - _node.getFloat("left");
        if (h < 0.001)
            h = _node.getFloat("bottom") - _node.getFloat("top");
        float x = parent.getX(_node.getFloat("left"), w, h);
        float ww = parent.getW(w, w, h);
        float y = parent.getY(_node.getFloat("top"), ww, w, h);
        float hh = parent.getH(h, ww, w, h);

        float tagh = 0;
        RelativeLayout.LayoutParams layoutParams2 = null;
        RelativeLayout.LayoutParams layoutParams = null;

        if (_baseView != null) {
            tagh = DensityUtil.dip2px(parent.getContext(), 42);

            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = (int) x;
            layoutParams.topMargin = (int) y;
            layoutParams.width = (int) ww;
            layoutParams.height = (int) tagh;

            layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams2.leftMargin = (int) x;
            layoutParams2.topMargin = (int) (y + tagh);
            layoutParams2.width = (int) ww;
            layoutParams2.height = (int) (hh - tagh);

            _baseView.setLayoutParams(layoutParams);
        } else {
            layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams2.leftMargin = (int) x;
            layoutParams2.topMargin = (int) y;
            layoutParams2.width = (int) ww;
            layoutParams2.height = (int) hh;
        }

        _pager.setLayoutParams(layoutParams2);

        // Each page's size fields are updated to the new pager area and design size.
        for (MyRelativeLayout lt : pageview) {
            lt._width = (int) ww;
            lt._height = (int) (hh - tagh);
            lt._w = w;
            lt._h = h;
        }
    }

    /**
     * Last device values seen by updateField, compared with the new values so that page jumps
     * happen only when a value changes.
     */
    public String steng = "";
    public String stlock = "";
    public String stdor = "";

    @Override
    public boolean updateField(TreeNode fields) {
        TreeNode dev = UtilsField.curdev();
        if (dev == null) return true;

        if (!_node.get("dorlock").isEmpty()) {
            // Jumps to page "dorlock" only when "lloc.dorst" turns to "1". While it stays "1" the
            // page is not forced again, so the user can swipe away.
            if (dev.get("lloc.dorst").equals("1") && !stdor.equals("1"))
                if (_pager.getCurrentItem() != _node.getInt("dorlock"))
                    _pager.setCurrentItem(_node.getInt("dorlock"));
            stdor = dev.get("lloc.dorst");
        } else if (!_node.get("engon").isEmpty()) {
            // Engine on jumps to "engon" and engine off jumps to "engoff", each only on a change.
            // For example, steng "" and eng "1" go to engon; a later eng "0" after "1" goes to
            // engoff. An initial "0" moves nothing.
            if (dev.get("lloc.eng").equals("1") && !steng.equals("1")) {
                if (_pager.getCurrentItem() != _node.getInt("engon"))
                    _pager.setCurrentItem(_node.getInt("engon"));
            } else if (dev.get("lloc.eng").equals("0") && steng.equals("1")) {
                if (_pager.getCurrentItem() != _node.getInt("engoff"))
                    _pager.setCurrentItem(_node.getInt("engoff"));
            }
            steng = dev.get("lloc.eng");
        }
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode field) {
        return true;
    }

    /**
     * Sets the tab data again and links taps to the pager; reselecting the current tab does
     * nothing.
     */
    private void initTabCommon() {
        _tabcommon.setTabData(_TabsEntities);
        _tabcommon.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                _pager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
    }
}

/*
 * Shows the main menu as a list in the right part of the screen. viewDidLoad inflates the layout
 * and finds its views, then showList reads "widget.mainTab.mainMenu" and updateData copies the
 * keys of its "items" node into _list. MyAdapter hands each row to getListView, which fills in the
 * title and icon from the item node and attaches a click listener. A click removes the top widget
 * and runs the item node through CmdHelper. _rows and _list are static, so every instance shares
 * them, and rows can only bind after updateData has filled them.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MenuListController extends ConfigController {
    private View _baseView;
    private RelativeLayout mBg;
    /**
     * The "items" node of the menu config; getListView and the click listener look up rows in it
     * by key.
     */
    private static TreeNode _rows;
    protected MyAdapter _adapter;
    protected ListView _listView;
    protected Context _context;
    /**
     * Item keys in enumerator order; a row's position indexes this list.
     */
    private static List<String> _list = new ArrayList<>();

    public MenuListController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public void viewDidLoad() {
        _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_menu_list, null);
        removeAllViews();
        addView(_baseView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        findView();
        showList();
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    protected void findView() {
        _listView = _baseView.findViewById(R.id.vecl_list);
        mBg = _baseView.findViewById(R.id.vecl_list_lay);
    }

    public void showList() {
        // Clearing is needed because updateData only appends, so calling showList again would
        // otherwise duplicate rows.
        _list.clear();
        _cfg = UtilsApp.gsAppCfg().node("widget.mainTab.mainMenu");
        mBg.setVisibility(View.VISIBLE);
        updateData();
    }

    public void updateData() {
        _rows = _cfg.node("items");
        Iterator<String> keys = _rows.enumerator(-1).iterator();
        // The null check guards against a missing key iterator, in which case the list stays
        // empty.
        while (keys != null && keys.hasNext()) {
            String key = keys.next();
            _list.add(key);
        }

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.topMargin = 0;
        // The list takes the right 65% of the width, e.g. _awidth 1000 gives leftMargin 350 and
        // width 650.
        layout.leftMargin = (int) (ConfigActivity._awidth * 0.35);
        layout.width = (int) (ConfigActivity._awidth - ConfigActivity._awidth * 0.35);
        // Height fits every item plus 10 px, e.g. 5 items of 48 px give 250.
        layout.height = (int) (_rows.size() * getResources().getDimension(R.dimen.table_menu_item_height)) + 10;
        _listView.setLayoutParams(layout);
        // The adapter is created once and reused; later calls only refresh it.
        if (_adapter == null) {
            _adapter = new MyAdapter(_context);
            _listView.setAdapter(_adapter);
        }
        _adapter.notifyDataSetChanged();
        _listView.startAnimation(ConfigActivity.getPopDownAnimation());
    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return _list.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are found through _list and _rows by position, so no item object or id is
            // exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getListView(position, convertView, parent, mInflater);
        }
    }

    public View getListView(int position, View convertView, ViewGroup parent, LayoutInflater mInflater) {
        ViewHolder holder;
        View view = null;
        // A new row view is inflated only when none is recycled, and the holder cached in its tag
        // spares the repeated view lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.fragment_menu_list_item, null);
            holder.icon = view.findViewById(R.id.img);
            holder.title = view.findViewById(R.id.title);
            holder.layout = view.findViewById(R.id.layout);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        TreeNode row = _rows.node(_list.get(position));
        holder.title.setText(Lang.get(row, "title"));

        String img = row.get("icon");
        holder.title.setText(Lang.get(row, "title"));
        if (!img.isEmpty()) {
            // An empty icon path clears the image so a recycled row does not show the previous
            // item's icon.
            holder.icon.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parent.getContext(), img));
        } else {
            holder.icon.setImageBitmap(null);
        }
        // A new listener is set on each bind, so a recycled row always carries its current
        // position.
        holder.layout.setOnClickListener(new MyOnClickListener(position));

        return view;
    }

    class MyOnClickListener implements View.OnClickListener {
        int _pos;

        MyOnClickListener(int position) {
            _pos = position;
        }

        @Override
        public void onClick(View v) {
            // The node is looked up at click time, so it reflects the _list contents at the moment
            // of the click.
            TreeNode node = _rows.node(_list.get(_pos));
            // The current top widget is removed before the item's command runs.
            ConfigActivity.topActivity().removeWidget();
            CmdHelper.execute(node, false, _trans);
        }
    }

    public final class ViewHolder {
        public ImageView icon;
        public TextView title;
        public RelativeLayout layout;
    }
}

/*
 * Shows the current device's modules as a swipe list under a configurable title bar, with one
 * widget per row. viewDidLoad binds _rows to the shared "modules" node of the transaction store
 * and builds the views. viewDidAppear fills the list in one of three ways: from the module
 * template in "desc" mode, from a cached transaction result, or from a server query whose result
 * reaches setData through queryDelegate. Pushed notifications also reach setData. setData merges
 * the server rows into the "lang.module" template, and _list then holds the keys of the rows to
 * draw. The adapter maps list position i to _rows.node(_list.get(i)), so both collections must be
 * changed together. Tapping a bound row runs its pay action, and swiping a row runs the configured
 * delete action.
 */
package com.mivenex.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

@SuppressLint("ValidFragment")
public class ModelInfoController extends ConfigController {

    private View mBaseView;
    private SwipeMenuListView mListView;

    private MyListAdapter _adapter;

    /**
     * Key of the shared transaction node that holds the rows. It also prefixes the target path
     * handed to actions, as in "modules.<key>".
     */
    private String ltrans = "modules";

    protected TreeNode _models = new TreeNode();
    /**
     * Stays null until viewDidLoad. After that it points at the shared node, so actions can read a
     * row through its "modules.<key>" path.
     */
    protected TreeNode _rows = null;
    /**
     * Ordered keys into _rows for the visible rows. The list position is the index into this list.
     */
    private List<String> _list = new ArrayList<>();

    static final int MODE_QUERY = 1;
    static final int MODE_PREV = 2;
    static final int MODE_NEXT = 3;
    int _mode;

    private int mIndex;

    private long mQryDate;

    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");

    Calendar dateAndTime = Calendar.getInstance();

    public onHisListCallback mCall = null;

    protected RelativeLayout _root;

    public ModelInfoController(Context cxt)
    {
        super(cxt);
        _context = cxt;
    }

    @Override
    public String getName()
    {
        return this.getClass().getSimpleName();
    }

    @Override
    public void viewDidLoad() {
        // Clearing the shared node drops rows left from an earlier visit. _loaded stays 0 until a
        // query finishes.
        _rows = UtilsApp.gsTrans().node(ltrans);
        _rows.clear();
        this.findView();
        this.initView();
        this.initTitleView();
        _loaded = 0;
    }

    private void findView()
    {
        // The layout is inflated with no parent, so its size comes only from the explicit params
        // set below.
        mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(
                R.layout.fragment_list_view, null);

        _titleView = mBaseView.findViewById(R.id.title_bar);

        mListView = mBaseView.findViewById(R.id.list);

        RelativeLayout.LayoutParams fpl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        fpl.leftMargin = 0;
        fpl.topMargin = 0;
        fpl.width = ConfigActivity._bwidth;
        fpl.height = ConfigActivity.getAheight();

        addView(mBaseView, fpl);

        _root = this;
    }

    protected void initTitleView()
    {
        // The left title button pops this controller off the stack.
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                ControllerHelper.popControler(false);
            }
        });
    }

    private void initView() {
        Rect rc;
        int titleHeight;
        int height;

        rc = new Rect();

        // The configured "titlebar.layout.height" is in dip and can only raise the default. For
        // example, a default of 96 px and 60 dip at density 2 gives 120 px, so titleHeight becomes
        // 120.
        titleHeight = (int) getResources().getDimension(
                R.dimen.fragment_title_head);

        // Without a context nothing below runs, so no adapter or listeners are set.
        if (_context == null)
            return;

        if (!_vcfg.has("titlebar.layout.height")) {

        } else {
            height = DensityUtil.dip2px(getContext(),
                    _vcfg.getInt("titlebar.layout.height"));

            if (height > titleHeight)
                titleHeight = height;

        }

        // An optional asset image replaces the list's background resource.
        String img = _vcfg.get("background.image");
        if (!img.isEmpty()) {
            mListView.setBackgroundResource(0);
            mListView.setBackgroundDrawable(AssetsUtil
                    .getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,
                            img));
        }

        LinearLayout.LayoutParams fpl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        fpl.leftMargin = 0;
        fpl.topMargin = 0;
        fpl.width = ConfigActivity._bwidth;
        // The title view's height adds the status-bar offset _sttop, while the rect passed to
        // initView covers only titleHeight.
        fpl.height = ConfigActivity._sttop + titleHeight;//header
        _titleView.setLayoutParams(fpl);

        rc.left = 0;
        rc.top = 0;
        rc.right = ConfigActivity._bwidth;
        rc.bottom = titleHeight;
        _titleView.initView(rc);
        _titleView.setConfig(this, _vcfg);

        _adapter = new MyListAdapter(_context);
        mListView.setDividerHeight(0);
        mListView.setAdapter(_adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                onItemClickHis(position);
            }
        });

        // A row's swipe menu deletes its module on the server through the action named by "del".
        if (!_vcfg.get("del").isEmpty()) {
            mListView.setMenuCreator(new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem item = new SwipeMenuItem();
                    item.setTitle(Lang.get("lang.common.delete"));
                    item.setBackground(new ColorDrawable(Color.RED));
                    item.setWidth(DensityUtil.dip2px(getContext(), 80));
                    menu.addMenuItem(item);
                }
            });
            mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    // The message goes to a main-looper handler, so the waiting dialog opens on
                    // the UI thread.
                    mDel.sendEmptyMessage(0);
                    // DeleteDelegate captures the swiped position so that its success callback
                    // removes the same entry from _list.
                    CmdHelper.ctrlAction(_vcfg.get("del"), new DeleteDelegate(position), -1, ltrans + "." + _list.get(position));
                    return false;
                }
            });
        }

        String mode = _vcfg.get("mode");
        if (mode.equals("desc")) {

        }
    }

    // Runs the payment action configured for a bound module
    protected void onItemClickHis(int position) {
        TreeNode node;

        // track_info is reset before the position check, so even an out-of-range tap clears it.
        if(UtilsField.curdev() != null){
            UtilsField.curdev().set("track_info","0");
        }

        if (position >= _list.size())
            return;

        node = _rows.node(_list.get(position));
        if (node == null)
            return;

        // Only bound rows act. Module "0D" runs the config's "pay" action. Other modules run their
        // own "pay" action when it is set, otherwise the config's "paymod". For example, a row
        // "05" with an empty pay runs "paymod" on "modules.05".
        if(node.get("bind").equals("1")){

            if(node.get("module_id").equals("0D")) {
                CmdHelper.ctrlAction(_vcfg.get("pay"), -1,ltrans + "." + _list.get(position));
            }else{
                if(node.get("pay").isEmpty()){
                    CmdHelper.ctrlAction(_vcfg.get("paymod"), -1,ltrans + "." + _list.get(position));
                }else{
                    CmdHelper.ctrlAction(node.get("pay"), -1,ltrans + "." + _list.get(position));
                }
            }
        }
    }

    /**
     * Rebuilds _rows from the "lang.module" template and then merges the server rows into it. With
     * no current device it returns with only the template in _rows and an empty _list.
     */
    public void setData(TreeNode rows) {
        TreeNode row;

        _list.clear();
        _rows.clear();
        _rows.copy(Lang.node("lang.module"));

        Iterator<String> it = rows.enumerator(-1).iterator();

        TreeNode modules = UtilsField.modules();
        TreeNode dev = UtilsField.curdev();
        if(dev == null) {
            _adapter.notifyDataSetChanged();
            return;
        }

        TreeNode moduel = modules.node(UtilsField.tid());
        // The raw server rows are stored under the device's tid in the shared modules node and
        // saved before any filtering.
        moduel.copy(rows);

        UtilsField.saveDevs();

        // Outside "desc" mode, each server row whose module is enabled in the template marks that
        // template entry as bound and fills in its fields. Rows for disabled modules are skipped.
        if (!_vcfg.get("mode").equals("desc")) {
            while (it.hasNext()) {
                row = rows.node(it.next());

                String moduelID = row.get("module_id");

                if (_rows.get(moduelID + ".enable").equals("1")) {
                    // "0D" takes its fields from the current device. Other modules take them from
                    // the row, reading "active_time" into active_date and using the template title
                    // as dev_name.
                    if (moduelID.equals("0D")){
                        // module 0D takes its dates and name from the current device
                        TreeNode node = UtilsField.curdev();
                        if(node != null){
                            TreeNode childNode = _rows.node("0D");
                            childNode.set("bind", "1");

                            childNode.set("active_date",node.get("active_date"));
                            childNode.set("expire_date",node.get("expire_date"));
                            childNode.set("tid",node.get("tid"));
                            childNode.set("module_id",moduelID);
                            childNode.set("serial", UtilsField.tid());
                            childNode.set("dev_name", node.get("dev_name"));
                        }
                    }else{
                        TreeNode child = _rows.node(moduelID);

                        child.set("bind", "1");

                        child.set("active_date",row.get("active_time"));
                        child.set("expire_date",row.get("expire_date"));
                        child.set("tid",row.get("tid"));
                        child.set("module_id",moduelID);
                        child.set("serial", row.get("serial"));
                        child.set("dev_name", child.get("title"));
                    }
                }
            }
        }

        // This second pass decides what is shown. "desc" mode lists every enabled entry. Otherwise
        // unbound entries are erased from _rows, so only bound ones remain and are listed.
        Iterator<String> it1 = _rows.enumerator(-1).iterator();

        String mode = _vcfg.get("mode");
        if (mode.equals("desc")) {
            do {
                if(!it1.hasNext())
                    break;

                String md = it1.next();
                if (_rows.node(md).get("enable").equals("1"))
                    _list.add(md);

            } while (true);
        } else {

            do {
                if(!it1.hasNext())
                    break;

                String md = it1.next();
                if (!_rows.node(md).get("bind").equals("1")) {
                    _rows.erase(md);
                    continue;
                }

                _list.add(md);
            }while (true);
        }

        // The toast warns the user when no module is bound or listed.
        if(_list.isEmpty()){
            ToastUtil.makeText("您还没有绑定模块", Gravity.CENTER);
        }

        _adapter.notifyDataSetChanged();
    }

    /**
     * Lists template entries that are enabled and have a non-empty "desc". Outside "desc" mode
     * _list stays empty, so nothing is shown.
     */
    public void setInfo(){
        String md;
        TreeNode node;

        _list.clear();
        _rows.clear();
        _rows.copy(Lang.node("lang.module"));

        Iterator<String> it1 = _rows.enumerator(-1).iterator();
        String mode = _vcfg.get("mode");
        if (mode.equals("desc")) {
            do {
                if(!it1.hasNext())
                    break;

                md = it1.next();

                node = _rows.node(md);
                if (node.get("enable").equals("1") && node.get("desc").isEmpty() == false)
                    _list.add(md);

            } while (true);
        } else {

        }

        _adapter.notifyDataSetChanged();
    }

    /**
     * The list is emptied and redrawn at once, so old rows vanish while the query runs. The query
     * is sent only when "txncode" is configured, and asks for up to 200 rows for the current uid
     * and tid.
     */
    public void getRptInfo(int index) {
        TreeNode body;

        if (_rows != null)
            _rows.clear();

        _list.clear();
        _adapter.notifyDataSetChanged();

        // body
        if (!_vcfg.get("txncode").isEmpty()) {
            UtilsDialog.showWaiting();

            body = new TreeNode();

            body.set("uid", UtilsField.uid());
            body.set("tid", UtilsField.tid());
            body.set("suffix", "");
            body.set("page_size","200");

            // The slot routes the reply to queryDelegate, which frees the slot again in
            // finishExecute.
            this._slot = CmdHelper.getSlot(queryDelegate, true);

            Command.send(_vcfg.get("txncode"), body,
                    body, 0, _slot);
        }
    }

    /**
     * Handles the query reply. finishExecute hides the waiting dialog, frees the slot and sets
     * _loaded to 1. On code 0 it passes "body.rows" to setData; on any other code it redraws the
     * emptied list. exceptionExecute only hides the waiting dialog.
     */
    IAction.Delegate queryDelegate = new IAction.Delegate() {
        @Override
        public void beginExecute(int code, TreeNode body) {
        }

        @Override
        public void endExecute(int code, TreeNode body) {
        }

        @Override
        public void finishExecute(int code, TreeNode body) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);

            ModelInfoController.this._list.clear();
            ModelInfoController.this._loaded = 1;

            if (code == 0) {
                ModelInfoController.this.setData(body.node("body.rows"));
            } else {
                ModelInfoController.this._adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void exceptionExecute(int code, TreeNode body) {
            UtilsDialog.hideWaiting();
        }

    };

    private Handler handler = new Handler();

    /**
     * Shows the waiting dialog on the main thread when the delete action starts.
     */
    Handler mDel = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            UtilsDialog.showWaiting();
        }

    };

    /**
     * Time in milliseconds of the last query that viewDidAppear allowed. It throttles automatic
     * queries.
     */
    public long queryTime = 0;

    @Override
    public void refreshData(int code, TreeNode body)
    {

    }

    public long _init = 0;

    @Override
    public void viewDidAppear()
    {
        super.viewDidAppear();

        // Notifications are received only while the view is visible. viewDidDisappear unregisters
        // them.
        ControllerHelper.regNotify(this);

        String mode;
        if(_vcfg != null){
            mode = _vcfg.get("mode");
            if(mode.equals("desc") == false)
            {
                // The list is refilled only when _rows is empty. A cached result is used once and
                // then erased, so the next appearance falls through to a query.
                if(_rows.size() == 0){
                    if(!_vcfg.get("cache").isEmpty()){
                        setData(UtilsApp.gsTxnCache().node(_vcfg.get("cache")).node("rows"));
                        UtilsApp.gsTxnCache().erase(_vcfg.get("cache"));
                    }else if((System.currentTimeMillis() - queryTime) > (3*1000)){
                        queryTime = System.currentTimeMillis();
                        if(!_vcfg.get("didAppear").isEmpty())
                            this.getRptInfo(MODE_QUERY);
                    }
                }
            }else{
                _init = 1;
                setInfo();
            }
        }
    }

    @Override
    public void viewDidDisappear()
    {
        super.viewDidDisappear();

        ControllerHelper.unregNotify(this);
    }

    /**
     * vid is the widget id from ViewHelper.create, or -1 before any widget has been built for this
     * row view.
     */
    static class ViewHolder {
        public MyRelativeLayout layout;
        public int vid = -1;
    }

    @Override
    public void onNotify(TreeNode head, TreeNode root)
    {
        root.node("body");
        // Codes 100101 to 100104 carry fresh module rows, which replace the current list through
        // setData.
        String code = root.get("sys_head.code");
        if(code.equals("100101") || code.equals("100102") ||
                code.equals("100103") || code.equals("100104")){
            setData(root.node("body.rows"));
        }

    }

    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public MyListAdapter(Context cxt) {
            mInflater = LayoutInflater.from(cxt);
        }

        @Override
        public int getCount() {
            if (_list == null)
                return 0;

            return _list.size();
        }

        @Override
        public Object getItem(int position) {
            // Items carry no object or id. The click and menu handlers work from the position
            // alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi;
            ViewHolder holder;
            TreeNode row;
            TreeNode cfg;
            String cid;
            String img;
            int res;

            Rect rc = new Rect();

            row = _rows.node(_list.get(position));

            // A recycled view releases its previous widget and clears its children before the new
            // widget is built.
            if (convertView != null) {
                vi = convertView;
                holder = (ViewHolder)vi.getTag();
                if (holder.vid != -1)
                    ViewHelper.release(holder.vid);
                holder.layout.removeAllViews();
            } else {
                vi = mInflater.inflate(R.layout.fragment_table_panel, null);
                holder = new ViewHolder();

                holder.layout =
                        vi.findViewById(R.id.layout);
                holder.layout._width = ConfigActivity._awidth;
            }

            // The row height scales the configured height to the screen width: _height = h *
            // _awidth / width. For example, a width of 750, a height of 150 and _awidth 1080 give
            // 216.
            if(row.get("bind").equals("1")){
                cid = _vcfg.get("table.sections.widget");
                cfg = UtilsApp.gsAppCfg().node(cid);

                holder.layout._height = (cfg.getInt("height") * ConfigActivity._awidth)/cfg.getInt("width");
                holder.layout._w = cfg.getInt("width");
                holder.layout._h = cfg.getInt("height");

            }else{
                cid = _vcfg.get("table.sections.widget");
                cfg = UtilsApp.gsAppCfg().node(cid);
                // An unbound row's own positive "height" overrides the configured widget height.
                if(row.getInt("height") > 0){
                    holder.layout._height = (row.getInt("height") * ConfigActivity._awidth)/cfg.getInt("width");
                    holder.layout._w = cfg.getInt("width");
                    holder.layout._h = row.getInt("height");
                }else{
                    holder.layout._height = (cfg.getInt("height") * ConfigActivity._awidth)/cfg.getInt("width");
                    holder.layout._w = cfg.getInt("width");
                    holder.layout._h = cfg.getInt("height");
                }
            }


            // With no widget configured, no view is returned for the row.
            if (cid.isEmpty())
                return null;

            rc.left = 0;
            rc.top = 0;
            rc.right = (int) holder.layout._w;
            rc.bottom = (int) holder.layout._h;
            holder.vid = ViewHelper.create(cfg, holder.layout, rc);
            vi.setTag(holder);

            img = cfg.get("background.image");
            // The background is "transparent", an "@" resource name (applied only when it resolves
            // to a positive id), or an asset path.
            if (img.equalsIgnoreCase("transparent")) {
                holder.layout.setBackgroundResource(R.drawable.transparent);
            } else if (!img.isEmpty()) {
                holder.layout.setBackgroundResource(0);
                if (img.charAt(0) == '@') {
                    res = ResUtil.getDraw(img);
                    if (res > 0)
                        holder.layout.setBackgroundResource(res);
                } else {
                    holder.layout.setBackgroundDrawable(AssetsUtil
                            .getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,
                                    img));
                }
            }

            // Any exception from setting the layout params is swallowed, and the row keeps its
            // earlier params.
            try {
                RelativeLayout.LayoutParams fpl = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

                fpl.leftMargin = 0;
                fpl.topMargin = 0;
                fpl.width = holder.layout._width;
                fpl.height = holder.layout._height;
                holder.layout.setLayoutParams(fpl);
            }catch (Exception e){

            }


            // Fills the new widget's fields from the row's values.
            ViewHelper.updateField(holder.vid, row);

            return vi;
        }

    }

    /**
     * Completes a swipe delete. On code 0 it removes the captured position from _list and redraws;
     * the entry itself stays in _rows. The waiting dialog is hidden in both the finish and the
     * exception callbacks.
     */
    class DeleteDelegate implements IAction.Delegate {
        int _pos;
        public DeleteDelegate(int pos) {
            _pos = pos;
        }
        @Override
        public void beginExecute(int code, TreeNode body) {
        }

        @Override
        public void endExecute(int code, TreeNode body) {
        }

        @Override
        public void finishExecute(int code, TreeNode body) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            if (code == 0) {
                _list.remove(_pos);
                _adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void exceptionExecute(int code, TreeNode body) {
            UtilsDialog.hideWaiting();
        }

    }

    public interface onHisListCallback {
        void playHistory();
    }
}

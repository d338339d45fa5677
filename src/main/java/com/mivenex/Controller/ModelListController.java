/*
 * Shows a list of modules in a ListView, building each row from a configured widget. viewDidLoad
 * binds _rows to the shared "modules" node and clears it, then inflates the layout and creates the
 * adapter, so it must run before any setData call. Data arrives only through onNotify, which reads
 * the reply code from "sys_head.code". A match on txncode, addcode, delcode or updcode feeds
 * "body.rows" into setData. setData fills _rows and the key list _list, and the adapter reads
 * both, looking up each row's node by key.
 */
package com.mivenex.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("ValidFragment")
public class ModelListController extends ConfigController {
    /**
     * Name of the node in the shared trans store that backs _rows, and the prefix of each row's
     * trans path.
     */
    private String ltrans                                   = "modules";
    protected RelativeLayout _root;
    protected TreeNode _models                               = new TreeNode();
    /**
     * Stays null until viewDidLoad, and setData and getView both dereference it.
     */
    protected TreeNode _rows                                = null;
    /**
     * Row keys in enumeration order; position n in the ListView shows the node stored under
     * _list.get(n).
     */
    private List<String> _list                              = new ArrayList<>();
    private SimpleDateFormat mFormat                        = new SimpleDateFormat("yyyy-MM-dd");
    Calendar dateAndTime                                    = Calendar.getInstance();
    public onHisListCallback mCall                          = null;
    public long queryTime                                   = 0;
    public long _init                                        = 0;
    int	_mode;
    static final int MODE_QUERY                             = 1;
    static final int MODE_PREV                              = 2;
    static final int MODE_NEXT                              = 3;
    private View mBaseView;
    private ListView mListView;
    private MyListAdapter _adapter;
    private int mIndex;
    private long          mQryDate;
    /**
     * Becomes 1 after the first empty txncode reply starts the bind alert. Later empty replies
     * then go to setData and show a toast instead of raising the alert again.
     */
    private int           _show                             = 0;

    @Override
    public String getName()
    {
        return this.getClass().getSimpleName();
    }

    public ModelListController(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public void viewDidLoad() {
        // The node is shared through gsTrans, so it is cleared to drop rows left over from an
        // earlier visit.
        _rows           = UtilsApp.gsTrans().node(ltrans);
        _rows.clear();
        findView();
        initView();
        initTitleView();
        // Reset here; viewDidAppear sets it to 1 only when a didAppear action runs.
        _loaded         = 0;
    }

    private void findView() {
        // Inflated without a parent, so its size comes only from the params built below.
        mBaseView         = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_listview, null);
        _titleView      = mBaseView.findViewById(R.id.title_bar);
        mListView       = mBaseView.findViewById(R.id.list);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._bwidth;
        params.height = ConfigActivity.getAheight();
        this.addView(mBaseView, params);
        _root           = this;
    }

    protected void initTitleView()
    {
        // The left title-bar button leaves this screen through ControllerHelper.popControler,
        // passing false where PayController passes true.
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerHelper.popControler(false);
            }
        });
    }

    private void initView() {
        Rect	rect			= new Rect();
        // The title height defaults to the dimension resource. A configured height in dp replaces
        // it only when larger in pixels: for example, 40dp at density 2 gives 80px, which beats a
        // 48px default.
        int height 				= (int)getResources().getDimension(R.dimen.fragment_title_head);
        if ( _context == null ) {
            return;
        }
        if ( _vcfg.has("titlebar.layout.height") ) {
            int hcfg	= DensityUtil.dip2px( getContext(), _vcfg.getInt("titlebar.layout.height") );
            if ( hcfg > height ) height 				= hcfg;
        }
        // An empty value keeps the list's own background; any other value is read as an asset file
        // path.
        String bg               = _vcfg.get("background.image");
        if ( !bg.isEmpty() ) {
            mListView.setBackgroundResource(0);
            mListView.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bg));
        }
        LinearLayout.LayoutParams lp		= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin 			= 0;
        lp.topMargin 			= 0;
        lp.width 				= ConfigActivity._bwidth;
        // The title bar is stretched by the status-bar inset _sttop, while the rect passed to
        // initView keeps only the bare title height.
        lp.height 				= ConfigActivity._sttop + height;

        _titleView.setLayoutParams(lp);
        rect.left						= 0;
        rect.top 						= 0;
        rect.right 						= ConfigActivity._bwidth;
        rect.bottom 					= height;
        _titleView.initView(rect);
        _titleView.setConfig(this, _vcfg);
        _adapter        = new MyListAdapter(_context);
        // No dividers, so rows sit flush and each row's height comes only from getView.
        mListView.setDividerHeight(0);
        mListView.setAdapter(_adapter);
        _vcfg.get("mode").equals("desc");
    }

    /**
     * Replaces the list contents with the given rows. Both _list and _rows are cleared first, so
     * nothing from an earlier reply is kept.
     */
    public void setData( TreeNode	data ) {
        _list.clear();
        _rows.clear();
        _rows.copy(data);
        data.enumerator(-1).iterator();
        UtilsField.modules();
        // Without a current device, _list stays empty even though _rows already holds the copied
        // rows, so the refreshed list shows nothing.
        if ( UtilsField.curdev() == null ) {
            _adapter.notifyDataSetChanged();
            return;
        }

        for( String key : _rows.enumerator(-1) ) {
            _list.add(key );
        }
        // The "no module bound" toast appears only after the bind alert has already been raised
        // once (_show == 1).
        if ( _list.isEmpty() && _show == 1 ) {
            ToastUtil.makeText("您还没有绑定模块", Gravity.CENTER);

        }
        _adapter.notifyDataSetChanged();
    }
    /**
     * Row count follows _list. getItem and getItemId return null and 0, so rows are reached only
     * through _list and _rows.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater  mInflater;
        public MyListAdapter(Context context) {
            mInflater           = LayoutInflater.from(context);
        }

        @Override
		public int getCount() {
            if ( _list == null ) return 0;
            return _list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            Rect	rect		= new Rect();
            // Looks up the row's data in _rows by the key held at this position.
            TreeNode node       = _rows.node(_list.get(position));
			ViewHolder holder;
            // A recycled row releases the widget created for its previous position and drops its
            // children, so the new widget does not stack on the old one.
            if(convertView != null) {
                holder = (ViewHolder) convertView.getTag();
                if(holder.vid != -1){
                    ViewHelper.release(holder.vid);
                }
                holder.layout.removeAllViews();
            }else{
                // A new row is always as wide as the available width _awidth.
                convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
                holder = new ViewHolder();
                holder.layout = convertView.findViewById(R.id.layout);
                holder.layout._width 	= ConfigActivity._awidth;
            }

            TreeNode	cfg				= null;
            String name;
            // Rows with bind "1" always use the widget's own height. Pixel height is scaled by
            // width: with width 750, height 200 and _awidth 1080, _height = 200*1080/750 = 288,
            // with integer division truncating.
            if ( node.get("bind").equals("1") ) {
                name     = _vcfg.get("table.sections.widget");
                cfg 		    = UtilsApp.gsAppCfg().node(name);
                holder.layout._height = cfg.getInt("height") * ConfigActivity._awidth / cfg.getInt("width");
                holder.layout._w = cfg.getInt("width");
                holder.layout._h = cfg.getInt("height");
            } else {
                name     = _vcfg.get("table.sections.widget");
                cfg 		    = UtilsApp.gsAppCfg().node(name);
                // Unbound rows may carry their own "height", which then replaces the widget config
                // height in the same scaling.
                if ( node.getInt("height") > 0 ) {
                    holder.layout._height = node.getInt("height") * ConfigActivity._awidth / cfg.getInt("width");
                    holder.layout._w = cfg.getInt("width");
                    holder.layout._h = node.getInt("height");
                } else {
                    holder.layout._height = cfg.getInt("height") * ConfigActivity._awidth / cfg.getInt("width");
                    holder.layout._w = cfg.getInt("width");
                    holder.layout._h = cfg.getInt("height");
                }
            }
            if ( name.isEmpty() ) return null;
            // The rect is in the widget's design units (_w, _h), not pixels; MyRelativeLayout
            // keeps both sizes.
            rect.set(0, 0, (int)holder.layout._w, (int)holder.layout._h);
            holder.vid                  = ViewHelper.create(cfg, holder.layout, rect);
            // Tagged after create, so the stored holder carries the current vid that the next
            // recycle must release.
            convertView.setTag(holder);
            String bg               = cfg.get("background.image");
            // "transparent" selects the transparent drawable. A value starting with '@' is
            // resolved through ResUtil and applied only if the id is positive. Anything else is
            // loaded as an asset file.
            if ( bg.equalsIgnoreCase("transparent") ) {
                holder.layout.setBackgroundResource(R.drawable.transparent);
            } else
            if ( !bg.isEmpty() ) {
                holder.layout.setBackgroundResource(0);
                if ( bg.charAt(0)=='@' ) {
                    int rid = ResUtil.getDraw(bg);
                    if ( rid > 0 ) {
                        holder.layout.setBackgroundResource(rid);
                    }
                } else {
                    holder.layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bg));
                }
            }
            try{
                RelativeLayout.LayoutParams lp	= new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                lp.leftMargin 						= 0;
                lp.topMargin 						= 0;
                lp.width 							= holder.layout._width;
                lp.height 							= holder.layout._height;
                holder.layout.setLayoutParams(lp);
            }catch ( Exception e){

            }
            // Each row widget gets its own trans path: key "m1" gives "modules.m1", the node that
            // setData copied into _rows.
            ViewHelper.setTrans(holder.vid, ltrans+"." + _list.get(position));
            ViewHelper.updateField(holder.vid, node);

			return convertView;
		}

    }

    /**
     * vid stays -1 until a widget has been created for the row, so recycling skips the release.
     */
    static class ViewHolder {
        public MyRelativeLayout layout;
        public int      vid                                     = -1;
    }

    /**
     * Registration here is undone in viewDidDisappear, so notifications reach the list only while
     * it is visible.
     */
    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        ControllerHelper.regNotify(this);
        if(_vcfg != null) {
            String v = _vcfg.get("tips");
            if ( !v.isEmpty() ) {
                ToastUtil.makeText(Lang.get(v), Gravity.CENTER);
            }
            // Publishes the configured module_id into the shared swap store under
            // "module.module_id".
            UtilsApp.gsSwap().set("module.module_id", _vcfg.get("module_id"));
            // _loaded becomes 1 only when a didAppear action is actually run.
            String action            = _vcfg.get("didAppear");
            if ( !action.isEmpty() ) {
                CmdHelper.ctrlAction(action, _vid, _trans);
                _loaded         = 1;
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        ControllerHelper.unregNotify(this);
    }

    /**
     * "body.rows" is read before the code check. A reply with no code is ignored.
     */
    @Override
    public void onNotify(TreeNode trans,TreeNode data)
    {
        TreeNode	body = data.node("body.rows");
        String c			= data.get("sys_head.code");
        if ( c.isEmpty() ) return;

        // The first empty txncode reply runs the bindalert action instead of filling the list.
        // Every later txncode reply, empty or not, goes to setData.
        if ( c.equals( _vcfg.get("txncode")) ) {
            if ( body.size() == 0 && _show == 0 ) {
                _show = 1;
                CmdHelper.ctrlAction("actions.module.bindalert", _vid, _trans);
            } else {
                setData(body);
            }
        } else if ( c.equals( _vcfg.get("addcode")) || c.equals( _vcfg.get("delcode")) || c.equals( _vcfg.get("updcode")) ) {
            setData(data.node("body.rows"));
        }
    }

    public interface onHisListCallback {
        void playHistory();
    }

    /**
     * Rows come only from onNotify, so this refresh hook does nothing.
     */
    @Override
    public void refreshData(int ref, TreeNode node) {
    }
}

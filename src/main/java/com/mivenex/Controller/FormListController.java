/*
 * Shows a list of records returned by the transaction named in the config. It inflates a title bar
 * and a ListView, sends the query when the page appears, and fills each row with widgets built
 * from an app-config template. Results arrive through the hQry delegate or through onNotify, and
 * both pass them to setData. setData copies body.rows into _rows and keeps their keys in _list in
 * enumeration order, so a list position maps to a key. Notification registration lasts from
 * viewDidAppear to viewDidDisappear.
 */
package com.mivenex.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("ValidFragment")
public class FormListController extends ConfigController {
	
	/**
	 * The last received rows, keyed by the entries of _list. The adapter and the click handler
	 * both index _list by position.
	 */
	protected TreeNode _rows = new TreeNode();
	protected RelativeLayout _root;
    int _mode;
    private ListView   mListView;
    private MyListAdapter _adapter;
    private	List<String> _list = new ArrayList<String>();
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
	private int mIndex;
	private View mBaseView;
	private long mQryDate;
    
	public FormListController(Context context) {
        super(context);
        _context = context;
    }
	
	@Override
    public String getName() {
        return getClass().getSimpleName();
    }
	
	Calendar dateAndTime = Calendar.getInstance();
	
	@Override
    public void viewDidLoad() {
		// initView reads _vcfg without a null check, so this page needs a view config by the time
		// it loads. _loaded is reset to 0 here and set to 1 once a query result arrives.
		findView();
        initView();
        initTitleView();
        
        setTouchBack(mListView, false);
        this._loaded = 0;
    }
	
	private void findView() {
		// Inflated with no parent and then added with explicit params of _bwidth by getAheight.
		mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_listview, null);
	    _titleView = mBaseView.findViewById(R.id.title_bar);
	    mListView = mBaseView.findViewById(R.id.list);
	    
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.width = ConfigActivity._bwidth;
        lp.height = ConfigActivity.getAheight();
        addView(mBaseView, lp);
        
        this._root = this; 
	}
	protected void initTitleView() {
    	// Back always pops the controller stack directly, with no config override.
    	_titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				ControllerHelper.popControler(false);
            }
        });
    }
    
    private void initView() {
		Rect bound = new Rect();
		int h = (int)getResources().getDimension(R.dimen.fragment_title_head);
		
		if (_context == null) return;

        // A configured title-bar height replaces the default only if it is larger. For example, a
        // 120 px default and 50 dp at density 3 give 150 px, which is used.
        if (_vcfg.has("titlebar.layout.height")) {
            int h1 = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
            if (h1 > h) h = h1;
        }
        
		String sb = _vcfg.get("background.image");
		if (!sb.isEmpty()) {
			mListView.setBackgroundResource(0);
			mListView.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, sb));
		}
		
		LinearLayout.LayoutParams lp = null;
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		if(ScreenUtil.showFullScreen()) {
			lp.leftMargin = 0;
			lp.topMargin = 0;
			lp.width = ConfigActivity._bwidth;
			lp.height = h + ConfigActivity._sttop;
		}else {
			lp.leftMargin = 0;
			lp.topMargin = 0;
			lp.width = ConfigActivity._bwidth;
			lp.height = h;
		}

        _titleView.setLayoutParams(lp);
        
        bound.left = 0;
        bound.top = 0;
        bound.right = ConfigActivity._bwidth;
        bound.bottom = h;
        _titleView.initView(bound);
        
        _titleView.setConfig(this, _vcfg);
		
        _adapter = new MyListAdapter(_context);
    	mListView.setAdapter(_adapter);
    	
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClickHis(position);
			}
		});
    }
	
	/**
	 * The row key comes from _list at the clicked position. A row whose zxcl is "1" is copied into
	 * the cleared swap node before actions.wz.wzdj runs; any other row runs actions.wz.notsupport.
	 */
	protected void onItemClickHis(int position) {
		TreeNode node = _rows.node(_list.get(position));
		if (node.get("zxcl").equals("1")) {
			UtilsApp.gsSwap().clear();
			UtilsApp.gsSwap().copy(node);
			
			CmdHelper.ctrlAction("actions.wz.wzdj", -1, _trans);
		} else {
			CmdHelper.ctrlAction("actions.wz.notsupport", -1, _trans);
		}
	}
    
    public void setData(TreeNode root, TreeNode body) {
		// Both collections are cleared before copying, so rows missing from the new result
		// disappear. The "no violations" tip appears only when there are no rows and root has no
		// app.actions.
		_list.clear();
		_rows.clear();
		_rows.copy(body);
		for(String key : _rows.enumerator(-1)) {
			_list.add(key);
		}
		
		_adapter.notifyDataSetChanged();
		
		if(_list.isEmpty() && root.get("app.actions").isEmpty()) {
			UtilsTips.showTips("真棒,您的爱车没有违章哦!", "");
		}
	}
    
	public void getRptInfo() {
    	// Sends only when _cfg (not _vcfg) names a txncode. It shows the waiting dialog and takes
    	// a slot bound to hQry, which finishExecute frees and which finishExecute or
    	// exceptionExecute closes.
    	if (!_cfg.get("txncode").isEmpty()) {
			UtilsDialog.showWaiting();
			
	    	TreeNode para = new TreeNode();
	        para.set("uid", UtilsField.uid());
	        para.set("tid", UtilsField.tid());
	        para.set("suffix", "");
	        para.set("page_size", "200");
	
	        _slot = CmdHelper.getSlot(hQry, true);
	    	Command.send(_cfg.get("txncode"), para, para, 0, _slot);
    	}
	}
	
	@Override
	public void viewDidAppear() {
		// Registration happens on every appearance, even without a config. Queries are throttled
		// to one per 3000 ms and sent only when didAppear is set.
		ControllerHelper.regNotify(this);
        
        if (_vcfg == null) 
        	return;
        if (System.currentTimeMillis() - queryTime > 3000) {
			queryTime = System.currentTimeMillis();
			if (!_vcfg.get("didAppear").isEmpty())
				getRptInfo();
        }
	}
	
	public long queryTime = 0;
	@Override
    public void viewDidDisappear() {
    	ControllerHelper.unregNotify(this);
	}
	
	@Override
	public void onNotify(TreeNode trans, TreeNode root) {	
		if (_vcfg == null) return;
		 
		root.node("body");
		String txncode = _vcfg.get("txncode");
		// Only notifications whose sys_head.code equals this page's txncode update the list.
		if (root.get("sys_head.code").equals(txncode)) {
			setData(root, root.node("body.rows"));
		}
	}
	
	IAction.Delegate hQry = new IAction.Delegate() {
		@Override
		public void beginExecute(int id, TreeNode node) {
		}

		@Override
		public void finishExecute(int id, TreeNode root) {
			// The result is handled on completion: _list is cleared and _loaded set either way.
			// Return code "000000" loads the rows. Any other code empties the visible list and
			// shows the code followed by the message.
			UtilsDialog.hideWaiting();
			
			CmdHelper.delSlot(_slot);
			
			_list.clear();
			_loaded = 1;
			
			if (root.get("sys_head.ret_code").equals("000000")) {
				setData(root, root.node("body.rows"));
			} else {
				_adapter.notifyDataSetChanged();
				UtilsTips.showTips(root.get("sys_head.ret_code") + root.get("sys_head.ret_msg"), "");
			}
		}

		@Override
		public void exceptionExecute(int id, TreeNode root) {
			UtilsDialog.hideWaiting();
		}

		@Override
		public void endExecute(int id, TreeNode root) {
		}
	};
    
    private Handler handler = new Handler();
    
    Handler mDel = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            UtilsDialog.showWaiting();
        }

    };
    
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;  
        
        public MyListAdapter(Context context){ 
            this.mInflater = LayoutInflater.from(context);
        }  
          
        /**
         * The row count follows _list, so clearing _list alone empties the view even while _rows
         * still holds data.
         */
        @Override  
        public int getCount() {  
            if (_list == null)
            	return 0;
            else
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
        public View getView(int pos, View view, ViewGroup parent) { 
        	ViewHolder holder;  

            Rect bound = new Rect();
            
            // A new row builds widgets from the app-config node named by table.sections.widget.
            // Its pixel height is scaled to the screen width: width 360, height 120 and _awidth
            // 1080 give 360. With no widget name, vid stays -1. The background follows the same
            // three cases as FormController, read from _cfg.
            if (view == null) {
            	String widget = _vcfg.get("table.sections.widget");
				TreeNode appCfg = UtilsApp.gsAppCfg().node(widget);
            	
            	holder = new ViewHolder();
            	View v = mInflater.inflate(R.layout.fragment_table_panel, null);
            	holder.layout = v.findViewById(R.id.layout);
            	if (!widget.isEmpty()) {
		            holder.layout._width = ConfigActivity._awidth;
		            holder.layout._height = appCfg.getInt("height") * ConfigActivity._awidth / appCfg.getInt("width");
		            holder.layout._w = appCfg.getInt("width");
		            holder.layout._h = appCfg.getInt("height");
		            holder.vid = ViewHelper.create(appCfg, holder.layout, bound);
            	}
            	v.setTag(holder);
            	
            	String sb = _cfg.get("background.image");
    			if (sb.equalsIgnoreCase("transparent")) 
    				holder.layout.setBackgroundResource(R.drawable.transparent);
    			else if (!sb.isEmpty()) {
					holder.layout.setBackgroundResource(0);
					if(sb.charAt(0) == '@') {
						int rId = ResUtil.getDraw(sb);
						if(rId > 0) {
							holder.layout.setBackgroundResource(rId);
						}
					} else {	
						holder.layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, sb));
					}
				}
            	
            	view = v;
            }  
            else {  
                // Recycled rows reuse the widgets already built for their holder.
                holder = (ViewHolder)view.getTag();  
            }
            
            // Every call rebinds the row's widgets to the row data keyed by _list at pos.
            ViewHelper.updateField(holder.vid, _rows.node(_list.get(pos)));
            
            return view;
        }
    } 

	/**
	 * Ties a recycled row view to its layout and to the ViewHelper id of its widgets.
	 */
	static class ViewHolder {
		public MyRelativeLayout layout;
    	public int vid = -1;
	}

	@Override
    public void refreshData(int id, TreeNode root) {
    }
}

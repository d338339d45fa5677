/*
 * Shows a page listing recorded trips within a chosen date range and lets the user open one for
 * playback. viewDidLoad must run findView before initView, because initView reads the views and
 * _titleView that findView fills and reads its mode from _vcfg. Two date labels open a
 * TimePickerView that edits bgdt and eddt, both in epoch seconds, while keeping bgdt before eddt.
 * getRptInfo sends that range as a query, and hQry.finishExecute fills _rows and the ordered key
 * list _list that MyListAdapter renders. A tap puts the chosen row into gsSwap "map.history" and
 * starts playback through mCall or playHistory.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("ValidFragment")
public class HistoryListController extends ConfigController
{
	/**
	 * Actions passed to getRptInfo.
	 */
	static final int MODE_UNKNOWN	= 0;
	static final int MODE_QUERY		= 1;
	static final int MODE_PREV		= 2;
	static final int MODE_NEXT		= 3;

	/**
	 * Picker modes are held in _mode, while MODE_BEGIN and MODE_END, held in dtmode, say which
	 * date the picker edits. These groups share values with the action group above (MODE_DATETIME,
	 * MODE_QUERY and MODE_BEGIN are all 1), so compare each field only with constants from its own
	 * group.
	 */
	static final int MODE_DATETIME	= 1;
	static final int MODE_DAY		= 10;
	static final int MODE_MON		= 11;
	static final int MODE_SEASON	= 12;
	static final int MODE_YEAR		= 13;
	static final int MODE_BEGIN		= 1;
	static final int MODE_END		= 2;

	/**
	 * One unit in seconds: 86400 for a day. initView scales it per mode,
	 * e.g. month 31 days = 2678400 and year 365 days = 31536000.
	 */
	private int mUnitSecs = 60*60*24;
	private int mDayRange = 60*60*24*90;
	private int mOffset = 0;
	protected TreeNode _rows = new TreeNode();
	private MyListAdapter _adapter;
	/**
	 * Holds the keys of _rows in result order, so list position n shows the row
	 * _rows.node(_list.get(n)).
	 */
	private List<String> _list = new ArrayList<String> ();
	private int mIndex;
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Range begin and end in epoch seconds: initView sets both to local midnights, the picker
	 * edits them and getRptInfo sends them.
	 */
	private long bgdt;
	private long eddt;
	
    Calendar dateAndTime = Calendar.getInstance();
    String _dfmt = "Y-m-d";
    TimePickerView _pvTime;
    int _mode;
    private int dtmode;
    /**
     * Copied from mUnitSecs when the field is initialised, so it stays 86400 when initView later
     * scales mUnitSecs.
     */
    int _unit = mUnitSecs;

	private View mBaseView;
	protected RelativeLayout _root;
	
	private ListView mListView;
	private TextView mBegDate;
	private TextView mEndDate;
	private TextView mQuery;
	private RelativeLayout mCur;
	private RelativeLayout mPrev;
	private RelativeLayout mNext;

	public onHisListCallback mCall = null;

	private Handler handler = new Handler();

	/**
	 * Shows the waiting dialog on the main thread for any message posted to this handler, whatever
	 * thread posts it.
	 */
	Handler mDel = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			UtilsDialog.showWaiting();
		}
	};

	/**
	 * Hides the whole page view without popping the controller.
	 */
	public View.OnClickListener onBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mBaseView.setVisibility(View.GONE);
		}
	};

	View.OnClickListener onList = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	public HistoryListController(Context context) {
		super(context);
		_context = context;
	}

	public String getName()
	{
		return this.getClass().getSimpleName();
	}
	
	public void viewDidLoad()
	{
		findView();
		initView();
		initTitleView();
	}
	
	private void findView()
	{
		// The page is inflated without a parent and added to this controller, sized to the app
		// width and getAheight().
		mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_report_list, null);
		_titleView = mBaseView.findViewById(R.id.title_bar);
		mListView = mBaseView.findViewById(R.id.list);
		mBegDate = mBaseView.findViewById(R.id.pre_date);
		mEndDate = mBaseView.findViewById(R.id.lab_date);
		mQuery = mBaseView.findViewById(R.id.query);
		mCur = mBaseView.findViewById(R.id.date);
		mPrev = mBaseView.findViewById(R.id.prev);
		mNext = mBaseView.findViewById(R.id.next);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.width = ConfigActivity._bwidth;
        layoutParams.height = ConfigActivity.getAheight();
        addView(mBaseView, layoutParams);
        
        this._root = this;
	}
	
	protected void initTitleView()
	{
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {
			public void onClick(View v) {
				ControllerHelper.popControler(true);
			}});
	}
	
	private void initView() 
	{
        Rect rc = new Rect();
        int hh = (int) this.getResources().getDimension(R.dimen.fragment_title_head);

	    // Without a context nothing below runs, so the adapter, listeners and dates stay unset.
	    if (_context == null)
        {
        		return;
        }
        
        String mode =  _vcfg.get("mode");

        TimePickerView.Builder builder =  new TimePickerView.Builder(getContext(), new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {
				dateAndTime.setTime(date);
 		    	
		    	// Each branch keeps bgdt below eddt by moving the other end one unit away. For
		    	// example, in day mode with eddt at midnight T, picking T as the begin sets eddt
		    	// to T+86400, the next day.
		    	if (dtmode==MODE_BEGIN) {
	 		    	bgdt = date.getTime()/1000;
		    		String dt = mFormat.format(date.getTime());
	 		    	mBegDate.setText(Lang.get("lang.common.from")+" "+dt);
	 		    	if (bgdt>=eddt) {
	 		    		eddt = bgdt+mUnitSecs;
		    			dt = mFormat.format(eddt*1000);
		 		    	mEndDate.setText(Lang.get("lang.common.to")+" "+dt);
	 		    	}
		    	}
		    	else {
	 		    	eddt = date.getTime()/1000;
		    		String dt = mFormat.format(date.getTime());
	 		    	mEndDate.setText(Lang.get("lang.common.to")+" "+dt);
	 		    	if (bgdt>=eddt) {
	 		    		bgdt = eddt-mUnitSecs;
		    			dt = mFormat.format(bgdt*1000);
		 		    	mBegDate.setText(Lang.get("lang.common.from")+" "+dt);
	 		    	}
 		    	}
			}

			@Override
			public void onCancel() {}});
	    
        // The mode string picks which picker columns show, in the order year, month, day, hour,
        // minute, second; an unrecognised mode falls back to the day columns with MODE_UNKNOWN.
        if (mode.equals("datetime")) {
        	builder.setType(new boolean[]{true, true, true, true, true, true});
        	_mode =  MODE_DATETIME;
        }
        else if (mode.equals("day")) {
        	builder.setType(new boolean[]{true, true, true, false, false, false});
        	_mode =  MODE_DAY;
        }
        else if (mode.equals("month")) {
        	builder.setType(new boolean[]{true, true, false, false, false, false});
        	_mode =  MODE_MON;
        	// Month, season and year show coarser labels, and the unit grows to 31, 93 or 365
        	// days, so the default range and the query padding span a whole period.
        	mFormat = new SimpleDateFormat("yyyy-MM");
        	_dfmt = "Y-m";
        	mUnitSecs = mUnitSecs*31;
        }
        else if (mode.equals("season")) {
        	builder.setType(new boolean[]{true, true, false, false, false, false});
        	_mode =  MODE_SEASON;
        	mFormat = new SimpleDateFormat("yyyy-MM");
        	_dfmt = "Y-m";
        	mUnitSecs = mUnitSecs*93;
        }
        else if (mode.equals("year")) {
        	builder.setType(new boolean[]{true, false, false, false, false, false});
        	_mode =  MODE_YEAR;
        	mFormat = new SimpleDateFormat("yyyy");
        	_dfmt = "Y";
        	mUnitSecs = mUnitSecs*365;
        }
        else {
        	builder.setType(new boolean[]{true, true, true, false, false, false});
        	_mode =  MODE_UNKNOWN;
        }
        _pvTime = builder.build();

		// The configured title height, converted from dp to px, is used only when it is taller
		// than the dimension resource.
		if (_vcfg.has("titlebar.layout.height")) {
    		int hcfg = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
    		if (hcfg>hh) {
    			hh = hcfg;
    		}
    	}
		// A page background in _vcfg wins; otherwise the app-wide widget.root.form background
		// applies, and an empty image name leaves the list unchanged in both cases.
		if (_vcfg.has("background"))
	    {
	    	String bgimage = _vcfg.get("background.image");
	    	if (!bgimage.isEmpty())
	    	{
	    		mListView.setBackgroundResource(0);
	    		mListView.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bgimage));
	    	}
	    }
		else if (UtilsApp.gsAppCfg().has("widget.root.form")) {
			TreeNode root = UtilsApp.gsAppCfg().node("widget.root.form");
			String bgimage = root.get("background.image");
			if (!bgimage.isEmpty()) {
				mListView.setBackgroundResource(0);
				mListView.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bgimage));
	    	}
		}
		
		LinearLayout.LayoutParams ttParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// In full-screen mode the title bar grows by ConfigActivity._sttop so its content sits
		// below that offset.
		if (ScreenUtil.showFullScreen()) {
			ttParams.leftMargin = 0;
			ttParams.topMargin = 0;
			ttParams.width = ConfigActivity._bwidth;
			ttParams.height = ConfigActivity._sttop+hh;
		}
		else {
			ttParams.leftMargin = 0;
			ttParams.topMargin = 0;
			ttParams.width = ConfigActivity._bwidth;
			ttParams.height = hh;
		}
		_titleView.setLayoutParams(ttParams);
		rc.left = 0;
		rc.top = 0;
		rc.right = ConfigActivity._bwidth;
		rc.bottom = hh;
		_titleView.initView(rc);
		_titleView.setConfig(this, _vcfg);
		
		_adapter = new MyListAdapter(_context);
		mListView.setAdapter(_adapter);
        
        mOffset = TimeZone.getDefault().getRawOffset();
        
        // Today's local midnight becomes eddt and bgdt is one unit earlier, so day mode starts
        // with yesterday to today and month mode starts 31 days back.
        Date now = new Date();
        now.setHours(0);
        now.setMinutes(0);
        now.setSeconds(0);
        eddt = now.getTime()/1000;
        String dt = mFormat.format(now);
        mEndDate.setText(Lang.get("lang.common.to")+" "+dt);
        bgdt = eddt-mUnitSecs;
        now.setTime(bgdt*1000);
        dt = mFormat.format(now);
        mBegDate.setText(Lang.get("lang.common.from")+" "+dt);
        
        // set listener
        mCur.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dtmode = MODE_END;
				// The picker opens at the current end date, and onTimeSelect later applies the
				// choice to eddt because dtmode is MODE_END.
				dateAndTime.setTimeInMillis(eddt*1000);
			    _pvTime.setDate(dateAndTime);
                _pvTime.show();
			}});
        mPrev.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dtmode = MODE_BEGIN;
				dateAndTime.setTimeInMillis(bgdt*1000);
			    _pvTime.setDate(dateAndTime);
                _pvTime.show();
			}});
        mNext.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				getRptInfo(MODE_QUERY);
			}});

	    mListView.setOnItemClickListener(new OnItemClickListener() 
	    {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				onItemClickHis(position);
			}
	    });
        mListView.setOnItemLongClickListener(new OnItemLongClickListener()
        {
    		@Override
    		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    		{
    			// consume the long click only when the config enables it
    			return !_vcfg.get("longClick").isEmpty();
    		}
        });
	}
	
	public void goToPrevPage() {
		getRptInfo(MODE_PREV);
	}
	
	public void goToNextPage() {
		getRptInfo(MODE_NEXT);
	}
	
	/**
	 * Every mode, including datetime and unknown, sends the end pushed one unit later while the
	 * begin is unchanged. For example, in day mode with eddt at midnight T, the request carries
	 * T+86400, so the whole end day falls in the range.
	 */
	public void getRptInfo(int action)
	{
		long ibgdt = bgdt;
		long ieddt = eddt+mUnitSecs;
        switch (_mode) {
        case MODE_DAY:
        	ieddt = eddt+mUnitSecs;
        	ibgdt = bgdt+0;
        	break;
        case MODE_MON:
        	ieddt = eddt+mUnitSecs;
        	ibgdt = bgdt+0;
        	break;
        case MODE_SEASON:
        	ieddt = eddt+mUnitSecs;
        	ibgdt = bgdt+0;
        	break;
        case MODE_YEAR:
        	ieddt = eddt+mUnitSecs;
        	ibgdt = bgdt+0;
        	break;
        }
        
		// clean rows
		if (_rows!=null)
	    {
			// Old rows are emptied and the list redrawn before sending, so when no query is sent
			// or it fails the list shows empty.
			_rows.clear();
	    }
	    _list.clear();
		_adapter.notifyDataSetChanged();
		
		// query
		if (!_cfg.get("txncode").isEmpty())
		{
			// The waiting dialog stays up until hQry's finishExecute or exceptionExecute hides it.
			UtilsDialog.showWaiting();
	        TreeNode req = new TreeNode();
	        req.set("tid", UtilsField.tid());
	        req.set("lname", UtilsField.lname());
	        req.set("uid", UtilsField.uid());
	        req.set("mode", "10");
	        req.set("suffix", "");
	        req.set("pos", "0");
	        req.set("bgdt", ""+ibgdt);
	        req.set("eddt", ""+ieddt);
	        req.set("page_size", "50");
	        
	        // The slot ties hQry to this request and is released in finishExecute.
	        _slot = CmdHelper.getSlot(hQry, true);
	        Command.send(_cfg.get("txncode"), req, req, 0, _slot);
		}
	}
	
	IAction.Delegate hQry = new IAction.Delegate()
	{
		public void beginExecute(int cid, TreeNode result) 
		{
		}
	
		public void finishExecute(int cid, TreeNode result)
		{
	        UtilsDialog.hideWaiting();
	        CmdHelper.delSlot(_slot);

	        // clean rows
		    _list.clear();

			// Only cid 0 replaces _rows with body.rows, and any other code leaves the list empty.
			// Keys are added in enumerator order, which sets the order of rows on screen.
			if (cid==0)
			{
				_rows = result.node("body.rows");
	
				for (String key:_rows.enumerator(-1))
				{
					_list.add(key);
				}
			}
	
			_adapter.notifyDataSetChanged();
		}
		
		public void endExecute(int code, TreeNode result)
		{
		}
		
		public void exceptionExecute(int code, TreeNode result)
		{
	        UtilsDialog.hideWaiting();
		}
	};
	
	/**
	 * The chosen trip is kept in gsSwap "map.history"; the host page (mCall) plays it back, else
	 * playHistory does.
	 */
	protected void onItemClickHis(int position)
	{
		// The position indexes _list, so it refers to the list as it was last drawn.
		mIndex = position;
		UtilsApp.gsSwap().node("map.history").replace(_rows.node(_list.get(position)));
		if (mCall != null)
			mCall.playHistory();
		else
			playHistory();
	}
	
	/** Opens the track page, which plays the chosen trip back. */
	protected void playHistory() {
		SendAction.trackController(UtilsApp.gsSwap().node("map.history"));
	}
	
	/**
	 * Renders one trip per key in _list. getItem and getItemId carry no data, so clicks work by
	 * position only.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			if (_list == null)
				return 0;
			else
				return _list.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListHolder holder;
			// A new item view is inflated only when none is recycled. partLable is set here once
			// because its text is the same for every row.
			if (convertView == null) {
				holder = new ListHolder();
				
				convertView = mInflater.inflate(R.layout.fragment_map_history_list_item, null);
				holder.startTime = convertView.findViewById(R.id.startTime);
				holder.startAddr = convertView.findViewById(R.id.startAddr);
				
				holder.endTime = convertView.findViewById(R.id.endTime);
				holder.endAddr = convertView.findViewById(R.id.endAddr);	
				
				holder.Mileage = convertView.findViewById(R.id.Mileage);				
				holder.TopSpeed = convertView.findViewById(R.id.TopSpeed);
				holder.partLable = convertView.findViewById(R.id.partLable);
				holder.partLable.setText(Lang.get("lang.map.history.part"));

				convertView.setTag(holder);
			} else {
				holder = (ListHolder) convertView.getTag();
			}
			
			// Positions outside _list leave a recycled view showing its previous row.
			if (position<_list.size() && position>=0) {
				TreeNode row = _rows.node(_list.get(position));
				holder.startTime.setText(DateTime.fomatGmtDate(row.getLong("bgsdt"), "yyyy-MM-dd HH:mm:ss")); 
				if (row.has("bgaddr")) {
					holder.startAddr.setText(row.get("bgaddr")); 
				}
				else {
					// Without a stored begin address, the begin coordinates are shown as
					// "lat,lng".
					holder.startAddr.setText(""+row.getDouble("bglat")+","+row.getDouble("bglng"));
				}
				
				// An edsdt of zero or less means no end is recorded, so both end fields are
				// cleared; otherwise a recycled view would keep a stale end.
				if (row.getLong("edsdt")>0) {
					holder.endTime.setText(DateTime.fomatGmtDate(row.getLong("edsdt"), "yyyy-MM-dd HH:mm:ss")); 
					if (row.has("edaddr")) {
						holder.endAddr.setText(row.get("edaddr")); 
					}
					else {
						holder.endAddr.setText(""+row.getDouble("edlat")+","+row.getDouble("edlng"));
					}
				}
				else {
					holder.endAddr.setText("");
					holder.endTime.setText("");
				}
				
				// trip is divided by 1000 for kilometres, so 12345 shows as 12.345, while top is
				// shown as stored.
				String trip = Lang.get("lang.map.history.trip_prefix")+row.getDouble("trip")/1000+Lang.get("lang.unit.km");
				String spdmax = Lang.get("lang.map.history.spdmax_prefix")+row.getDouble("top")+Lang.get("lang.unit.hkm");
				
				holder.Mileage.setText(trip); 
				holder.TopSpeed.setText(spdmax); 
			    holder.row = row;
			}
			return convertView;
		}

	}

	/**
	 * Caches an item's views in its tag; row is the TreeNode last bound to it.
	 */
	public final class ListHolder {
		public TreeNode  row;
		public TextView startTime;
		public TextView startAddr;
		public TextView endTime;
		public TextView endAddr;
		public TextView Mileage;
		public TextView TopSpeed;
		public TextView partLable;
	}
	
	/**
	 * Lets a host page take over playback of the chosen trip instead of opening the track page.
	 */
	public interface onHisListCallback {
		public void playHistory();
    }
	
	/**
	 * Registers with UtilsField while visible, paired with unregUpdate in viewDidDisappear. When
	 * the config sets didAppear, it also queries at once.
	 */
	public void viewDidAppear() 
	{
		UtilsField.regUpdate(this);
		if (_vcfg!=null && !_vcfg.get("didAppear").isEmpty())
			getRptInfo(MODE_QUERY);
	}
	
	public void viewDidDisappear() 
	{
		UtilsField.unregUpdate(this);
	}
	
	public void refreshData(int time, TreeNode node)
	{
	}
}

/*
 * Runs a geofence editing page: a map, a config-built control panel over it, a title bar, and a
 * list of saved fences laid over the panel. The fence being edited lives in the shared swap store
 * under "geo.*" keys. List taps, the title bar's right button, the slider and the radius dialog
 * all write those keys, and the submit button folds them into geo.path and geo.type before running
 * the config's add or save action. Replies arrive through onNotify, which reloads _rows and _list
 * and refreshes the adapter on the UI thread. viewDidLoad must run first, because it builds the
 * views and the map that every handler and lifecycle call uses.
 */
package com.mivenex.Controller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the page's views, the row data and the map. It is both the page's root layout and its
 * listener target.
 */
public class GeoFenceController extends ConfigController{
    private MyListAdapter _adapter;
    private ListView _listview;
    protected MyRelativeLayout _maplayout;
    protected MyRelativeLayout _mapctrl;
    View _phone;
    View _car;
    View _commit;
    TextView _vdis;
    SeekBar _slider;
    /**
     * Rows keyed by id; _list keeps the keys in display order, so a list position maps to a row
     * through _list.get(position).
     */
    protected TreeNode _rows = new TreeNode();
    private List<String> _list = new ArrayList<>();
    private RelativeLayout _root;
    public IMap _mapview;

    /**
     * List-view config; viewDidAppear reads its "action" to request the fence list.
     */
    TreeNode _lcfg;
    private View mBaseView;
    @Override
    public String getName() { return this.getClass().getSimpleName();}
    public GeoFenceController(Context context){
        super(context);
        _context = context;
    }
    public void viewDidLoad(){
        // _vcfg describes the editing panel and _lcfg describes the list; both are read from the
        // app config tree.
        _vcfg = UtilsApp.gsAppCfg().node("widget.map.geofence_set");
        _lcfg = UtilsApp.gsAppCfg().node("widget.map.geofence_list");
        _trans = "geofences";
        // _trans names the data node the panel's widgets are bound to, and _rows starts as that
        // node.
        _rows = UtilsApp.gsTrans().node(_trans);

        // Order matters: findView creates the views, initView lays them out and builds the panel
        // that sets _vid, and initTitleView wires the title buttons. The map lookup below needs
        // _vid, so it comes last.
        findView();
        initView();
        initTitleView();

        // The page's own map widget ("mapview") when its config gives one, else the activity's map.
        IViewCreator mv = ViewHelper.getCreator(_vid, "mapview");
        _mapview = MapUtils.getMapView(_activity._maptype, mv != null ? mv.getView() : _activity.getMapView());
        _mapview.setMode(5);
    }

    private void findView(){
        _root = this;
        Rect r = new Rect();

        _titleView = new TitleBarView(getContext());
        _listview = new ListView(getContext());
        _maplayout = new MyRelativeLayout(getContext());
        _mapctrl = new MyRelativeLayout(getContext());
        // The page takes the activity's full body width and the height from
        // ConfigActivity.getAheight(), anchored at the top left.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin=0;
        lp.topMargin=0;
        lp.width = ConfigActivity._bwidth;
        lp.height = ConfigActivity.getAheight();
        setLayoutParams(lp);

        // Add order sets stacking: the map is at the bottom, then the control panel, the title
        // bar, and the list on top.
        this.addView(_maplayout);
        this.addView(_mapctrl);
        this.addView(_titleView);
        this.addView(_listview);
    }
    private void initView(){
        Rect r = new Rect();
        int titleHeight = (int)getResources().getDimension(R.dimen.fragment_title_head);
        // Without a context, layout and widget creation are skipped entirely.
        if(null==_context){return;}

        // The title height is the larger of the dimension resource and the configured dip height
        // converted to pixels.
        if(_vcfg.has("titlebar.layout.height")) {
            int th = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
            titleHeight = th > titleHeight ? th : titleHeight;
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // In full-screen mode the title bar grows by ConfigActivity._sttop, so the title's content
        // still gets titleHeight pixels below that offset.
        if (ScreenUtil.showFullScreen()) {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._bwidth;
            lp.height = ConfigActivity._sttop + titleHeight;
        } else {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = ConfigActivity._bwidth;
            lp.height = titleHeight;
        }
        _titleView.setLayoutParams(lp);
        r.left = 0;
        r.top = 0;
        r.right = ConfigActivity._bwidth;
        r.bottom = titleHeight;
        _titleView.initView(r);
        _titleView.setConfig(this,_vcfg);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The list fills the rest of the load height under the title; in full-screen mode the
        // offset is subtracted as well.
        if (ScreenUtil.showFullScreen()) {
            lp.leftMargin = 0;
            lp.topMargin = ConfigActivity._sttop+titleHeight;
            lp.width = ConfigActivity._awidth;
            lp.height = _activity._loadheight - titleHeight - ConfigActivity._sttop;
        } else {
            lp.leftMargin = 0;
            lp.topMargin = titleHeight;
            lp.width = ConfigActivity._awidth;
            lp.height = _activity._loadheight - titleHeight;
        }
        _listview.setLayoutParams(lp);
        // The panel shares the list's LayoutParams, so both cover the same region and the list
        // hides the panel while visible.
        _mapctrl.setLayoutParams(lp);

        _adapter = new MyListAdapter(_context);
        _listview.setAdapter(_adapter);
        _listview.setDividerHeight(0);
        _listview.setBackgroundColor(getResources().getColor(R.color.white));
        _listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap copies the chosen fence into the swap keys, with geo.add "0" so that
                // submit runs the config's "save" action rather than "add".
                TreeNode t = _rows.node(_list.get(position));
                UtilsApp.gsSwap().set("geo.circle.radius",t.get("radius"));
                UtilsApp.gsSwap().set("geo.add","0");
                UtilsApp.gsSwap().set("geo.circle.lat",t.get("lat"));
                UtilsApp.gsSwap().set("geo.circle.lng",t.get("lng"));
                UtilsApp.gsSwap().set("geo.geoname",t.get("gis_name"));
                UtilsApp.gsSwap().set("geo.gis_id",t.get("gis_uuid"));
                UtilsApp.gsSwap().set("geo.circle.reset", "1");
                String type = t.get("gis_type");
                // A two-character type is split into two keys, for example "12" gives geo.301503
                // "1" and geo.301502 "2". onSaveGeo joins them back in that order. Any other
                // length resets both keys to "1".
                if (type.length() == 2) {
                    UtilsApp.gsSwap().set("geo.301503",type.substring(0, 1));
                    UtilsApp.gsSwap().set("geo.301502",type.substring(1));
                }else{
                    UtilsApp.gsSwap().set("geo.301502","1");
                    UtilsApp.gsSwap().set("geo.301503","1");
                }

                // Each slider step is 100 units of radius, so a radius of 2500 puts the slider at
                // 25; integer division drops any remainder, so 2550 also gives 25.
                if (_slider != null) _slider.setProgress(t.getInt("radius") / 100);
                _vdis.setText(UtilsApp.gsSwap().getFloat("geo.circle.radius") / 1000 + Lang.get("lang.unit.km"));
                ViewHelper.updateField(_vid,UtilsApp.gsSwap());
                // Hiding the list reveals the panel and map with the chosen fence loaded.
                _listview.setVisibility(View.GONE);
                _listview.setAnimation(ConfigActivity.getHideAnimation());
                _mapview.setMode(5);
                _mapview.onGeoFence(0);
                ViewHelper.updateField(_vid, t);
            }
        });
        // The panel gets its pixel size and the config's width and height before ViewHelper.create
        // fills it with widgets.
        _mapctrl._width = lp.width;
        _mapctrl._height = lp.height;
        _mapctrl._w = _vcfg.getInt("width");
        _mapctrl._h = _vcfg.getInt("height");
        r.set(0,0,lp.width,lp.height);
        // _vid identifies the widget set built here; every later getCreator, updateField and
        // action call uses it.
        _vid = ViewHelper.create(_vcfg,_mapctrl,r);
        ViewHelper.setTrans(_vid,_trans);

        // Each control is optional. When the config lacks a widget, its field stays null and no
        // listener is attached.
        IViewCreator vc = ViewHelper.getCreator(_vid,"onphone");
        if(vc!=null) {
            _phone = vc.getView();
            if (null != _phone) {
                _phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != _mapview) {
                            _mapview.onPhone(true);
                        }
                    }
                });
            }
        }
        vc = ViewHelper.getCreator(_vid,"oncar");
        if(vc!=null) {
            _car = vc.getView();
            if (null != _car) {
                _car.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != _mapview) {
                            _mapview.onCar();
                        }
                    }
                });
            }
        }
        vc = ViewHelper.getCreator(_vid,"submit");
        if(vc!=null) {
            _commit = vc.getView();
            if (null != _commit) {
                _commit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onSaveGeo runs first so that geo.path and geo.type are filled in before
                        // the add or save action reads the swap store.
                        onSaveGeo();
                        if (UtilsApp.gsSwap().get("geo.add").equals("1")) {
                            CmdHelper.viewAction(_vid,_vcfg.node("add"), null, _trans);
                        } else {
                            CmdHelper.viewAction(_vid,_vcfg.node("save"), null, _trans);
                        }
                    }
                });
            }
        }
        vc = ViewHelper.getCreator(_vid,"slider");
        if(vc!=null) {
            _slider = (SeekBar) vc.getView();
            // With 500 steps of 100 each, the slider covers radii up to 50000.
            _slider.setMax(500);
            _slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 50 stores "5000", which the meter shows as 5000/1000 = 5.0 followed
                    // by the km unit text.
                    UtilsApp.gsSwap().set("geo.circle.radius",""+progress*100);
                    UtilsApp.gsSwap().set("geo.circle.reset", "1");
                    _vdis.setText(UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000+Lang.get("lang.unit.km"));

                    _mapview.onGeoFence(1);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        vc = ViewHelper.getCreator(_vid,"meter");
        if(vc!=null) {
            _vdis = (TextView) vc.getView();
            _vdis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The meter text opens a dialog where the radius is typed in kilometres.
                    createInputDialog("lang.input.map.101321_radius");
                }
            });
        }
    }
    protected void initTitleView() {
        _titleView.setCommonTitle(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button first brings the list back if it is hidden; only when the list
                // is already showing does it pop this controller.
                if (_listview.getVisibility() == View.GONE) {
                    String left = UtilsApp.gsAppCfg().get("widget.map.config.geofence.titlebar.icon.add");
                    String left_sel = UtilsApp.gsAppCfg().get("widget.map.config.geofence.titlebar.icon.add_sel");
                    _listview.setVisibility(View.VISIBLE);
                    _listview.setAnimation(ConfigActivity.getShowAnimation());
                } else {
                    ControllerHelper.popControler(true);
                }
            }
        });
        String left = UtilsApp.gsAppCfg().get("widget.map.config.geofence.titlebar.icon.add");
        String left_sel = UtilsApp.gsAppCfg().get("widget.map.config.geofence.titlebar.icon.add_sel");
        _titleView.setRightImage(left, left_sel);
        _titleView.setBtnRightOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button starts a new fence with defaults: radius 5000, both type keys
                // "1", an empty name, a fresh UUID, coordinates "0,0", and geo.add "1" so submit
                // runs "add".
                UtilsApp.gsSwap().set("geo.circle.radius", "5000");
                UtilsApp.gsSwap().set("geo.301502", "1");
                UtilsApp.gsSwap().set("geo.301503", "1");
                UtilsApp.gsSwap().set("geo.add", "1");
                UtilsApp.gsSwap().set("geo.geoname", "");
                UtilsApp.gsSwap().set("geo.gis_id", UtilsUUID.getUUID());
                UtilsApp.gsSwap().set("geo.circle.lat", "0");
                UtilsApp.gsSwap().set("geo.circle.lng", "0");
                UtilsApp.gsSwap().set("geo.circle.reset","1");
                _vdis.setText(UtilsApp.gsSwap().getFloat("geo.circle.radius") / 1000 + Lang.get("lang.unit.km"));
                // Progress 50 matches the default radius of 5000, because 50 × 100 = 5000.
                if (_slider != null) _slider.setProgress(50);

                if (_listview.getVisibility() == View.VISIBLE) {
                    _listview.setVisibility(View.GONE);
                    _listview.setAnimation(ConfigActivity.getHideAnimation());
                }
                // The list is hidden and the panel shown, then the map is pointed at the car
                // before the fence is drawn.
                _mapctrl.setVisibility(View.VISIBLE);
                _mapview.setMode(5);
                ViewHelper.updateField(_vid,UtilsApp.gsSwap());
                _mapview.onCar();
                _mapview.onGeoFence(0);
            }
        });
    }

   /**
    * Holds the dialog last built by createInputDialog; dialogBack and the dialog's buttons act on
    * whatever this field holds.
    */
   Dialog inputDialog;
    DialogInterface.OnKeyListener dialogBack = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back dismisses the dialog, and returning true consumes it; other keys go on to the editor.
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            inputDialog.dismiss();
            return true;
        }
    };
    /**
     * Holds the editor of the latest dialog; the OK handler reads its text when clicked.
     */
    EditText edit;
    /**
     * Builds and shows a numeric input dialog. Its button, unit, title and label texts come from
     * language keys formed by appending suffixes such as ".ok" or ".title" to info.
     */
    public  Dialog createInputDialog(final String info) {
        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
        View v = inflater.inflate(R.layout.dialog_input, null);
        RelativeLayout layout = v.findViewById(R.id.dialog_view);
         Button btnOk = v.findViewById(R.id.ok);
        Button btnCancel = v.findViewById(R.id.cancel);
        final TextView vlb = v.findViewById(R.id.label);
        final TextView vunit = v.findViewById(R.id.unit);
        final TextView vtitle = v.findViewById(R.id.title);
        edit = v.findViewById(R.id.editText);
        // Number-class input limits the keyboard to digits, which the integer parse below expects.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        btnOk.setText(Lang.get(info + ".ok"));
        btnCancel.setText(Lang.get(info + ".cancel"));
        vunit.setText(Lang.get(info + ".unit"));
        vtitle.setText(Lang.get(info + ".title"));
        vlb.setText(Lang.get(info + ".label"));
        inputDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);// 创建自定义样式dialog

        // The dialog cannot be cancelled by touch or back, so back only reaches it through
        // dialogBack.
        inputDialog.setCancelable(false);
        inputDialog.setCanceledOnTouchOutside(false);

        inputDialog.setContentView(layout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));// 设置布局
        Window window = inputDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

       // The dialog spans the screen width, wraps its content height and is centred.
       lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes before the value is read. An empty entry leaves the radius
                // unchanged.
                inputDialog.dismiss();
                if(!edit.getText().toString().isEmpty()) {
                    String name = Lang.get(info+".field");
                    String value = edit.getText().toString();
                    if(!value.isEmpty()){
                        try {
                            // The entry is kilometres, so "3" stores "3000" and the meter shows
                            // 3.0 km. Text that does not parse as an int throws inside the try and
                            // leaves every value as it was.
                            int lv = Integer.parseInt(value);
                            UtilsApp.gsSwap().set("geo.circle.radius",""+lv * 1000);
                            UtilsApp.gsSwap().set("geo.circle.reset", "1");
                            _vdis.setText(UtilsApp.gsSwap().getFloat("geo.circle.radius")/1000+Lang.get("lang.unit.km"));
                            _mapview.onGeoFence(1);
                        }catch (Exception e){}
                    }
                }
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
            }
        });
        inputDialog.setOnKeyListener(dialogBack);
        // Showing is posted to the top activity's UI thread; the dialog is returned before it is
        // necessarily visible.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inputDialog.show();
            }
        });
        return inputDialog;
    }

    /**
     * Copies the panel's field values into the swap store, then derives the fence's path and type
     * from it.
     */
    public void onSaveGeo(){
        ViewHelper.setField(_vid,UtilsApp.gsSwap());
        // The path is "lat,lng,radius", for example "22.5,114.0,3000", which is the three-part
        // form that getView splits from gis_path.
        String p = UtilsApp.gsSwap().get("geo.circle.lat") + "," + UtilsApp.gsSwap().get("geo.circle.lng") + "," + UtilsApp.gsSwap().get("geo.circle.radius");
        UtilsApp.gsSwap().set("geo.path",p);
        // The type joins geo.301503 then geo.301502, for example "1" and "2" give "12", the
        // reverse of the split on list tap.
        UtilsApp.gsSwap().set("geo.type",UtilsApp.gsSwap().get("geo.301503")+UtilsApp.gsSwap().get("geo.301502"));
    }
    public void viewDidAppear() {
        // Registers for onNotify while visible; viewDidDisappear removes the registration.
        ControllerHelper.regNotify(this);
        _mapview.setMode(5);
        if(null!=_lcfg){
            // With the list hidden, the fence under edit is redrawn from the swap store. Otherwise
            // the list config's action, if it has one, is run to load the fence list.
            if (_listview.getVisibility() == View.GONE) {
                ViewHelper.updateField(_vid,UtilsApp.gsSwap());
                _mapview.onGeoFence(0);
            }else{
                String action = _lcfg.get("action");
                if(!action.isEmpty()) {
                    CmdHelper.ctrlAction(action,_vid,_trans);
                }
            }
        }
    }
    public void viewDidDisappear(){
        ControllerHelper.unregNotify(this);
    }

    /**
     * Each lifecycle call is passed on to the map only once viewDidLoad has created it.
     */
    public void onCreate(Bundle savedInstanceState) {
        if(_mapview!=null){_mapview.onCreate(savedInstanceState);}
    }
    public void onSaveInstanceState(Bundle outState) {
        if(_mapview!=null){_mapview.onSaveInstanceState(outState);}
    }
    public void onResume() {
        if(_mapview!=null){_mapview.onResume();}
    }
    public void onPause() {
        if(_mapview!=null){_mapview.onPause();}
    }
    public void onDestroy() {
        if(_mapview!=null){_mapview.onDestroy();}
    }

    /**
     * Per-row cache kept in the row view's tag; vid is the row's widget set and stays -1 until one
     * is created.
     */
    public final class ListHolder {
        public int vid = -1;
        public MyRelativeLayout layout;
        public RelativeLayout _root;
    }

    /**
     * Adapter over _list; each row's widgets are filled from the matching node in _rows.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (_list == null) {
                return 0;
            }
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
        public View getView(final int position, View cview, ViewGroup par) {
            final TreeNode t = _rows.node(_list.get(position));
            Rect r = new Rect();
            ListHolder holder = null;
            View convertView = null;
            TreeNode vcfg = null;
            if (cview == null) {
                // New rows are built from the widget config named at table.sections.widget; if
                // that path is empty no view is produced.
                String vpath = _vcfg.get("table.sections.widget");
                if (vpath.isEmpty()) {
                    return null;
                }
                vcfg = UtilsApp.gsAppCfg().node(vpath);
                holder = new ListHolder();
                convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
                holder.layout = convertView.findViewById(R.id.layout);
                holder.layout._width = ConfigActivity._awidth;
                // The row height keeps the config's aspect ratio at the body width. For example,
                // height 100, width 360 and a width of 1080 give 100 × 1080 / 360 = 300;
                // multiplying first keeps the integer division exact.
                holder.layout._height = vcfg.getInt("height") * ConfigActivity._awidth / vcfg.getInt("width");
                holder.layout._w = vcfg.getInt("width");
                holder.layout._h = vcfg.getInt("height");
                holder.vid = ViewHelper.create(vcfg, holder.layout, r);
                convertView.setTag(holder);
                // A background of "transparent" uses the transparent drawable. A value starting
                // with '@' is looked up as a resource and applied only when the id is positive.
                // Any other non-empty value is loaded as an assets image. An empty value keeps the
                // inflated background.
                String bcg = _cfg.get("background.image");
                if (bcg.equalsIgnoreCase("transparent")) {
                    holder.layout.setBackgroundResource(R.drawable.transparent);
                } else if (!bcg.isEmpty()) {
                    holder.layout.setBackgroundResource(0);
                    if (bcg.charAt(0) == '@') {
                        int rid = ResUtil.getDraw(bcg);
                        if (rid > 0) {
                            holder.layout.setBackgroundResource(rid);
                        }
                    } else {
                        holder.layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bcg));
                    }
                }
            } else {
                // A recycled view keeps its holder and widgets; only the bound data changes below.
                convertView = cview;
                holder = (ListHolder) cview.getTag();
                if (holder.vid == -1) {
                    ViewHelper.release(holder.vid);
                }
            }

            // Only a path with exactly three comma-separated parts fills lat, lng and radius;
            // other paths leave those values and the formatted radius and address untouched.
            String[] s = t.get("gis_path").split(",");
            if(s.length==3){
                t.set("lat",s[0]);
                t.set("lng",s[1]);
                t.set("radius",s[2]);
                // A radius of "3000" is shown as 3000/1000 = 3.0 with the km unit after the radius
                // label.
                t.set("fmtradius",Lang.get("lang.map.geofence.radius")+":"+(t.getFloat("radius")/1000)+Lang.get("lang.unit.km"));
                // The address line shows the stored address when present, otherwise the latitude
                // and longitude joined by a comma.
                if(!t.get("addr").isEmpty()){
                    t.set("fmtaddr",Lang.get("lang.map.geofence.addr")+":"+t.get("addr"));
                }else {
                    t.set("fmtaddr",Lang.get("lang.map.geofence.latlng")+":"+s[0]+new String(",")+s[1]);
                }
            }
            t.set("fmtname",Lang.get("lang.map.geofence.gen_name")+":"+t.get("gis_name"));

            // Binds the row's widgets to the data path "geofences.<key>" before filling them from
            // the node.
            ViewHelper.setTrans(holder.vid, _trans + "." +_list.get(position));
            ViewHelper.updateField(holder.vid, t);
            return convertView;
        }
    }
       @Override
    public void onNotify(TreeNode head, TreeNode root){
           // A notification without a body is ignored. The command code in the head selects which
           // branch runs.
           if (root == null) return;
           String cmd = head.get("code");
           if(cmd.equals("101324")||cmd.equals("101322")){
               // The rows are replaced by the reply's body.rows when it has any, otherwise left
               // empty, and the keys are re-listed in the order enumerator returns.
               _rows.clear();
               if(root.node("body.rows").size()>0) {
                   _rows.copy(root.node("body.rows"));
               }
                _list.clear();
               _list.addAll(_rows.enumerator(-1));
               // The adapter refresh is posted through the activity to its UI thread.
               _activity.runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       _adapter.notifyDataSetChanged();
                   }
               });
           }else if(cmd.equals("101321") ||
                   cmd.equals("101323")) {
               // For these codes the list is also brought back into view with the show animation,
               // over the panel, before it reloads.
               _listview.setVisibility(View.VISIBLE);
               _listview.setAnimation(ConfigActivity.getShowAnimation());
               _rows.clear();
               if(root.node("body.rows").size()>0) {
                   _rows.copy(root.node("body.rows"));
               }
               _list.clear();
               _list.addAll(_rows.enumerator(-1));
               _activity.runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       _adapter.notifyDataSetChanged();
                   }
               });
           }
       }
    /**
     * Replaces the rows with the given data through UtilsField.copyDevs, then fills defaults on
     * each row so that every one has the keys read later.
     */
    public void setData(TreeNode data){
        _list.clear();
        _rows.clear();
        UtilsField.copyDevs(_rows, data);
        Iterator<String> iter = _rows.enumerator(-1).iterator();
        while (iter != null && iter.hasNext()) {
            String k = iter.next();
            _list.add(k);
            TreeNode t = _rows.node(k);
            // vecl_author is "1" when auth_end has a value and "0" when it is empty, with the
            // matching owner or author label in vecl_own.
            if (t.get("auth_end").isEmpty()) {
                t.set("vecl_own", Lang.get("lang.dev.deviceInfo.carOwner"));
                t.set("vecl_author","0");
            } else {
                t.set("vecl_own", Lang.get("lang.dev.deviceInfo.carAuthor"));
                t.set("vecl_author","1");
            }
            if(t.get("expire_date").isEmpty()){
                t.set("expire_date","0");
            }

            // blesup is "1" when UtilsField.bleCfg returns a config for the row and "0" when it
            // returns null.
            if(null==UtilsField.bleCfg(t)){
                t.set("blesup","0");
            }else{
                t.set("blesup","1");
            }
        }
        // After the defaults are filled, the source data goes to UtilsField.updateDevs and the
        // list is refreshed.
        UtilsField.updateDevs(data);
        _adapter.notifyDataSetChanged();
    }
    @Override
    public void refreshData(int type,TreeNode data){

    }

}

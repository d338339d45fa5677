/*
 * Builds a vertical stack of line charts, one for each device listed by UtilsField.devices(),
 * inside a MyRelativeLayout placed on the parent and optionally wrapped in a ScrollView. create
 * turns the node's design rectangle into pixel sizes kept in fields, then runs the node's action
 * with this object as delegate; a finishExecute with code 0 refreshes the chart data. updateField
 * calls checkCharts, which runs at most once per second: it rebuilds every chart through
 * initCharts when the device set no longer matches _maps, and otherwise only reloads their data.
 * Charts taken off by clearChart go into the _alloc pool, and getLineChart reuses them before
 * making new ones.
 */
package com.mivenex.ViewCreator;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.IllegalFormatPrecisionException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CreatorAbsMPChartLines extends   IViewCreator implements IAction.Delegate
{

    //view
    MyRelativeLayout _layout;
    /**
     * Only set when the node's "scroll" is "1" at create; initCharts tests it for null to choose
     * between relative and frame layout params.
     */
    protected ScrollView _scroll;
    LineChart _lineChart;
    int _idx;
    TreeNode _node;
    TreeNode _act;


    /**
     * Formats an axis value as a date with the "Ymd his" pattern, passing the float's default Java
     * string form, so a large value such as 1.6E9f arrives in exponent notation.
     */
    public class DecimalFormatter extends ValueFormatter
    {
        @Override
        public String getFormattedValue(float value, AxisBase axis)
        {
            return DateTime.format(value+"","Ymd his",0);
        }
    }


    @Override
    public void onResize()
    {
        MyRelativeLayout parent = _parent;

        // With "hasspace" set to "1", the layout set by create or initCharts stays as it is.
        if (_node.get("hasspace").equals("1")) return;

        // A width or height below 0.001 counts as unset and is derived from the right/left or
        // bottom/top edges.
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        if (w<0.001) w = _node.getFloat("right")-_node.getFloat("left");
        if (h<0.001)
        {
            if (_node.get("hrate").isEmpty())
            {
                h = _node.getFloat("bottom")-_node.getFloat("top");
            }
            else
            {
                // With "hrate" the design height follows the width, e.g. w 200 and hrate 0.5 give
                // h 100.
                h = w * _node.getFloat("hrate");
            }
        }

        // Design units become pixels here; getY and getH also receive the scaled width mw.
        float ml = parent.getX(_node.getFloat("left"), w, h);
        float mw = parent.getW(w, w, h);
        float mt = parent.getY(_node.getFloat("top"), mw, w, h);
        float mh = parent.getH(h, mw, w, h);
        // With "hrate" the pixel height follows the scaled width instead of getH, and the top
        // moves up so the bottom stays in the parent: parent height 800, mw 600, hrate 0.5 give mh
        // 300, and mt 600 becomes 500.
        if (!_node.get("hrate").isEmpty())
        {
            mh = mw * _node.getFloat("hrate");
            if (mt+mh>parent._height) mt = parent._height - mh;
        }

        // mz is the height kept free by "layout.sub". If the chart does not fit below mt with mz
        // left over, it shrinks to the room left, keeps the w:h ratio and is centered across;
        // otherwise it moves down by half the spare height, e.g. parent 1000, mh 400, mz 100, mt
        // 100 give mt 350.
        if (_node.get("layout.mode").equals("topcenter"))
        {
            float mz = parent.getH(_node.getFloat("layout.sub"), mw, w, _node.getFloat("layout.sub"));
            if (mh>parent._height - mz - mt)
            {
                mh = parent._height - mz - mt;
                mw = w*mh/h;
                ml += (parent._width-mw)/2;
            }
            else
            {
                mt += (parent._height-mh-mz)/2;
            }
        }
        else if (_node.get("layout.mode").equals("bottomcenter"))
        {
            float mz = parent.getH(_node.getFloat("layout.sub"), mw, w, _node.getFloat("layout.sub"));
            if (mh>parent._height - mz - mt)
            {
                mh = parent._height - mz - mt;
                mw = w*mh/h;
                ml += (parent._width-mw)/2;
            }
            else
            {
                // Here mt is also subtracted from the spare height: with the same numbers as
                // above, mt 100 becomes 300.
                mt += (parent._height-mh-mz-mt)/2;
            }
        }

        if (_node.has("style.layer"))
        {
            _layout.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));
        }

        //位置设置
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin=(int)ml;
        lp.topMargin=(int)mt;
        lp.width=(int)mw;
        lp.height=(int)mh;
        // The pixel size is kept on the layout itself as well as in its params.
        _layout._width = lp.width;
        _layout._height = lp.height;

        if (_node.get("scroll").equals("1"))
        {
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp1.leftMargin=lp.leftMargin;
            lp1.topMargin=lp.topMargin;
            lp1.width=lp.width;
            lp1.height=lp.height;
            // _layout is already a child of the scroll view; adding a view that still has a parent
            // throws in Android, so it is removed first and then re-added at 0,0 with the new
            // size.
            _scroll.removeAllViews();
            _scroll.setLayoutParams(lp1);
            lp.leftMargin = lp.topMargin = 0;
            _scroll.addView(_layout, lp);
        }
        else
            _layout.setLayoutParams(lp);

    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float displayRate)
    {
        super.create(idx, parent, node, rect, displayRate);

        _idx = idx;
        _node = node;
        _layout = new MyRelativeLayout(parent.getContext());
        _lineChart = new LineChart(parent.getContext());
        // These are kept in fields because initCharts and getLineChart read iw, ch and sp later.
        w = _node.getFloat("width");
        h = _node.getFloat("height");
        if (w<0.001) w = node.getFloat("right")-node.getFloat("left");
        if (h<0.001) h = node.getFloat("bottom")-_node.getFloat("top");
        il = parent.getX(_node.getFloat("left"), w, h);
        iw = parent.getW(w, w, h);
        it = parent.getY(_node.getFloat("top"), iw, w, h);
        ih = parent.getH(h, iw, w, h);


        // Chart height and gap scale with pixels per design unit, e.g. w 400, iw 800 and
        // charheight 150 give ch 300.
        ch = iw/w * _node.getFloat("charheight");
        sp = iw/w * _node.getFloat("space");

        //位置设置
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin=(int)il;
        lp.topMargin=(int)it;
        lp.width=(int)iw;
        lp.height=(int)ih;

        //文本属性
        _act = _node.node("status.default");

        // The layout starts hidden unless "visibile.default" is exactly "1".
        if (!node.get("visibile.default").equals("1")) _layout.setVisibility(View.GONE);

        // The scroll view takes the computed place and the layout sits inside it at 0,0 with the
        // same size.
        if (_node.get("scroll").equals("1"))
        {
            _scroll = new ScrollView(parent.getContext());
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp1.leftMargin=lp.leftMargin;
            lp1.topMargin=lp.topMargin;
            lp1.width=(int)iw;
            lp1.height=(int)ih;
            _scroll.setLayoutParams(lp1);
            lp.leftMargin = lp.topMargin = 0;
            parent.addView(_scroll, lp1);
            _scroll.addView(_layout,lp );
        }
        else
            parent.addView(_layout, lp);

        // The chart data come from the node's action, with this creator as its delegate.
        if (_node.has("action"))
            CmdHelper.ctrlAction(_node.get("action"), this, idx, "");

        // Always returns 0.
        return 0;
    }

    @Override
    public boolean verify()
    {
        return false;
    }

    /**
     * w and h are design sizes, il, it, iw and ih the pixel place from create, ch and sp the
     * per-chart height and gap, and top the running offset in initCharts that ends as the stack
     * height.
     */
    float w,h,il,iw,it,ih,sp,ch,top;
    @Override
    public boolean updateField(TreeNode field)
    {
        TreeNode vnode = _node.node("visibile");

        String fname = _node.get("field");
        if (!fname.isEmpty())
        {
            String fvalue = field.get(fname);
            // The field's value picks a key in the "visibile" node; an empty value or a key with
            // no entry falls back to "default", and only "1" or "true" in any case shows the
            // layout. Example: value "2" with visibile.2 empty and default "1" shows it.
            String visibile = vnode.get(fvalue.isEmpty() ? "default" : fvalue);
            if (visibile.isEmpty()) visibile = vnode.get("default");
            if (visibile.equals("1") || visibile.equalsIgnoreCase("true"))
                _layout.setVisibility(View.VISIBLE);
            else
            {
                _layout.setVisibility(View.GONE);
            }
        }
        // Charts are checked on every field update, whatever the visibility; checkCharts applies
        // the throttle.
        checkCharts();
        return true;
    }
    @Override
    public boolean setField(TreeNode field) {
        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void beginExecute(int code,TreeNode info) {

    }

    @Override
    public void endExecute(int code,TreeNode info) {

    }

    @Override
    public void exceptionExecute(int code,TreeNode info) {

    }

    @Override
    public void finishExecute(int code,TreeNode info) {
        // The reply has reached the devices; the charts redraw without waiting for the throttle.
        if (code == 0) updateCharts();
    }

    /**
     * Maps device id to the chart now shown for it; checkCharts compares its keys and size with
     * the device list.
     */
    Map<String,LineChart> _maps=new TreeMap<>();

    /**
     * Removed charts go into the _alloc pool so getLineChart can reuse them.
     */
    public void clearChart()
    {
        // Keys are read in full before clear runs after the loop, so the map is not changed while
        // being iterated.
        for (String key : _maps.keySet())
        {
            LineChart lineChart = _maps.get(key);
            _layout.removeView(lineChart);
            _alloc.add(lineChart);
        }
        _maps.clear();
    }

    List<LineChart> _alloc=new ArrayList<>();
    /**
     * Only a new chart gets its x-axis setup; a pooled chart keeps the one it already had. Every
     * chart gets a fresh description with the given name, centered at iw/2 and 25 px down.
     */
    public LineChart getLineChart(String name)
    {
        LineChart c;
        if (_alloc.isEmpty())
        {
            c = new LineChart(_layout.getContext());

            XAxis xAxis = c.getXAxis();

            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Granularity 1 keeps axis labels at least one x unit apart.
            xAxis.setGranularity(1f);
            xAxis.setValueFormatter(new ValueFormatter()
            {
                @Override
                public String getFormattedValue(float x)
                {
                    String ret ="";
                    try
                    {
                        // x is rounded to a whole number before formatting as "h:i:s", e.g. 1234.6
                        // becomes "1235"; if that exception occurs the label is empty.
                        ret = DateTime.format(String.format(
                                "%.0f", x), "h:i:s", 0);
                    }catch (IllegalFormatPrecisionException e)
                    {

                    }

                    return ret;
                }
            });



        }
        else
        {
            // Takes the oldest pooled chart first.
            c = _alloc.get(0);
            _alloc.remove(0);
        }

        Description desc = new Description();
        desc.setText(name);
        desc.setTextAlign(Paint.Align.CENTER);
        desc.setPosition(iw/2, 25);
        c.setDescription(desc);
        c.setNoDataText("没有数据熬");
        c.setNoDataTextColor(Color.BLUE);//没有数据颜色
        c.setDrawGridBackground(false);
        c.setDrawBorders(false);

        return c;
    }
    public void initCharts()
    {
        TreeNode devs = UtilsField.devices();
        top = 0;

        // Clearing first fills the pool so this rebuild reuses the existing charts.
        clearChart();

        // Devices that getDevice cannot find are skipped and get no chart. Each chart spans iw, is
        // ch high and sits at the current top, which then grows by ch+sp: with ch 300 and sp 20,
        // three devices sit at 0, 320 and 640 and top ends at 960.
        for (String id :devs.enumerator(-1))
        {
            TreeNode d = UtilsField.getDevice(id);
            if (d==null) continue;

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin=0;
            lp.topMargin=(int)top;
            lp.width=(int)iw;
            lp.height=(int)ch;

            //图表属性
            LineChart mLineChart = getLineChart(UtilsField.getTName(d));
            lp.topMargin=(int)top;
            _layout.addView(mLineChart, lp);
            updateChart(d, mLineChart);
            //背景颜色
            mLineChart.setBackgroundColor(Color.WHITE);

            //位置补偿
            this.top+=ch+sp;
            _maps.put(id, mLineChart);
        }

        //位置设置
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The layout keeps its place from create: il and it, or 0 and 0 inside the scroll view,
        // whose own kind of params it then takes.
        lp.leftMargin=(int)(_scroll==null?il:0);
        lp.topMargin=(int)(_scroll==null?it:0);
        lp.width=(int)iw;
        lp.height=(int)top;
        _layout.setLayoutParams(_scroll==null?lp:new FrameLayout.LayoutParams(lp));

        // onResize then gives the layout the node's rectangle instead of the stacked height,
        // unless "hasspace" is "1".
        onResize();
    }

    /**
     * Time in milliseconds of the last check that ran; 0 lets the first call through.
     */
    long _t=0;
    public void checkCharts()
    {
        TreeNode devs = UtilsField.devices();
        long n = System.currentTimeMillis();
        if (n - _t<1000) return;
        _t = n;
        // A rebuild is needed when the counts differ or any device id has no chart, e.g. devices
        // {a,b} with charts {a,c} have equal counts but b is missing.
        boolean chg = devs.size()!=_maps.size();
        if (!chg)
            for (String id :devs.enumerator(-1))
            {
                if (_maps.get(id)==null)
                {
                    chg=true;
                    break;
                }
            }
        if (chg) initCharts();
        else updateCharts();
    }

    public void updateCharts()
    {
        TreeNode devs = UtilsField.devices();

        for (String id :devs.enumerator(-1))
        {
            LineChart lineChart = _maps.get(id);
            TreeNode d = UtilsField.getDevice(id);
            if (lineChart!=null && d!=null) updateChart(d, lineChart);
            // The loop stops at the first device with no chart, so later devices keep their old
            // data until initCharts runs.
            if (_maps.get(id)==null) break;
        }
    }

    public void updateChart(TreeNode dev, LineChart chart)
    {
        TreeNode chars;
        TreeNode units;
        TreeNode status;

        // "his" maps time keys to nodes whose "sen" child holds sensor values; "unit" gives each
        // sensor's unit key under key+"U"; "inf" carries the "tol" and "alm" flags.
        chars = dev.node("his");
        units = dev.node("unit");
        status = dev.node("inf");
        Set<String> tskeys = chars.enumerator(-1);
        String xv = _node.get("chart_x");

        //数据层
        List<ILineDataSet> lineDataSetList = new ArrayList<>();

        Map<String, List<Entry>> dataSetMap =new TreeMap<>();
        //依次读取数据时间
        for (String ts : tskeys)
        {
            TreeNode d = chars.node(ts);
            // Empty or non-numeric time keys are skipped; the key itself is the x value, e.g.
            // "120" gives x 120.
            if (ts.isEmpty()) continue;

            float xtag = 0;
            try
            {
                xtag = Float.parseFloat(ts);
            }catch (Exception e)
            {
                continue;
            }

            TreeNode vals = d.node("sen");
            Set<String> keys = vals.enumerator(-1);
            for (String key: keys)
            {
                // The sensor named by "chart_x" is not drawn as a line.
                if (key.equals(xv)) continue;

                // One entry list per sensor key; the TreeMap orders the data sets by key.
                List<Entry>  dataSet = dataSetMap.get(key);
                if (dataSet==null)
                {
                    dataSet = new ArrayList();
                    dataSetMap.put(key, dataSet);
                }

                dataSet.add(new Entry(xtag, vals.getFloat(key)));
            }
        }

        //描述层
        Description desc = chart.getDescription();
        // The title adds the tid in front when it differs from the name, e.g. "7/Pump", then an
        // alarm (dark gray), online (green) or offline (gray) suffix from "tol" and "alm".
        String tname=UtilsField.getTName(dev);
        if (!tname.equals(UtilsField.getTid(dev))) tname = UtilsField.getTid(dev)+"/"+tname;
        //显示文本
        if (status.get("tol").equals("1"))
        {
            if (status.get("alm").equals("1"))//报警
            {
                desc.setTextColor(Color.DKGRAY);
                desc.setText(tname+"(报警)");
            }
            else
            {
                desc.setTextColor(Color.GREEN);
                desc.setText(tname+"(在线)");
            }
        }
        else
        {
            desc.setTextColor(Color.GRAY);
            desc.setText(tname+"(离线)");
        }
        chart.setDescription(desc);

        //LineSet
        Iterator<String> it = dataSetMap.keySet().iterator();

        // Each prefix is joined to the sensor key and looked up through Lang.get: dict_name+key
        // for the label, dict_unit plus the unit key for the unit, dict_color+key for the line
        // color.
        String colorPrefix = _node.get("dict_color");
        String namePrefix = _node.get("dict_name");
        String unitPrefix = _node.get("dict_unit");

        while (it.hasNext())
        {
            String key = it.next();
            String ukey = units.get(key+"U");

            Set<String> kkey = units.enumerator(-1);

            List<Entry> lineDatas = dataSetMap.get(key);
            LineDataSet lineDataSet = new LineDataSet(lineDatas, Lang.get(namePrefix+key)+"("+Lang.get(unitPrefix+ukey)+")");
            lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            lineDataSet.setColor(DensityUtil.getArgb(Lang.get(colorPrefix+key)));
            lineDataSet.setDrawCircles(false);
            lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            lineDataSetList.add(lineDataSet);
        }

        LineData lineData=new LineData(lineDataSetList);
        // Replacing the data and invalidating redraws the chart with the new sets.
        chart.setData(lineData);
        chart.invalidate();
    }


}

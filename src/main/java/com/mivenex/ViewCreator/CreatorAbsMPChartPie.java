/*
 * Shows a solid pie chart placed on the parent from the node's design rectangle and fills it from
 * the field tree. create works out the pixel place, styles the chart and adds it, and onResize
 * works out the same place again. updateField sets visibility from the node's "visibile" map and,
 * only when the chart ends up shown and the field holds the named entry, rebuilds one slice per
 * child of that entry.
 */
package com.mivenex.ViewCreator;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CreatorAbsMPChartPie extends   IViewCreator
{

    //view
    PieChart _pieChart;
    int _idx;
    TreeNode _node;
    TreeNode _act;

    /**
     * Formats a value as a date with the "Ymd his" pattern from the float's default Java string
     * form.
     */
    public class DecimalFormatter extends ValueFormatter
    {
        @Override
        public String getFormattedValue(float value, AxisBase axis)
        {
            return DateTime.format(value+"","Ymd his",0);
        }
    }



    long _lsupd=1;

    @Override
    public void onResize()
    {
        MyRelativeLayout parent = _parent;

        // Uses the same edge fallbacks as create but has no "hrate" or layout modes, so the chart
        // keeps the rectangle create gave it, recomputed for the parent's current size.
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        if (w<0.001) w = _node.getFloat("right")-_node.getFloat("left");
        if (h<0.001) h = _node.getFloat("bottom")-_node.getFloat("top");

        float ml = parent.getX(_node.getFloat("left"), w, h);
        float mw = parent.getW(w, w, h);
        float mt = parent.getY(_node.getFloat("top"), mw, w, h);
        float mh = parent.getH(h, mw, w, h);

        //位置设置
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin=(int)ml;
        lp.topMargin=(int)mt;
        lp.width=(int)mw;
        lp.height=(int)mh;
        _pieChart.setLayoutParams(lp);

    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float displayRate)
    {
        super.create(idx, parent, node, rect, displayRate);

        _idx = idx;
        _node = node;
        _pieChart = new PieChart(parent.getContext());

        _pieChart.setHoleRadius(0f);//设置为实心，即中间无空心圆
        //获取并计算布局
        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        if (w<0.001) w = node.getFloat("right")-node.getFloat("left");
        if (h<0.001) h = node.getFloat("bottom")-_node.getFloat("top");
        // Design units become pixels through the parent; getY and getH also take the scaled width
        // mw.
        float ml = parent.getX(_node.getFloat("left"), w, h);
        float mw = parent.getW(w, w, h);
        float mt = parent.getY(_node.getFloat("top"), mw, w, h);
        float mh = parent.getH(h, mw, w, h);

        //位置设置
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin=(int)ml;
        lp.topMargin=(int)mt;
        lp.width=(int)mw;
        lp.height=(int)mh;

        //文本属性
        _act = _node.node("status.default");

        // The chart starts hidden unless "visibile.default" is exactly "1".
        if (!node.get("visibile.default").equals("1")) _pieChart.setVisibility(View.GONE);

        parent.addView(_pieChart, lp);


        //图表属性
        Description description=new Description();
        description.setEnabled(false);//不显示Description
        _pieChart.setDescription(description);
        _pieChart.setTransparentCircleRadius(0f);
        // Slices start 15 degrees back from the library's default start angle.
        _pieChart.setRotationAngle(-15);
        //没有右下角的图例
        Legend legend=_pieChart.getLegend();
        legend.setEnabled(false);
        //设置边白间距.......
        _pieChart.setExtraOffsets(26,5,26,5);
        //设置旋转
        _pieChart.setRotationEnabled(false);

        //设置图表高亮
        _pieChart.setHighlightPerTapEnabled(true);

        //设置饼图往左边的文字
        _pieChart.setDrawEntryLabels(true);
        _pieChart.setDrawCenterText(false);

        Legend legend1 =_pieChart.getLegend();
        legend1.setTextSize(10f);       //字体文本大小
        legend1.setFormSize(10f);       //点
        legend1.setWordWrapEnabled(true);
        legend1.setFormLineWidth(10f);  //线

        return 0;
    }

    @Override
    public boolean verify()
    {
        return false;
    }

    @Override
    public boolean updateField(TreeNode field)
    {
        // True only when the chart has just been made visible, so data is rebuilt only if "field"
        // is set and its visibility resolves to "1" or "true".
        boolean isUpdate = false;

        TreeNode vnode = _node.node("visibile");

        String fname = _node.get("field");
        if (!fname.isEmpty())
        {
            String fvalue = field.get(fname);
            // An empty field value or a missing key falls back to "default", e.g. value "3" with
            // no visibile.3 uses visibile.default.
            String visibile = vnode.get(fvalue.isEmpty() ? "default" : fvalue);
            if (visibile.isEmpty()) visibile = vnode.get("default");
            if (visibile.equals("1") || visibile.equalsIgnoreCase("true"))
            {
                _pieChart.setVisibility(View.VISIBLE);
                isUpdate = true;
            }
            else
            {
                _pieChart.setVisibility(View.GONE);
            }
        }

        //是否更新
        if (!isUpdate) return true;

        //读取数据
        if (!field.has(fname)) return true;
        long tsn = System.currentTimeMillis()/1000;

        TreeNode data;
        data = field.node(fname);
        Set<String> tskeys = data.enumerator(-1);

        List<PieEntry> entries = new ArrayList<>();
        ArrayList<Integer> colors=new ArrayList<Integer>();
        //饼图颜色动态设置
        String colorPrefix = _node.get("dict_color");
        String namePrefix = _node.get("dict_name");
        int color;
        int idx=0;
        PieEntry entry;

        // Each child key gives one slice with its float value and the label
        // Lang.get(dict_name+key); colors go by position, so the third child uses dict_color+"2".
        for (String key: tskeys)
        {
            float value = data.getFloat(key);

            entry = new PieEntry(value,Lang.get(namePrefix+key));
            entries.add(entry);
            color = DensityUtil.getRgb(Lang.get(colorPrefix + idx));
            colors.add(color);
            idx++;
        }

        //饼状图数据源
        PieDataSet dataSet=new PieDataSet(entries, "");
        dataSet.setColors(colors);
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLineColor(Color.LTGRAY);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setSliceSpace(1f);
        //允许高亮
        dataSet.setHighlightEnabled(true);

        PieData pieData = new PieData(dataSet);
        pieData.setDrawValues(true);
        pieData.setValueTextSize(10);
        pieData.setValueTextColor(Color.DKGRAY);

        // The new data replaces the old, and invalidate redraws the chart.
        _pieChart.setData(pieData);
        //刷新饼图
        _pieChart.invalidate();


        // Always returns true, whether or not data was rebuilt.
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

}

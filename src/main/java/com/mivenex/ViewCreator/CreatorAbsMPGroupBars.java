/*
 * Builds a grouped bar chart from a two-level data node, where each outer key is a date or number
 * that becomes one bar group and each inner key becomes one data set. create places the chart and
 * sets its starting visibility, and onResize recomputes the same geometry from the node.
 * updateField first applies the visibility rule, then rebuilds every series and the group-to-time
 * map that the x-axis formatter reads when drawing. create must run before the other methods,
 * because they use the chart and node it stores.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.IllegalFormatPrecisionException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 分组柱状图
 */
public class CreatorAbsMPGroupBars extends IViewCreator {
    /**
     * Configuration node passed to create; geometry, the data field, the x field and the name and
     * color prefixes are all read from it.
     */
    TreeNode _node;
    TreeNode _act;
    /**
     * Key looked up in the update data to decide visibility; falls back to the data field when
     * visibile.field is empty.
     */
    String _hidden_field;
    int _idx;
    BarChart _barChart;
    /**
     * Maps each group index to the time value parsed from its outer key. It is rebuilt on every
     * update and read later by the axis formatter at draw time.
     */
    Map<Integer, Long> labs = new TreeMap<>();
    long _lsupd = 1;

    @Override
    public void onResize() {
        MyRelativeLayout ll = _parent;
        float top;
        float left;
        float width = _node.getFloat("width");
        float height = _node.getFloat("height");

        // A width near zero means the node gives edges instead, so the size is derived from them:
        // left 10 and right 110 give width 100.
        if (width < 0.001) {
            width = _node.getFloat("right") - _node.getFloat("left");
        }
        if (height < 0.001) {
            height = _node.getFloat("bottom") - _node.getFloat("top");
        }

        // The pixel width is computed before top and height because getY and getH both take it as
        // an argument.
        left = ll.getX(_node.getFloat("left"), width, height);
        float w = ll.getW(width, width, height);
        top = ll.getY(_node.getFloat("top"), w, width, height);
        float h = ll.getH(height, w, width, height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) left;
        params.topMargin = (int) top;
        params.width = (int) w;
        params.height = (int) h;
        _barChart.setLayoutParams(params);
    }

    @Override
    public int create(int idx, MyRelativeLayout ll, TreeNode node, Rect rect, float scale) {
        super.create(idx, ll, node, rect, scale);

        _idx = idx;
        _node = node;

        // 创建Chart控件
        _barChart = new BarChart(ll.getContext());
        float width = _node.getFloat("width");
        float height = _node.getFloat("height");

        if (width < 0.001) {
            width = node.getFloat("right") - node.getFloat("left");
        }
        if (height < 0.001) {
            height = node.getFloat("bottom") - _node.getFloat("top");
        }

        float left = ll.getX(_node.getFloat("left"), width, height);
        float w = ll.getW(width, width, height);
        float top = ll.getY(_node.getFloat("top"), w, width, height);
        float h = ll.getH(height, w, width, height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) left;
        params.topMargin = (int) top;
        params.width = (int) w;
        params.height = (int) h;

        _act = _node.node("status.default");
        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty()) {
            _hidden_field = node.get("field");
        }

        // Any value other than exactly "1", including an empty one, hides the chart at start.
        if (!node.get("visibile.default").equals("1")) {
            _barChart.setVisibility(View.GONE);
        }

        Description description = new Description();
        description.setEnabled(false);
        _barChart.setDescription(description);
        ll.addView(_barChart, params);
        return 0;
    }

    @Override
    public boolean updateField(TreeNode info) {
        String appear = "";
        TreeNode _data = info;
        TreeNode nvis = _node.node("visibile");
        String field = _node.get("field");

        // 可见域控制
        if (info == null) return true;
        if (!_hidden_field.isEmpty()) {
            appear = info.get(_hidden_field);
            // The data value picks a key under visibile; an empty value maps to the key empty when
            // that is configured, else to default. For example, value "2" with visibile.2 set to
            // "0" hides the chart and returns before any data is drawn.
            if (appear.isEmpty()) {
                if (!nvis.get("empty").isEmpty()) {
                    appear = "empty";
                } else {
                    appear = "default";
                }
            }
            // An unknown key falls back to visibile.default.
            appear = nvis.get(appear);
            if (appear.isEmpty()) {
                appear = nvis.get("default");
            }

            if (appear.equals("1") || appear.equals("true")) {
                if (_barChart.getVisibility() == View.GONE)
                    _barChart.setVisibility(View.VISIBLE);
            } else {
                if (_barChart.getVisibility() == View.VISIBLE)
                    _barChart.setVisibility(View.GONE);
                return true;
            }
        }

        if (field.isEmpty()) return true;

        // Expected shape: each child of nd is a date key whose own children are series names with
        // numeric values.
        TreeNode nd = _data.node(field);
        Set<String> index = nd.enumerator(-1);
        String xfield = _node.get("chart_x");
        final Map<String, List<BarEntry>> points = new TreeMap<>();
        // Cleared so that groups from an earlier update don't appear in the labels.
        labs.clear();
        int id = 0;

        for (String k1: index) {
            TreeNode vs = nd.node(k1);
            Set<String> idx1 = vs.enumerator(-1);
            if (k1.isEmpty()) continue;
            for (String k2: idx1) {
                long _date;
                try {
                    // An eight-character key is parsed as yyyyMMdd; any other key is read as a
                    // number and truncated to long. A key that fails to parse skips the value, and
                    // the parse is repeated for each inner key.
                    if (k1.length() == 8) {
                        _date = DateTime.parser(k1, "yyyyMMdd");
                    } else {
                        _date = (long) Float.parseFloat(k1);
                    }
                } catch (Exception e) {
                    continue;
                }

                // A TreeMap keeps the series in sorted name order, and that order also fixes each
                // series' color index j below.
                if (points.get(k2) == null) {
                    points.put(k2, new ArrayList<BarEntry>());
                }
                List<BarEntry> L = points.get(k2);
                String fn = vs.get(k2);
                float v = vs.getFloat(k2);
                // id is the group of this date, as groupBars places the i-th entry of each series
                // in group i: a series with no value for an earlier date gets 0 there.
                while (L.size() < id) L.add(new BarEntry(L.size(), 0));
                L.add(new BarEntry(id, v));
                labs.put(id, _date);
            }
            // The group index only advances when this outer key stored a time, so bad or empty
            // keys leave no gap: key A with two series, an unparseable key, then key B give groups
            // 0 and 1.
            if (labs.get(id) != null) id++;
        }

        Iterator<String> processItor = points.keySet().iterator();
        String color_prefix = _node.get("dict_color");
        String name_prefix = _node.get("dict_name");
        int j = 0;
        List<IBarDataSet> sets = new ArrayList<>();
        while (processItor.hasNext()) {
            String key = processItor.next();
            List<BarEntry> l = points.get(key);
            // The legend name comes from Lang with dict_name plus the series key; the color comes
            // from Lang with dict_color plus the series position, so prefix "c" gives "c2" for the
            // third series.
            BarDataSet dataSet = new BarDataSet(l, Lang.get(name_prefix + key));
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setColor(DensityUtil.getRgb(Lang.get(color_prefix + j)));
            sets.add(dataSet);
            j++;
        }

        XAxis xAxis = _barChart.getXAxis();
        float groupSpace = 0.08f;
        float barSpace = 0.02f;
        // Starting the axis at -0.5, the same start passed to groupBars, centres group i on x = i,
        // which is the index the formatter looks up.
        xAxis.setAxisMinimum(-0.5f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new ValueFormatter() {
            // Truncates the axis value to a group index, looks it up in labs and formats the
            // stored time with the pattern "m-d".
            @Override
            public String getFormattedValue(float value) {
                String f = "";
                // A group with no stored time gives an empty label. Only a format-precision error
                // is caught here.
                try {
                    if (labs.get((int) value) != null)
                        f = DateTime.format(String.format("%d", labs.get((int) value)), "m-d", 0);
                } catch (IllegalFormatPrecisionException ex) {
                    f = "";
                }
                return f;
            }
        });

        // With no series, the chart is not given new data; the formatter above is already
        // installed.
        if (sets.size() < 1) return true;
        BarData data = new BarData(sets);
        // This width makes each group exactly one x unit wide: with 3 sets, (1 - 0.06 - 0.08) / 3
        // ≈ 0.2867, and 3 × (0.2867 + 0.02) + 0.08 = 1.
        float bar_width = (1 - barSpace * sets.size() - groupSpace) / sets.size();
        data.setBarWidth(bar_width);
        _barChart.setData(data);
        // groupBars must follow setData and setBarWidth, because it moves the entries that are
        // already set.
        _barChart.groupBars(-0.5f, groupSpace, barSpace);

        _barChart.invalidate();
        // Makes the chart recompute its value ranges for the new data.
        _barChart.notifyDataSetChanged();

        return true;
    }

    @Override
    public boolean setField(TreeNode info) {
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

    /**
     * Axis formatter that turns a value into a date-time string with the pattern "Ymd his".
     */
    public class DecimalFormatter extends ValueFormatter {

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return DateTime.format("" + value, "Ymd his", 0);
        }
    }
}

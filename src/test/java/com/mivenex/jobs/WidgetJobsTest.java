package com.mivenex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.SlidingTabLayout;
import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Controller.FormController;
import com.mivenex.Controller.TabItemRefreshController;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/**
	 * Groups: tab strips move their pagers, clicked groups hand the device to the action through
	 * the swap store, the data list shows one row per fault; the Flash button flashes the image list.
	 */
	@Test
	public void groupWidgets() {
		AppRun.logIn();
		// each fault row shows its code too, in a group (a second widget in the row template)
		TreeNode code = Ui.item("widget.page.groups", "faults").node("items.[001]");
		for (String kv : new String[]{"type=absgroupview", "id=fgrp", "left=250", "width=90", "height=36", "visibile.default=1",
				"items.[000].type=abslabel", "items.[000].id=fcode", "items.[000].field=code", "items.[000].width=90",
				"items.[000].height=36", "items.[000].visibile.default=1"})
			code.set(kv.split("=")[0], kv.split("=")[1]);
		FormController page = (FormController) Ui.open("Groups");
		List<String> texts = AppRun.texts(page);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Demo car", "Off", "26",
				"Fault: Random misfire detected", "Fault: System too lean (bank 1)", "P0300", "P0171")));
		// one fault, then both again: the second row shows again
		IViewCreator faults = ViewHelper.getCreator(page._vid, "faults");
		TreeNode one = new TreeNode();
		one.set("obd.faults.0.code", "P0300");
		faults.updateField(one);
		assertFalse(AppRun.texts(page).contains("P0171"));
		faults.updateField(UtilsField.curdev());
		assertTrue(AppRun.texts(page).contains("P0171"));
		// a child that scrolls sideways keeps the drag: the pager stays on its page
		ViewPager pager = AppRun.views(page, ViewPager.class).get(0);
		int w = pager.getWidth(), y = pager.getHeight() / 2;
		HorizontalScrollView wide = new HorizontalScrollView(page.getContext());
		View content = new View(page.getContext());
		content.setMinimumWidth(3 * w);
		wide.addView(content, new ViewGroup.LayoutParams(3 * w, y));
		((ViewGroup) pager.getChildAt(0)).addView(wide, new RelativeLayout.LayoutParams(w, 2 * y));
		AppRun.idle(500);
		long t0 = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, w * (0.9f - 0.2f * i), y, 0));
		AppRun.idle(500);
		assertEquals(0, pager.getCurrentItem());
		((ViewGroup) pager.getChildAt(0)).removeView(wide);
		// the clickable group view and group list hand the device over through the swap store
		for (String id : new String[]{"page1", "grplist"}) {
			UtilsApp.gsSwap().clear();
			ViewHelper.getCreator(page._vid, id).getView().performClick();
			AppRun.idle(500);
			assertEquals("Item chosen", Ui.toast());
			assertEquals("Demo car", UtilsApp.gsSwap().get("cmd.dev_name"));
			assertEquals("26", UtilsApp.gsSwap().get("cmd.lloc.temp"));
		}
		// the sliding and the common tab strip each move their pager
		List<ViewPager> pagers = AppRun.views(page, ViewPager.class);
		Ui.tap(AppRun.views(page, SlidingTabLayout.class).get(0), "Picture");
		assertEquals(1, pagers.get(0).getCurrentItem());
		Ui.tap(AppRun.views(page, CommonTabLayout.class).get(0), "Picture");
		assertEquals(1, pagers.get(1).getCurrentItem());
		// the image slide runs its action once slid past its offset
		AppRun.idle(500);
		View slide = ViewHelper.getCreator(page._vid, "page2").getView();
		int left = slide.getLeft();
		long t = SystemClock.uptimeMillis();
		for (int[] ev : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}})
			slide.dispatchTouchEvent(MotionEvent.obtain(t, t, ev[0], 10 + ev[1], 10, 0));
		AppRun.idle(500);
		assertEquals("Hello from the demo", Ui.toast());
		// dragged by the finger through its parent, it moves as far as the finger did, and back once released
		View row = (View) slide.getParent();
		Ui.touch(row, MotionEvent.ACTION_DOWN, left + 10, slide.getTop() + 10);
		for (int dx : new int[]{10, 20}) {
			AppRun.idle(100);
			Ui.touch(row, MotionEvent.ACTION_MOVE, left + 10 + dx, slide.getTop() + 10);
		}
		AppRun.idle(100);
		assertEquals(left + 20, slide.getLeft());
		Ui.touch(row, MotionEvent.ACTION_UP, left + 30, slide.getTop() + 10);
		AppRun.idle(100);
		assertEquals(left, slide.getLeft());
		// Flash: the image list steps through its frames
		Ui.tap(page, "<");
		page = (FormController) Ui.open("Dialogs and fields");
		assertEquals(0, AppRun.views(page, ImageView.class).size());
		Ui.tap(page, "Flash");
		// shown at once, a new frame every 200 ms, hidden again once the 6 counts are spent
		ImageView image = AppRun.views(page, ImageView.class).get(0);
		Set<Drawable> frames = new HashSet<Drawable>();
		assertTrue(AppRun.until(() -> {
			frames.add(image.getBackground());
			return image.getVisibility() == View.GONE;
		}));
		assertTrue(frames.toString(), frames.size() >= 3);
	}

	/**
	 * Status tab: device fields through each label widget and formatter; label styles, levels,
	 * icons and images as configured. The engine image sized from its row keeps its size on a resize.
	 */
	@Test
	public void labelsAndFormatters() {
		TreeNode cfg = UtilsApp.gsAppCfg();
		String st = "widget.tab.status.items.", grp = st + "[010].items.";
		Ui.item("widget.tab.home", "engine").set("width", "-1");
		// the temperature label: struck through and underlined, its level below temp.lt
		for (String[] kv : new String[][]{{"style.label.strike", "1"}, {"style.label.underline", "1"}, {"temp.enable", "1"},
				{"temp.lt", "30"}, {"temp.gt", "40"}, {"temp.field", "lloc.templevel"}, {"temp.ltlevel", "cold"}, {"temp.gtlevel", "hot"}})
			cfg.set(grp + "[000]." + kv[0], kv[1]);
		// a link and a label shown by default as "true", with no field
		cfg.set(grp + "[004].type", "abslabellink");
		cfg.set(grp + "[005].type", "abslabel");
		for (String i : new String[]{"[004]", "[005]"}) {
			cfg.set(grp + i + ".label", "Shown " + cfg.get(grp + i + ".type"));
			cfg.set(grp + i + ".visibile.default", "true");
		}
		// the link's coloured range given a begin only; the lock row's icon
		Ui.item("widget.tab.status", "tracklink").set("style.label.color", "000000");
		Ui.item("widget.tab.status", "tracklink").set("style.range.begin", "5");
		Ui.item("widget.tab.status", "lock").set("icon", "images/logo.png");
		// button lists showing an image while locked
		cfg.set(st + "[011].type", "buttonlist");
		cfg.set(st + "[012].type", "absbuttonlist");
		for (String i : new String[]{"[011].", "[012]."}) {
			cfg.set(st + i + "field", "lloc.lock");
			cfg.set(st + i + "visibile.default", "1");
			cfg.set(st + i + "image.1", "images/logo.png");
		}
		MainActivity act = AppRun.logIn();
		List<Integer> sizes = widths(AppRun.views(act._main, ImageView.class));
		act.onResize();
		assertEquals(sizes, widths(AppRun.views(act._main, ImageView.class)));
		Ui.tap("Lock");
		// the home tab asks for the weather and today's trips when it shows again
		Ui.tap("Status");
		AppRun.idle(1000);
		Ui.tap("Home");
		assertTrue(AppRun.until(() -> UtilsField.curdev().has("lloc.weather.desc") && UtilsField.curdev().has("lloc.trip.time")));
		Ui.tap("Status");
		AppRun.idle(1000);
		TabItemRefreshController tab = AppRun.views(act.getWindow().getDecorView(), TabItemRefreshController.class).get(0);
		String sdt = UtilsField.curdev().get("lloc.sdt");
		List<String> texts = AppRun.texts(tab);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Demo car", "Off", DateTime.format(sdt, "Y-m-d h:i:s", 0),
				DateTime.format(sdt, "Y-m-d", 0), "2033-12-31", "Permanent", "31.23040,121.47370", "12.6 V", "6", "9.4 km",
				"25min", "860********0001", "0", "Locked", "Show track", "Temp: 26 C", "Sunny", "1", "Shown abslabellink", "Shown abslabel")));
		TextView temp = Ui.find(tab, "Temp: 26 C");
		assertEquals(Paint.STRIKE_THRU_TEXT_FLAG | Paint.UNDERLINE_TEXT_FLAG,
				temp.getPaintFlags() & (Paint.STRIKE_THRU_TEXT_FLAG | Paint.UNDERLINE_TEXT_FLAG));
		assertEquals("cold", UtilsField.curdev().get("lloc.templevel"));
		TextView lock = Ui.find(tab, "Locked");
		ViewGroup row = (ViewGroup) lock.getParent();
		assertNotNull(row.getChildAt(row.indexOfChild(lock) - 1).getBackground());
		// unlocked the image goes, locked again it comes back
		List<ButtonListView> lists = AppRun.views(tab, ButtonListView.class);
		assertEquals(2, lists.size());
		for (String locked : new String[]{"0", "1"}) {
			TreeNode dev = new TreeNode();
			dev.set("lloc.lock", locked);
			ViewHelper.updateField(tab._vid, dev);
			for (ButtonListView l : lists)
				assertEquals(locked.equals("1"), l.getBackground() != null);
		}
	}

	static List<Integer> widths(List<ImageView> views) {
		List<Integer> out = new ArrayList<Integer>();
		for (View v : views)
			out.add(v.getLayoutParams().width);
		return out;
	}

	/** Charts: the line chart's query brings speed and voltage lines, the pie and the daily bars. */
	@Test
	public void charts() {
		AppRun.logIn();
		// with their layout kept ("hasspace"), the line charts stay where the config puts them
		Ui.item("widget.page.charts", "lines").set("hasspace", "1");
		Ui.item("widget.page.charts", "lines").set("left", "10");
		FormController page = (FormController) Ui.open("Charts");
		LineChart lines = AppRun.views(page, LineChart.class).get(0);
		MyRelativeLayout box = (MyRelativeLayout) lines.getParent();
		ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) box.getLayoutParams();
		assertEquals((int) ((MyRelativeLayout) box.getParent()).getX(10, 360, 200), at.leftMargin);
		assertEquals(0, at.topMargin);
		List<?> sets = lines.getData().getDataSets();
		assertEquals("Speed(km/h)", ((DataSet<?>) sets.get(0)).getLabel());
		assertEquals("Voltage(V)", ((DataSet<?>) sets.get(1)).getLabel());
		List<? extends Entry> speed = ((DataSet<?>) sets.get(0)).getEntries();
		assertEquals(10, speed.size());
		assertEquals(72f, max(speed), 0.01);
		assertEquals(12.6f, ((DataSet<?>) sets.get(1)).getEntries().get(0).getY(), 0.01);
		assertTrue(lines.getXAxis().getValueFormatter().getFormattedValue(speed.get(0).getX()).matches("\\d\\d:\\d\\d:\\d\\d"));
		assertTrue(lines.getDescription().getText().startsWith("860000000000001/Demo car("));
		// pie: minutes driving and parked in the last 7 days (three trips: 30 + 33 + 25 min)
		List<? extends Entry> pie = ((DataSet<?>) AppRun.views(page, PieChart.class).get(0).getData().getDataSets().get(0)).getEntries();
		assertEquals("Driving", ((PieEntry) pie.get(0)).getLabel());
		assertEquals(88f, pie.get(0).getY(), 0.01);
		assertEquals("Parked", ((PieEntry) pie.get(1)).getLabel());
		assertEquals(7 * 1440 - 88f, pie.get(1).getY(), 0.01);
		// bars: km a day, the last one today, labelled month-day
		BarChart bars = AppRun.views(page, BarChart.class).get(0);
		DataSet<?> km = (DataSet<?>) bars.getData().getDataSets().get(0);
		assertEquals("Distance", km.getLabel());
		assertEquals(7, km.getEntries().size());
		assertEquals(25.3f, km.getEntries().get(5).getY(), 0.01);
		assertEquals(9.4f, km.getEntries().get(6).getY(), 0.01);
		assertEquals(DateTime.format("m-d"), bars.getXAxis().getValueFormatter().getFormattedValue(6));
		// two series, the first with no value on the second day: each bar and label keeps its day
		TreeNode two = new TreeNode();
		for (String kv : new String[]{"20240101.a=1", "20240101.b=2", "20240102.b=3", "20240103.a=4", "20240103.b=5"})
			two.set("stat.bars." + kv.split("=")[0], kv.split("=")[1]);
		ViewHelper.getCreator(page._vid, "bars").updateField(two);
		assertEquals("01-02", bars.getXAxis().getValueFormatter().getFormattedValue(1));
		assertEquals(4f, ((DataSet<?>) bars.getData().getDataSets().get(0)).getEntries().get(2).getY(), 0.01);
		// in a scroll view, the line charts' layout sits at its top
		Ui.tap(page, "<");
		Ui.item("widget.page.charts", "lines").set("scroll", "1");
		page = (FormController) Ui.open("Charts");
		box = (MyRelativeLayout) AppRun.views(page, LineChart.class).get(0).getParent();
		assertEquals(0, ((ViewGroup.MarginLayoutParams) box.getLayoutParams()).topMargin);
	}

	static float max(List<? extends Entry> l) {
		float m = 0;
		for (Entry e : l)
			m = Math.max(m, e.getY());
		return m;
	}
}

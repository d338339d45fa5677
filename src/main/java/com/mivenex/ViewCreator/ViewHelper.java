package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The widget registry. A view id (vid) names the list of creators of one widget tree; ids start at
 * 1, so vid 0 holds nothing. A widget's type is its creator's class name without "Creator", in
 * lower case ("abslabel", "textfield", "absmpchartlines", ...).
 */
public class ViewHelper {
	private static final Map<Integer, List<IViewCreator>> _views = new HashMap<Integer, List<IViewCreator>>();
	private static int _lastid = 0;
	private static final Handler _h = new Handler(Looper.getMainLooper());

	private static final Class<?>[] _types = {
			CreatorAbsAvatar.class, CreatorAbsBtn.class, CreatorAbsButtonList.class,
			CreatorAbsButtonSelect.class, CreatorAbsCircle.class, CreatorAbsGroupDataList.class,
			CreatorAbsGroupList.class, CreatorAbsGroupView.class, CreatorAbsImLstAmi.class,
			CreatorAbsImSlide.class, CreatorAbsLabel.class, CreatorAbsLabelLink.class,
			CreatorAbsMPChartLines.class, CreatorAbsMPChartPie.class, CreatorAbsMPGroupBars.class,
			CreatorAbsMap.class, CreatorAbsMapView.class, CreatorAbsMulLabel.class,
			CreatorAbsObdScan.class, CreatorAbsScrollView.class, CreatorAbsValidHint.class,
			CreatorAbsVersion.class, CreatorAbsVoice.class, CreatorAbsWebview.class,
			CreatorButton.class, CreatorButtonList.class, CreatorLabel.class, CreatorLabelField.class,
			CreatorLabelLink.class, CreatorLabelVariant.class, CreatorListItem.class,
			CreatorListPicker.class, CreatorListSwitch.class, CreatorPView.class,
			CreatorPickerEdit.class, CreatorScanCode.class, CreatorSwitch.class, CreatorTextArea.class,
			CreatorTextField.class, CreatorTextFieldBtn.class, CreatorTextHint.class,
			CreatorTextHintPaswd.class, CreatorVersion.class };
	private static final Map<String, Class<?>> _creators = new HashMap<String, Class<?>>();

	static {
		for (Class<?> c : _types) {
			_creators.put(c.getSimpleName().substring("Creator".length()).toLowerCase(), c);
		}
	}

	/**
	 * A new creator for a widget type (letter case ignored), or null for an unknown type.
	 */
	public static IViewCreator newViewCreator(String type) {
		Class<?> c = _creators.get(type.toLowerCase());
		if (c == null) return null;
		try {
			return (IViewCreator) c.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static synchronized int getViewId() {
		return ++_lastid;
	}

	public static void setViewList(int vid, List<IViewCreator> list) {
		synchronized (_views) {
			_views.put(vid, list);
		}
	}

	/**
	 * The live list of a vid (containers add their children to it while they are created), or
	 * null for an unknown vid.
	 */
	public static List<IViewCreator> getViewList(int vid) {
		synchronized (_views) {
			return _views.get(vid);
		}
	}

	// A copy to iterate, since creators may add to a list while they are called.
	private static List<IViewCreator> views(int vid) {
		synchronized (_views) {
			List<IViewCreator> l = _views.get(vid);
			return l == null ? new ArrayList<IViewCreator>() : new ArrayList<IViewCreator>(l);
		}
	}

	/**
	 * Builds the widgets of cfg's "items" into layout under a new vid and returns it. Items are
	 * stacked from rect.top like a group's children: a row's height is its "height" in cfg units
	 * ("match" for the whole rect, else cfg's lineheight_px / lineheight / 45 dp), and only a
	 * non-negative create result moves the cursor, by that height plus cfg's linespace and the
	 * item's "space" dp. On return rect.bottom is the content bottom: the cursor or the lowest
	 * widget the build added to layout, whichever is lower.
	 */
	public static int create(TreeNode cfg, MyRelativeLayout layout, Rect rect) {
		int vid = getViewId();
		List<IViewCreator> list = new ArrayList<IViewCreator>();
		setViewList(vid, list);

		float rate = cfg.getFloat("rate");
		float linespace = cfg.getFloat("linespace");
		float scale = layout._h > 0 ? layout._height / layout._h : 1;
		float lh = cfg.getFloat("lineheight");
		float lhpx = cfg.getFloat("lineheight_px");
		float defh = lhpx > 10 ? lhpx * scale
				: DensityUtil.dip2px(layout.getContext(), lh < 0.1f ? 45 : lh);
		int first = layout.getChildCount();
		float ch = rect.top;
		Rect row = new Rect();

		TreeNode items = cfg.node("items");
		for (String k : items.enumerator(-14)) {
			TreeNode item = items.node(k);
			IViewCreator creator = newViewCreator(item.get("type"));
			if (creator == null) continue;
			creator.setId(item.get("id"));
			float h = item.getFloat("height") * scale;
			if (item.get("height").equals("match")) h = rect.height();
			else if (h < 0.01) h = defh;
			row.set(rect.left, (int) ch, rect.right, (int) (ch + h));
			list.add(creator);
			int used = creator.create(vid, layout, item, row, rate);
			if (used >= 0) ch += used + linespace + DensityUtil.dip2px(layout.getContext(), item.getFloat("space"));
		}

		int bottom = (int) ch;
		for (int i = first; i < layout.getChildCount(); i++) {
			ViewGroup.LayoutParams lp = layout.getChildAt(i).getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams && lp.height > 0) {
				bottom = Math.max(bottom, ((ViewGroup.MarginLayoutParams) lp).topMargin + lp.height);
			}
		}
		rect.bottom = bottom;
		return vid;
	}

	/**
	 * The first creator of the vid with that id, or null.
	 */
	public static IViewCreator getCreator(int vid, String id) {
		for (IViewCreator c : views(vid)) {
			if (c.getId().equals(id)) return c;
		}
		return null;
	}

	/**
	 * Shows data in every widget of the vid. A call from another thread (the app's 3 s field timer
	 * calls updateField(0, null)) is handed to the UI thread; vid 0 holds no widgets.
	 */
	public static void updateField(final int vid, final TreeNode data) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			_h.post(new Runnable() {
				@Override
				public void run() {
					updateField(vid, data);
				}
			});
			return;
		}
		for (IViewCreator c : views(vid)) {
			c.updateField(data);
		}
	}

	/**
	 * Collects the current values of the vid's widgets into data.
	 */
	public static void setField(int vid, TreeNode data) {
		for (IViewCreator c : views(vid)) {
			c.setField(data);
		}
	}

	public static void setTrans(int vid, String trans) {
		for (IViewCreator c : views(vid)) {
			c.setTrans(trans);
		}
	}

	/**
	 * Drops the vid's widgets (their views stay with the caller, which removes them). Unknown ids
	 * and -1 do nothing.
	 */
	public static void release(int vid) {
		List<IViewCreator> l;
		synchronized (_views) {
			l = _views.remove(vid);
		}
		if (l == null) return;
		for (IViewCreator c : new ArrayList<IViewCreator>(l)) {
			c.onDestroy();
		}
	}

	public static void viewDidAppear(int vid) {
		for (IViewCreator c : views(vid)) {
			c.viewDidAppear();
		}
	}

	public static void viewDidDisappear(int vid) {
		for (IViewCreator c : views(vid)) {
			c.viewDidDisappear();
		}
	}

	public static void onResize(int vid) {
		for (IViewCreator c : views(vid)) {
			c.onResize();
		}
	}

	/**
	 * A widget's "bind" names an app variable (UtilsVar) that the widget shows and writes back,
	 * e.g. a settings switch. An unset variable reads as the widget's defval.
	 */
	public static boolean hasBind(TreeNode cfg) {
		return !cfg.get("bind").isEmpty();
	}

	public static String getBind(TreeNode cfg) {
		String v = UtilsVar.getString(cfg.get("bind"));
		return v.isEmpty() ? cfg.get("defval") : v;
	}

	public static void setBind(TreeNode cfg, String value) {
		UtilsVar.setString(cfg.get("bind"), value);
	}
}

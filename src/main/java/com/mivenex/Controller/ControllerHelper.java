package com.mivenex.Controller;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates pages by name and runs the shared page stack of ConfigActivity. It also keeps the pages
 * registered for replies (regNotify) and hands each reply to them (notify).
 */
public class ControllerHelper {
	// Pages that receive onNotify, in registration order.
	static List<ConfigController> _notify = new ArrayList<ConfigController>();

	/**
	 * A new page for a name: the class names, the names the code uses for the two track pages,
	 * and the login-type names that have no class of their own, which are form pages built from
	 * their config node. null for an unknown name.
	 */
	static ConfigController newControler(String name, Context ctx) {
		switch (name) {
			case "FormController":
			case "RegisgerController":
			case "ResetPaswdController":
			case "UnLockController":
			case "UnLockNumberController":
			case "DrawLock":
			case "NumberLock":
				return new FormController(ctx);
			case "FormListController": return new FormListController(ctx);
			case "FormWidgetController": return new FormWidgetController(ctx);
			case "GeoFenceController": return new GeoFenceController(ctx);
			case "HistoryListController": return new HistoryListController(ctx);
			case "LoadingController": return new LoadingController(ctx);
			case "LoginController": return new LoginController(ctx);
			case "MenuListController": return new MenuListController(ctx);
			case "ModelInfoController": return new ModelInfoController(ctx);
			case "ModelListController": return new ModelListController(ctx);
			case "PayController": return new PayController(ctx);
			case "PopController": return new PopController(ctx);
			case "TabItemController": return new TabItemController(ctx);
			case "TabItemRefreshController": return new TabItemRefreshController(ctx);
			case "TabMapPOIControler": return new TabMapPOIControler(ctx);
			case "TitleController": return new TitleController(ctx);
			case "TrackControler":
			case "TrackController": return new TrackControler(ctx);
			case "TrackFlowControler":
			case "TrackGPSController": return new TrackFlowControler(ctx);
		}
		return null;
	}

	/**
	 * Empties the shared page stack and the reply list; MainActivity calls it before anything is
	 * pushed.
	 */
	public static void resetStack(ConfigActivity act) {
		ConfigActivity._ctrls.clear();
		synchronized (_notify) {
			_notify.clear();
		}
	}

	/**
	 * The page of a tab item, named by its "controller" (a TabItemController when empty), or null.
	 * The caller sets its activity and config and loads it.
	 */
	public static ConfigController createTabControler(TreeNode node) {
		String name = node.get("controller");
		if (name.isEmpty()) name = "TabItemController";
		ConfigController c = newControler(name, ConfigActivity._mainActivity);
		if (c != null) c._title = name;
		return c;
	}

	/**
	 * A loaded page: named, given the top activity, its config and trans, then built. A page
	 * requested without a config node gets "widget.form.<name>". null for an unknown name.
	 */
	public static ConfigController createControler(String name, TreeNode cfg, String trans) {
		ConfigActivity act = ConfigActivity.topActivity();
		ConfigController c = newControler(name, act);
		if (c == null) return null;
		c._title = name;
		c._activity = act;
		c.setConfig(cfg != null ? cfg : UtilsApp.gsAppCfg().node("widget.form." + name));
		c._trans = trans == null ? "" : trans;
		c.viewDidLoad();
		return c;
	}

	/**
	 * Loads and pushes a page; login-type names go to the login layer (ConfigActivity routes
	 * them). Returns the page, or null for an unknown name.
	 */
	public static ConfigController pushControler(String name, TreeNode cfg, String trans, boolean animation) {
		ConfigController c = createControler(name, cfg, trans);
		if (c != null) ConfigActivity.topActivity().pushController(c, animation);
		return c;
	}

	/**
	 * Loads a page and shows it as the pop-up widget (a second call for the same name closes it).
	 */
	public static ConfigController addWidget(String name, TreeNode cfg, String trans) {
		ConfigController c = createControler(name, cfg, trans);
		if (c != null) ConfigActivity.topActivity().addWidget(c, true);
		return c;
	}

	public static void showLogin(String name) {
		pushControler(name, null, "", true);
	}

	public static void popControler(boolean animation) {
		ConfigActivity.topActivity().popController(animation);
	}

	public static void removeWidget() {
		ConfigActivity.topActivity().removeWidget();
	}

	/**
	 * Called on every appearance, so a page already registered is not added again.
	 */
	public static void regNotify(ConfigController c) {
		synchronized (_notify) {
			if (!_notify.contains(c)) _notify.add(c);
		}
	}

	public static void unregNotify(ConfigController c) {
		synchronized (_notify) {
			_notify.remove(c);
		}
	}

	/**
	 * Hands a reply to every registered page as onNotify(req, reply): req is the request node
	 * carrying the transaction "code", reply the whole reply. The Cmd core calls it on the main
	 * looper; a page may unregister while it runs.
	 */
	public static void notify(TreeNode req, TreeNode reply) {
		List<ConfigController> list;
		synchronized (_notify) {
			list = new ArrayList<ConfigController>(_notify);
		}
		for (ConfigController c : list) {
			c.onNotify(req, reply);
		}
	}
}

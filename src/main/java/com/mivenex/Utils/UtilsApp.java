package com.mivenex.Utils;

import com.mivenex.export.UtilsVar;

/**
 * The global trees: the app config (gsAppCfg), runtime values, the swap store passed between
 * screens, transaction data and cached replies. They exist from class load on and are shared.
 */
public class UtilsApp {
	private static final TreeNode _appCfg = new TreeNode();
	private static final TreeNode _runtime = new TreeNode();
	private static final TreeNode _swap = new TreeNode();
	private static final TreeNode _trans = new TreeNode();
	private static final TreeNode _txnCache = new TreeNode();

	// The device language code and config version the loaded config was read for; null until
	// init has run.
	private static String _langCode;
	private static String _cfgVer;

	public static TreeNode gsAppCfg() {
		return _appCfg;
	}

	public static TreeNode gsRuntime() {
		return _runtime;
	}

	public static TreeNode gsSwap() {
		return _swap;
	}

	public static TreeNode gsTrans() {
		return _trans;
	}

	public static TreeNode gsTxnCache() {
		return _txnCache;
	}

	/**
	 * Loads the distribution's config and the stored user state. Runs once, after SpUtil and
	 * DbUtil are open.
	 */
	public static void init() {
		load();
		UtilsField.load();
	}

	/**
	 * Reloads the config when the device language or the config version differs from the one
	 * it was loaded for, and then returns true. Cheap when nothing changed.
	 */
	public static boolean checkWnd() {
		if (_langCode == null)
			return false;
		if (_langCode.equals(Distribute.getLangCode(MyApplication.getInstance()))
				&& _cfgVer.equals(UtilsVar.cfgVer()))
			return false;
		load();
		return true;
	}

	/**
	 * A new Lang, then the file list <distribute>/filelist.xml (or filelist.xml of a downloaded
	 * config), whose filelist.app, .action, .dict and .widget files load into gsAppCfg and whose
	 * filelist.language files load into Lang. The language files are picked by the device
	 * language code, as checkWnd compares.
	 */
	private static synchronized void load() {
		LoadXml xml = new LoadXml();
		new Lang();
		_langCode = Distribute.getLangCode(MyApplication.getInstance());
		_cfgVer = UtilsVar.cfgVer();
		_appCfg.clear();
		xml.loadflst(Distribute.distribute() + "/filelist.xml", _appCfg);
		xml.loadapp(LoadXml.appname(), _appCfg);
		xml.loadact(LoadXml.actname(), _appCfg);
		xml.loaddict(LoadXml.dictname(), _appCfg);
		xml.loadwnd(LoadXml.wndname(), _appCfg);
		xml.loadlang(LoadXml.lngname(), Lang.gsLang._lang);
		// Sent as app_head.appcfg and skin with every request.
		_runtime.set("config.appver", _cfgVer);
		_runtime.set("config.skin", UtilsVar.cfgSkin());
	}
}

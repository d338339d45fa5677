package com.mivenex.Utils;

import android.app.Activity;
import android.view.Gravity;

import com.mivenex.Controller.ConfigController;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The user, session and device state that requests are signed with. save() persists the user
 * and session in SpUtil's preferences under "user.<name>", saveDevs() the device list and the
 * module lists there as JSON ("user.devices", "user.modules"); load() reads them back at start.
 * The unlock pattern is DbUtil's (sys.app.pattern); the lock mode and lock number are input
 * values in UtilsVar ("field.lockmode", "field.locknumber").
 *
 * Device list: updateDevs(body) takes a reply body whose "rows" holds one node per device,
 * rows.[000], rows.[001], ..., each with "tid" and e.g. "dev_name", "lloc.lat", "lloc.lng",
 * "lloc.sdt", "active_date", "expire_date", "auth_end", "cfgver", "srvauth", "authkey",
 * "domain", "ip", "portcmd" and, for a device with a BLE key, a "ble" node ("ble.mac", ...).
 * devices() keys the rows by tid; rows without a tid are left out.
 */
public class UtilsField {
	private static String _uid = "";
	private static String _lname = "";
	private static String _ssk = "";
	private static String _txnkey = "";
	private static String _roleid = "";
	private static String _tid = "";
	private static String _mapType = "";
	private static int _login = 0;
	private static int _seq = 0;
	private static volatile boolean _background = true;
	private static volatile boolean _btOffline = false;
	private static boolean _bleSupport = false;
	private static boolean _bleForeground = false;
	private static boolean _btpke = false;
	private static String _ibeacon = "";

	private static final TreeNode _devs = new TreeNode();
	private static final TreeNode _modules = new TreeNode();
	private static final List<ConfigController> _ctrls = new ArrayList<ConfigController>();

	private static String sp(String key) {
		return SpUtil.getInstance().getString("user." + key);
	}

	private static void sp(String key, String value) {
		SpUtil.getInstance().setString("user." + key, value);
	}

	private static void parse(TreeNode root, String json) {
		root.clear();
		try {
			TreeJson.parse(root, json);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	static synchronized void load() {
		_uid = sp("uid");
		_lname = sp("lname");
		_ssk = sp("ssk");
		_txnkey = sp("txnkey");
		_roleid = sp("roleid");
		_tid = sp("tid");
		_mapType = sp("maptype");
		_login = sp("login").equals("1") ? 1 : 0;
		parse(_devs, sp("devices"));
		parse(_modules, sp("modules"));
	}

	public static synchronized void save() {
		sp("uid", _uid);
		sp("lname", _lname);
		sp("ssk", _ssk);
		sp("txnkey", _txnkey);
		sp("roleid", _roleid);
		sp("tid", _tid);
		sp("maptype", _mapType);
		sp("login", "" + _login);
	}

	public static synchronized void saveDevs() {
		sp("devices", _devs.toJson());
		sp("modules", _modules.toJson());
	}

	public static void saveall() {
		save();
		saveDevs();
	}

	/**
	 * Forgets the user, session, devices and stored password (the login screen shows). The
	 * stored login name stays.
	 */
	public static synchronized void clear() {
		_uid = "";
		_lname = "";
		_ssk = "";
		_txnkey = "";
		_roleid = "";
		_tid = "";
		_login = 0;
		_devs.clear();
		_modules.clear();
		sp("cred.paswd", "");
	}

	/**
	 * Stores a login reply body: uid, lname, ssk, txnkey, roleid and, when it has "rows", the
	 * device list. The login flag is left to the caller.
	 */
	public static synchronized void setUser(TreeNode body) {
		_uid = body.get("uid");
		_lname = body.get("lname");
		_ssk = body.get("ssk");
		_txnkey = body.get("txnkey");
		_roleid = body.get("roleid");
		if (body.has("rows"))
			updateDevs(body);
		save();
	}

	/**
	 * The login name and password kept for a silent re-login, read back with credential("lname")
	 * and credential("paswd").
	 */
	public static void setCredential(String lname, String paswd) {
		sp("cred.lname", lname);
		sp("cred.paswd", paswd);
	}

	public static String credential(String key) {
		return sp("cred." + key);
	}

	public static synchronized void setSsk(String ssk) {
		_ssk = ssk;
		sp("ssk", ssk);
	}

	public static String uid() {
		return _uid;
	}

	public static String lname() {
		return _lname;
	}

	public static String ssk() {
		return _ssk;
	}

	public static String txnkey() {
		return _txnkey;
	}

	public static String roleid() {
		return _roleid;
	}

	public static String tid() {
		return _tid;
	}

	/**
	 * A request serial: uid, the time (his) and a four-digit counter that advances per call.
	 */
	public static synchronized String ssn() {
		_seq = (_seq + 1) % 10000;
		return _uid + DateTime.format("his") + String.format(Locale.US, "%04d", _seq);
	}

	public static int login() {
		return _login;
	}

	public static void setLogin(int login) {
		_login = login;
	}

	public static String pattern() {
		return DbUtil.getInstance().getPattern();
	}

	/**
	 * 1 = pattern lock, 2 = number lock, anything else = login.
	 */
	public static int locCheckMode() {
		return (int) UtilsVar.getLong("field.lockmode");
	}

	public static String locknumber() {
		return UtilsVar.getString("field.locknumber");
	}

	public static boolean btOffline() {
		return _btOffline;
	}

	public static void setBtOffline(int offline) {
		_btOffline = offline > 0;
	}

	/**
	 * True while no activity of the app is started; AppForeBackStatusCallback keeps it.
	 */
	public static boolean background() {
		return _background;
	}

	public static void setBackground(boolean background) {
		_background = background;
	}

	/**
	 * Re-reads the BLE settings from the config: application.ble.support, .foreground and .pke
	 * ("1" = on) and application.ble.ibeacon (a BeaconParser layout).
	 */
	public static synchronized void updateBtSt() {
		TreeNode cfg = UtilsApp.gsAppCfg();
		_bleSupport = cfg.get("application.ble.support").equals("1");
		_bleForeground = cfg.get("application.ble.foreground").equals("1");
		_btpke = cfg.get("application.ble.pke").equals("1");
		_ibeacon = cfg.get("application.ble.ibeacon");
	}

	public static synchronized boolean supportBtBle() {
		return _bleSupport;
	}

	public static synchronized boolean bleForeground() {
		return _bleForeground;
	}

	public static synchronized boolean btpke() {
		return _btpke;
	}

	public static synchronized String ibeaconLayout() {
		return _ibeacon;
	}

	/**
	 * The map type chosen in the settings (the app variable set.maptype), else the one set here,
	 * else the config's application.map.type.
	 */
	public static synchronized String getMapType() {
		String chosen = UtilsVar.getString("set.maptype");
		if (!chosen.isEmpty()) return chosen;
		return _mapType.isEmpty() ? UtilsApp.gsAppCfg().get("application.map.type") : _mapType;
	}

	public static synchronized void setMapType(String type) {
		_mapType = type;
	}

	/**
	 * The main tab bar height in px: widget.root.tabbar tabheight in dp times the screen density.
	 */
	public static double mainTabHeight(Activity act) {
		return UtilsApp.gsAppCfg().getDouble("widget.root.tabbar.tabheight")
				* act.getResources().getDisplayMetrics().density;
	}

	/**
	 * The gravity for the style's "align": "right", "center", else left; always vertically
	 * centred.
	 */
	public static int getTextAlignment(TreeNode style) {
		String align = style.get("align");
		if (align.equals("right"))
			return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		if (align.equals("center"))
			return Gravity.CENTER;
		return Gravity.LEFT | Gravity.CENTER_VERTICAL;
	}

	/**
	 * The selected device, or null when there is none.
	 */
	public static synchronized TreeNode curdev() {
		return getDevice(_tid);
	}

	/**
	 * The OBD reader's state, runtime "obddev", which the OBD readers write; null while empty.
	 */
	public static TreeNode obddev() {
		return UtilsApp.gsRuntime().has("obddev") ? UtilsApp.gsRuntime().node("obddev") : null;
	}

	/**
	 * The devices keyed by tid, or null when there is none.
	 */
	public static TreeNode devices() {
		return _devs.size() > 0 ? _devs : null;
	}

	public static TreeNode getDevice(String tid) {
		return !tid.isEmpty() && _devs.has(tid) ? _devs.node(tid) : null;
	}

	public static synchronized void updateSelDev(String tid) {
		_tid = tid;
	}

	public static String getTName(TreeNode dev) {
		String name = dev.get("dev_name");
		return name.isEmpty() ? dev.get("tid") : name;
	}

	public static String getTid(TreeNode dev) {
		return dev.get("tid");
	}

	/**
	 * The module lists, one node per tid.
	 */
	public static TreeNode modules() {
		return _modules;
	}

	/**
	 * The device's BLE key settings (its "ble" node), or null when it has none.
	 */
	public static TreeNode bleCfg(TreeNode dev) {
		return dev != null && dev.has("ble") ? dev.node("ble") : null;
	}

	/**
	 * Copies the rows of a device-list body into dst, keyed by tid.
	 */
	public static void copyDevs(TreeNode dst, TreeNode src) {
		TreeNode rows = src.node("rows");
		for (String k : rows.enumerator(-1)) {
			TreeNode row = rows.node(k);
			if (!row.get("tid").isEmpty())
				dst.node(row.get("tid")).copy(row);
		}
	}

	/**
	 * Replaces the device list with a device-list body and saves it; a device still listed keeps
	 * what the status replies gave it (lloc: position, address). The selection stays on its
	 * tid while that device is listed, else moves to the first device.
	 */
	public static synchronized void updateDevs(TreeNode data) {
		TreeNode listed = new TreeNode();
		copyDevs(listed, data);
		for (String tid : _devs.enumerator(-1))
			if (!listed.has(tid))
				_devs.erase(tid);
		_devs.copy(listed);
		if (getDevice(_tid) == null)
			_tid = _devs.size() > 0 ? _devs.enumerator(-1).iterator().next() : "";
		saveDevs();
	}

	/**
	 * The runtime tree, the same node as UtilsApp.gsRuntime().
	 */
	public static TreeNode runtime() {
		return UtilsApp.gsRuntime();
	}

	/**
	 * Controllers registered here get refreshData(code, data) from sendUpdate while they are
	 * visible.
	 */
	public static void regUpdate(ConfigController c) {
		synchronized (_ctrls) {
			if (!_ctrls.contains(c))
				_ctrls.add(c);
		}
	}

	public static void unregUpdate(ConfigController c) {
		synchronized (_ctrls) {
			_ctrls.remove(c);
		}
	}

	public static void sendUpdate(int code, TreeNode data) {
		List<ConfigController> ctrls;
		synchronized (_ctrls) {
			ctrls = new ArrayList<ConfigController>(_ctrls);
		}
		for (ConfigController c : ctrls)
			c.refreshData(code, data);
	}

	/**
	 * Writes sys_head.ret_code, and sys_head.ret_msg when lang.code.<code> or dict.code.<code>
	 * has a text for it.
	 */
	public static void setRetCode(TreeNode msg, String code) {
		msg.set("sys_head.ret_code", code);
		String text = Lang.getMsg(code);
		if (text.isEmpty())
			text = Lang.get("dict.code." + code);
		if (!text.isEmpty())
			msg.set("sys_head.ret_msg", text);
	}
}

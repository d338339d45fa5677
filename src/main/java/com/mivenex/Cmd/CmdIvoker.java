package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

/**
 * Runs one configured action: resolves its node, collects the request fields, takes a slot and
 * waits on it as the action's delegate. At the end it keeps the reply body in the txn cache,
 * shows the error alert, tells its target, runs the follow-up action and goes back to the pool
 * with its state cleared. The action node keys are listed at the top of the demo's actions.xml.
 */
public class CmdIvoker implements IAction.Delegate {
	private IAction.Delegate _target;
	private TreeNode _cfg;
	private int _vid = -1;
	private String _trans = "";
	private int _slot = -1;

	public void setTarget(IAction.Delegate target) {
		_target = target;
	}

	/** node is a widget, tab or menu node whose "action" names the action node. */
	public int execute(int vid, TreeNode node, String trans) {
		return execute(node.get("action"), vid, trans);
	}

	/** owner is the path of the action node in the app config, e.g. "actions.user.login". */
	public int execute(String owner, int vid, String trans) {
		TreeNode cfg = owner.isEmpty() ? null : UtilsApp.gsAppCfg().node(owner);
		IAction act = cfg == null ? null : CmdHelper.getAction(cfg.get("type"));
		if (act == null) {
			_target = null;
			CmdHelper.delInvoker(this);
			return -1;
		}
		_cfg = cfg;
		_vid = vid;
		_trans = trans == null ? "" : trans;
		TreeNode params = params(cfg, vid, _trans);
		boolean timed = cfg.get("timed").equals("1");
		_slot = CmdHelper.getSlot(this, timed);
		if (timed)
			Command.startTimer();
		if (_target != null)
			_target.beginExecute(vid, cfg);
		act.execute(cfg, params, vid, _slot);
		return 0;
	}

	/**
	 * The request fields: the node's literal "body", the view's fields (vid > 0), then each
	 * "fields.<key>" = "<source>.<path>" with source trans, swap, dev (current device), runtime,
	 * cache (txn cache), var (an app variable, UtilsVar, as widgets bind them) or user (uid, tid,
	 * lname, roleid, pattern); a source node with children is copied whole.
	 */
	static TreeNode params(TreeNode cfg, int vid, String trans) {
		TreeNode p = new TreeNode();
		if (cfg.has("body"))
			p.copy(cfg.node("body"));
		if (vid > 0)
			ViewHelper.setField(vid, p);
		if (!cfg.has("fields"))
			return p;
		TreeNode map = cfg.node("fields");
		for (String key : map.enumerator(-1)) {
			String src = map.get(key);
			int dot = src.indexOf('.');
			String root = dot < 0 ? src : src.substring(0, dot);
			String path = dot < 0 ? "" : src.substring(dot + 1);
			TreeNode from = null;
			if (root.equals("trans"))
				from = UtilsApp.gsTrans().node(trans);
			else if (root.equals("swap"))
				from = UtilsApp.gsSwap();
			else if (root.equals("dev"))
				from = UtilsField.curdev();
			else if (root.equals("runtime"))
				from = UtilsApp.gsRuntime();
			else if (root.equals("cache"))
				from = UtilsApp.gsTxnCache();
			else if (root.equals("var"))
				p.set(key, UtilsVar.getString(path));
			else if (root.equals("user"))
				p.set(key, path.equals("uid") ? UtilsField.uid() : path.equals("tid") ? UtilsField.tid()
						: path.equals("lname") ? UtilsField.lname() : path.equals("roleid") ? UtilsField.roleid()
						: path.equals("pattern") ? UtilsField.pattern() : "");
			if (from == null)
				continue;
			if (from.has(path) && from.node(path).size() > 0)
				p.node(key).copy(from.node(path));
			else
				p.set(key, from.get(path));
		}
		return p;
	}

	@Override
	public void beginExecute(int code, TreeNode node) {
	}

	/** The end of the run, whatever the code; later calls for the same run do nothing. */
	@Override
	public void finishExecute(int code, TreeNode reply) {
		TreeNode cfg = _cfg;
		if (cfg == null)
			return;
		IAction.Delegate target = _target;
		int vid = _vid;
		String trans = _trans;
		CmdHelper.delSlot(_slot);
		_cfg = null;
		_target = null;
		_slot = -1;
		if (reply == null)
			reply = new TreeNode();

		String cache = cfg.get("cache");
		if (code == 0 && !cache.isEmpty()) {
			TreeNode c = UtilsApp.gsTxnCache().node(cache);
			c.clear();
			c.copy(reply.node("body"));
		}
		String rc = reply.get("sys_head.ret_code");
		if (reply.get("invoke_show_alert").equals("1")
				|| (!rc.isEmpty() && !rc.equals("000000") && !cfg.get("invoke_show_alert").equals("0")))
			alert(rc, reply);
		if (target != null)
			target.finishExecute(code, reply);
		String next = cfg.get(code == 0 ? "success" : "failure");
		if (!next.isEmpty())
			CmdHelper.ctrlAction(next, vid, trans);
		if (target != null)
			target.endExecute(code, reply);
		CmdHelper.delInvoker(this);
	}

	@Override
	public void exceptionExecute(int code, TreeNode reply) {
		if (_cfg != null && _target != null)
			_target.exceptionExecute(code, reply);
	}

	/** The final message of a slot (sendEndMessage) ends the run as well. */
	@Override
	public void endExecute(int code, TreeNode reply) {
		finishExecute(code, reply);
	}

	// One alert per user-started chain: the message for the ret code from lang (lang.code.<rc>),
	// else the server's ret_msg, else the code itself.
	private static void alert(String rc, TreeNode reply) {
		if (!Command._trcd.isEmpty())
			return;
		Command._trcd = rc;
		String msg = Lang.getMsg(rc);
		if (msg.isEmpty())
			msg = reply.get("sys_head.ret_msg");
		if (msg.isEmpty())
			msg = rc;
		UtilsDialog.showAlert(Lang.get("lang.common.tips"), msg, Lang.get("lang.common.ok"), new Handler(Looper.getMainLooper()));
	}
}

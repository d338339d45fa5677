package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsDialog;

/**
 * Reads the distribution's master.json (Distribute.getUpdateUrl: version, url, desc) and tells the
 * user when it names a newer version than this app's; "silent" 1 says nothing otherwise. The
 * newest version is kept in the runtime tree under update.
 */
public class ActionMngCheckUpdate extends ActionCmd {
	@Override
	protected int send(String code, TreeNode body, int slot) {
		return Command.http(Distribute.getUpdateUrl(), null, new TreeNode(), slot);
	}

	@Override
	protected int onReply(TreeNode reply) {
		UtilsApp.gsRuntime().node("update").replace(reply);
		String msg;
		if (newer(reply.get("version"), Distribute.getAppVersion()))
			msg = reply.get("desc");
		else if (!_cfg.get("silent").equals("1"))
			msg = Lang.get("lang.update.latest");
		else
			return 0;
		UtilsDialog.showAlert(Lang.get("lang.update.title"), msg, Lang.get("lang.common.ok"), new Handler(Looper.getMainLooper()));
		return 0;
	}

	// Dotted versions compared number by number: "1.10" is newer than "1.9".
	static boolean newer(String v, String cur) {
		String[] a = v.split("\\."), b = cur.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

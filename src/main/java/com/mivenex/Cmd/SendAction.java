package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsVar;

/**
 * Requests the app makes by itself; each runs the configured action node it names. A TreeNode
 * argument, when given, is the trans data of the run.
 */
public class SendAction {
	private static void run(String owner, TreeNode trans) {
		String path = "";
		if (trans != null) {
			path = "send." + owner.replace('.', '_');
			UtilsApp.gsTrans().node(path).replace(trans);
		}
		CmdHelper.ctrlAction(owner, -1, path);
	}

	/** Re-login with the stored credentials; its code needs no session (see CmdBuilder.getTcp). */
	public static void login() {
		run("actions.user.login", null);
	}

	public static void chkupdatesilence() {
		run("actions.sys.updchk", null);
	}

	public static void listtermst() {
		run("actions.device.listterm", null);
	}

	public static void listinstst() {
		run("actions.device.listinst", null);
	}

	public static void devExpireQry(TreeNode trans) {
		run("actions.device.devexp", trans);
	}

	public static void queryDevSt() {
		run("actions.device.devst", null);
	}

	public static void queryDevMap() {
		run("actions.device.devmap", null);
	}

	/** Uploads the app settings; a success clears the pending flag UtilsVar.appSave. */
	public static void appSetSave() {
		CmdHelper.ctrlAction("actions.user.appset", new IAction.Delegate() {
			@Override
			public void beginExecute(int code, TreeNode node) {
			}

			@Override
			public void finishExecute(int code, TreeNode reply) {
				if (code == 0)
					UtilsVar.setAppSave("0");
			}

			@Override
			public void exceptionExecute(int code, TreeNode reply) {
			}

			@Override
			public void endExecute(int code, TreeNode reply) {
			}
		}, -1, "");
	}

	/** The weather reply rows carry lloc.weather.txndate, so it is asked once a day. */
	public static void queryWeather() {
		run("actions.device.weather", null);
	}

	public static void queryTrip() {
		run("actions.device.trip", null);
	}

	public static void queryAddr() {
		run("actions.map.getaddr", null);
	}

	public static void trackController(TreeNode trans) {
		run("actions.map.track", trans);
	}

	public static void historyController(TreeNode trans) {
		run("actions.map.history", trans);
	}
}

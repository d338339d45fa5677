package com.mivenex.Utils;

import com.mivenex.Controller.ConfigActivity;

/**
 * Short tips in the top activity's tip bar.
 */
public class UtilsTips {
	/**
	 * Shows msg, with second on a line below when not empty, for 3 s.
	 */
	public static void showTips(String msg, String second) {
		ConfigActivity act = ConfigActivity.topActivity();
		if (act != null)
			act.showTips(second.isEmpty() ? msg : msg + "\n" + second, null, 3000);
	}
}

package com.mivenex.payment;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class PayUtils {

	/**
	 * Expiry check of the logged-in user's current device: the server is asked for the expiry at
	 * most once an hour (stamp UtilsVar "device.expquery"), and a device whose expire_date (epoch
	 * seconds, as the date formatters read it; "0" or "" = none) has passed is reported on every
	 * check.
	 */
	public static void checkExpire() {
		TreeNode dev = UtilsField.curdev();
		if (UtilsField.uid().isEmpty() || dev == null) return;
		long now = System.currentTimeMillis();
		if (now - UtilsVar.getLong("device.expquery") > 3600000L) {
			UtilsVar.setString("device.expquery", "" + now);
			SendAction.devExpireQry(null);
		}
		long exp = dev.getLong("expire_date");
		if (exp > 0 && exp < now / 1000 && ConfigActivity.topActivity() != null)
			ConfigActivity.topActivity().showTips(Lang.get("lang.pay.expired"), null, 7000);
	}
}
